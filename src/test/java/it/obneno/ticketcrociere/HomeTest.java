/*
 * Covers the home screen's web view. Its HTML is loaded with a localhost base URL and carries its
 * icons inline. The banner arrows move the slideshow, and a tap opens the page of the banner
 * shown. Links inside the home either reload it or open SiteWebviewActivity. Each test starts from
 * Device.atHome, which dismisses the Play services dialog with Mai.
 */
package it.obneno.ticketcrociere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import it.obneno.ticketcrociere.common.view.MainActivity;
import it.obneno.ticketcrociere.common.view.SiteWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeHtmlCarriesItsIconsInline() throws Exception {
        Phone phone = Device.atHome();

        ShadowWebView.LoadDataWithBaseURL home = shadowOf((WebView) phone.top().findViewById(R.id.webview)).getLastLoadDataWithBaseURL();

        // The content is given through loadDataWithBaseURL, so relative links resolve against this
        // base.
        assertEquals("http://localhost:8765/", home.baseUrl);
        assertTrue(home.data.contains("Sole dei Caraibi"));
        // Icons must be embedded as base64 data URIs, and none of the listed names may appear as a
        // .png file reference.
        assertTrue(home.data.contains("src=\"data:image/png;base64,"));
        for (String icon : new String[]{"carrello", "ico-compagnia", "ico-destinazione", "ico-durata", "ico-mese", "ico-porto"})
            assertFalse(icon, home.data.contains(icon + ".png"));
    }

    @Test
    public void arrowsMoveTheBannersAndATapOpensTheBannersPage() throws Exception {
        Phone phone = Device.atHome();

        // After one move to the right, tapping the slideshow must open the page of the banner now
        // shown.
        phone.command("tap bannerSlideshowFrecciaDx");
        phone.command("tap main_bannerSlideshow");

        assertTrue(phone.top() instanceof SiteWebviewActivity);
        String url = Device.loaded(phone);
        assertTrue(url, url.contains("banner=mediterraneo"));
    }

    @Test
    public void aCruiseLinkOpensTheWebPageScreenAndAnyOtherLinkReloadsTheHome() throws Exception {
        Phone phone = Device.atHome();
        WebView web = phone.top().findViewById(R.id.webview);
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(web).getLastLoadDataWithBaseURL();

        // A home link must keep MainActivity and load fresh HTML; assertNotSame compares the
        // recorded load objects, not their contents.
        phone.command("link http://localhost:8765/home?aggiorna=1");
        assertTrue(phone.top() instanceof MainActivity);
        assertNotSame(first, shadowOf(web).getLastLoadDataWithBaseURL());

        String cruise = "http://localhost:8765/sito?compagnia=royal&porto=miami&zona=caraibi";
        // A sito link must open SiteWebviewActivity with the URL unchanged.
        phone.command("link " + cruise);
        assertTrue(phone.top() instanceof SiteWebviewActivity);
        assertEquals(cruise, Device.loaded(phone));
    }
}
