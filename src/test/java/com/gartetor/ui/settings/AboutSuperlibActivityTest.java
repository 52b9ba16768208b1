/*
 * Checks the about screen. It shows its version text and hides the second right button. Its phone
 * entry starts ACTION_CALL, which calls directly rather than dialling like the web viewer's tel:
 * links. Its weibo entry starts WeiboShareActivity with a "url" extra.
 */
package com.gartetor.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gartetor.AppTest;
import com.gartetor.weibo.WeiboShareActivity;
import com.superlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutSuperlibActivityTest extends AppTest {

	@Test
	public void aboutShowsTheVersionCallsAndSharesWithTheConfiguredDownloadUrl() {
		AboutSuperlibActivity activity = Robolectric.buildActivity(AboutSuperlibActivity.class).setup().get();
		assertEquals("版本2.6", ((TextView) activity.findViewById(R.id.versionNum)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.btnRight2).getVisibility());

		activity.findViewById(R.id.contactUsPhone).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:057788000000", call.getDataString());

		activity.findViewById(R.id.contactUsWeibo).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(WeiboShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("", share.getStringExtra("url"));
	}
}
