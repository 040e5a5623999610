/*
 * Shows the start screen, stores the device's locale data in shared preferences, then moves on to
 * CheckAggiornamentiActivity. After a 500 ms delay, collectInitInfo saves the country and locale,
 * starts push registration through FcmController, and asks the server for continent data on a
 * background thread. The two boolean flags record when each of these checks is done. Each callback
 * that sets a flag calls canIGoOn, and the first call that finds both flags true runs
 * goToCheckAggiornamenti. That method passes on any push the activity was launched with and
 * finishes this screen.
 */
package it.obneno.ticketcrociere.common.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.fcm.FcmController;
import it.obneno.ticketcrociere.common.listener.OnIKnowPlayServicesListener;
import it.obneno.ticketcrociere.common.listener.OnServerResponseListener;
import it.obneno.ticketcrociere.common.model.NotificaPush;
import it.obneno.ticketcrociere.common.utilities.CallServerTask;
import it.obneno.ticketcrociere.common.utilities.ConnectionDetector;
import it.obneno.ticketcrociere.common.utilities.ServerResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends GenericActivity {
	/**
	 * Set when the continent lookup ends: after a server response (parsed or not), or at once when
	 * there is no connection.
	 */
	boolean mIKnowMyContinent = false;
	/**
	 * Set when registration reports Play services, when a missing-services dialog is answered, or
	 * when no dialog is shown.
	 */
	boolean mIGotPlayServicesOrIDontCare = false;
	/**
	 * Push handed on to the next screen; it stays null when the launch extras carry no push data.
	 */
	private NotificaPush mPossiblePushToShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Log.d("ticketlog", "start activity");
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getSupportActionBar().hide();
			setContentView(R.layout.activity_start);
			Bundle b = getIntent().getExtras();
			if (b != null) {
				// An explicit "push" extra carries the notification object itself.
				mPossiblePushToShow = b.containsKey("push") ? (NotificaPush) b.getSerializable("push") : null;

				// These keys mark a launch from a tapped FCM notification. They replace any "push"
				// extra with an empty NotificaPush(0, ""), so the next screen still receives a
				// push marker.
				if (b.containsKey("google.sent_time") || b.containsKey("from") || b.containsKey("google.message_id") || b.containsKey("collapse_key")) {
					mPossiblePushToShow = new NotificaPush(0, "");
				}
			}
			// The 500 ms delay lets the start layout appear before the locale work and network
			// calls begin.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					collectInitInfo();
				}

			}, 500);
		} catch (Exception ex) {
			// Any failure during setup skips the init steps and goes straight on, carrying
			// whatever push was read so far.
			goToCheckAggiornamenti();
		}
	}

	/**
	 * The two flags are set in separate callbacks that can finish in either order. Whichever
	 * callback sets the second flag is the one that moves on.
	 */
	private boolean canIGoOn() {
		return mIKnowMyContinent && mIGotPlayServicesOrIDontCare;
	}

	/**
	 * The push is forwarded only when present, and finish() removes this screen so that Back
	 * cannot return to it.
	 */
	private void goToCheckAggiornamenti() {
		Log.d("ticketlog", "gotocheckaggiornamenti");
		Intent i = new Intent(this, CheckAggiornamentiActivity.class);
		if (mPossiblePushToShow != null) {
			i.putExtra("push", mPossiblePushToShow);
		}
		startActivity(i);
		finish();
	}

	private void collectInitInfo() {

		// get language and country of device
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Locale current_lang = getResources().getConfiguration().locale;
		String cc = current_lang.getCountry();
		// A locale with no country, such as a language-only one, gets "US".
		if (cc.equals("")) cc = "US";
		editor.putString(PREFERENCE_COUNTRY_CODE, cc);
		// The country name is given in the locale's own language; for example, it_IT gives
		// "Italia".
		String cn = current_lang.getDisplayCountry(current_lang);
		if (cn.equals("")) cn = "United States";
		editor.putString(PREFERENCE_COUNTRY_NAME, cn);
		// A locale without its language or its country, such as "it", falls back to "en_US".
		String lc = current_lang.getLanguage() + "_" + current_lang.getCountry();
		if (lc.startsWith("_") || lc.endsWith("_")) lc = "en_US";
		editor.putString(PREFERENCE_LOCALE_ID, lc);
		// The same editor is handed to the server callback, which adds the continent values and
		// commits again.
		editor.commit();

		FcmController controller = new FcmController(this);
		// Each of the three callbacks below ends by setting the Play services flag.
		controller.register(this, new OnIKnowPlayServicesListener() {
			@Override
			public void playServicesDetected() {
				mIGotPlayServicesOrIDontCare = true;
				Log.d("ticketlog", "got play services");
				if (canIGoOn()) {
					goToCheckAggiornamenti();
				}
			}

			@Override
			public void noPlayServicesDetectedRecoverable(int code) {
				// When getRicordaPlayServices returns false, no dialog is shown. The flag is set
				// without calling canIGoOn, so moving on depends on the continent path finishing
				// later.
				if (!getRicordaPlayServices()) {
					mIGotPlayServicesOrIDontCare = true;
					return;
				}
				new AlertDialog.Builder(StartActivity.this).setMessage(R.string.no_play_services_recoverable).setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The app first moves on, then opens the Play services store listing.
						mIGotPlayServicesOrIDontCare = true;
						if (canIGoOn()) {
							goToCheckAggiornamenti();
						}
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
						} catch (ActivityNotFoundException anfe) {
							// This is reached when no installed app handles the market scheme; the
							// same listing opens as a web page instead.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
						}
					}
				}).setNeutralButton(R.string.ui_ricordaDopo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passes true to setRicordaPlayServices; the dialog appears only while
						// getRicordaPlayServices returns true.
						setRicordaPlayServices(true);
						mIGotPlayServicesOrIDontCare = true;
						if (canIGoOn()) {
							goToCheckAggiornamenti();
						}
					}
				}).setNegativeButton(R.string.ui_ricordaMai, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passes false, so later launches skip this dialog.
						setRicordaPlayServices(false);
						mIGotPlayServicesOrIDontCare = true;
						if (canIGoOn()) {
							goToCheckAggiornamenti();
						}
					}
				}).show();
			}

			@Override
			public void noPlayServicesDetectedNotRecoverable() {
				if (!getRicordaPlayServices()) {
					mIGotPlayServicesOrIDontCare = true;
					return;
				}
				new AlertDialog.Builder(StartActivity.this).setMessage(R.string.no_play_services_not_recoverable).setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An unrecoverable case offers only OK, which also stops the dialog from
						// appearing on later launches.
						setRicordaPlayServices(false);
						mIGotPlayServicesOrIDontCare = true;
						if (canIGoOn()) {
							goToCheckAggiornamenti();
						}
					}
				}).show();
			}
		});

		// connection: without it the continent stays unknown and the start goes on
		if (!ConnectionDetector.isConnectingToInternet(StartActivity.this)) {
			Toast.makeText(StartActivity.this, getString(R.string.erroreNoConnessione), Toast.LENGTH_SHORT).show();
			// Without a connection the continent is left unknown, and the app goes on as if the
			// lookup had finished.
			mIKnowMyContinent = true;
			if (canIGoOn()) {
				goToCheckAggiornamenti();
			}
		} else {
			// get continente, euro coeff, currency from server
			startCallServerTask(editor, cc, this);
		}

		updateUserLocation(null, false); // update user location
	}

	/**
	 * Runs the request on a new thread and blocks that thread on task.execute(o).get() until the
	 * task completes. The listener writes into the editor created by collectInitInfo. The request
	 * sends the app language and the country code cc.
	 */
	public void startCallServerTask(final SharedPreferences.Editor editor, final String cc, final Context context) {
		new Thread() {
			@Override
				public void run() {
					Log.d("ticketlog", "calling server task");
					CallServerTask task = new CallServerTask(context, getString(R.string.serverAddressGetContinent), new OnServerResponseListener() {
						@Override
						public void onServerResponse(ServerResponse res) {
							Log.d("ticketlog", "SERVER RESPONSE");
							JSONArray continente;
							try {
								continente = res.getJsonAsArray();
								// Only the first element of the response is read. A malformed
								// or empty response leaves the continent unknown, and the start
								// goes on.
								JSONObject j = continente.getJSONObject(0);
								// The continent name, continent id, currency and euro coefficient
								// are read from the first object; a missing key throws
								// JSONException and skips the commit.
								editor.putString(PREFERENCE_CONTINENT, j.getString("continente"));
								editor.putString(PREFERENCE_CONTINENT_ID, j.getString("continenti_id"));
								editor.putString(PREFERENCE_CURRENCY, j.getString("currency"));
								// The coefficient is narrowed from double to float for storage.
								editor.putFloat(PREFERENCE_EURO_COEFF, (float) j.getDouble("euro_coefficient"));
								editor.commit();
								Log.d("ticketlog", "know my continent");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// This runs even after a JSONException, so a bad response never blocks
							// the start.
							mIKnowMyContinent = true;
							if (canIGoOn()) {
								goToCheckAggiornamenti();
							}
						}
					}, true);
					HashMap<String, String> o = new HashMap<String, String>();
					o.put(getString(R.string.reqParamLang), getString(R.string.lang));
					o.put(getString(R.string.reqParamCountryCode), cc);
					try {
						// An interrupt while waiting is ignored.
						task.execute(o).get();
					} catch (InterruptedException e) {
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				}
			}.start();
	}

	@Override
	void aggiornaMenu(ServerResponse res) {
		// nothing to do
	}

	@Override
	public void finish() {
		super.finish();
		// Passing 0 and 0 removes the exit animation on every finish, including the one in
		// goToCheckAggiornamenti.
		this.overridePendingTransition(0, 0);
	}
}
