/*
 * Tests the promotions list. Rows show an unread badge until opened, and opening one marks it read
 * and lowers the count in the side menu. With no pushes, the Promo entry opens the last-minute
 * page instead. The second test points the server data at a temporary copy through the stubs.data
 * system property. The @After method clears that property so later tests read the default data
 * again.
 */
package it.obneno.ticketcrociere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.obneno.ticketcrociere.common.fragments.HomeFragment;
import it.obneno.ticketcrociere.common.view.LastMinuteActivity;
import it.obneno.ticketcrociere.common.view.MainActivity;
import it.obneno.ticketcrociere.common.view.NotificaPushDettaglioActivity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    @After
    public void serverData() {
        System.clearProperty("stubs.data");
    }

    @Test
    public void aTappedPushIsMarkedReadAndOpensItsPage() throws Exception {
        Phone phone = Device.atHome();
        phone.command("tap action_bar_menu");
        phone.command("tap Promo");
        // All three pushes start unread, listed in this order.
        assertEquals("Mediterraneo last minute da Genova|Alaska in estate: posti limitati da Seattle|Caraibi: 7 notti da Miami a 899 €|", unread(phone));

        phone.command("tap Mediterraneo last minute da Genova");
        assertTrue(phone.top() instanceof NotificaPushDettaglioActivity);
        String url = Device.loaded(phone);
        // The detail page URL carries the id of the tapped push, 33 for this row.
        assertTrue(url, url.contains("pushid=33"));

        phone.command("back");
        // Back on the list, the opened row has lost its badge while the others keep theirs.
        assertEquals("Alaska in estate: posti limitati da Seattle|Caraibi: 7 notti da Miami a 899 €|", unread(phone));
        phone.command("tap action_bar_menu");
        phone.command("tap Promo");
        String menu = phone.command("tap action_bar_menu");
        // The menu text lists the Promo row followed by its unread count, now 2 of 3.
        assertTrue(menu, menu.contains("- Promo\n- 2\n"));
    }

    @Test
    public void withNoPushesThePromotionsOpenTheLastMinutePageWhoseBackGoesHome() throws Exception {
        // Every default data file is copied so only notifiche.tsv differs.
        Path data = Files.createTempDirectory("stubs-data");
        try (var files = Files.list(Path.of("stubs/data"))) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, data.resolve(file.getFileName()));
        }
        // A file with only its header row makes the server return no pushes.
        Files.writeString(data.resolve("notifiche.tsv"), "id\tcompagnia\tlang\ttesto\ticona\tcreated\n");
        System.setProperty("stubs.data", data.toString());
        Phone phone = Device.atHome();
        phone.command("tap action_bar_menu");

        phone.command("tap Promo");
        assertTrue(phone.top() instanceof LastMinuteActivity);
        String url = Device.loaded(phone);
        assertTrue(url, url.contains("lastminute=1"));

        // The action bar back from the last-minute page must return to MainActivity showing
        // HomeFragment.
        phone.command("tap action_bar_back");
        assertTrue(phone.top() instanceof MainActivity);
        assertTrue(SideMenuTest.current(phone) instanceof HomeFragment);
    }

    /** The titles of the rows marked unread, in the list's order. */
    private static String unread(Phone phone) {
        // Only the child views currently laid out are inspected. Each visible badge adds its row's
        // title plus a | separator, so two unread rows A and B give "A|B|".
        ListView list = phone.top().findViewById(R.id.list_promo);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.li_news_badge).getVisibility() == View.VISIBLE)
                titles.append(((TextView) list.getChildAt(i).findViewById(R.id.li_news_title)).getText()).append('|');
        return titles.toString();
    }
}
