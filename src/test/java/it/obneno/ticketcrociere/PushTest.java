/*
 * Follows push notifications end to end. A push sent through Phone must appear on the app's
 * channel, and its tap must land on PromoFragment in MainActivity. A launch intent carrying
 * Firebase message extras, like the one the system builds for a tray notification, must lead to
 * the same place. A new token must be saved together with the app version.
 */
package it.obneno.ticketcrociere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import it.obneno.ticketcrociere.common.fcm.FcmMessagingService;
import it.obneno.ticketcrociere.common.fragments.PromoFragment;
import it.obneno.ticketcrociere.common.view.GenericActivity;
import it.obneno.ticketcrociere.common.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aPushIsShownOnTheAppsChannelAndItsTapOpensThePromotions() throws Exception {
        Phone phone = Device.atHome();

        // The channel shown in the output is BuildConfig.notification_id, which
        // FcmMessagingService uses for its builder.
        assertTrue(phone.command("push Offerta Caraibi").contains("notification on ticketroyal_channel_notifications: Offerta Caraibi"));

        phone.command("tap Offerta Caraibi");
        assertTrue(phone.top() instanceof MainActivity);
        assertTrue(SideMenuTest.current(phone) instanceof PromoFragment);
    }

    @Test
    public void aTrayNotificationOpensThePromotions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // google.message_id and from are the extras Firebase puts on a tray notification's launch
        // intent; there is no NotificaPush extra here, yet the promotions must still open.
        Intent tray = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("google.message_id", "0:1").putExtra("from", "123");
        Phone phone = new Phone();
        phone.start(tray);

        // Mai dismisses the Play services dialog so the start can continue.
        phone.command("tap Mai");

        assertTrue(phone.top() instanceof MainActivity);
        assertTrue(SideMenuTest.current(phone) instanceof PromoFragment);
    }

    @Test
    public void aNewTokenIsStoredWithTheAppVersion() {
        // create only runs the service's onCreate; onNewToken is called directly, with no Firebase
        // involved.
        Robolectric.buildService(FcmMessagingService.class).create().get().onNewToken("token-1");

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GenericActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        assertEquals("token-1", prefs.getString(GenericActivity.PREFERENCE_REG_ID, null));
        // The stored version must equal the app's version code for this build.
        assertEquals(18, prefs.getInt(GenericActivity.PREFERENCE_APP_VERSION, 0));
    }
}
