/*
 * Base activity that shows one URL in a WebClient. onCreate sets the layout, runs the injectViews
 * and setWebClient hooks, builds the gesture detector and reads the url extra, which is handed to
 * the handler, so the page loads after onCreate returns. Back presses step back through web
 * history before closing, and touches reach the gesture detector before the views.
 */
package com.gartetor.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.elnoren.core.DefaultActivity;
import com.gartetor.core.R;
import com.gartetor.util.AnimationHelper;
import com.gartetor.util.L;
import com.gartetor.util.MyGestureListener;

public class WebViewer extends DefaultActivity {

    private final String TAG = WebViewer.class.getSimpleName();

    protected static final int ACCESS_WEB = 1;
    /**
     * Request code subclasses match in onActivityResult to answer a page's file chooser.
     */
    public static final int FILECHOOSER_RESULTCODE = 12;
    protected String url;
    protected WebClient webClient;
    protected GestureDetector gestureDetector;
    protected static final int ACTIVITY_PATH_REQUEST = 1026561;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Subclass overrides of these hooks run here, before a subclass's own onCreate body
        // continues after its super call.
        setContentLayout();
        injectViews();

        webClient = new WebClient(this);
        setWebClient();
        setGestureDetector();
        getUrl();
    }

    public void setWebClient() {
    }

    public void setGestureDetector() {
        gestureDetector = new GestureDetector(this, new MyGestureListener(this) {
            @Override
            public void onFling2RightDetected() {
                AnimationHelper.finishWithAnimation(WebViewer.this);
            }
        });
    }

    protected void setContentLayout() {
        setContentView(R.layout.webviewer);
    }

    protected void getUrl() {
        url = getIntent().getStringExtra("url");
        // Posting a message defers the load to a later turn of the main thread's message loop.
        handler.obtainMessage(ACCESS_WEB, url).sendToTarget();
    }

    protected void injectViews() {
    }

    protected void onBackBtnPressed() {

        if (webClient.canGoBack()) {

            webClient.goBack();

        } else {

            finish();
        }

    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        L.i(TAG, "onResume");
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch the detector consumes is not passed on to the views.
        return gestureDetector.onTouchEvent(ev) ? true : super.dispatchTouchEvent(ev);
    }

    public void onBackPressed() {
        onBackBtnPressed();
    }

    @Override
    protected void onDestroy() {
        L.i(TAG, "onDestroy");
        super.onDestroy();
        // The WebClient is released after the activity's own teardown.
        webClient.destroy();
    }

    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case ACCESS_WEB: {
                    webClient.loadUrl((String) msg.obj);
                }
                break;
            }
        }

    };
}
