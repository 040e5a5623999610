package it.obneno.ticketcrociere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import it.obneno.ticketcrociere.common.view.CheckAggiornamentiActivity;
import it.obneno.ticketcrociere.common.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

/** The app is 7.2; the server replacement's settings give the minimum and current versions. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    private static final String STORE = "intent to another app: android.intent.action.VIEW market://details?id=it.obneno.ticketroyal";

    @After
    public void serverSettings() {
        System.clearProperty("versione_minima");
        System.clearProperty("versione_corrente");
    }

    @Test
    public void belowTheMinimumOnlyTheStoreButtonIsLeft() throws Exception {
        System.setProperty("versione_minima", "7.5");
        Phone phone = new Phone();
        phone.start();

        String screen = phone.command("tap Mai");

        assertTrue(phone.top() instanceof CheckAggiornamentiActivity);
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.aggiorna_btn).getVisibility());
        assertTrue(screen, screen.contains("Questa versione non è più supportata"));
        assertTrue(phone.command("tap Aggiorna").contains(STORE));
        assertTrue(phone.top() instanceof CheckAggiornamentiActivity);
    }

    @Test
    public void versionsCompareSegmentBySegment() throws Exception {
        System.setProperty("versione_minima", "7.10");
        Phone phone = new Phone();
        phone.start();

        assertTrue(phone.command("tap Mai").contains("Questa versione non è più supportata"));
    }

    @Test
    public void proposedUpdateNeverIsRememberedForThatVersionOnly() throws Exception {
        System.setProperty("versione_corrente", "7.3");
        Phone phone = new Phone();
        phone.start();
        assertTrue(phone.command("tap Mai").contains("dialog: È disponibile una nuova versione dell'app. [Aggiorna ora] [Più tardi] [Mai]"));

        phone.command("tap Mai");
        assertTrue(phone.top() instanceof MainActivity);

        Phone again = new Phone();
        assertFalse(again.start().contains("dialog:"));
        assertTrue(again.top() instanceof MainActivity);

        System.setProperty("versione_corrente", "7.4");
        assertTrue(new Phone().start().contains("dialog: È disponibile una nuova versione"));
    }

    @Test
    public void proposedUpdateLaterAsksAgainAndNowOpensTheStore() throws Exception {
        System.setProperty("versione_corrente", "7.3");
        Phone phone = new Phone();
        phone.start();
        phone.command("tap Mai");
        phone.command("tap Più tardi");
        assertTrue(phone.top() instanceof MainActivity);

        Phone again = new Phone();
        assertTrue(again.start().contains("dialog: È disponibile una nuova versione"));
        assertTrue(again.command("tap Aggiorna ora").contains(STORE));
    }
}
