/*
 * Checks that tapping the phone icon in the action bar first asks for confirmation and, after OK,
 * hands a dial intent for the ticket office to another app.
 */
package it.obneno.ticketcrociere;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    @Test
    public void thePhoneIconAsksThenOpensTheDialerWithTheTicketOfficeNumber() throws Exception {
        Phone phone = Device.atHome();

        assertTrue(phone.command("tap action_bar_tel").contains("dialog: Vuoi chiamare la biglietteria? [OK] [No]"));

        assertTrue(phone.command("tap OK").contains("intent to another app: android.intent.action.DIAL tel:0810000000"));
    }
}
