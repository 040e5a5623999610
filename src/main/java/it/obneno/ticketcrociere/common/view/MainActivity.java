package it.obneno.ticketcrociere.common.view;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.legacy.app.ActionBarDrawerToggle;

import it.obneno.ticketcrociere.BuildConfig;
import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.ObneNoApplication;
import it.obneno.ticketcrociere.common.adapter.NavDrawerListAdapter;
import it.obneno.ticketcrociere.common.fragments.HomeFragment;
import it.obneno.ticketcrociere.common.fragments.InfoFragment;
import it.obneno.ticketcrociere.common.fragments.PromoFragment;
import it.obneno.ticketcrociere.common.model.Choice;
import it.obneno.ticketcrociere.common.model.Filtro;
import it.obneno.ticketcrociere.common.model.ItemMenu;
import it.obneno.ticketcrociere.common.model.NavDrawerItem;
import it.obneno.ticketcrociere.common.model.NotificaPush;
import it.obneno.ticketcrociere.common.utilities.ServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity che si occupa della gestione centrale del menu dell'app.
 * In questa activity viene gestito il menu e infatti si triggera in essa il caricamento
 * delle liste dei viaggi nelle diverse modalità possibili.
 */
public class MainActivity extends GenericActivity {

    View mActionBar;
    FrameLayout mActionBarContainer;
    FrameLayout mContainer;
    private float mSplashHeight;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    // nav drawer title
    private CharSequence mDrawerTitle;

    // used to store app title
    private CharSequence mTitle;

    // slide menu items
    private String[] navMenuTitles;
    private TypedArray navMenuIcons;

    private ArrayList<NavDrawerItem> navDrawerItems;
    private NavDrawerListAdapter adapter;

    //custom action bar
    ImageView mMenuIv;
    ImageView mLogoIv;

    private RelativeLayout mMenuLayout;
    ImageView mHeaderMenu;
    HomeFragment mHomeFragment;


    Activity mActivity;


    @Override
    protected void onResume() {

        super.onResume();

        if (mDrawerLayout != null && mMenuLayout != null)
            mDrawerLayout.closeDrawer(mMenuLayout);

        // A "push" extra opens position 1 (promotions) once. Removing it keeps later resumes from
        // reopening that view.
        Bundle arg = getIntent().getExtras();
        NotificaPush notificaSelezionata = null;
        if (arg != null) {
            if (arg.containsKey("push")) {
                notificaSelezionata = (NotificaPush) arg.getSerializable("push");
            }

            if (notificaSelezionata != null) {
                displayView(1);
            }

        }
        getIntent().removeExtra("push");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setActionBar(R.layout.action_bar);

        createNotificationChannel();
        mActivity = this;
        // prepara container (platea) da mettere sotto l'activity main da cui carichiamo i menu
        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        DrawerLayout mDrawerLayoutContainer = (DrawerLayout) inflater.inflate(
                R.layout.drawer_layout, null);

        // attiva modifiche asincrone per la gestione delle dimensioni degli elementi dell'interfaccia
        // in relazione all'altezza della action bar

        ViewGroup myContainer = (ViewGroup) getWindow().getDecorView();
        // The decor view's first child is this activity's own content. It is moved into the drawer
        // layout's action bar container, and the drawer layout takes its place under the decor
        // view.
        View myMain = myContainer.getChildAt(0);
        myContainer.removeView(myMain);

        mActionBarContainer = (FrameLayout) mDrawerLayoutContainer.findViewById(R.id.action_bar_container);
        // addView throws IllegalStateException for a view that still has a parent, so any parent
        // is detached first.
        if(myMain.getParent() != null)
            ((ViewGroup)myMain.getParent()).removeView(myMain);
        mActionBarContainer.addView(myMain);

        mContainer = (FrameLayout) mDrawerLayoutContainer.findViewById(R.id.frame_container);
        if(mDrawerLayoutContainer.getParent() != null)
            ((ViewGroup)mDrawerLayoutContainer.getParent()).removeView(mDrawerLayoutContainer);

        myContainer.addView(mDrawerLayoutContainer);

        mActionBar = findViewById(R.id.action_bar);

        // This runs after the first layout pass, once onCreate has returned. Location and height
        // are zero before layout, and by then mSplashHeight below has been read from the extras.
        mActionBar.post(new Runnable() {
            @Override
            public void run() {

                int[] actionBarLocation = new int[2];
                mActionBar.getLocationOnScreen(actionBarLocation);

                // mMenuLayout and mDrawerLayout are set only by loadMenu, which onCreate runs
                // directly or through displayView.
                if(mMenuLayout != null) {
                    ViewGroup.MarginLayoutParams relativeParams = (ViewGroup.MarginLayoutParams) mMenuLayout.getLayoutParams();
                    // The side menu starts at the action bar's top edge on screen, which is below
                    // the status bar.
                    relativeParams.setMargins(0, actionBarLocation[1],
                            0, 0);
                    mMenuLayout.setLayoutParams(relativeParams);
                }

                if(mDrawerLayout != null) {
                    // For example, a splash height of 1200 with the action bar at y=72 gives a
                    // drawer height of 1272.
                    mDrawerLayout.getLayoutParams().height = (int) mSplashHeight + actionBarLocation[1];
                }

                ViewGroup.MarginLayoutParams relativeParams = (ViewGroup.MarginLayoutParams) mContainer
                        .getLayoutParams();
                int actionBarHeight = mActionBar.getHeight();

                // Content sits under the action bar. For example, y=72 with a bar height of 168
                // gives a top margin of 240.
                relativeParams.setMargins(0, actionBarHeight + actionBarLocation[1],
                        0, 0);

                mContainer.setLayoutParams(relativeParams);
            }
        });

        mMenuIv = (ImageView) findViewById(R.id.action_bar_menu);
        mMenuIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                try {

                    // toggle nav drawer on selecting action bar app icon/title
                    if (mDrawerLayout != null && mDrawerList != null && mMenuLayout != null) {

                        // Scrolls the menu list back to its first item before toggling.
                        mDrawerList.setSelectionAfterHeaderView();

                        if (mDrawerLayout.isDrawerOpen(mMenuLayout)) {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);

                        } else {
                            mDrawerLayout.openDrawer(Gravity.LEFT);

                        }
                    }

                } catch (IllegalArgumentException e) {
                }

            }

        });

        mLogoIv = (ImageView) findViewById(R.id.action_bar_logo);
        mLogoIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                displayView(0);
            }

        });

        // On recreation the fragment manager restores the shown fragment, so the home view is
        // forced only on first creation; the side menu is built either way.
        if (savedInstanceState == null) {
            // on first time display view for first nav item
            displayView(0);
        } else {
            loadMenu();
        }
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("splashHeight")) {
                mSplashHeight = extras.getFloat("splashHeight");
                ObneNoApplication state = (ObneNoApplication) getApplicationContext();
                state.setSplashHeight((int) mSplashHeight);
            }
        }

    }

    /**
     * Creating a channel whose id already exists has no effect, so calling this on every onCreate
     * is harmless.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(BuildConfig.notification_id, BuildConfig.notification_name, importance);
            channel.setDescription(BuildConfig.notification_channel_description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private int getNavBarHeight() {
        int result = 0;
        // altezza della navigation bar di sistema, se definita
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen",
                "android");

        // getIdentifier returns 0 when the resource is absent, and the height then stays 0.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Carica le voci del menu laterale dalle risorse e prepara il drawer.
     */
    private void loadMenu() {
        // This runs on every displayView call, so the list items, adapter and drawer toggle are
        // rebuilt each time.
        setTotalPushNumber(this);

        aggiornaMenu();

        mTitle = mDrawerTitle = getTitle();

        // load slide menu items
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

        // nav drawer icons from resources
        navMenuIcons = getResources()
                .obtainTypedArray(R.array.nav_drawer_icons);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        mMenuLayout = (RelativeLayout) findViewById(R.id.menu_layout);

        mHeaderMenu = (ImageView) findViewById(R.id.header_menu);
        mHeaderMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                displayView(0);
            }

        });

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // display view for selected nav drawer item
                displayView(position);

                if(mActivity!=null) {
                    ((GenericActivity) mActivity).logFirebaseMenuEvent(position, navMenuTitles, mMenuItems);
                }
            }

        });

        // The static entries come first. Server items appended in aggiornaMenu(ServerResponse)
        // follow them, which the default branch of displayView relies on.
        navDrawerItems = new ArrayList<NavDrawerItem>();

        // adding nav drawer items to array
        for (int i = 0; i < navMenuTitles.length; i++) {
            // getResourceId yields -1 for an index with no icon. Titles drive the count, so icons
            // beyond the titles are ignored.
            navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));
        }

        // Recycle the typed array
        navMenuIcons.recycle();

        adapter = new NavDrawerListAdapter(getApplicationContext(),
                navDrawerItems, getNewPushNumber());
        mDrawerList.setAdapter(adapter);

        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.drawable.icona, /* nav drawer image to replace 'Up' caret */
                R.string.app_name, /* "open drawer" description for accessibility */
                R.string.app_name /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                // calling onPrepareOptionsMenu() to show action bar icons
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                // calling onPrepareOptionsMenu() to hide action bar icons

                invalidateOptionsMenu();
            }
        }

        ;
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void selectFragmentFromExtras(Intent intent) {
        Bundle arg = intent.getExtras();
        if(arg != null) {
            if(arg.containsKey(this.getString(R.string.reqParamFragmentPosition))) {
                // seleziono il fragment in base alla posizione corrispondente
                this.displayView(arg.getInt(this.getString(R.string.reqParamFragmentPosition)));
            }
            // controlla presenza di eventuale notifica push
            if(arg.containsKey("push")) {
                displayView(1);
                getIntent().removeExtra("push");
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        selectFragmentFromExtras(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }


    /**
     * Diplaying fragment view for selected nav drawer list item
     */
    public void displayView(int position) {
        loadMenu();

        // update the main content by replacing fragments
        Fragment fragment = null;

        // Positions 0, 1 and 3 produce a fragment. Position 2 and the default branch start
        // activities and then reach the logging branch.
        switch (position) {
            case 0:
                // The existing home fragment is reused only while it has not finished loading;
                // otherwise a fresh one replaces it.
                if (mHomeFragment == null) {
                    mHomeFragment = new HomeFragment();
                    fragment = mHomeFragment;
                } else if (mHomeFragment.isCompletedLoaded() == false)
                    fragment = mHomeFragment;
                else {
                    mHomeFragment = new HomeFragment();
                    fragment = mHomeFragment;
                }
                break;

            case 1:
                fragment = new PromoFragment();
                break;


            case 2:
                Intent in = new Intent(MainActivity.this, ChoiceDepartingActivity.class);
                // This is a filter on departure port and month, with the port choice naming it.
                in.putExtra(ChoiceActivity.IDX_FILTRO, 0);
                List<Choice.ChoiceType> types = new ArrayList<>();
                types.add(Choice.ChoiceType.DEPARTING);
                types.add(Choice.ChoiceType.MONTH);
                Filtro filtro = new Filtro(types);
                // campo porto + mese
                filtro.setChoiceTypeThatGivesName(Choice.ChoiceType.DEPARTING);
                in.putExtra(ChoiceActivity.FILTRO, filtro);
                startActivity(in);
                overridePendingTransition(R.anim.enter_from_right,
                        R.anim.exit_to_left);
                break;

            case 3:
                fragment = new InfoFragment();
                break;

            default:
                // Positions past the static titles map to server menu items. For example, with 5
                // titles, position 6 opens mMenuItems index 1.
                if (position >= navMenuTitles.length) {

                    int relativePosition = position - navMenuTitles.length;

                    // Out-of-range positions do nothing.
                    if (relativePosition < mMenuItems.size()) {
                        ItemMenu itemMenu = mMenuItems.get(relativePosition);

                        // attiva intent
                        Intent i = new Intent(this, SiteWebviewActivity.class);
                        String url = itemMenu.getUrl();
                        i.putExtra(getString(R.string.reqParamWebUrl), url);
                        startActivity(i);
                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                    }

                }
                break;
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()//
                    .replace(R.id.frame_container, fragment).commit();

            // update selected item and title, then close the drawer

            mDrawerList.setItemChecked(position, true);
            mDrawerList.setSelection(position);
            // Only positions 0, 1 and 3 get here, so the index is within the static titles.
            setTitle(navMenuTitles[position]);
            mDrawerLayout.closeDrawer(mMenuLayout);

        } else {
            // error in creating fragment
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    @Override
    void aggiornaMenu(ServerResponse serverResponse) {

        List<ItemMenu> menuList = new ArrayList<ItemMenu>();
        List<String> paymentMethods = new ArrayList<String>();

        try {
            JSONObject obj = serverResponse.getJsonAsObject();

            // A missing or malformed key throws JSONException. Items parsed before the failure are
            // kept, and later ones are skipped.
            JSONArray array = (JSONArray) obj.get("menuItems");

            for (int i = 0; i < array.length(); i++) {
                JSONObject current = array.getJSONObject(i);
                String nome = current.getString("nome");
                String url = current.getString("url");
                // "urlIcona" is optional and defaults to an empty string.
                String urlIcona = "";
                if (current.has("urlIcona"))
                    urlIcona = current.getString("urlIcona");
                ItemMenu itemMenu = new ItemMenu(nome, url, urlIcona);
                menuList.add(itemMenu);
            }

            // A failure here leaves menuList complete but stops paymentMethods at the last entry
            // read.
            array = (JSONArray) obj.get("paymentMethods");
            for (int i = 0; i < array.length(); i++) {
                paymentMethods.add(array.getString(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This replaces the previous list, so positions in displayView always index the latest
        // server menu.
        mMenuItems = menuList;

        for (int i = 0; i < mMenuItems.size(); i++) {
            ItemMenu menu = mMenuItems.get(i);
            // Items are appended after the static entries built in loadMenu.
            navDrawerItems.add(new NavDrawerItem(menu.getLabel(), menu.getUrlIcona()));
        }

        adapter = new NavDrawerListAdapter(getApplicationContext(),
                navDrawerItems, getNewPushNumber());

        // The adapter is attached only once the drawer views are bound by loadMenu.
        if(mDrawerLayout != null)
            mDrawerList.setAdapter(adapter);

        setPaymentsIcons(mDrawerLayout, paymentMethods);

    }

}
