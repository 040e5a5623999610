package it.obneno.ticketcrociere;

import stubs.Phone;

/** The phone stand-in with the app started and, past the Play-services dialog, at the home. */
final class Device {

    static Phone atHome() throws Exception {
        Phone phone = new Phone();
        phone.start();
        phone.command("tap Mai");
        return phone;
    }
}
