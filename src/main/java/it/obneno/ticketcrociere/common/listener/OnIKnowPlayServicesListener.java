/*
 * Reports Play Services availability: present, missing but recoverable through a request code, or
 * missing for good.
 */
package it.obneno.ticketcrociere.common.listener;

import java.util.EventListener;

public interface OnIKnowPlayServicesListener extends EventListener {
    void noPlayServicesDetectedRecoverable(int requestCode);

    void noPlayServicesDetectedNotRecoverable();

    void playServicesDetected();
}
