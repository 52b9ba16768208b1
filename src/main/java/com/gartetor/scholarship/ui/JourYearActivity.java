package com.gartetor.scholarship.ui;

/**
 * A journal's years and issues (magid, title, language_chinese); this part only starts it.
 */
public class JourYearActivity extends ExtrasActivity {
}
