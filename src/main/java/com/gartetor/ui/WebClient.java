package com.gartetor.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartetor.core.R;

/**
 * The app's web page client over the screen's WebView (id webView); a listener hears what happens
 * to the page and, when set, loads the links the page follows.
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

	public WebClient(Activity activity) {
		mWebView = (WebView) activity.findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
