/*
 * Shows a web page inside the drawer screen and decides where each link the page follows is
 * opened. onCreate picks the start from the intent: a direct URL, optionally given a referer
 * parameter, or filter and banner parameters that recuperaDati turns into a server request URL.
 * The WebViewClient shares two flags with onResume and the swipe refresh. mWebviewLoadingFinished
 * and mWebviewRedirect tell a server redirect, which loads in place, from a user click, which
 * usually opens a new instance of this activity. Subclasses can add parameters in maybeAddParams,
 * change the endpoint in getUrlToLoad and switch off the exit slide.
 */
package it.obneno.ticketcrociere.common.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.fragments.GenericWebviewFragment;
import it.obneno.ticketcrociere.common.fragments.HomeFragment;
import it.obneno.ticketcrociere.common.fragments.PromoFragment;
import it.obneno.ticketcrociere.common.model.Filtro;
import it.obneno.ticketcrociere.common.utilities.CallServerTask;

import java.util.HashMap;

public class SiteWebviewActivity extends MenuActivity {

    ImageView mBackButton;
    TextView mBackText;

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    ImageView mLogoIv;
    Activity mActivity;
    private WebView mWebView;
    protected HashMap<String, String> mQueryParams = null;
    protected String mMainUrl = null;
    private ProgressBar mSpinner;
    private WebViewClient mWebViewClient;
    private RelativeLayout mProgress;
    private boolean mWebviewLoadingFinished = true;
    private boolean mWebviewRedirect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view and custom action bar must exist before createSliderMenu, which
        // re-parents this layout into the drawer and looks up the action bar views.
        setContentView(R.layout.activity_site_webview);

        setActionBar(R.layout.action_bar_back);
        mHeaderMenu = (ImageView)findViewById(R.id.header_menu);

        mLogoIv = findViewById(R.id.action_bar_logo);
        mLogoIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickMenu(0);
            }
        });

        createSliderMenu();

        mBackButton = findViewById(R.id.action_bar_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack(view);
            }
        });

        mBackText = findViewById(R.id.action_bar_back_text);
        mBackText.setTypeface(mFont);
        mBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack(view);
            }
        });

        // Starts empty so banner or subclass parameters can be added even without a filter; a
        // filter replaces the whole map.
        mQueryParams = new HashMap<>();
        mWebView = (WebView) findViewById(R.id.webview);
        mSpinner = (ProgressBar) findViewById(R.id.spinner);

        initWebviewClient();
        mWebView.setWebViewClient(mWebViewClient);

        //setup spinner color
        if (mSpinner != null) {
            mSpinner.getIndeterminateDrawable()
                    .setColorFilter(
                            getResources().getColor(R.color.color_app),
                            PorterDuff.Mode.MULTIPLY);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Filtro filtro = bundle.containsKey(ChoiceActivity.FILTRO) ? (Filtro) bundle.getSerializable(ChoiceActivity.FILTRO) : null;
            if (filtro != null) {
                filtro.getLastType();
                mQueryParams = filtro.getParams();
            }

            if(bundle.containsKey(getString(R.string.reqParamBannerLink))) {
                String link = bundle.getString(getString(R.string.reqParamBannerLink));
                mQueryParams.put(getString(R.string.reqParamBannerLink), link);
            }

            if(bundle.containsKey(getString(R.string.reqParamWebUrl))) {
                mMainUrl = bundle.getString(getString(R.string.reqParamWebUrl));
            }

            // The referer key is stripped and appended again. Example: ".../p?a=1&K=old" becomes
            // ".../p?a=1&K=new", and ".../p" becomes ".../p?K=new". The value is encoded, so the
            // referer's own query stays inside it.
            if (bundle.containsKey(getString(R.string.reqParamWebHttpReferer))) {
                String httpReferer = getString(R.string.reqParamWebHttpReferer) + "="
                        + Uri.encode(bundle.getString(getString(R.string.reqParamWebHttpReferer)));

                // The referer is applied only to a direct URL; when the page comes from server
                // parameters, it is dropped.
                if (mMainUrl != null) {
                    //passing httpreferer as a get parameter has always priority: remove if present on opened url and append again
                    mMainUrl = removeHttpReferer(mMainUrl);
                    if (mMainUrl.contains("?")) {
                        mMainUrl += "&" + httpReferer;
                    } else {
                        mMainUrl += "?" + httpReferer;
                    }
                }
            }
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.site_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.list_background);
        // reload the page when a swipe gesture is detected
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting both flags makes the reload count as a fresh page rather than a
                // redirect.
                mWebviewLoadingFinished = true;
                mWebviewRedirect = false;
                recuperaDati();
            }
        });

        // maybeAddParams runs before the first load so subclasses can set mQueryParams, which
        // matters only when no direct URL was passed.
        maybeAddParams();
        recuperaDati();
    }

    @Override
    void headerMenuClick() {
        clickMenu(0);
    }

    @Override
    void itemMenuClick(int position) {
        clickMenu(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate and on return from a child page. A link that
        // opened a new activity left mWebviewLoadingFinished false, and without this reset the
        // next click would be loaded in place as a redirect.
        mWebviewLoadingFinished = true;
        mWebviewRedirect = false;
        recuperaDati();
    }

    private void initWebviewClient() {

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        //activate mixed content in webview for Android Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources; the setting
            // exists only from API 21.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mWebViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Store links, found by the market scheme or the store host in the text, are
                // handed to whatever app can view them.
                if (Uri.parse(url).getScheme().equals("market") || url
                        .contains("play.google.com")) {
                    try {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        Activity host = (Activity) view.getContext();
                        host.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // Google Play app is not installed: open the store link in the webview
                        Uri uri = Uri.parse(url);
                        view.loadUrl("http://play.google.com/store/apps/" + uri
                                .getHost() + "?" + uri.getQuery());

                        // The store URL is built from the link's host and query. It replaces the
                        // original link, which the WebView can't load.
                        return true;
                    }
                } else  if (url.startsWith("tel:")) {

                    // tel: links go to the system through ACTION_VIEW, and returning true keeps
                    // the WebView from trying to load them.
                    Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(callIntent);
                    return true;
                } else {

                    // A navigation that arrives while a page is still loading is taken as a server
                    // redirect. After a finished page, a click sees the flag true, so it is no
                    // redirect; the flag then drops to false, and a redirect that follows before
                    // onPageFinished finds it false and is loaded in place.
                    if (!mWebviewLoadingFinished){
                        mWebviewRedirect = true;
                    }

                    mWebviewLoadingFinished = false;

                    if (mWebviewRedirect) {
                        view.loadUrl(url);
                    } else {
                        // A user click to a URL other than the current page opens a new
                        // SiteWebviewActivity with that URL, and with the current page, stripped
                        // of its own referer, as the referer. The same URL, or no current URL,
                        // loads in place.
                        if (mMainUrl != null && !mMainUrl.equals(url)) {
                            //open the new url in a new activity, unless the parent extra asks to load it here
                            Intent i = new Intent(SiteWebviewActivity.this,
                                    SiteWebviewActivity.class);
                            i.putExtra(getString(R.string.reqParamWebUrl), url);
                            String httpReferer = view.getUrl();
                            httpReferer = removeHttpReferer(httpReferer);
                            i.putExtra(getString(R.string.reqParamWebHttpReferer), httpReferer);
                            // When this screen was launched from one of the four listed parents,
                            // the first such link loads here instead; the PARENT extra is then
                            // removed, so later links open new screens.
                            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(PARENT) &&
                                    (getIntent().getExtras().getString(PARENT).equals(PromoFragment.PROMO_FRAGMENT) ||
                                            getIntent().getExtras().getString(PARENT).equals(ChoiceActivity.CHOICE_ACTIVITY) ||
                                            getIntent().getExtras().getString(PARENT).equals(HomeFragment.HOME_FRAGMENT) ||
                                            getIntent().getExtras().getString(PARENT).equals(GenericWebviewFragment.WEB_FRAGMENT))) {
                                mSpinner.setVisibility(View.VISIBLE);
                                // remove extra, so it won't be called forever
                                getIntent().removeExtra(PARENT);
                                view.loadUrl(url);
                                return true;
                            } else {
                                startActivity(i);
                                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                            }
                        } else {
                            view.loadUrl(url);
                        }
                    }
                    // Every branch returns true, so the WebView never navigates on its own; each
                    // load goes through loadUrl or a new activity.
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The page stays hidden behind the spinner from the start of each load, redirects
                // included.
                mWebviewLoadingFinished = false;
                mSpinner.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // During a redirect, the intermediate page's finish only clears mWebviewRedirect
                // and keeps the spinner. The final page's finish then marks loading done, shows
                // the WebView and stores its URL in mMainUrl, the page that later links are
                // compared with and that recuperaDati reloads.
                if (!mWebviewRedirect) {
                    mWebviewLoadingFinished = true;
                }

                if (mWebviewLoadingFinished && !mWebviewRedirect) {
                    mSpinner.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    mMainUrl = url;
                } else{
                    mWebviewRedirect = false;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Below API 21, requests whose URL contains that host and .js get an empty
                // text/plain response with no data, so those scripts are not loaded; all other
                // requests go through normally.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && url.contains("toctoc.me") && url.contains(".js")){
                    return new WebResourceResponse(
                            "text/plain","UTF-8", null
                    );
                }
                return super.shouldInterceptRequest(view, url);
            }
        };
    }

    private String removeHttpReferer(String url) {

        if (url.contains(getString(R.string.reqParamWebHttpReferer))) {
            url = url
                    .substring(0, url.indexOf(getString(R.string.reqParamWebHttpReferer)) - 1);
        }
        return url;
    }

    /**
     * A known URL is reloaded as it is. Otherwise a GET URL is built from the server endpoint with
     * language, app slug, country and locale, plus the company slug for a mini app.
     */
    protected void recuperaDati(){

        //se ho una url da caricare, lo faccio
        if (mMainUrl != null) {
            mWebView.loadUrl(mMainUrl);
        } else if (mQueryParams != null) { //altrimenti lo chiedo al server
            CallServerTask chiamata = new CallServerTask(this, getUrlToLoad(), null, false);
            HashMap<String, String> params = new HashMap<>();

            params.put(getString(R.string.reqParamLang), getString(R.string.lang));
            params.put(getString(R.string.reqParamApp), getString(R.string.appParamSlug));
            params.put(getString(R.string.reqParamCountryCodeForGetSiteUrl), getCountryCode(this));
            params.put(getString(R.string.reqParamLocaleIdentifierForGetSiteUrl), getLocaleIdentifier(this));

            //if miniApp, add the company
            if(getResources().getBoolean(R.bool.is_miniapp)) {
                params.put(getString(R.string.reqParamCompagnia), getString(R.string.compagniaQuerySlug));
            }

            // mQueryParams is added last, so its keys override the defaults above. The built link
            // is stored in mMainUrl, so later calls reload it instead of building it again.
            params.putAll(mQueryParams);
            String link = chiamata.createServerGetRequest(params);
            mMainUrl = link;
            mWebView.loadUrl(link);

            if(getResources().getBoolean(R.bool.show_server_logs))
                Log.d("TC", "loading url: "+link);
        }

        // The refresh indicator is stopped in every case, including when there is neither a URL
        // nor parameters and nothing is loaded.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Server endpoint used to build the URL; subclasses can return another.
     */
    protected String getUrlToLoad() {
        return this.getString(R.string.serverAddressGetSiteUrl);
    }

    @Override
    public void finish() {
        super.finish();

        // The slide-out transition is set after super.finish so it is used for this exit;
        // subclasses turn it off through slideOnExit.
        if (slideOnExit()) {
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }

    protected void maybeAddParams() {

    };

    protected boolean slideOnExit() {
        return true;
    }
}
