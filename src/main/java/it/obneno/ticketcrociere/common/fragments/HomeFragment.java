/*
 * Builds the home screen from two server calls: a banner slideshow and a web view of home content.
 * The banner area's height is set from its measured width. The home content is requested only once
 * the web view has a non-zero size, because its URL carries that size. The returned HTML has its
 * icon file names swapped for inline data URIs before it is loaded. Links tapped in the page
 * either open SiteWebviewActivity or trigger a fresh fetch. mCompletedLoaded tells callers whether
 * a home response has been handled since the last request.
 */
package it.obneno.ticketcrociere.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.listener.OnServerResponseListener;
import it.obneno.ticketcrociere.common.listener.OnSlideClickedListener;
import it.obneno.ticketcrociere.common.utilities.CallServerTask;
import it.obneno.ticketcrociere.common.utilities.DeprecationUtilities;
import it.obneno.ticketcrociere.common.utilities.GenericUtilities;
import it.obneno.ticketcrociere.common.utilities.ServerResponse;
import it.obneno.ticketcrociere.common.view.GenericActivity;
import it.obneno.ticketcrociere.common.view.SiteWebviewActivity;
import it.obneno.ticketcrociere.common.view.components.Slideshow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
	/**
	 * Passed as the GenericActivity.PARENT extra so the opened activity knows it was started from
	 * this fragment.
	 */
	public static String HOME_FRAGMENT = "HOME_FRAGMENT";
	
	Context mContext;
	WebView mWebView;
	View mView;
	
	/**
	 * Built in loadSearchUrl from the web view's pixel size; reused as the request URL on every
	 * refetch and as the history URL of the loaded page.
	 */
	String mServerAddressHomeLink;
	private Slideshow mSlideshow;
	
	/**
	 * Reset to false each time loadSearchUrl starts a load, and set to true once a response to
	 * modificaHtml's request has been handled.
	 */
	boolean mCompletedLoaded = false;
	
	GenericActivity mActivity;
	WebViewClient mWebViewClient;
	
	ImageView mButtonDx;
	ImageView mButtonSx;

	RelativeLayout mBannerRelativeLayout;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_home, container, false);
		mContext = getActivity();
		mActivity = (GenericActivity) getActivity();

		mBannerRelativeLayout = (RelativeLayout) mView.findViewById(R.id.bannerRelativeLayoutHome);
		// One-shot listener that waits for a measured width above zero, removes itself, then sets
		// the height to width / 2.5 (for example 1080 px wide gives 432 px high).
		ViewTreeObserver vto = mBannerRelativeLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				final int width = mBannerRelativeLayout.getMeasuredWidth();
				if (width > 0) {
					DeprecationUtilities.compatibleRemoveLayoutListener(mBannerRelativeLayout, this);
					mBannerRelativeLayout.getLayoutParams().height = (int) (width / 2.5);
					return;
				}
			}
		});
		
		/*
		 * inizializzazione slideshow
		 */
		mSlideshow = (Slideshow) mView.findViewById(R.id.main_bannerSlideshow);
		// The slideshow draws its position bullets into this container.
		mSlideshow.setBullets((LinearLayout) mView.findViewById(R.id.bannerSlideshowBullets));
		
		mSlideshow.setOnSlideClickedListener(new OnSlideClickedListener() {
			
			@Override
			public void onSlideClicked(String link) {
				if (mActivity != null) {
					mActivity.logFirebaseEvent("banner_home_page", "banner", link);
				}
				// The clicked slide's link goes under the reqParamBannerLink key, and PARENT marks
				// the home fragment as the origin.
				Intent siteWebview = new Intent(mActivity, SiteWebviewActivity.class);
				
				siteWebview.putExtra(getString(R.string.reqParamBannerLink), link);
				siteWebview.putExtra(GenericActivity.PARENT, HOME_FRAGMENT);
				startActivity(siteWebview);
				mActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
			}
		});
		
		/*
		 * inizializzazione bottoni
		 */
		mButtonDx = (ImageView) mView.findViewById(R.id.bannerSlideshowFrecciaDx);
		mButtonDx.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSlideshow.toNextImage();
			}
		});
		// Both arrows stay hidden until aggiornaSlideshow handles a banner response.
		mButtonDx.setVisibility(View.GONE);
		
		mButtonSx = (ImageView) mView.findViewById(R.id.bannerSlideshowFrecciaSx);
		mButtonSx.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSlideshow.toPreviousImage();
			}
		});
		mButtonSx.setVisibility(View.GONE);

		mWebView = (WebView) mView.findViewById(R.id.webview);
		// Must run before setWebViewClient, because it is what creates mWebViewClient.
		initWebviewClient();
		mWebView.setWebViewClient(mWebViewClient);
		// Lays the page out on a wide viewport and zooms it out to fit the view's width.
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		// The home URL embeds the view's width and height, so loading waits until both are
		// non-zero; the listener removes itself so the load starts once per view creation.
		vto = mWebView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				final int height = mWebView.getHeight();
				final int width = mWebView.getWidth();
				if (height > 0 && width > 0) {
					DeprecationUtilities.compatibleRemoveLayoutListener(mWebView, this);
					loadSearchUrl(width, height);
				}
			}
		});
		
		// The banner request starts right away and does not depend on layout.
		aggiornaDatiSlideshow();
		
		return mView;
	}


	private void loadSearchUrl(int width, int height) {
		// The formatted URL carries the language/country, the pixel width and height, and the
		// company slug.
		mServerAddressHomeLink = getString(R.string.serverAddressHome, getString(R.string.lang_country), width, height, getString(R.string.compagniaQuerySlug));

		mCompletedLoaded = false;
		modificaHtml();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Restarts the slide rotation each time the fragment returns to the foreground.
		mSlideshow.restartAnimation(mActivity);
	}

	public boolean isCompletedLoaded() {
		return mCompletedLoaded;
	}
	
	protected void modificaHtml() {
		// Requests the home HTML with an empty parameter map; the callback rewrites and shows it,
		// then marks loading complete even if the fragment was no longer attached.
		new CallServerTask(mContext, mServerAddressHomeLink,
				new OnServerResponseListener() {

					@Override
					public void onServerResponse(ServerResponse serverResponse) {
						HomeFragment.this.modificaHtml(serverResponse);

						mCompletedLoaded = true;
					}

				}, true).execute(new HashMap<String, String>());

	}

	/**
	 * Works only while the fragment is attached, so a response that arrives after it is removed is
	 * dropped. Each listed drawable is Base64-encoded and substituted for its file name in the
	 * HTML, so the icons show without being fetched. For example, every "ico-porto.png" becomes
	 * "data:image/png;base64," followed by the encoded ico_porto drawable.
	 */
	protected void modificaHtml(ServerResponse serverResponse) {
		if (isAdded()) {
			int[] drawables = new int[]{
					R.drawable.carrello,
					R.drawable.ico_compagnia,
					R.drawable.ico_destinazione,
					R.drawable.ico_durata,
					R.drawable.ico_mese,
					R.drawable.ico_porto
			};
			
			// The response's string form is the raw HTML of the home page.
			String base64Source = serverResponse.toString();
			
			for (int drawable : drawables) {
				String base64 = GenericUtilities.getBase64FromResource(mContext, drawable);
				switch (drawable) {
				case R.drawable.carrello:
					base64Source = base64Source.replaceAll("carrello.png", "data:image/png;base64," + base64);
					break;
				case R.drawable.ico_compagnia:
					base64Source = base64Source.replaceAll("ico-compagnia.png", "data:image/png;base64," + base64);
					break;
				case R.drawable.ico_destinazione:
					base64Source = base64Source.replaceAll("ico-destinazione.png", "data:image/png;base64," + base64);
					break;
				case R.drawable.ico_durata:
					base64Source = base64Source.replaceAll("ico-durata.png", "data:image/png;base64," + base64);
					break;
				case R.drawable.ico_mese:
					base64Source = base64Source.replaceAll("ico-mese.png", "data:image/png;base64," + base64);
					break;
				case R.drawable.ico_porto:
					base64Source = base64Source.replaceAll("ico-porto.png", "data:image/png;base64," + base64);
					break;
				}
			}
			
			// Relative links and resources in the rewritten HTML resolve against this base URL; a
			// null MIME type makes the web view treat the data as text/html.
			String baseUrl = getString(R.string.serverAddressHomeBaseUrl);
			mWebView.loadDataWithBaseURL(baseUrl, base64Source, null, "utf-8", mServerAddressHomeLink);
			
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Releases the slideshow's images when the fragment is destroyed.
		mSlideshow.recycleAll();
	}

	
	/*
	 * SLIDESHOW
	 */
	/**
	 * aggiorna la slideshow prendendo i dati dal web
	 */
	protected void aggiornaDatiSlideshow() {
		// The banner URL is built from the language and the banner slug.
		CallServerTask sst = new CallServerTask(mContext, getString(R.string.serverAddressBanner, getString(R.string.lang), getString(R.string.compagniaBannerSlug)),
				new OnServerResponseListener() {

					@Override
					public void onServerResponse(ServerResponse serverResponse) {
						HomeFragment.this.aggiornaSlideshow(serverResponse);
					}

				}, true);
		HashMap<String, String> params = new HashMap<String, String>();
		// The language is always sent; the company slug is added only in the mini-app build
		// flavour.
		params.put(getString(R.string.reqParamLang), getString(R.string.lang));
		if (getResources().getBoolean(R.bool.is_miniapp)) {
			params.put("compagnia", getString(R.string.compagniaQuerySlug));	
		}
		sst.execute(params);
		
	}

	/**
	 * aggiorna la slideshow con la risposta ricevuta dal server
	 */
	protected void aggiornaSlideshow(ServerResponse serverResponse) {
		// The server returns a JSON object keyed by numeric strings. The keys are sorted as
		// integers, so "2", "10" and "1" give slides in the order 1, 2, 10. Each slide's "img" is
		// prefixed with urlImgBanner and paired with its "link". Runs only while the fragment is
		// attached.
		if (isAdded()) {
			// The arrows become visible as soon as any banner response is handled, even an empty
			// one.
			mButtonDx.setVisibility(View.VISIBLE);
			mButtonSx.setVisibility(View.VISIBLE);
			// Rotation is stopped while the images are replaced, then restarted at the end.
			mSlideshow.stopAnimation();
			
			try {
				JSONObject images = serverResponse.getJsonAsObject();
				
				Iterator<String> iter = images.keys();
				List<Integer> listaSlide = new ArrayList<Integer>();
				while (iter.hasNext()) {
					listaSlide.add(Integer.parseInt(iter.next()));
				}
				Collections.sort(listaSlide);

				List<String> imgs = new ArrayList<String>();
				List<String> links = new ArrayList<String>();
				for (Integer index : listaSlide) {

					JSONObject slide = images.getJSONObject(String.valueOf(index));
					String img = slide.getString("img");
					String link = slide.getString("link");
					

					imgs.add(getString(R.string.urlImgBanner) + img);
					links.add(link);
				}
				
				// With no slides the slideshow is hidden and the method returns before restarting
				// the animation.
				if (listaSlide.size() == 0) {
					mSlideshow.setVisibility(View.INVISIBLE);
					return;
				} else {
					mSlideshow.setVisibility(View.VISIBLE);
					mSlideshow.setImages(imgs, links, getFragmentManager());
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			mSlideshow.startAnimation((Activity) mContext);
		}
	}
	
	/**
	 * Appends each map entry as a query parameter, which Uri.Builder encodes. Parameter order
	 * follows HashMap iteration, not insertion.
	 */
	public String createUrl(HashMap<String, String> hparams, String url) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		Set<Map.Entry<String,String>> entryset = hparams.entrySet();
		Iterator<Map.Entry<String,String>> iter = entryset.iterator();
		while (iter.hasNext()) {
			Map.Entry<String,String> entry = iter.next();
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		return builder.build().toString();
	}

	/**
	 * Turns on JavaScript, script-opened windows and DOM storage. Mixed content is set to
	 * compatibility mode only on API 21 and later, where the setting exists.
	 */
	private void initWebviewClient() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		
		// definisco il client locale per gestire eventuali link all'interno della webview
		mWebViewClient = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A link carrying all three parameters (company, port and zone) opens
				// SiteWebviewActivity with the full URL under reqParamWebUrl. Any other link
				// re-requests the home HTML instead of navigating to it.
				Uri parsedUri = Uri.parse(url);
				Set<String> queryparams = parsedUri.getQueryParameterNames();
				if (queryparams.contains(getString(R.string.reqParamCompagnia)) && queryparams.contains(getString(R.string.reqParamPorto)) && queryparams.contains(getString(R.string.reqParamZona))) {
					Intent intent = new Intent(mActivity, SiteWebviewActivity.class);
					intent.putExtra(getString(R.string.reqParamWebUrl), url);
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
					
				} else {
					modificaHtml();
				}
				
				// Always returning true stops the web view from loading the tapped URL itself.
				return true;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && url.contains("toctoc.me") && url.contains(".js")) {
					// prima di Lollipop questo script viene sostituito da una risposta vuota
					return new WebResourceResponse("text/plain", "UTF-8", null);
				}
				// Every other request gets the web view's default handling.
				return super.shouldInterceptRequest(view, url);
			}
		};
	}

}
