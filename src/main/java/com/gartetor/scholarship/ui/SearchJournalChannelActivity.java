package com.gartetor.scholarship.ui;

import android.os.Bundle;

/**
 * The journal channel's search box, as a home tile (a local app named by its class) opens it.
 */
public class SearchJournalChannelActivity extends SearchChannelActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("channel", CHANNEL_JOURNAL);
		super.onCreate(savedInstanceState);
	}
}
