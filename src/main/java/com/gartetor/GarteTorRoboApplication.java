/*
 * Subclasses ReaderApplication without adding any members, so all of its behaviour comes from that
 * parent.
 */
package com.gartetor;

import com.elnoren.ReaderApplication;

public class GarteTorRoboApplication extends ReaderApplication {
}
