/*
 * Lists push notifications fetched from the server, reloading them each time the fragment resumes
 * and when the user swipes to refresh. If the server returns an empty array, the fragment opens
 * LastMinuteActivity instead of showing the list. Tapping an item records it as read and opens its
 * detail screen. The host activity must be a MainActivity, because several steps cast to it.
 */
package it.obneno.ticketcrociere.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.adapter.NotificaPushListAdapter;
import it.obneno.ticketcrociere.common.listener.OnServerResponseListener;
import it.obneno.ticketcrociere.common.model.NotificaPush;
import it.obneno.ticketcrociere.common.utilities.CallServerTask;
import it.obneno.ticketcrociere.common.utilities.ServerResponse;
import it.obneno.ticketcrociere.common.view.GenericActivity;
import it.obneno.ticketcrociere.common.view.LastMinuteActivity;
import it.obneno.ticketcrociere.common.view.MainActivity;
import it.obneno.ticketcrociere.common.view.NotificaPushDettaglioActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoFragment extends Fragment {
	/**
	 * Sent as the GenericActivity.PARENT extra when opening a notification's detail.
	 */
	public static String PROMO_FRAGMENT = "PROMO_FRAGMENT";

	View mView;
	
	Context mContext;
	Activity mActivity;
	ListView mPromoList;
	TextView mEmpty;
	
	SwipeRefreshLayout mSwipeRefreshLayout;
	
	/**
	 * A new adapter replaces this one on every successful load; the item click listener reads from
	 * it.
	 */
	NotificaPushListAdapter adapter;

	ArrayList<NotificaPush> mItems;
	
	CallServerTask mServerTask;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_promo, container, false);
		mContext = getActivity();
		mActivity = getActivity();
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.list_promo_swipe_refresh_layout);

		mPromoList = (ListView) mView.findViewById(R.id.list_promo);
		mPromoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The tapped item's id is recorded as read before the detail activity opens, and
				// the whole NotificaPush object is passed under the PUSH key.
				NotificaPush p = (NotificaPush) adapter.getItem(position);
				((MainActivity) mActivity).addIdPushLette(String.valueOf(p.getId()));
				Intent push = new Intent(mActivity, NotificaPushDettaglioActivity.class);
				push.putExtra(NotificaPushDettaglioActivity.PUSH, p);
				push.putExtra(GenericActivity.PARENT, PROMO_FRAGMENT);
				startActivity(push);
				mActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);

			}
		});

		mPromoList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is enabled only when the list has rows and its first row sits
				// exactly at the top; an empty or scrolled list keeps it disabled.
				boolean enable = false;
				if (mPromoList != null && mPromoList.getChildCount() > 0) {
					// check if the first item of the list is visible
					boolean firstItemVisible = mPromoList.getFirstVisiblePosition() == 0;
					// check if the top of the first item is visible
					boolean topOfFirstItemVisible = mPromoList.getChildAt(0).getTop() == 0;
					// enabling or disabling the refresh layout
					enable = firstItemVisible && topOfFirstItemVisible;
				}
				mSwipeRefreshLayout.setEnabled(enable);

			}
		});
		mSwipeRefreshLayout.setColorSchemeResources(R.color.list_background);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe passes true as the reload flag to CallServerTask, while onResume passes
				// false.
				recuperaDati(true);

			}
		});
		mEmpty = (TextView) mView.findViewById(R.id.resultEmpty);
		return mView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetches the list on every resume, including the first display.
		recuperaDati(false);
	}
	
	protected void recuperaDati(boolean reload) {
		// Turns the spinner on; only aggiornaLista turns it off, and only while the fragment is
		// attached.
		mSwipeRefreshLayout.setRefreshing(true);
		((MainActivity) mActivity).setTimestampPushLette();
		mServerTask = new CallServerTask(mContext, getString(R.string.serverAddressPushNotifications),
				new OnServerResponseListener() {
	
			@Override
			public void onServerResponse(ServerResponse serverResponse) {
				try {
					// For an empty array, the task is cancelled and LastMinuteActivity is opened
					// with no transition animation, skipping the list update. Any exception thrown
					// while checking falls through to aggiornaLista.
					if (serverResponse.getJsonAsArray().length() == 0) {
						// se ancora non ci sono richieste di gestire notifiche push non visualizzo
						// la lista e vado direttamente alla schermata delle lastminutes
						mServerTask.cancelTask();
						Intent lastMin = new Intent(mActivity, LastMinuteActivity.class);
						startActivity(lastMin);
						mActivity.overridePendingTransition(0, 0);
						return;
					}
				} catch (Exception e) {
				}
				
				aggiornaLista(serverResponse);
				
			}
	
		}, reload);
		// The request sends the platform, language, company slug and the device token from
		// MainActivity.getGcmId().
		HashMap<String, String> params = new HashMap<String,String>();
		params.put(getString(R.string.reqParamPlatform), getString(R.string.piattaforma));
		params.put(getString(R.string.reqParamLang), getString(R.string.lang));
		params.put(getString(R.string.reqParamCompagnia), getString(R.string.compagniaPushAndVersionSlug));
		params.put(getString(R.string.reqParamToken), ((MainActivity) mActivity).getGcmId());
		mServerTask.execute(params);
	}

	/**
	 * Parses the response array and lets showListOrEmpty choose between the list and the empty
	 * message. When it chooses the list, each entry becomes a NotificaPush, the adapter is
	 * rebuilt, and the count and read state are passed to the host activity. Returns the items
	 * built so far, which is an empty list if the fragment was detached.
	 */
	private List<NotificaPush> aggiornaLista(ServerResponse serverResponse) {
		List<NotificaPush> output = new ArrayList<NotificaPush>();
		if (isAdded()) {
			try {
				JSONArray lista = serverResponse.getJsonAsArray();
				if (((MainActivity) mActivity).showListOrEmpty(mPromoList, mEmpty, lista.length())) {
					for (int i = 0; i < lista.length(); i++) {
						JSONObject p = lista.getJSONObject(i);
						output.add(new NotificaPush(p, mContext));
					}
					adapter = new NotificaPushListAdapter(output, mActivity);
					
					((GenericActivity) mActivity).setLatestTotalPushNumber(output.size());
					((GenericActivity) mActivity).updatePushLette(output);
	
					mPromoList.setAdapter(adapter);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The spinner stops even after a JSON error, but only while the fragment is attached.
			mSwipeRefreshLayout.setRefreshing(false);
		}
		
		return output;
	}
}
