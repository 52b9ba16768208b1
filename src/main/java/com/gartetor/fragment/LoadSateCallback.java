/*
 * Calls a loader makes to show loading, failure or finished states.
 */
package com.gartetor.fragment;

import android.support.v4.app.FragmentManager;

public interface LoadSateCallback {
    void loading(String text, int icon);

    void loadFailed(String text, int icon);

    void loadSuccess(FragmentManager fm);
}
