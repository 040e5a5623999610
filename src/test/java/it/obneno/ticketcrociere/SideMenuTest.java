/*
 * Exercises MainActivity's side menu. Server entries open their site page, and without a server
 * list the payment icons follow the device currency. The Promo row shows the unread count, and
 * Info shows its fragment. An entry chosen from a web page returns to MainActivity at that entry.
 * The menu still opens after the activity is recreated. current reads the fragment in
 * frame_container and is shared with PromoTest and PushTest.
 */
package it.obneno.ticketcrociere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import it.obneno.ticketcrociere.common.fragments.HomeFragment;
import it.obneno.ticketcrociere.common.fragments.InfoFragment;
import it.obneno.ticketcrociere.common.fragments.PromoFragment;
import it.obneno.ticketcrociere.common.view.MainActivity;
import it.obneno.ticketcrociere.common.view.SiteWebviewActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    @Test
    public void aServerEntryOpensItsPage() throws Exception {
        Phone phone = Device.atHome();
        phone.command("tap action_bar_menu");

        phone.command("tap Caraibi");

        assertTrue(phone.top() instanceof SiteWebviewActivity);
        // The entry URL carries only lang, compagnia and zona, in this order, with no device
        // parameters.
        assertEquals("http://localhost:8765/sito?lang=it&compagnia=royal&zona=caraibi",
                Device.loaded(phone));
    }

    @Test
    public void withoutTheServersListThePaymentIconsFollowTheDeviceCurrency() throws Exception {
        Phone phone = Device.atHome();

        // With the device currency stored at start, these three icons are expected in order and
        // the fourth slot is hidden.
        int[] icons = {R.drawable.ico_paym_paypal, R.drawable.ico_paym_mastercard, R.drawable.ico_paym_visa};
        int[] slots = {R.id.ico_paym_1, R.id.ico_paym_2, R.id.ico_paym_3};
        for (int i = 0; i < slots.length; i++)
            assertEquals(icons[i], shadowOf(((ImageView) phone.top().findViewById(slots[i])).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, phone.top().findViewById(R.id.ico_paym_4).getVisibility());
    }

    @Test
    public void promoRowCarriesTheUnreadBadge() throws Exception {
        Phone phone = Device.atHome();

        String menu = phone.command("tap action_bar_menu");

        // The Promo row text is followed by its badge count of three unread pushes.
        assertTrue(menu, menu.contains("- Promo\n- 3\n"));
    }

    @Test
    public void infoEntryShowsTheInfoPage() throws Exception {
        Phone phone = Device.atHome();
        phone.command("tap action_bar_menu");

        String screen = phone.command("tap Info");

        assertTrue(current(phone) instanceof InfoFragment);
        // The info page URL adds the app parameter after lang.
        assertEquals("http://localhost:8765/info?lang=it&app=ticketroyal",
                Device.loaded(phone));
        assertTrue(screen, screen.contains("Biglietteria crociere"));
    }

    @Test
    public void fromAWebPageAnEntryBringsTheMainScreenBackAtThatEntryAndTheLogoGoesHome() throws Exception {
        Phone phone = Device.atHome();
        phone.command("tap action_bar_menu");
        phone.command("tap Caraibi");
        phone.command("tap action_bar_menu");

        // Choosing Promo from SiteWebviewActivity must bring MainActivity back with PromoFragment
        // listing all three pushes.
        phone.command("tap Promo");

        assertTrue(phone.top() instanceof MainActivity);
        assertTrue(current(phone) instanceof PromoFragment);
        assertEquals(3, ((ListView) phone.top().findViewById(R.id.list_promo)).getAdapter().getCount());

        // The logo returns the main screen to HomeFragment.
        phone.command("tap action_bar_logo");
        assertTrue(current(phone) instanceof HomeFragment);
    }

    @Test
    public void afterTheScreenIsRecreatedTheMenuButtonStillOpensTheMenu() {
        // recreate destroys and rebuilds the activity, so the menu button must be wired again on
        // the new views.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();

        main.findViewById(R.id.action_bar_menu).performClick();
        // Idling the main looper for 300 ms lets the drawer's opening animation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View window = main.getWindow().getDecorView();
        // Drawing the decor view runs a draw pass after the animation and before the drawer's
        // visibility is checked.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));

        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerVisible(GravityCompat.START));
    }

    static Fragment current(Phone phone) {
        // Returns whatever fragment sits in frame_container; the top activity must be MainActivity
        // or the cast fails.
        return ((MainActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }
}
