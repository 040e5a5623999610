/*
 * Callback that hands a clicked slide's slug to its listener.
 */
package it.obneno.ticketcrociere.common.listener;

import java.util.EventListener;

public interface OnSlideClickedListener extends EventListener {
    void onSlideClicked(String slug);
}
