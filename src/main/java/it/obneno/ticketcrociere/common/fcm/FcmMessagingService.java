/*
 * Handles Firebase Messaging callbacks: a new token goes straight to FcmController.storeToken, and
 * each incoming message becomes a system notification whose tap reopens StartActivity with a
 * NotificaPush built from the message. The message id serves as notification id, pending-intent
 * request code and push id. Messages with distinct ids therefore stay separate, while a repeated
 * id replaces the earlier notification.
 */
package it.obneno.ticketcrociere.common.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.obneno.ticketcrociere.BuildConfig;
import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.model.NotificaPush;
import it.obneno.ticketcrociere.common.view.StartActivity;

import java.util.Map;

/**
 * Riceve le push: salva il token nuovo e mostra ogni messaggio sul canale dell'app; il tocco apre
 * StartActivity con la push, che arriva fino alle promozioni.
 */
public class FcmMessagingService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		FcmController.storeToken(this, token);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		// A missing id falls back to 0; for example data {"id": "33"} gives 33, while a
		// non-numeric id throws NumberFormatException out of the callback.
		int id = data.containsKey("id") ? Integer.parseInt(data.get("id")) : 0;
		// The text comes from the notification payload's body when there is one, otherwise from
		// the data key testo; with neither it is null.
		String testo = message.getNotification() != null ? message.getNotification().getBody() : data.get("testo");

		Intent intent = new Intent(this, StartActivity.class);
		intent.putExtra("push", new NotificaPush(id, testo));
		// NEW_TASK is needed to start an activity from outside an activity context, and CLEAR_TOP
		// removes any activities above an existing StartActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT swaps in the new extras when the same id arrives again;
		// FLAG_IMMUTABLE is required on recent Android versions.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// The channel id comes from the build configuration, and auto-cancel removes the
		// notification once it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, BuildConfig.notification_id)
				.setSmallIcon(R.drawable.icona)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(testo)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
	}
}
