/*
 * Web viewer screen with a title bar, where the title comes from the launching intent's "title"
 * extra and the Done button is hidden.
 */
package com.gartetor.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartetor.core.R;

public class TitledWebViewer extends WebViewer {

	protected TextView	tvTitle;
	protected View		vTitleBar;
	protected String	title;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		title = getIntent().getStringExtra("title");
		// tvTitle is assigned in injectViews, which must have run by this point.
		tvTitle.setText(title);
	}
	
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.titled_webview);
	}
	
	@Override
	protected void injectViews() {
		super.injectViews();
		
		vTitleBar = findViewById(R.id.title);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		
		findViewById(R.id.btnDone).setVisibility(View.GONE);
	}

	@Override
	protected void onBackBtnPressed() {
		// The title-bar back button only steps back through web history and never closes the
		// screen.
		if (webClient.canGoBack()) {
			webClient.goBack();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (webClient.canGoBack()) {
			webClient.goBack();
		}
		else {
			// With no web history left, system back closes the screen using the slide-out
			// animation.
			finish();
			overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
