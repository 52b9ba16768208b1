package com.gartetor.scholarship.ui;

/**
 * A book's holdings in other libraries (dxNumber); this part only starts it.
 */
public class BookNationwideCollected extends ExtrasActivity {
}
