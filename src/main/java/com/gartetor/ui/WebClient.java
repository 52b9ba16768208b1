/*
 * Wraps the screen's WebView: it turns on JavaScript, forwards page events to one optional
 * listener and, when a page asks to upload a file, starts a chooser that offers both picking a
 * file and taking a photo. The listener set through setWebClientListener decides how links are
 * handled; with none, the WebView loads links itself and cancels pages with certificate errors.
 * The upload callback and the photo path stay in fields from the chooser's start until they are
 * read through the getters, and each new chooser request replaces both.
 */
package com.gartetor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.provider.MediaStore;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartetor.core.R;
import com.gartetor.imagecache.util.PathUtil;

import java.io.File;

/**
 * The app's web page client over the screen's WebView (id webView); a listener hears what happens
 * to the page and, when set, loads the links the page follows. A file the page asks to upload
 * is picked, or taken with the camera, for the screen's FILECHOOSER_RESULTCODE.
 */
public class WebClient {

	public interface WebClientListener {
		void onOverridUrlLoading(WebView view, String url);

		void onPageStarted(WebView view, String url, Bitmap favicon);

		void onPageFinished(WebView view, String url);

		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

		void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);
	}

	private WebView mWebView;
	private WebClientListener mListener;
	private ValueCallback<Uri> mUploadMessage;
	private String mCameraFilePath;

	/**
	 * Must be built after the activity's content view holding R.id.webView is set, since the view
	 * is looked up only once, here.
	 */
	public WebClient(final Activity activity) {
		mWebView = (WebView) activity.findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the link itself; once a listener is set,
				// true hands every link to it, and the page does not change unless the listener
				// loads the link.
				if (mListener == null) {
					return false;
				}
				mListener.onOverridUrlLoading(view, url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mListener != null) {
					mListener.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mListener != null) {
					mListener.onPageFinished(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (mListener != null) {
					mListener.onReceivedError(view, errorCode, description, failingUrl);
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				if (mListener != null) {
					mListener.onReceivedSslError(view, handler, error);
				} else {
					handler.cancel();
				}
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				// Each request gets a fresh file name from the current time in milliseconds, in
				// the image folder.
				mCameraFilePath = PathUtil.getImgFolderPath() + File.separator + System.currentTimeMillis() + ".jpg";
				// The camera writes its photo to that path instead of returning it, so the path
				// must be kept to find the picture afterwards.
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(acceptType);
				// The camera intent goes in as an extra initial choice beside the content picker,
				// which is filtered by the page's accept type; the result comes back under
				// WebViewer.FILECHOOSER_RESULTCODE.
				activity.startActivityForResult(Intent.createChooser(pick, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera }),
						WebViewer.FILECHOOSER_RESULTCODE);
			}
		});
	}

	public void addJavascriptInterface(Object object, String name) {
		mWebView.addJavascriptInterface(object, name);
	}

	public ValueCallback<Uri> getUploadMessage() {
		return mUploadMessage;
	}

	/**
	 * Setting null drops the stored callback; the next chooser request sets it again.
	 */
	public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
		mUploadMessage = uploadMessage;
	}

	public String getCameraFilePath() {
		return mCameraFilePath;
	}

	public void setWebClientListener(WebClientListener listener) {
		mListener = listener;
	}

	public WebView getWebView() {
		return mWebView;
	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	public boolean canGoBack() {
		return mWebView.canGoBack();
	}

	public void goBack() {
		mWebView.goBack();
	}

	public void destroy() {
		mWebView.destroy();
	}
}
