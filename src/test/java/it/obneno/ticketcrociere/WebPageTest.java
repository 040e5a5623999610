package it.obneno.ticketcrociere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private static final String CARAIBI = "http://localhost:8765/sito?lang=it&compagnia=royal&zona=caraibi";
    private static final String CRUISE = "http://localhost:8765/sito?crociera=107";

    @Test
    public void aLinkOpensANewScreenWithThePageWithoutItsOwnRefererAsReferer() throws Exception {
        Phone phone = Device.atHome();
        phone.command("tap action_bar_menu");
        phone.command("tap Caraibi");
        Activity first = phone.top();

        phone.command("link " + CRUISE);
        assertEquals(CRUISE + "&httpreferer=" + Uri.encode(CARAIBI), Device.loaded(phone));

        phone.command("link http://localhost:8765/sito?crociera=108");
        assertEquals("http://localhost:8765/sito?crociera=108&httpreferer=" + Uri.encode(CRUISE), Device.loaded(phone));

        phone.command("back");
        phone.command("back");
        assertSame(first, phone.top());
    }

    @Test
    public void aPageOpenedByTheHomeLoadsOneLinkInPlace() throws Exception {
        Phone phone = Device.atHome();
        phone.command("tap main_bannerSlideshow");
        Activity banner = phone.top();

        phone.command("link " + CRUISE);
        assertSame(banner, phone.top());
        assertEquals(CRUISE, Device.loaded(phone));

        phone.command("link http://localhost:8765/sito?crociera=108");
        assertTrue(phone.top() != banner);
    }

    @Test
    public void storeAndPhoneLinksGoToTheirApps() throws Exception {
        Phone phone = Device.atHome();
        phone.command("tap action_bar_menu");
        phone.command("tap Caraibi");

        assertTrue(phone.command("link market://details?id=it.obneno.ticketroyal")
                .contains("intent to another app: android.intent.action.VIEW market://details?id=it.obneno.ticketroyal"));
        assertTrue(phone.command("link tel:0810000000").contains("intent to another app: android.intent.action.VIEW tel:0810000000"));
    }

}
