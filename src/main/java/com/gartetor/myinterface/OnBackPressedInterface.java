package com.gartetor.myinterface;

/**
 * A fragment that handles the back key itself; true means back was consumed.
 */
public interface OnBackPressedInterface {
	boolean onBackPressed();
}
