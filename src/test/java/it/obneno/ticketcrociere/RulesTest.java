/*
 * Checks rules kept in shared classes, mostly on activities built but not started. Version strings
 * compare numerically, and times keep the 24-hour form in Italian. Read pushes are counted once
 * and pruned to those the server still lists. Filtro maps choices to request parameters. The
 * drawer's payment icons follow the server's list or, without it, the locale. Config qualifiers
 * switch the locale for the tests that need it.
 */
package it.obneno.ticketcrociere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

import it.obneno.ticketcrociere.common.model.Choice;
import it.obneno.ticketcrociere.common.model.Choice.ChoiceType;
import it.obneno.ticketcrociere.common.model.Filtro;
import it.obneno.ticketcrociere.common.model.NotificaPush;
import it.obneno.ticketcrociere.common.utilities.GenericUtilities;
import it.obneno.ticketcrociere.common.view.GenericActivity;
import it.obneno.ticketcrociere.common.view.MainActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void versionCompareReadsSegmentsAsNumbers() {
        assertEquals(-1, GenericActivity.versionCompare("7.2", "7.10"));
        assertEquals(1, GenericActivity.versionCompare("2.1.3", "2.1.2.9"));
        assertEquals(-1, GenericActivity.versionCompare("2.1.2", "2.1.2.9"));
        assertEquals(0, GenericActivity.versionCompare("7.2", "7.2"));
    }

    @Test
    @Config(qualifiers = "it")
    public void timesAreReadOnTheTwentyFourHourClock() {
        // In the Italian locale 12:30 stays as it is rather than turning into a 12-hour form.
        assertEquals("12:30", GenericUtilities.formatTime("12:30", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void readPushesAreCountedOnceAndForgottenWhenTheServerDropsThem() {
        // get without setup returns the activity before onCreate, which is enough for the push
        // bookkeeping methods.
        GenericActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // The total is 3 and the read ids are 31 and 40. Adding 31 twice counts once, so 3 - 2 = 1
        // push is new.
        activity.setLatestTotalPushNumber(3);
        activity.addIdPushLette("31");
        activity.addIdPushLette("31");
        activity.addIdPushLette("40");
        assertEquals(1, activity.getNewPushNumber());

        // The server now lists only 31 and 32, so 40 is forgotten, 31 stays read, and the new
        // count rises to 2.
        activity.updatePushLette(Arrays.asList(new NotificaPush(31, "a"), new NotificaPush(32, "b")));

        assertEquals(Collections.singletonList("31"), activity.getIdPushLette());
        assertTrue(activity.isPushLetta("31"));
        assertEquals(2, activity.getNewPushNumber());
    }

    @Test
    public void filtroKeysChoicesByParameterAndNamesItselfFromItsType() {
        // The types are ordered DEPARTING then MONTH, and the filter's name will come from the
        // DEPARTING choice.
        Filtro filtro = new Filtro(Arrays.asList(ChoiceType.DEPARTING, ChoiceType.MONTH));
        filtro.setChoiceTypeThatGivesName(ChoiceType.DEPARTING);
        filtro.setParam(RuntimeEnvironment.getApplication(), ChoiceType.DEPARTING, new Choice("Genova", "genova", ChoiceType.DEPARTING));
        // DEPARTING and DEPARTING_COUNTRY both set partenza, and the later call wins, so partenza
        // is miami and the name is Miami.
        filtro.setParam(RuntimeEnvironment.getApplication(), ChoiceType.DEPARTING_COUNTRY, new Choice("Miami", "miami", ChoiceType.DEPARTING_COUNTRY));
        filtro.setParam(RuntimeEnvironment.getApplication(), ChoiceType.MONTH, new Choice("Marzo 2027", "2027-03", ChoiceType.MONTH));

        assertEquals("miami", filtro.getParams().get("partenza"));
        assertEquals("2027-03", filtro.getParams().get("annomese"));
        assertEquals("Miami", filtro.getName(RuntimeEnvironment.getApplication()));
        // DEPARTING is first and MONTH last, so there is no type before index 0 and none after
        // index 1.
        assertNull(filtro.getPrevType(0));
        assertNull(filtro.getNextType(1));

        // clearParam removes the key altogether rather than leaving an empty value.
        filtro.clearParam(RuntimeEnvironment.getApplication(), ChoiceType.MONTH);
        assertFalse(filtro.getParams().containsKey("annomese"));
    }

    @Test
    public void theServersPaymentListComesFirstAndAnUnknownIdKeepsItsSlot() {
        DrawerLayout drawer = drawer();

        // The server lists two ids: the known one takes slot 1, the unknown one still occupies
        // slot 2, and slot 3 stays hidden.
        Robolectric.buildActivity(MainActivity.class).get().setPaymentsIcons(drawer, Arrays.asList("alipay", "satispay"));

        assertEquals(R.drawable.ico_paym_alipay, icon(drawer, R.id.ico_paym_1));
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.ico_paym_2).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.ico_paym_3).getVisibility());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void withoutTheServersListChinaGetsItsOwnMethods() {
        DrawerLayout drawer = drawer();
        List<String> none = Collections.emptyList();

        // An empty server list under the zh-CN locale falls back to four locale-specific icons in
        // this order.
        Robolectric.buildActivity(MainActivity.class).get().setPaymentsIcons(drawer, none);

        int[] expected = {R.drawable.ico_paym_alipay, R.drawable.ico_paym_wechatpay, R.drawable.ico_paym_mastercard, R.drawable.ico_paym_visa};
        int[] slots = {R.id.ico_paym_1, R.id.ico_paym_2, R.id.ico_paym_3, R.id.ico_paym_4};
        for (int i = 0; i < slots.length; i++)
            assertEquals(expected[i], icon(drawer, slots[i]));
    }

    private static DrawerLayout drawer() {
        // Inflates the drawer layout on its own, so setPaymentsIcons works on its views without a
        // running activity.
        return (DrawerLayout) View.inflate(RuntimeEnvironment.getApplication(), R.layout.drawer_layout, null);
    }

    private static int icon(DrawerLayout drawer, int slot) {
        // Reads which drawable resource the slot's ImageView was created from.
        return shadowOf(((ImageView) drawer.findViewById(slot)).getDrawable()).getCreatedFromResId();
    }
}
