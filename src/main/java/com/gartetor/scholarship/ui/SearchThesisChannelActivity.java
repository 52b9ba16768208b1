package com.gartetor.scholarship.ui;

import android.os.Bundle;

/**
 * The thesis channel's search box, as a home tile (a local app named by its class) opens it.
 */
public class SearchThesisChannelActivity extends SearchChannelActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("channel", CHANNEL_THESIS);
		super.onCreate(savedInstanceState);
	}
}
