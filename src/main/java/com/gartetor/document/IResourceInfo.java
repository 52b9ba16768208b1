package com.gartetor.document;

import android.os.Parcelable;

/**
 * A resource that a tile or a card can show.
 */
public interface IResourceInfo extends Parcelable {
}
