/*
 * Month step: it reuses the base list, web service and tap flow with the fixed MONTH type, and
 * adds a breadcrumb bar showing the departure text passed under BREADCRUMBS and the label of the
 * filter's partenza choice. The bar starts hidden and becomes visible only when the partenza label
 * is read without an exception.
 */
package it.obneno.ticketcrociere.common.view;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.model.Choice;

public class ChoiceMonthActivity extends ChoiceActivity {

    private LinearLayout mBreadcrumbsLayout;
    private TextView mBreadcrumbsDeparting;
    private TextView mBreadcrumbsCity;
    private TextView mBreadcrumbsDepartures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBreadcrumbsDepartures = (TextView) findViewById(R.id.breadcrumbsDepartures);
        mBreadcrumbsDeparting = (TextView) findViewById(R.id.choiceDepartingBreadcrumbs);
        mBreadcrumbsCity = (TextView) findViewById(R.id.choiceCityBreadcrumbs);

        mBreadcrumbsDepartures.setTypeface(mFont);
        mBreadcrumbsDeparting.setTypeface(mFont);
        mBreadcrumbsCity.setTypeface(mFont);

        mBreadcrumbsDepartures.setText(getString(R.string.filtro_cPPartenze).toUpperCase());
        mBreadcrumbsLayout = (LinearLayout) findViewById(R.id.breadcrumbsLayout);

        int color = ContextCompat.getColor(this, R.color.list_background);
        int darkColor = manipulateColor(color, 0.7f);
        mBreadcrumbsLayout.setBackgroundColor(darkColor);

        mBreadcrumbsLayout.setVisibility(View.GONE);

        // Without extras the bar stays hidden.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            try {
                // The departing text is optional; a missing or empty value leaves that label as
                // the layout defines it.
                String breadcrumbs = extras.containsKey(BREADCRUMBS) ? extras.getString(BREADCRUMBS) : "";
                if (breadcrumbs != null && breadcrumbs.length() > 0) {
                    mBreadcrumbsDeparting.setText(breadcrumbs);
                }
                // Reads the choice stored in the filter under "partenza" and shows the bar. Any
                // exception here, such as a missing entry or a null filter, clears
                // both labels and leaves the bar hidden.
                mBreadcrumbsCity.setText(mFiltro.getFiltro().get("partenza").getLabel());
                mBreadcrumbsLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                mBreadcrumbsDeparting.setText("");
                mBreadcrumbsCity.setText("");
            }
        }
    }

    @Override
    void headerMenuClick() {
        clickMenu(0);
    }

    @Override
    void itemMenuClick(int position) {
        clickMenu(position);
    }

    @Override
    protected Choice.ChoiceType getCurrentChoice() {
        // Fixed type, so this screen always fetches and stores month choices.
        return Choice.ChoiceType.MONTH;
    }

}
