/*
 * Removes a global-layout listener from a ViewTreeObserver, choosing by the running SDK level
 * between removeGlobalOnLayoutListener, used before Jelly Bean, and removeOnGlobalLayoutListener,
 * added in that release. The two-argument overload fetches the view's current observer; the
 * three-argument one takes an observer the caller kept.
 */
package it.obneno.ticketcrociere.common.utilities;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Mette insieme alcune utility per mantenere la compatibilità all'indietro
 * utilizzando metodi deprecati.
 *
 */
public class DeprecationUtilities {
    public static void compatibleRemoveLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        compatibleRemoveLayoutListener(v, v.getViewTreeObserver(), layoutListener);
    }

    public static void compatibleRemoveLayoutListener(View v, ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        // Devices below SDK 16 only have the older method name, so it is called there through the
        // deprecated path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            removeLayoutListenerPre16(v, viewTreeObserver, layoutListener);
        else
            removeLayoutListenerPost16(v, viewTreeObserver, layoutListener);
    }

    @SuppressWarnings("deprecation")
    private static void removeLayoutListenerPre16(View v, ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        viewTreeObserver.removeGlobalOnLayoutListener(layoutListener);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void removeLayoutListenerPost16(View v, ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener);
    }
}
