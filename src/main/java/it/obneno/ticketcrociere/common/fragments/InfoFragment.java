/*
 * Shows the app's info page in the web view and progress overlay set up by GenericWebviewFragment.
 * The page URL is built from the language and the app slug.
 */
package it.obneno.ticketcrociere.common.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import it.obneno.ticketcrociere.R;

public class InfoFragment extends GenericWebviewFragment {

	Context mContext;
	View mView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_info, container, false);

		mContext = getActivity();
		mActivity = getActivity();
		
		// mMainUrl, mActivity, mWebView and mProgress are fields inherited from
		// GenericWebviewFragment.
		mMainUrl = getString(R.string.serverAddressInfoUrl, getString(R.string.lang), getString(R.string.appParamSlug));

		mWebView = (WebView) mView.findViewById(R.id.webview);
		mProgress = (RelativeLayout) mView.findViewById(R.id.site_webview_progressbarcont);
		ProgressBar spinner = (ProgressBar) mView.findViewById(R.id.spinner);
		// The spinner is looked up with a null check, and when present is tinted with the app
		// colour.
		if (spinner != null) {
			spinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_app), PorterDuff.Mode.MULTIPLY);	
		}

		// definisco il client locale per gestire eventuali link all'interno della webview
		initWebviewClient();
		// initWebviewClient above must run first, because it creates the client that is set here.
		mWebView.setWebViewClient(mWebViewClient);

		mWebView.loadUrl(mMainUrl);

		return mView;
	}

}
