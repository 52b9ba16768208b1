package com.gartetor.scholarship.ui;

import android.os.Bundle;

/**
 * The newspaper channel's search box, as a home tile (a local app named by its class) opens it.
 */
public class SearchNewspaperChannelActivity extends SearchChannelActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("channel", CHANNEL_NEWSPAPER);
		super.onCreate(savedInstanceState);
	}
}
