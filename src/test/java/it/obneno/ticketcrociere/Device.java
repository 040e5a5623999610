package it.obneno.ticketcrociere;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import stubs.Phone;

/** The phone stand-in with the app started and, past the Play-services dialog, at the home. */
final class Device {

    static Phone atHome() throws Exception {
        Phone phone = new Phone();
        phone.start();
        phone.command("tap Mai");
        return phone;
    }

    /** The URL that the web view on screen was given. */
    static String loaded(Phone phone) {
        return shadowOf((WebView) phone.top().findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
