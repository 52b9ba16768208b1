package com.gartetor.scholarship.ui;

/**
 * A book's reviews (dxid, commentUrl); this part only starts it.
 */
public class BookReviewActivity extends ExtrasActivity {
}
