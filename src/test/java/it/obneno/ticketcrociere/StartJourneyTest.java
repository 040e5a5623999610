/*
 * Runs the app from launch. The recoverable Play services dialog comes first, then MainActivity
 * with the server's banners and menu, and the device settings fetched at start are saved in
 * preferences. Further tests cover an unknown country, the lack of a network, and the dialog's OK
 * button. A last test checks that choosing Mai suppresses the dialog on the next start.
 */
package it.obneno.ticketcrociere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;

import it.obneno.ticketcrociere.common.view.CheckAggiornamentiActivity;
import it.obneno.ticketcrociere.common.view.GenericActivity;
import it.obneno.ticketcrociere.common.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartJourneyTest {

    @Test
    public void fromTheLauncherToTheHomeWithTheServersBannersAndMenu() throws Exception {
        Phone phone = new Phone();
        // start returns the first screen's text, which must show the recoverable Play services
        // dialog.
        assertTrue(phone.start().contains("dialog: " + RuntimeEnvironment.getApplication().getString(R.string.no_play_services_recoverable)));

        // Più tardi dismisses the dialog for this start, and the home then loads.
        String home = phone.command("tap Più tardi");

        assertTrue(phone.top() instanceof MainActivity);
        // There is one bullet per server banner, three here.
        assertEquals(3, ((LinearLayout) phone.top().findViewById(R.id.bannerSlideshowBullets)).getChildCount());
        assertTrue(home.contains("Sole dei Caraibi"));
        String menu = phone.command("tap action_bar_menu");
        assertTrue(menu, menu.contains("- Info\n- Last minute\n- Caraibi\n- Mediterraneo\n"));

        // Country code, locale, continent, currency and euro coefficient are saved at start; the
        // departure filter page later sends the country code and locale.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GenericActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        assertEquals("US", prefs.getString("prefCountryCode", null));
        assertEquals("en_US", prefs.getString("prefLocaleId", null));
        assertEquals("Nord America", prefs.getString("prefContinent", null));
        assertEquals("$", prefs.getString("prefCurrency", null));
        // The coefficient is stored as a float, so it is compared with a tolerance.
        assertEquals(1.08f, prefs.getFloat("prefEuroCoeff", 0), 0.001f);
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void withoutTheContinentTheStartGoesOn() throws Exception {
        Phone unknownCountry = new Phone();
        unknownCountry.start();
        // With ja-JP the country has no continent, yet the start must still reach MainActivity.
        unknownCountry.command("tap Mai");
        assertTrue(unknownCountry.top() instanceof MainActivity);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the start goes to CheckAggiornamentiActivity instead of the home.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Phone offline = new Phone();
        offline.start();
        assertTrue(offline.top() instanceof CheckAggiornamentiActivity);
    }

    @Test
    public void playServicesDialogOkOpensTheStoreAndGoesOn() throws Exception {
        Phone phone = new Phone();
        phone.start();

        String screen = phone.command("tap OK");

        // OK opens the Play services store page in another app, and the start still goes on to
        // MainActivity.
        assertTrue(screen, screen.contains("intent to another app: android.intent.action.VIEW market://details?id=com.google.android.gms"));
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void playServicesNeverIsRememberedAtTheNextStart() throws Exception {
        // Device.atHome taps Mai; a second start in the same test must show no dialog, so that
        // choice is persisted.
        Device.atHome();

        Phone again = new Phone();
        String screen = again.start();

        assertFalse(screen, screen.contains("dialog:"));
        assertTrue(again.top() instanceof MainActivity);
    }
}
