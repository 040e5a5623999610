/*
 * Base fragment around a WebView. initWebviewClient reads mWebView, mActivity and mProgress, so
 * they must be set before it runs and before any page loads. It enables JavaScript and DOM storage
 * and builds a client that shows mProgress while a page loads and hides it when the page finishes.
 * Every navigation the page requests goes to a new SiteWebviewActivity instead of loading in
 * place. The client is only stored in mWebViewClient; this method does not attach it to the
 * WebView.
 */
package it.obneno.ticketcrociere.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.view.GenericActivity;
import it.obneno.ticketcrociere.common.view.SiteWebviewActivity;

/**
 * Fragment base con una WebView: mostra mProgress mentre la pagina carica e apre i link toccati in
 * SiteWebviewActivity.
 */
public class GenericWebviewFragment extends Fragment {
	public static String WEB_FRAGMENT = "WEB_FRAGMENT";

	protected Activity mActivity;
	protected String mMainUrl;
	protected WebView mWebView;
	protected RelativeLayout mProgress;
	protected WebViewClient mWebViewClient;

	protected void initWebviewClient() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode exists only from API 21; compatibility mode lets a secure page load
		// some insecure resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		mWebViewClient = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent(mActivity, SiteWebviewActivity.class);
				intent.putExtra(getString(R.string.reqParamWebUrl), url);
				intent.putExtra(GenericActivity.PARENT, WEB_FRAGMENT);
				startActivity(intent);
				// The slide animation must come right after startActivity to apply to that
				// transition.
				mActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mProgress.setVisibility(View.GONE);
			}
		};
	}
}
