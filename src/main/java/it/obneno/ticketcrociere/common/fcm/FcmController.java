/*
 * Checks on the given activity whether Google Play services can run and reports the outcome to an
 * OnIKnowPlayServicesListener. Only on success does it also ask Firebase Messaging for the push
 * token. The token arrives asynchronously, and storeToken writes it into the app's private
 * preferences together with the current app version code. FcmMessagingService performs the same
 * write when Firebase issues a new token. The later write uses the context kept at construction.
 */
package it.obneno.ticketcrociere.common.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import it.obneno.ticketcrociere.common.listener.OnIKnowPlayServicesListener;
import it.obneno.ticketcrociere.common.view.GenericActivity;

/**
 * Controlla i Play Services e, se ci sono, chiede a Firebase il token per le push e lo salva nelle
 * preferenze.
 */
public class FcmController {

	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private Context mContext;

	public FcmController(Context context) {
		mContext = context;
	}

	public void register(Activity activity, OnIKnowPlayServicesListener listener) {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int result = availability.isGooglePlayServicesAvailable(activity);
		// The token request is started before the listener is told, and its result reaches the
		// preferences only later, so the listener cannot read the token at this point.
		if (result == ConnectionResult.SUCCESS) {
			requestToken();
			listener.playServicesDetected();
		} else if (availability.isUserResolvableError(result)) {
			// A user-resolvable failure hands the listener the request code for the resolution;
			// any other non-success code reaches the non-recoverable callback.
			listener.noPlayServicesDetectedRecoverable(PLAY_SERVICES_RESOLUTION_REQUEST);
		} else {
			listener.noPlayServicesDetectedNotRecoverable();
		}
	}

	private void requestToken() {
		try {
			// Only a successful task is handled; a failed token task leaves the preferences as
			// they were.
			FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
				@Override
				public void onSuccess(String token) {
					storeToken(mContext, token);
				}
			});
		} catch (IllegalStateException e) {
			// Firebase non inizializzato: nessun token, l'avvio prosegue
		}
	}

	/**
	 * Salva il token insieme alla versione dell'app che l'ha ricevuto.
	 */
	public static void storeToken(Context context, String token) {
		SharedPreferences.Editor editor = context.getSharedPreferences(GenericActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE).edit();
		editor.putString(GenericActivity.PREFERENCE_REG_ID, token);
		editor.putInt(GenericActivity.PREFERENCE_APP_VERSION, GenericActivity.getAppVersionCode(context));
		// commit writes synchronously on the calling thread, so the token and its version code
		// become visible together.
		editor.commit();
	}
}
