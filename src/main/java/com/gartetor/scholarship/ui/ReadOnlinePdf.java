package com.gartetor.scholarship.ui;

/**
 * An online PDF (url, deleteAfterRead); this part only starts it.
 */
public class ReadOnlinePdf extends ExtrasActivity {
}
