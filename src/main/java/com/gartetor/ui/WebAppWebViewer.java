/*
 * Hosts a web app in a WebView and lets the page drive native screens. The page calls
 * postNotification on the object registered as androidjsbridge, and on the UI thread that call
 * opens the barcode scanner, the speech screen, the login flow or a book download, or closes the
 * activity. Scanner and speech results return through onActivityResult and are pushed back into
 * the page by loading a javascript: URL that calls jsBridge.trigger with escaped arguments. The
 * login flow keeps a callback URL in backUrl and loads it after a successful login, or at once
 * when already online. Link clicks are routed by WebAppClientListener.
 */
package com.gartetor.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import com.elnoren.bookshelf.BookShelf;
import com.elnoren.download.book.BookDownloadProvider;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.UtilBookFileCover;
import com.gartetor.util.L;
import com.gartetor.ApplicationConfig;
import com.gartetor.school.SaveLoginInfo;
import com.gartetor.school.SchoolDistrictActivity;
import com.gartetor.util.JsonParser;
import com.gartetor.util.MyGestureListener;
import com.gartetor.util.ToastManager;
import com.google.inject.Inject;
import com.google.zxing.client.android.CaptureActivity2;
import com.superlib.R;

import java.io.File;

public class WebAppWebViewer extends TitledWebViewer {
    /**
     * Links with this prefix are never navigated; only those also containing JSBRIDGE_READY get a
     * reply telling the page it runs on android.
     */
    public static final String JSBRIDGE_PROTOCOL = "jsbridge://";
    public static final String JSBRIDGE_READY = "NotificationReady";
    /**
     * Name under which JsInterfaceBridge is visible to page scripts.
     */
    public static final String ANDROID_JS_BRIDGE = "androidjsbridge";

    /**
     * Names the page passes as the first argument of postNotification; the scanner and speech
     * names are also the names used when their results are posted back to the page.
     */
    public static final String CLIENT_BARCODE_SCANNER = "CLIENT_BARCODE_SCANNER";
    public static final String CLIENT_SPEECH_RECOGNIZER = "CLIENT_SPEECH_RECOGNIZER";
    public static final String CLIENT_EXIT_WEBAPP = "CLIENT_EXIT_WEBAPP";
    public static final String CLIENT_LOGIN = "CLIENT_LOGIN";
    public static final String CLIENT_DOWNLOAD_BOOK = "CLIENT_DOWNLOAD_BOOK";

    /**
     * Request codes that onActivityResult tells apart; FILECHOOSER_RESULTCODE from WebViewer is
     * 12, so it does not clash with these.
     */
    public static final int CAPTURE_REQUEST_CODE = 1;
    public static final int SPEECH_REQUEST_CODE = 2;
    public static final int LOGIN_REQUEST_CODE = 3;

    private static final String TAG = WebAppWebViewer.class.getSimpleName();
    @Inject
    public SharedPreferences preferences;
    /**
     * Passed to every queued download task in openDownloadBook.
     */
    @Inject
    protected IShelfDao shelfDao;

    /**
     * Page to load after login, taken from the CLIENT_LOGIN message; while null, a finished login
     * loads nothing.
     */
    private String backUrl;
    private BookDownloadProvider bookDownloadProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built after super.onCreate, which has already created the WebClient and queued the first
        // page load; it is released in onDestroy.
        bookDownloadProvider = new BookDownloadProvider();
        bookDownloadProvider.bridge(this);
    }

    private Button btnBack;

    @Override
    protected void injectViews() {
        super.injectViews();
        // The back button is relabelled as home and closes the activity instead of stepping back
        // through web history.
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setText(R.string.home);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing extra counts as 0 and hides the title bar; any other value shows it.
        int useClientTool = getIntent().getIntExtra("useClientTool", 0);
        if (useClientTool == 0) {// default is 0:without use client tool
            vTitleBar.setVisibility(View.GONE);
        } else {
            vTitleBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setWebClient() {
        // Called from WebViewer.onCreate right after webClient is built, so the bridge exists
        // before the first page loads.
        webClient.addJavascriptInterface(new JsInterfaceBridge(), ANDROID_JS_BRIDGE);
        webClient.setWebClientListener(new WebAppClientListener());
    }

    @Override
    public void finish() {

        super.finish();

        overridePendingTransition(R.anim.scale_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        bookDownloadProvider.destroy();
        super.onDestroy();
    }

    /**
     * Uses MyGestureListener without the onFling2RightDetected override that WebViewer adds.
     */
    public void setGestureDetector() {
        gestureDetector = new GestureDetector(this, new MyGestureListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 处理文件上传
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // Without a pending upload callback there is nothing to answer.
            ValueCallback<Uri> mUploadMessage = webClient.getUploadMessage();
            if (null == mUploadMessage)
                return;
            // Result is null when the chooser was cancelled or returned no intent.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // A camera capture returns RESULT_OK with no intent, so the photo is looked up at the
            // file path WebClient prepared.
            if (result == null && data == null && resultCode == RESULT_OK) {
                // An empty path gives a File that does not exist, so result stays null.
                File file = new File(TextUtils.isEmpty(webClient.getCameraFilePath()) ? "" : webClient.getCameraFilePath());
                if (file.exists()) {
                    result = Uri.fromFile(file);
                    // Lets the media scanner index the new photo.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                }
            }
            L.i(TAG, "path:" + webClient.getCameraFilePath() + ", " + result);
            // The page gets null on cancel; the callback is cleared afterwards so the next chooser
            // starts fresh.
            mUploadMessage.onReceiveValue(result);
            webClient.setUploadMessage(null);
        } else if (requestCode == CAPTURE_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                String isbn = data.getStringExtra("CaptureIsbn");
                postWebMessage(CLIENT_BARCODE_SCANNER, isbn);
            }
        } else if (requestCode == SPEECH_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                String result = data.getStringExtra("result");
                postWebMessage(CLIENT_SPEECH_RECOGNIZER, result);
            }
        } else if (requestCode == LOGIN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Only a successful login reloads the stored callback page.
                loadBackUrl();
            }
        }
    }

    private void loadBackUrl() {
        if (backUrl != null) {
            webClient.getWebView().loadUrl(backUrl);
        }
    }

    private void postWebMessage(String notificationName, String message) {
        webClient.loadUrl(String.format("javascript:jsBridge.trigger('%s', {'message':'%s'})", escapeJsString(notificationName), escapeJsString(message)));
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public void openSpeechRecognizer() {
        Intent intent = new Intent(this, SpeechActivity.class);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    public void openScanner() {
        Intent intent = new Intent(this, CaptureActivity2.class);
        intent.putExtra("use_defualt_isbn_activity", true);
        startActivityForResult(intent, CAPTURE_REQUEST_CODE);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.alpha_out);
    }

    public void openLoginActivity(String loginCallbackParam) {
        // Stored before the mode check so that both the online branch and a later login result use
        // it.
        backUrl = JsonParser.getLoginCallbackUrlParams(loginCallbackParam);
        if (SaveLoginInfo.getMode(this) == SaveLoginInfo.UNLOGIN) {
            new AlertDialog.Builder(this).setTitle(R.string.please_login).setMessage(R.string.please_login_msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    // A configured action takes precedence; otherwise a school id of -1 means no
                    // school has been chosen yet, so school selection comes before login.
                    if (ApplicationConfig.SelectSchoolOrLogin != null) {
                        intent.setAction(ApplicationConfig.SelectSchoolOrLogin);
                    } else if (SaveLoginInfo.getSchoolId(WebAppWebViewer.this) == -1) {
                        intent.setClass(WebAppWebViewer.this, SchoolDistrictActivity.class);
                    } else {
                        intent.setClass(WebAppWebViewer.this, LoginActivity.class);
                    }
                    startActivityForResult(intent, LOGIN_REQUEST_CODE);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.alpha_out);
                }
            }).setNegativeButton(R.string.no, null).create().show();
        } else if (SaveLoginInfo.getMode(this) == SaveLoginInfo.LOGIN_ONLINE) {
            loadBackUrl();
        } else {
            ToastManager.showNoNetWorkMessage(this);
        }
    }

    /**
     * Returns true once the book is queued, not when the download finishes; a book with a nonzero
     * type downloads from bookProtocol through pdzUrl, and the cover is fetched separately under
     * the book's ssid.
     */
    public boolean openDownloadBook(String msg) {
        boolean isDownloaded = false;
        Book book = JsonParser.parseWebBook(msg);
        if (book != null && book.getBookType() != 0) {
            book.pdzUrl = book.bookProtocol;
        }
        if (book == null || TextUtils.isEmpty(book.bookProtocol)) {
            isDownloaded = false;
        } else {
            bookDownloadProvider.addTask(book, shelfDao, null);
            bookDownloadProvider.downloadCover(this, String.valueOf(book.ssid), book.cover, UtilBookFileCover.getCoverFile(book).getAbsolutePath());
            isDownloaded = true;
        }
        return isDownloaded;
    }

    private void showBookShelfDialog(int msgId) {
        // When this activity is embedded in a parent activity, the dialog is built on the parent's
        // context.
        Context context = getParent();
        if (context == null)
            context = this;
        new AlertDialog.Builder(context).setTitle(R.string.prompt).setMessage(msgId)
                .setPositiveButton(R.string.goto_bookshelf, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoBookShelf();
            }
        }).setNegativeButton(R.string.i_know, null).create().show();
    }

    private void gotoBookShelf() {
        Intent intent = new Intent(this, BookShelf.class);
        // If a BookShelf is already in the task, the activities above it are removed and it comes
        // to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out_left);
    }

    // WebAppClient callback interface
    public class WebAppClientListener implements WebClient.WebClientListener {

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView webView, String url) {

        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Shows the title bar even when useClientTool hid it, so the home button stays
            // reachable on a failed page.
            vTitleBar.setVisibility(View.VISIBLE);
            L.e("received error errorCode=%d, decripiton=%s, failingUrl=%s", errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            String errMsg = "received SSL erroe : " + error;
            L.e(errMsg);
        }

        @Override
        public void onOverridUrlLoading(WebView webView, String url) {
            // Order matters: bridge links are caught first so they never navigate, then phone and
            // mail links, then same-host pages; anything else goes to an external app.
            if (url.startsWith(JSBRIDGE_PROTOCOL)) {
                if (url.contains(JSBRIDGE_READY)) {
                    // Answers the page's ready handshake by naming the platform.
                    webView.loadUrl("javascript:jsBridge.setDevice('android')");
                }
            } else if (url.startsWith("tel:")) {
                startPhoneCall(url);
            } else if (url.startsWith("mailto:")) {
                try {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    L.e("no activity for url: " + url);
                }
            } else if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(WebAppWebViewer.this.url).getHost())) {
                webView.loadUrl(url);
            } else {
                // another site's page opens in the browser, away from the page bridge
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    L.e("no activity for url: " + url);
                }
            }
        }
    }

    private void startPhoneCall(String url) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        startActivity(intent);
    }

    public class JsInterfaceBridge {

        // the page calls in on a thread of its own; the notices are handled on the UI thread
        @JavascriptInterface
        public void postNotification(final String notification, final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onNotification(notification, message);
                }
            });
        }

        /**
         * Names must match exactly; unknown names are ignored, and the bookshelf prompt appears
         * only when a download was queued.
         */
        private void onNotification(String notification, String message) {
            if (notification.equals(CLIENT_BARCODE_SCANNER)) {
                openScanner();
            } else if (notification.equals(CLIENT_SPEECH_RECOGNIZER)) {
                openSpeechRecognizer();
            } else if (notification.equals(CLIENT_EXIT_WEBAPP)) {
                finish();
            } else if (notification.equals(CLIENT_LOGIN)) {
                openLoginActivity(message);
            } else if (notification.equals(CLIENT_DOWNLOAD_BOOK)) {
                boolean isDownloaded = openDownloadBook(message);
                if (isDownloaded) {
                    showBookShelfDialog(R.string.already_add_to_bookshelf);
                }
            }
        }
    }
}
