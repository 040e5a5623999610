/*
 * Splash screen that asks the server for the minimum and current app versions and then locks the
 * app behind an update screen, offers an optional update, or forwards to MainActivity. onCreate
 * shows the splash and keeps any push notification passed in the Intent. onResume sends the
 * version request, and its callback makes a three-way decision, first reading versions as numbers
 * and then as strings. goToMain hands on the push and the splash's measured height and finishes
 * this activity. Exceptions in onCreate, onResume and the response parsing all lead to goToMain.
 */
package it.obneno.ticketcrociere.common.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.listener.OnServerResponseListener;
import it.obneno.ticketcrociere.common.model.NotificaPush;
import it.obneno.ticketcrociere.common.utilities.CallServerTask;
import it.obneno.ticketcrociere.common.utilities.ServerResponse;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckAggiornamentiActivity extends GenericActivity {

	private TextView mAggiornaBtn;
	private TextView mAggiornaMsg;
	ImageView mSplash;
	/**
	 * Null when the Intent carried no push; otherwise forwarded to MainActivity.
	 */
	private NotificaPush mPossiblePushToShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Must come before setContentView, as Android requires window features to be requested
			// first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getSupportActionBar().hide();
			setContentView(R.layout.activity_start);
			mSplash = (ImageView) findViewById(R.id.splash);

			// Controllare se bisogna mostrare eventualmente una notifica push
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// An extra under "push" that is not a NotificaPush fails the cast and lands in the
				// catch below.
				mPossiblePushToShow = extras.containsKey("push") ? (NotificaPush) extras.getSerializable("push") : null;
			}

		} catch (Exception ex) {
			goToMain();
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			// Runs on every resume, so coming back to this screen sends the check again.
			CallServerTask task = new CallServerTask(this, getString(R.string.serverAddressCheckVersion), new OnServerResponseListener() {
				public void onServerResponse(ServerResponse response) {
					// First try with double, which keys the remembered choice; versions that are
					// no number take the string path below
					try {
						// Only the first object of the response array is read.
						JSONObject result = response.getJsonAsArray().getJSONObject(0);
						double minVersion = result.getDouble("versione_minima");
						double currVersion = result.getDouble("versione_corrente");
						String minVersionMsg = result.getString("testo_versione_minima");
						String currVersionMsg = result.getString("testo_versione_corrente");
						double appVersion = getAppVersionName(CheckAggiornamentiActivity.this);
						// Compared segment by segment, as doubles would read "7.10" as 7.1.
						String appVersionString = getAppVersionNameString(CheckAggiornamentiActivity.this);
						String minVersionString = result.getString("versione_minima");
						// Example: minimum "2.0", current "2.3", app "2.1" is not below the
						// minimum but is below the current, so the update is offered.
						if (versionCompare(appVersionString, minVersionString) < 0) {
							// Forced update: the only way on is the button to the store.
							obbligaAggiornamento(minVersionMsg);
						} else if (versionCompare(appVersionString, minVersionString) >= 0 && versionCompare(appVersionString, result.getString("versione_corrente")) < 0) {
							proponiAggiornamento(currVersion, currVersionMsg);
						} else {
							goToMain();
						}
					} catch (NumberFormatException | JSONException e) {
						try {
							JSONObject result = response.getJsonAsArray().getJSONObject(0);
							String minVersion = result.getString("versione_minima");
							String currVersion = result.getString("versione_corrente");
							String minVersionMsg = result.getString("testo_versione_minima");
							String currVersionMsg = result.getString("testo_versione_corrente");
							String appVersion = getAppVersionNameString(CheckAggiornamentiActivity.this);
							if (versionCompare(appVersion, minVersion) < 0) {
								obbligaAggiornamento(minVersionMsg);
							} else if (versionCompare(appVersion, minVersion) >= 0 && versionCompare(appVersion, currVersion) < 0) {
								proponiAggiornamento(currVersion, currVersionMsg);
							} else {
								goToMain();
							}
						} catch (Exception ex) {
							goToMain();
							ex.printStackTrace();
						}
					}
				}
			}, true);
			// Request parameters: language, company slug and platform, all from string resources.
			HashMap<String, String> parametriDefault = new HashMap<String, String>();
			parametriDefault.put(getString(R.string.reqParamLang), getString(R.string.lang));
			parametriDefault.put(getString(R.string.reqParamCompagnia), getString(R.string.compagniaPushAndVersionSlug));
			parametriDefault.put(getString(R.string.reqParamPlatform), getString(R.string.piattaforma));
			task.execute(parametriDefault);
		} catch (Exception ex) {
			goToMain();
		}
	}

	private void setAggiornaLayout() {
		// Replaces the splash layout, yet mSplash still points at the splash view from onCreate,
		// which goToMain later measures.
		setContentView(R.layout.activity_aggiorna);
		mAggiornaBtn = (TextView) findViewById(R.id.aggiorna_btn);
		mAggiornaMsg = (TextView) findViewById(R.id.aggiorna_msg);
		mAggiornaMsg.setTypeface(mFont);
		mAggiornaBtn.setTypeface(mFont);
	}

	private void obbligaAggiornamento(String messaggio) {
		setAggiornaLayout();
		mAggiornaMsg.setText(messaggio);
		mAggiornaBtn.setVisibility(View.VISIBLE);
		mAggiornaBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				goToAggiorna();
			}
		});
	}

	private void proponiAggiornamento(final double newVersion, String messaggio) {
		// The stored choice for this version decides: true shows the dialog, false goes straight
		// to main.
		if (getRicordaAggiornamento(newVersion)) {
			setAggiornaLayout();
			mAggiornaMsg.setText(messaggio);
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(messaggio);
			ab.setPositiveButton(R.string.aggiornaAdesso, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					goToAggiorna();
				}
			});
			ab.setNegativeButton(R.string.aggiornaMai, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// "Never" saves false for this version and "later" saves true.
					setRicordaAggiornamento(newVersion, false);
					goToMain();
				}
			});
			ab.setNeutralButton(R.string.aggiornaDopo, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					setRicordaAggiornamento(newVersion, true);
					goToMain();
				}
			});
			// Back cannot dismiss the dialog, so one of the three buttons must decide.
			ab.setCancelable(false);
			AlertDialog alert = ab.create();
			try {
				alert.show();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		} else {
			goToMain();
		}

	}

	/**
	 * Same flow as the numeric overload, but the remembered choice is keyed by the version string,
	 * for servers that send non-numeric versions.
	 */
	private void proponiAggiornamento(final String newVersion, String messaggio) {
		if (getRicordaAggiornamento(newVersion)) {
			setAggiornaLayout();
			mAggiornaMsg.setText(messaggio);
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(messaggio);
			ab.setPositiveButton(R.string.aggiornaAdesso, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					goToAggiorna();
				}
			});
			ab.setNegativeButton(R.string.aggiornaMai, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					setRicordaAggiornamento(newVersion, false);
					goToMain();
				}
			});
			ab.setNeutralButton(R.string.aggiornaDopo, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					setRicordaAggiornamento(newVersion, true);
					goToMain();
				}
			});
			ab.setCancelable(false);
			AlertDialog alert = ab.create();
			try {
				alert.show();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		} else {
			goToMain();
		}

	}

	private void goToAggiorna() {
		apriInPlayStore(getString(R.string.packageMio));
	}

	private void goToMain() {

		// Zero if the splash was never measured; it is passed on as a float extra.
		float splashHeight = mSplash.getMeasuredHeight();
		Log.d("SPLASH", "" + splashHeight);

		final Intent intent = new Intent(this, MainActivity.class);
		if (mPossiblePushToShow != null) {
			intent.putExtra("push", mPossiblePushToShow);
		}
		intent.putExtra("splashHeight", splashHeight);
		startActivity(intent);
		finish();
		// This call comes after finish(), whose own no-animation override it replaces with the
		// fade exit.
		overridePendingTransition(0, R.anim.exit_big_fade);
	}

	@Override
	public void finish() {
		super.finish();
		// sovrascrive l'animazione di finish senza alcuna animazione
		overridePendingTransition(0, 0);
	}

	@Override
	void aggiornaMenu(ServerResponse result) {
	}
}
