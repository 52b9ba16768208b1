package com.gartetor.ui.contentcenter;

import android.app.Activity;

/**
 * The content centre's resource screen. Only its name is used, marking where a book record came
 * from (OpdsSiteActivity).
 */
public class ContentCenterResourceActivity extends Activity {
}
