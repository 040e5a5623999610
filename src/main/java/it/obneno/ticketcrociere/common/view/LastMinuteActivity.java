/*
 * Web view screen for last-minute offers that reuses SiteWebviewActivity, changing only the query,
 * the back action and the exit flag.
 */
package it.obneno.ticketcrociere.common.view;

import android.os.Bundle;
import android.view.View;

import it.obneno.ticketcrociere.R;

import java.util.HashMap;

public class LastMinuteActivity extends SiteWebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void maybeAddParams() {
        // Replaces the map, so the query holds only language, the optional company slug and the
        // last-minute flag 1.
        mQueryParams = new HashMap<>();
        mQueryParams.put(getString(R.string.reqParamLang), getString(R.string.lang));
        if(getResources().getBoolean(R.bool.is_miniapp))
            mQueryParams.put(getString(R.string.reqParamCompagnia), getString(R.string.compagniaQuerySlug));
        mQueryParams.put(getString(R.string.reqParamLastminute), "1");
    }

    /**
     * Back opens the first menu entry instead of finishing.
     */
    @Override
    public void goBack(View v) {
        // click on sliding menu
        clickMenu(0);
    }

    @Override
    protected boolean slideOnExit() {
        return false;
    }

}
