/*
 * Shows the detail page of one push notification in the web view screen, identified by the push
 * id, and marks that push as read.
 */
package it.obneno.ticketcrociere.common.view;

import android.content.SharedPreferences;
import android.os.Bundle;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.model.NotificaPush;

import java.util.HashMap;

public class NotificaPushDettaglioActivity extends SiteWebviewActivity {

    public static final String PUSH = "push";

    NotificaPush mPush;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The push is read from the extras before super.onCreate, because the parent's onCreate
        // calls maybeAddParams, which reads mPush.
        Bundle bundle = getIntent().getExtras();
        mPush = bundle.containsKey(PUSH) ? (NotificaPush)bundle.getSerializable(PUSH) : null;

        super.onCreate(savedInstanceState);

        addIdPushLette(String.valueOf(mPush.getId()));
    }

    @Override
    protected void maybeAddParams() {

        // Replaces any filter or banner parameters with just the push id.
        mQueryParams = new HashMap<>();
        mQueryParams.put(getString(R.string.reqParamPushid), String.valueOf(mPush.getId()));
    }

    @Override
    public void setLatestBadge(int badge) {

        //a push has been read, so decrement the badge
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Decrements without going below zero: 3 becomes 2, and 0 stays 0.
        editor.putInt(PREFERENCE_BADGE, badge > 0 ? badge-1 : badge);
        editor.commit();
    }
}
