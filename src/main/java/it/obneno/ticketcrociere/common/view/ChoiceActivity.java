/*
 * Base screen for one step of a chained list selection: it reads a Filtro and a step index from
 * the launching Intent, fetches the options for its choice type from a web service, and shows them
 * in a pull-to-refresh list. Subclasses supply getCurrentChoice and may add request parameters
 * through getMoreParams or swap the layout. recuperaDati builds the request and aggiornaLista
 * parses the JSON reply into Choice items. A tap stores the pick in the shared Filtro and passes
 * that filter, with the index advanced by one, either to the next step's activity or, when the
 * filter reports no next type, to SiteWebviewActivity.
 */
package it.obneno.ticketcrociere.common.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.adapter.ChoiceAdapter;
import it.obneno.ticketcrociere.common.exception.ParamsNotReadyException;
import it.obneno.ticketcrociere.common.listener.OnServerResponseListener;
import it.obneno.ticketcrociere.common.model.Choice;
import it.obneno.ticketcrociere.common.model.Filtro;
import it.obneno.ticketcrociere.common.utilities.CallServerTask;
import it.obneno.ticketcrociere.common.utilities.ServerResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract: the concrete screen's choice type drives the web service, the filter slot written on
 * tap and the screen opened next.
 */
abstract public class ChoiceActivity extends MenuActivity {

    /**
     * Intent extra keys shared by every step: FILTRO carries the serialized Filtro, IDX_FILTRO
     * this step's position in it, and BREADCRUMBS the text shown by the previous step.
     */
    public static final String FILTRO = "filtro";
    public static final String IDX_FILTRO = "idx_filtro";
    public static final String BREADCRUMBS = "breadcrumbs";
    /**
     * Value sent under the PARENT extra when a choice list opens SiteWebviewActivity.
     */
    public static String CHOICE_ACTIVITY = "CHOICE_ACTIVITY";

    protected SwipeRefreshLayout mSwipeRefreshLayout;

    protected TextView mEmpty;
    protected ChoiceAdapter mListAdapter;

    protected TextView mBreadcrumbs;
    protected Filtro mFiltro;
    protected ListView mList;
    protected Choice.ChoiceType mNextChoice;
    protected Choice.ChoiceType mPrevChoice;
    /**
     * Position of this step inside mFiltro; -1 when the Intent has no IDX_FILTRO, which blocks
     * fetching in onCreate and onResume.
     */
    private int mIdxFiltro;

    ImageView mBackButton;
    TextView  mBackText;
    ImageView mLogoIv;

    View mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before any findViewById below; a layout supplied by
        // getContentViewResource must contain every id looked up here.
        setContentView(getContentViewResource());

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            mIdxFiltro = extras.containsKey(IDX_FILTRO) ? extras.getInt(IDX_FILTRO) : -1;
            mFiltro = extras.containsKey(FILTRO) ? (Filtro) extras.getSerializable(FILTRO) : null;
            // Next and previous types are resolved only when both extras are present; otherwise
            // mNextChoice stays null and a tap opens the web view.
            if (mFiltro != null && mIdxFiltro != -1) {
                mNextChoice = mFiltro.getNextType(mIdxFiltro);
                mPrevChoice = mFiltro.getPrevType(mIdxFiltro);
            }
        }

        // custom Action Bar
        setActionBar(R.layout.action_bar_back);

        // UI events
        mList = findViewById(R.id.list_choice);
        mEmpty = findViewById(R.id.choiceEmpty);

        createSliderMenu();

        mBackButton = findViewById(R.id.action_bar_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(v);
            }
        });
        mBackText = findViewById(R.id.action_bar_back_text);
        mBackText.setTypeface(mFont);
        mBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(v);
            }
        });

        mPhone = findViewById(R.id.action_bar_tel);

        mLogoIv = findViewById(R.id.action_bar_logo);
        mLogoIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickMenu(0);
            }
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // based on item add info to intent
                Choice scelto = (Choice)mListAdapter.getItem(position);
                // Records the tapped Choice in the shared filter under this screen's type before
                // the filter goes into the Intent, so the next screen receives it.
                mFiltro.setParam(ChoiceActivity.this, getCurrentChoice(), scelto);

                // enter in next activity (Choice or web view)
                if (mNextChoice != null) {
                    Class enter = getActivityFromChoiceType(mNextChoice);
                    Intent intent = new Intent(ChoiceActivity.this, enter);
                    // Example: a screen at index 0 starts the next one with index 1, which that
                    // screen uses to look up its own next and previous types.
                    intent.putExtra(IDX_FILTRO, mIdxFiltro + 1);
                    intent.putExtra(FILTRO, mFiltro);
                    // Breadcrumb text is forwarded only when a subclass has assigned mBreadcrumbs
                    // and its text is non-empty.
                    if (mBreadcrumbs != null && mBreadcrumbs.getText() != null && mBreadcrumbs.getText().length() != 0) {
                        intent.putExtra(BREADCRUMBS, mBreadcrumbs.getText());
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                } else {
                    Intent intent = new Intent(ChoiceActivity.this, SiteWebviewActivity.class);
                    intent.putExtra(FILTRO, mFiltro);
                    intent.putExtra(PARENT, CHOICE_ACTIVITY);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                }
            }
        });

        mSwipeRefreshLayout = findViewById(R.id.list_choice_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.list_background);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                recuperaDati();
            }
        });
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only at the very top of the list: first visible
                // position 0 and that row's top at 0. A first row scrolled up by 10 pixels
                // disables it so the gesture scrolls the list instead; an empty list also disables
                // it.
                if (mList != null && mList.getChildCount() > 0) {
                    boolean firstItemVisible = mList.getFirstVisiblePosition() == 0;
                    boolean topOfFirstItemVisible = mList.getChildAt(0).getTop() == 0;

                    mSwipeRefreshLayout.setEnabled(firstItemVisible && topOfFirstItemVisible);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
        });

        // clean params
        if (mFiltro != null) {
            // Runs before the first recuperaDati, so mFiltro.getParams() is read only after
            // clearParam has run for this step's type.
            mFiltro.clearParam(this, getCurrentChoice());
        }

        // populate list after all initializations and if it's not the first screen to show
        if (mFiltro != null && mIdxFiltro != -1) {
            // A screen started without both the filter and the index does not fetch here.
            recuperaDati();
        }
    }

    /**
     * Type of choice this screen offers; it selects the web service, the filter slot cleared and
     * written, and the type given to each parsed Choice.
     */
    abstract protected Choice.ChoiceType getCurrentChoice();

    protected int getContentViewResource() {
        return R.layout.activity_choice;
    }

    protected void recuperaDati() {
        try {
            // The location result only matters for DEPARTING_NEXT, the one type that needs a
            // position; every other type fetches regardless.
            boolean locationSet = updateUserLocation(null, false);
            if (locationSet || !Choice.ChoiceType.DEPARTING_NEXT.equals(getCurrentChoice())) { // don't invoke server without position

                CallServerTask task = new CallServerTask(this, Choice.getWebserviceByType(this, getCurrentChoice()), new OnServerResponseListener() {
                    @Override
                    public void onServerResponse(ServerResponse response) {
                        aggiornaLista(response);
                    }
                }, false);

                // task params
                HashMap<String, String> params = new HashMap<>();
                params.put(getString(R.string.reqParamLang), getString(R.string.lang));

                if (getResources().getBoolean(R.bool.is_miniapp)) {
                    params.put(getString(R.string.reqParamCompagnia), getString(R.string.compagniaQuerySlug));
                }

                // Order matters: filter params and then subclass params are added after the fixed
                // language and company keys, so a later map overwrites any earlier value with the
                // same key.
                params.putAll(mFiltro.getParams());
                // getMoreParams may throw ParamsNotReadyException here, after the task is built
                // but before execute, so no request is sent; the catch below swallows it.
                params.putAll(getMoreParams());

                // execute
                task.execute(params);
            }
        } catch (ParamsNotReadyException e) {
            // nothing to do here, params complete callbacks will call choices refresh
        }
    }

    /**
     * Hook for subclass-specific request parameters; throwing ParamsNotReadyException cancels the
     * current fetch.
     */
    protected HashMap<String, String> getMoreParams() throws ParamsNotReadyException {
        return new HashMap<>();
    }

    /**
     * Expects a JSON array of objects, each with string fields nome and slug. The adapter is
     * replaced only when showListOrEmpty returns true for the element count; a malformed reply or
     * an element missing either field throws JSONException and leaves the previous adapter in
     * place.
     */
    protected void aggiornaLista(final ServerResponse response) {
        List<Choice> choices = new ArrayList<>();

        try {
            JSONArray result = response.getJsonAsArray();
            // Check if is empty array
            if (showListOrEmpty(mList, mEmpty, result.length())) {
                for (int i = 0; i < result.length(); i++) {
                    JSONObject objectList = result.getJSONObject(i);
                    String nomeChoice = objectList.getString("nome");
                    String slugChoice = objectList.getString("slug");
                    choices.add(new Choice(nomeChoice, slugChoice, getCurrentChoice()));
                }

                // I use an apposite adapter to populate this page
                mListAdapter = new ChoiceAdapter(choices, this);
                mList.setAdapter(mListAdapter);
            }
        } catch (JSONException e) {
            // json not well formed
            e.printStackTrace();
        }

        // Outside the try so the refresh spinner stops even when parsing fails.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // on back populate the list, with the same guard as onCreate
        if (mFiltro != null && mIdxFiltro != -1) {
            recuperaDati();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse of the forward transition used when the next screen is opened.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    /**
     * Maps a next type to the activity that shows it: MONTH to ChoiceMonthActivity, every
     * DEPARTING variant to ChoiceDepartingActivity, and any other type to null.
     */
    private Class<? extends ChoiceActivity> getActivityFromChoiceType(Choice.ChoiceType choiceType) {
        switch (choiceType) {
            case MONTH:
                return ChoiceMonthActivity.class;
            case DEPARTING:
            case DEPARTING_COUNTRY:
            case DEPARTING_CONTINENT:
            case DEPARTING_WORLD:
            case DEPARTING_NEXT:
                return ChoiceDepartingActivity.class;
            default:
                break;
        }

        return null;
    }

}
