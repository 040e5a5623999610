/*
 * Departure step with four scopes (country, continent, world, nearby) chosen by tab buttons; each
 * tap updates mCurrentDepartingChoice, the highlight and the breadcrumb through setChoiceType,
 * then refetches via the base recuperaDati. Because getCurrentChoice returns the selected scope,
 * the base class uses it for the web service and the filter slot, and getMoreParams adds the scope
 * name plus either the country code or the device coordinates. When coordinates are not yet known,
 * getMoreParams shows a progress dialog and aborts the fetch, and the location listener it
 * registered cancels the dialog and retries.
 */
package it.obneno.ticketcrociere.common.view;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.exception.DontKnowWhereIAmException;
import it.obneno.ticketcrociere.common.exception.ParamsNotReadyException;
import it.obneno.ticketcrociere.common.model.Choice;
import it.obneno.ticketcrociere.common.utilities.OnGotUserLocationListener;

import java.util.HashMap;

public class ChoiceDepartingActivity extends ChoiceActivity {

    private String mCountry;
    private String mContinent;
    private ImageView mCountryBtnImg;
    private ImageView mWorldBtnImg;
    private ImageView mLocalBtnImg;
    private ImageView mContinentBtnImg;
    private TextView mCountryTxt;
    private TextView mContinentTxt;
    private TextView mWorldTxt;
    private TextView mLocalTxt;
    private LinearLayout mCountryBtn;
    private LinearLayout mContinentBtn;
    private LinearLayout mWorldBtn;
    private LinearLayout mLocalBtn;
    private LinearLayout mBreadcrumbsLayout;
    private TextView mBreadcrumbsDepartures;
    /**
     * Initialised at declaration, so the base onCreate, which runs before this class sets
     * anything, already sees DEPARTING_COUNTRY through getCurrentChoice if it fetches.
     */
    private Choice.ChoiceType mCurrentDepartingChoice = Choice.ChoiceType.DEPARTING_COUNTRY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCountryBtn = findViewById(R.id.choiceDepartingCountry);
        mContinentBtn = findViewById(R.id.choiceDepartingContinent);
        mWorldBtn = findViewById(R.id.choiceDepartingWorld);
        mLocalBtn = findViewById(R.id.choiceDepartingLocal);
        mBreadcrumbsLayout = findViewById(R.id.breadcrumbsLayout);
        mCountryBtnImg = findViewById(R.id.choiceDepartingCountryImg);
        mContinentBtnImg = findViewById(R.id.choiceDepartingContinentImg);
        mWorldBtnImg = findViewById(R.id.choiceDepartingWorldImg);
        mLocalBtnImg = findViewById(R.id.choiceDepartingLocalImg);
        // Assigning the base field lets the base item-click handler forward this breadcrumb to the
        // next screen.
        mBreadcrumbs = findViewById(R.id.choiceDepartingBreadcrumbs);
        mBreadcrumbsDepartures = findViewById(R.id.breadcrumbsDepartures);

        mCountryTxt = findViewById(R.id.choiceDepartingCountryTxt);
        mContinentTxt = findViewById(R.id.choiceDepartingContinentTxt);
        mWorldTxt = findViewById(R.id.choiceDepartingWorldTxt);
        mLocalTxt = findViewById(R.id.choiceDepartingLocalTxt);

        // Country and continent names are read once here and reused by setChoiceType for the
        // breadcrumb.
        mCountry = getCountryName(this);
        mContinent = getContinentName();

        mCountryTxt.setText(mCountry);
        mContinentTxt.setText(mContinent);

        mCountryTxt.setTypeface(mFont);
        mContinentTxt.setTypeface(mFont);
        mWorldTxt.setTypeface(mFont);
        mLocalTxt.setTypeface(mFont);
        mBreadcrumbsDepartures.setTypeface(mFont);

        mBreadcrumbsDepartures.setText(getString(R.string.filtro_cPPartenze).toUpperCase());
        mBreadcrumbs.setTypeface(mFont);

        // The bar color is derived from the list background by manipulateColor with factor 0.7;
        // the bar itself stays hidden on this screen.
        int color = ContextCompat.getColor(this, R.color.list_background);
        int darkColor = manipulateColor(color, 0.7f);
        mBreadcrumbsLayout.setBackgroundColor(darkColor);

        mBreadcrumbsLayout.setVisibility(View.GONE);

        // Back button hidden for the departing page
        mBackButton.setVisibility(View.GONE);
        mBackText.setVisibility(View.GONE);

        if (mPhone != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // The phone icon moves to the left edge, where the hidden back button was.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            mPhone.setLayoutParams(layoutParams);
        }

        // Sets the initial highlight and breadcrumb only; fetching is left to the base onCreate
        // and onResume guards.
        setChoiceType(Choice.ChoiceType.DEPARTING_COUNTRY);

        mCountryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChoiceType(Choice.ChoiceType.DEPARTING_COUNTRY);
                recuperaDati();
            }
        });
        mContinentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChoiceType(Choice.ChoiceType.DEPARTING_CONTINENT);
                recuperaDati();
            }
        });
        mWorldBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChoiceType(Choice.ChoiceType.DEPARTING_WORLD);
                recuperaDati();
            }
        });
        mLocalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nearby checks location first: without a position the user is told to enable it
                // and the list is emptied rather than left showing the previous scope's results.
                setChoiceType(Choice.ChoiceType.DEPARTING_NEXT);
                boolean locationSet = updateUserLocation(null, false);
                if (!locationSet) {
                    giveFeedback(getString(R.string.attivaLocalizzazione));
                    mList.setAdapter(null);
                } else {
                    recuperaDati();
                }
            }
        });
    }

    /**
     * Both the header and the menu items route through clickMenu, with the header counted as
     * position 0.
     */
    @Override
    void headerMenuClick() {
        clickMenu(0);
    }

    @Override
    void itemMenuClick(int position) {
        clickMenu(position);
    }

    /**
     * Each button gets the pressed color only when it matches the choice, and the local button's
     * inverted test gives the same result; any type outside the four scopes clears the breadcrumb.
     */
    private void setChoiceType(Choice.ChoiceType choiceType) {
        mCurrentDepartingChoice = choiceType;

        mCountryBtn .setBackgroundResource((choiceType == Choice.ChoiceType.DEPARTING_COUNTRY)   ? R.color.list_background_pressed : R.color.list_background);
        mContinentBtn .setBackgroundResource((choiceType == Choice.ChoiceType.DEPARTING_CONTINENT)? R.color.list_background_pressed : R.color.list_background);
        mWorldBtn   .setBackgroundResource((choiceType == Choice.ChoiceType.DEPARTING_WORLD)      ? R.color.list_background_pressed : R.color.list_background);
        mLocalBtn    .setBackgroundResource((choiceType != Choice.ChoiceType.DEPARTING_NEXT)      ? R.color.list_background         : R.color.list_background_pressed);

        switch (choiceType) {
            case DEPARTING_COUNTRY:
                mBreadcrumbs.setText(mCountry);
                break;
            case DEPARTING_CONTINENT:
                mBreadcrumbs.setText(mContinent);
                break;
            case DEPARTING_WORLD:
                mBreadcrumbs.setText(getString(R.string.filtro_cPWorld));
                break;
            case DEPARTING_NEXT:
                mBreadcrumbs.setText(getString(R.string.filtro_cPVicino));
                break;
            default:
                mBreadcrumbs.setText("");
        }
    }

    /**
     * Adds the scope under reqParamTipoPartenza, then location data: the country code for the
     * three area scopes, latitude and longitude for DEPARTING_NEXT.
     */
    @Override
    protected HashMap<String, String> getMoreParams() throws ParamsNotReadyException {
        HashMap<String, String> m = new HashMap<>();

        switch (mCurrentDepartingChoice) {
            case DEPARTING_COUNTRY:
                m.put(getString(R.string.reqParamTipoPartenza), "country");
                break;
            case DEPARTING_CONTINENT:
                m.put(getString(R.string.reqParamTipoPartenza), "continent");
                break;
            case DEPARTING_WORLD:
                m.put(getString(R.string.reqParamTipoPartenza), "world");
                break;
            case DEPARTING_NEXT:
                m.put(getString(R.string.reqParamTipoPartenza), "geoloc");
                break;
            default:
                break;
        }

        switch (mCurrentDepartingChoice) {
            case DEPARTING_COUNTRY:
            case DEPARTING_CONTINENT:
            case DEPARTING_WORLD:
                m.put(getString(R.string.reqParamCountryCode), getCountryCode(this));
                break;
            case DEPARTING_NEXT:
                // if is getting coordinate, show loading dialog and close it when finished
                final ProgressDialog pd  = new ProgressDialog(this);
                pd.setMessage(getString(R.string.ui_attendereLoc));
                pd.setTitle(getString(R.string.attendere));
                try {
                    // getCoordinate either returns a position now or throws
                    // DontKnowWhereIAmException; the listener checks the scope is still
                    // DEPARTING_NEXT so a late location does not refetch after the user has
                    // switched tabs.
                    LatLng lastPosition = getCoordinate(new OnGotUserLocationListener() {
                        @Override
                        public void onGotUserLocation(Location location) {
                            if (getCurrentChoice() == Choice.ChoiceType.DEPARTING_NEXT) {
                                if (pd != null)
                                    pd.cancel();
                                recuperaDati();
                            }
                        }
                    });
                    // Coordinates are sent as decimal strings produced by String.valueOf.
                    m.put(getString(R.string.reqParamLatitudine), String.valueOf(lastPosition.latitude));
                    m.put(getString(R.string.reqParamLongitudine), String.valueOf(lastPosition.longitude));
                } catch (DontKnowWhereIAmException e) {
                    // The dialog is shown only on this path; throwing ParamsNotReadyException
                    // makes the base recuperaDati skip the request until the listener calls it
                    // again.
                    pd.show();
                    throw new ParamsNotReadyException();
                }
                break;
            default:
                break;
        }

        return m;
    }

    @Override
    protected Choice.ChoiceType getCurrentChoice() {
        return mCurrentDepartingChoice;
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_choice_departing;
    }

}
