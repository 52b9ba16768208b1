/*
 * Runs the launch screen. It normalises the saved login mode, refreshes the school list, starts
 * LoginService and registers its action with the application. After a one-second pause on a
 * background thread it opens either the one-time navigation screen or MainActivity and finishes
 * itself. Subclasses change startup data by overriding updateSchools.
 */
package com.gartetor.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

import com.elnoren.core.DefaultActivity;
import com.gartetor.ApplicationConfig;
import com.gartetor.BaseRoboApplication;
import com.gartetor.school.LoginService;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.school.UpdateSchoolManager;
import com.gartetor.util.StatWrapper;
import com.superlib.R;

/**
 * 启动界面
 */

public class Logo extends DefaultActivity {

    public static final int REQUESTCODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSchoolInfo();
        StatWrapper.onStartApplication(getApplicationContext());
        startService(new Intent(this, LoginService.class));
        ((BaseRoboApplication) getApplication()).addService(LoginService.ACTION);
    }

    /**
     * With no saved school (-1) or an empty password, the user is reset to a logged-out guest;
     * otherwise the saved credentials stay and the mode becomes LOGIN_OFFLINE. updateSchools and
     * delayStart are then triggered from here.
     */
    private void getSchoolInfo() {
        if (SaveLoginInfo.getSchoolId(getApplicationContext()) == -1 || SaveLoginInfo.getPassword(getApplicationContext()).equals("")) {
            SaveLoginInfo.saveMode(getApplicationContext(), SaveLoginInfo.UNLOGIN);
            SaveLoginInfo.saveUserInfo(getApplicationContext(), "guest", "", -1L, "");
        } else {
            SaveLoginInfo.saveMode(getApplicationContext(), SaveLoginInfo.LOGIN_OFFLINE);
        }

        updateSchools();
        delayStart();
    }

    protected void updateSchools() {
        UpdateSchoolManager updateSchool = UpdateSchoolManager.getInstance(getApplicationContext());
        updateSchool.update();
    }

    protected void delayStart() {
        new Thread() {

            @Override
            public void run() {
                super.run();
                // The sleep runs on the new thread, so onCreate returns at once and the statistics
                // call and service start are not held up.
                SystemClock.sleep(1000);
                SharedPreferences stateSaver = getSharedPreferences("stateSaver", MODE_PRIVATE);
                String key = "isNewNavigationLoaded";
                // The navigation screen shows only when the config enables it and the "stateSaver"
                // flag is not yet true; the flag is written after starting it, so it appears once.
                if (ApplicationConfig.isShowNewsNavigationActivity && !stateSaver.getBoolean(key, false)) {
                    startActivityWithAnim(new Intent(Logo.this, NewhandNavigationActivity.class));
                    stateSaver.edit().putBoolean(key, true).commit();
                } else {
                    Intent intent = new Intent(Logo.this, MainActivity.class);
                    String action = getIntent().getAction();
                    // 通过 goethe:// 链接打开时，把其后的 ISBN 传给主界面
                    if (action != null && action.equals("android.intent.action.VIEW")) {

                        String url = getIntent().getDataString();
                        if (url != null) {

                            int index = url.indexOf("goethe://");
                            if (index > -1 && url.length() > index + 9) {
                                String captureIsbn = url.substring(index + 9);
                                intent.putExtra("CaptureIsbn", captureIsbn);
                            }
                        }
                    }
                    startActivityWithAnim(intent);
                }
            }
        }.start();
    }

    /**
     * Finishing after the start keeps the launch screen out of the back stack.
     */
    protected void startActivityWithAnim(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
        finish();
    }
}
