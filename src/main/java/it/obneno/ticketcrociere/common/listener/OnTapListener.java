package it.obneno.ticketcrociere.common.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * classe base per gestire un tap: implementa i metodi di OnGestureListener senza fare nulla,
 * lasciando da implementare solo onSingleTapUp.
 */
public abstract class OnTapListener implements GestureDetector.OnGestureListener {

    public OnTapListener() {
    }

    /*************************************************************************************************/
    // OnGestureListener

    @Override
    public void onShowPress(MotionEvent e) {
        // DO nothing
    }

    /**
     * These three return false, so every gesture except the single tap is reported as not handled.
     * Subclasses supply only onSingleTapUp.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // DO nothing
    }

}
