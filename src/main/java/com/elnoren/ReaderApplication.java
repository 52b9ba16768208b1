package com.elnoren;

import com.gartetor.BaseRoboApplication;

/**
 * The reader's application: the reader casts getApplication() to it.
 */
public class ReaderApplication extends BaseRoboApplication {
}
