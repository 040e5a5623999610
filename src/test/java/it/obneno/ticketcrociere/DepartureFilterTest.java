/*
 * Drives the departure filter through Phone text commands. Choosing a port and then a month must
 * end in SiteWebviewActivity loading the filtered site page. The nearby tab must ask for location
 * before it lists any ports. Opening the screen with no filter must leave its list without an
 * adapter. atDepartures reaches the screen from the home through the side menu, so both Phone
 * tests start from the same state.
 */
package it.obneno.ticketcrociere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import it.obneno.ticketcrociere.common.view.ChoiceDepartingActivity;
import it.obneno.ticketcrociere.common.view.ChoiceMonthActivity;
import it.obneno.ticketcrociere.common.view.GenericActivity;
import it.obneno.ticketcrociere.common.view.SiteWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class DepartureFilterTest {

    @Test
    public void portThenMonthThenTheFilteredPage() throws Exception {
        Phone phone = atDepartures();
        assertTrue(phone.screen().contains("- Fort Lauderdale\n- Miami\n- New York\n- Seattle\n"));
        // After the continent tab is tapped, Seattle must be followed directly by Vancouver in the
        // list.
        assertTrue(phone.command("tap choiceDepartingContinent").contains("- Seattle\n- Vancouver\n"));

        String months = phone.command("tap Miami");
        assertTrue(phone.top() instanceof ChoiceMonthActivity);
        // The screen text is the assertion message, so a failure shows what was listed.
        assertTrue(months, months.contains("- Marzo 2027\n- Aprile 2027\n"));
        // The breadcrumbs show the chosen port and the continent saved at start, and their layout
        // must be visible.
        assertEquals("Miami", ((TextView) phone.top().findViewById(R.id.choiceCityBreadcrumbs)).getText().toString());
        assertEquals("Nord America", ((TextView) phone.top().findViewById(R.id.choiceDepartingBreadcrumbs)).getText().toString());
        assertTrue(phone.top().findViewById(R.id.breadcrumbsLayout).isShown());

        phone.command("tap Marzo 2027");
        assertTrue(phone.top() instanceof SiteWebviewActivity);
        // The loaded URL is parsed so each parameter is checked by name, whatever the query order.
        Uri page = Uri.parse(Device.loaded(phone));
        assertEquals("/sito", page.getPath());
        // The page parameters combine the filter choices (partenza, annomese) with device settings
        // saved at start, such as country code and locale.
        String[][] expected = {{"partenza", "miami"}, {"annomese", "2027-03"}, {"lang", "it"}, {"app", "ticketroyal"},
                {"cc", "US"}, {"locale", "en_US"}, {"compagnia", "royal"}};
        for (String[] param : expected)
            assertEquals(param[0], param[1], page.getQueryParameter(param[0]));
        assertTrue(phone.screen().contains("Sole dei Caraibi, da Miami il 2027-03-06"));
    }

    @Test
    public void nearbyWithoutTheLocationAsksForItAndAllowingItAfterADenialLoadsTheNearestPorts() throws Exception {
        Phone phone = atDepartures();

        String screen = phone.command("tap choiceDepartingLocal");
        // Without a stored location, the nearby tab shows the attivaLocalizzazione dialog and
        // attaches no adapter.
        assertTrue(screen, screen.contains("dialog: " + RuntimeEnvironment.getApplication().getString(R.string.attivaLocalizzazione)));
        assertNull(((ListView) phone.top().findViewById(R.id.list_choice)).getAdapter());

        assertTrue(phone.command("tap OK").contains("permission dialog: android.permission.ACCESS_COARSE_LOCATION"));
        // The first permission request is denied; tapping nearby again must show the system dialog
        // once more. Only after a location is set and the permission granted are the coordinates
        // saved and the ports loaded.
        phone.command("deny");
        phone.command("tap choiceDepartingLocal");
        assertTrue(phone.command("tap OK").contains("permission dialog: android.permission.ACCESS_COARSE_LOCATION"));
        phone.command("location 44.4 8.9");
        screen = phone.command("grant");

        SharedPreferences prefs = phone.top().getSharedPreferences(GenericActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        // The coordinates are stored as floats, so they are compared with a tolerance.
        assertEquals(44.4f, prefs.getFloat("prefLatitudine", 0), 0.001f);
        assertEquals(8.9f, prefs.getFloat("prefLongitudine", 0), 0.001f);
        // The nearby ports must appear in exactly this order.
        assertTrue(screen, screen.contains("- Genova\n- Venezia\n- Civitavecchia\n- Barcellona\n"));
    }

    @Test
    public void withoutAFilterTheScreenOpensEmpty() {
        // setup runs create, start and resume without intent extras, so no filter reaches the
        // screen.
        ChoiceDepartingActivity departures = Robolectric.buildActivity(ChoiceDepartingActivity.class).setup().get();

        assertNull(((ListView) departures.findViewById(R.id.list_choice)).getAdapter());
    }

    /**
     * Opens the side menu from the home and picks Partenze, failing early if another screen comes
     * up.
     */
    private static Phone atDepartures() throws Exception {
        Phone phone = Device.atHome();
        phone.command("tap action_bar_menu");
        phone.command("tap Partenze");
        assertTrue(phone.top() instanceof ChoiceDepartingActivity);
        return phone;
    }
}
