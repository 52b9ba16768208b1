package com.gartetor.scholarship.ui;

/**
 * A newspaper's issue dates (npId, title); this part only starts it.
 */
public class NPCalendarActivity extends ExtrasActivity {
}
