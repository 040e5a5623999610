/*
 * Builds the slide-out navigation drawer that wraps an activity's screen, and fills it from
 * resources and from the server. createSliderMenu re-parents the already set layout into an
 * inflated drawer layout, wires the action-bar menu icon, and then calls loadMenu. loadMenu finds
 * the drawer views, lists the resource entries and installs the drawer toggle. aggiornaMenu later
 * appends the entries parsed from a server response to that list and rebuilds the adapter. The
 * activity's layout must be set before createSliderMenu, which looks up its action bar views by
 * id.
 */
package it.obneno.ticketcrociere.common.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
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
import androidx.legacy.app.ActionBarDrawerToggle;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.ObneNoApplication;
import it.obneno.ticketcrociere.common.adapter.NavDrawerListAdapter;
import it.obneno.ticketcrociere.common.model.ItemMenu;
import it.obneno.ticketcrociere.common.model.NavDrawerItem;
import it.obneno.ticketcrociere.common.utilities.ServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MenuActivity extends GenericActivity {

	protected DrawerLayout mDrawerLayout;
	protected ListView mDrawerList;
	protected ActionBarDrawerToggle mDrawerToggle;
	protected CharSequence mDrawerTitle;
	protected CharSequence mTitle;
	protected RelativeLayout mMenuLayout;

	// nav drawer title
	private String[] navMenuTitles;

	// nav drawer icons
	private TypedArray navMenuIcons;

	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;

	FrameLayout mActionBarContainer;
	FrameLayout mContainer;
	ImageView mMenuIv;
	ImageView mHeaderMenu;

	private GenericActivity mActivity;

	DrawerLayout mDrawer;
	View mActionBar;

	/**
	 * Each object in menuItems gives a label from nome, a URL and an optional icon URL, which is
	 * empty when absent; paymentMethods gives plain strings. A JSONException is only printed, so
	 * whatever was parsed before the failure is still used, and a missing menuItems key leaves the
	 * menu empty.
	 */
	@Override
	void aggiornaMenu(ServerResponse serverResponse) {
		List<ItemMenu> menu = new ArrayList<>();
		List<String> paymentMethods = new ArrayList<>();
		try {
			JSONObject jsonObject = serverResponse.getJsonAsObject();
			JSONArray jsonArray = (JSONArray) jsonObject.get("menuItems");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jo_inside = jsonArray.getJSONObject(i);
				String label = jo_inside.getString("nome");
				String url = jo_inside.getString("url");
				String urlIcona = "";
				if (jo_inside.has("urlIcona")) {
					urlIcona = jo_inside.getString("urlIcona");
				}
				menu.add(new ItemMenu(label, url, urlIcona));
			}
			JSONArray jsonArrayPayments = (JSONArray) jsonObject
					.get("paymentMethods");
			for (int j = 0; j < jsonArrayPayments.length(); j++) {
				String payment = jsonArrayPayments.getString(j);
				paymentMethods.add(payment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mMenuItems = menu;
		// Server entries are appended after the entries loadMenu built from resources, so the
		// resource rows keep the first positions; for example, 4 resource titles and 3 server
		// items give 7 rows.
		for (int i = 0; i < mMenuItems.size(); i++) {
			ItemMenu itemMenu = mMenuItems.get(i);
			// adding nav drawer items to array
			navDrawerItems.add(new NavDrawerItem(itemMenu.getLabel(), itemMenu
					.getUrlIcona()));
		}

		// A new adapter is built over the grown list with the unread push count from
		// getNewPushNumber, and it is attached only once the drawer layout has been found.
		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems, getNewPushNumber());

		// setting the nav drawer list adapter
		if (mDrawerLayout != null) {
			mDrawerList.setAdapter(adapter);
		}

		setPaymentsIcons(mDrawerLayout, paymentMethods);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
	}

	/**
	 * Moves the activity's current layout, the decor view's first child, into the
	 * action_bar_container of a newly inflated drawer, and puts the drawer in its place. The
	 * parent checks before each addView matter because Android throws IllegalStateException when a
	 * view that still has a parent is added elsewhere.
	 */
	protected void createSliderMenu() {

		//create and attach the drawer
		mDrawer = (DrawerLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.drawer_layout, null);

		//get content of activity and add to drawer
		ViewGroup content = (ViewGroup) getWindow().getDecorView();
		View activityLayout = content.getChildAt(0);
		//remove from activity the content
		content.removeView(activityLayout);

		//add to view
		mActionBarContainer = (FrameLayout) mDrawer.findViewById(R.id.action_bar_container);
		//remove layout from wherever is present
		if(activityLayout.getParent() != null) {
			ViewGroup parent = (ViewGroup)(activityLayout.getParent());
			parent.removeView(activityLayout);
		}

		mActionBarContainer.addView(activityLayout);

		mContainer = (FrameLayout) mDrawer.findViewById(R.id.frame_container);

		//remove mDrawer from wherever is present
		if(mDrawer.getParent() != null) {
			ViewGroup parent = (ViewGroup)(mDrawer.getParent());
			parent.removeView(mDrawer);
		}

		//add everything to the view
		content.addView(mDrawer);

		//ActionBar
		mMenuIv = (ImageView) findViewById(R.id.action_bar_menu);
		mMenuIv.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				try  {
					// openDrawer and closeDrawer throw IllegalArgumentException when the layout
					// has no drawer with left gravity, and such a click is then ignored.
					if (mDrawerLayout != null && mMenuLayout != null) {
						if (mDrawerLayout.isDrawerOpen(mMenuLayout)) {
							mDrawerLayout.closeDrawer(Gravity.LEFT);
						} else {
							mDrawerLayout.openDrawer(Gravity.LEFT);
						}
					}
				} catch (IllegalArgumentException ignored) {}
			}
		});

		mActionBar = findViewById(R.id.action_bar);

		// Posting defers the sizing until the action bar is laid out, so getLocationOnScreen
		// returns its real position; by then loadMenu has run and mMenuLayout is set. With the bar
		// at y=72 and 150 px tall, the menu starts at 72 and the content container at 222.
		mActionBar.post(new Runnable() {

			@Override
			public void run() {

				//when ActionBar in layout is done with initialized
				int[] locations = new int[2];
				mActionBar.getLocationOnScreen(locations);
				if(mMenuLayout!=null) {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mMenuLayout.getLayoutParams();
					mlp.setMargins(0, locations[1], 0, 0);
					mMenuLayout.setLayoutParams(mlp);
					ObneNoApplication application = (ObneNoApplication) getApplicationContext();
					//menu height follows the splash height stored in the application
					mMenuLayout.getLayoutParams().height = application.getSplashHeight();
					mlp = (ViewGroup.MarginLayoutParams) mContainer.getLayoutParams();
					mlp.setMargins(0, mActionBar.getHeight()+locations[1], 0, 0);
					mContainer.setLayoutParams(mlp);
				}
			}
		});

		loadMenu();
	}

	private void loadMenu() {

		// The inherited no-argument aggiornaMenu runs before the drawer views and the resource
		// list are set up here.
		aggiornaMenu();

		mTitle = mDrawerTitle = getTitle();
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.list_slidermenu);
		mMenuLayout = findViewById(R.id.menu_layout);

		mHeaderMenu = (ImageView)findViewById(R.id.header_menu);
		mHeaderMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				headerMenuClick();
			}
		});


		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The subclass handles the tapped position first, then it is logged together with
				// the resource titles and the server menu items.
				itemMenuClick(i);
				if (mActivity != null) {
					mActivity.logFirebaseMenuEvent(i, navMenuTitles, mMenuItems);
				}
			}
		});

		// adding nav drawer items to array
		navDrawerItems = new ArrayList<NavDrawerItem>();
		for (int i = 0; i < navMenuTitles.length; i++) {
			// Each title is paired with the icon at the same index of nav_drawer_icons, with -1
			// when that entry holds no resource id; the typed array is recycled right after this
			// loop and is not read again.
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));
		}

		// Recycle the typed array
		navMenuIcons.recycle();

		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems, getNewPushNumber());

		// setting the nav drawer list adapter
		mDrawerList.setAdapter(adapter);

		// Both titles start as the activity title, so opening or closing the drawer sets the same
		// action bar title and asks for the options menu to be rebuilt.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.icona,
				R.string.app_name,
				R.string.app_name) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				// calling onPrepareOptionsMenu()
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				// calling onPrepareOptionsMenu()
				invalidateOptionsMenu();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Opens MainActivity with the chosen position as an extra under the reqParamFragmentPosition
	 * key.
	 */
	public void clickMenu(int position) {
		Intent i = new Intent(this,
				MainActivity.class);
		i.putExtra(getString(R.string.reqParamFragmentPosition), position);
		startActivity(i);
	}

	/**
	 * The toggle exists only after createSliderMenu has run, hence the null checks here and in
	 * onConfigurationChanged.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		//Sync the toggle state after onRestoreInstanceState has occurred.
		if(mDrawerToggle!=null)
			mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		if(mDrawerToggle!=null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Called when the header image in the drawer is tapped.
	 */
	abstract void headerMenuClick();

	abstract void itemMenuClick(int position);
}
