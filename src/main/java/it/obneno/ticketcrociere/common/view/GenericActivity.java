package it.obneno.ticketcrociere.common.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.greysonparrelli.permiso.Permiso;

import it.obneno.ticketcrociere.R;
import it.obneno.ticketcrociere.common.exception.DontKnowWhereIAmException;
import it.obneno.ticketcrociere.common.listener.OnServerResponseListener;
import it.obneno.ticketcrociere.common.model.ItemMenu;
import it.obneno.ticketcrociere.common.model.NotificaPush;
import it.obneno.ticketcrociere.common.utilities.CallServerTask;
import it.obneno.ticketcrociere.common.utilities.GenericUtilities;
import it.obneno.ticketcrociere.common.utilities.OnGotUserLocationListener;
import it.obneno.ticketcrociere.common.utilities.ServerResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity generica con metodi comuni
 */


public abstract class GenericActivity extends AppCompatActivity {

    /**
     * Every preference in this class lives in this file. Renaming a key string below leaves the
     * values saved under the old key unreadable.
     */
    public static final String PREFERENCES_FILENAME  = "MyPrefsFile";

    protected static final String PREFERENCE_CURRENCY     = "prefCurrency";
    protected static final String PREFERENCE_EURO_COEFF   = "prefEuroCoeff";
    protected static final String PREFERENCE_COUNTRY_CODE = "prefCountryCode";
    protected static final String PREFERENCE_COUNTRY_NAME = "prefCountryName";
    protected static final String PREFERENCE_CONTINENT    = "prefContinent";
    protected static final String PREFERENCE_CONTINENT_ID = "prefContinentId";
    protected static final String PREFERENCE_LOCALE_ID    = "prefLocaleId";
    protected static final String PREFERENCE_LATITUDE     = "prefLatitudine";
    protected static final String PREFERENCE_LONGITUDE    = "prefLongitudine";
    protected static final String PREFERENCE_PREFERITI    = "prefPreferiti";
    protected static final String PREFERENCE_TO_READ_PUSH = "prefToReadPush";
    protected static final String PREFERENCE_READ_PUSH    = "prefReadPush";
    protected static final String PREFERENCE_BADGE        = "prefBadge";
    protected static final String PREFERENCE_RICORDA_AGGIORN_VERS    = "prefRicordaAggVers";
    protected static final String PREFERENCE_RICORDA_AGGIORNAMENTO   = "prefRicordaAgg";
    protected static final String PREFERENCE_RICORDA_PLAY_SERVICES   = "prefRicordaPS";
    protected static final String PREFERENCE_TOTAL_PUSH_NO           = "prefTotalPushNumber";
    protected static final String PREFERENCE_TIMESTAMP_READ_PUSH     = "timestampReadPush";

     public static final String PREFERENCE_REG_ID          = "registration_id";
     public static final String PREFERENCE_APP_VERSION     = "appVersion";
     public static final String PREFERENCE_APP_LIVING      = "appLiving";
     public static final String PARENT                     = "parent";
    private static Activity    mLastRunActivity;

    CallServerTask mServerTask;
    protected List<ItemMenu> mMenuItems = new ArrayList<>();

    Typeface mFont;

    Context   mContextForPush;

    // INFORMAZIONI PER I PAGAMENTI (PAYM)
    public static final String ALI_PAY = "alipay";
    /**
     * These ids must equal the strings the server sends, because setPaymentsIcons() compares them
     * exactly.
     */
    public static final String WECHAT_PAY = "wechatpay";
    public static final String PAYPAL = "paypal";
    public static final String MASTERCARD = "mastercard";
    public static final String VISA = "visa";
    public static final String AMEX = "americanex";

    /**
     * Currencies for which each method's icon is shown when the server sends no payment list. Visa
     * and Mastercard have no list and are shown for every currency.
     */
    public static final List<String> ALI_PAY_CURRENCY=Arrays.asList("CNY");
    public static final List<String> WECHAT_PAY_CURRENCY=Arrays.asList("CNY");
    public static final List<String> PAYPAL_CURRENCY=Arrays.asList(
            "AUD","BRL","CAD","CZK","DKK",
            "EUR","HKD","HUF","INR","ILS",
            "JPY","MYR","MXN","TWD","NZD",
            "NOK","PHP","PLN","GBP","RUB",
            "SGD","SEK","CHF","THB","USD");
    public static final List<String> AMEX_CURRENCY=Arrays.asList("EUR");

    // INFORMAZIONI PER I LOG DI FIREBASE
    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Consumes the hardware menu key so that no options menu opens.
            return true; //always return true for menu event
        }
        return super.onKeyDown(keyCode, event);
    }


    // SETUP GENERALE //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Imposto LayoutParams
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        // Get the font
        mFont = Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf");

        // Inizializzo le analitiche di Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Inizializzo Permiso
        Permiso.getInstance().setActivity(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Logo dell'header
        ImageView headerLogo = (ImageView) findViewById(R.id.action_bar_logo);
        // Pulsante del menu laterale
        ImageView bottoneHamburger =(ImageView) findViewById(R.id.header_menu);

        // Se la lingua non è italiana, allora nascondo solo il telefono del ticket
        if(!getString(R.string.lang).equals("it")) {
            View telefono = findViewById(R.id.action_bar_tel);
            if(telefono != null)
                telefono.setVisibility(View.GONE);
        }

        // Se l'activity è destinata alla mini-app, modifico l'immagine visualizzata
        if(getResources().getBoolean(R.bool.is_miniapp)) {
            if(headerLogo!=null)
                headerLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taoticket_network_logo_header));

            if(bottoneHamburger!=null)
                bottoneHamburger.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taoticket_logo_menu));
        }else{
            if(getString(R.string.lang).equals("it")) {
                if(headerLogo!=null)
                    headerLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ticket_logo_header));

                if(bottoneHamburger!=null)
                    bottoneHamburger.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ticket_logo_menu));
            }else{
                if(headerLogo!=null)
                    headerLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taoticket_network_logo_header));

                if(bottoneHamburger!=null)
                    bottoneHamburger.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taoticket_logo_menu));
            }
        }

        Permiso.getInstance().setActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permiso runs the callback of the request that updateUserLocation made
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // A static reference set on every stop. After any activity in this process has stopped,
        // isAppLiving() returns true until the process dies.
        mLastRunActivity = this;
    }

    /**
     * Dice se l'app è viva (se un'activity è già stata fermata in questo processo restituisce true)
     * @return True se l'app è viva
     */
    public boolean isAppLiving() {
        return mLastRunActivity != null;
    }


    // METODI COMUNI A PIU' ACTIVITY //

    public void goBack(View view)  {
        finish();
    }

    /**
     * Colora un colore più chiaro o più scuro rispetto a quello di partenza, per un dato fattore
     * @param color   Il colore iniziale
     * @param factor  Il fattore di luminosità
     * @return Il colore chiaro o scuro
     */
    public static int manipulateColor(int color, float factor) {
        // Alpha is kept as is. Each channel is scaled and capped at 255. For example, red 200
        // becomes 160 with factor 0.8 and 255 with factor 1.5.
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }


    /**
     * Mostra un feedback sullo schermo
     * @param message Il messaggio da visualizzare
     */
    protected void giveFeedback(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(R.string.attenzione);
        builder.setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The follow-up location update runs only when the dialog text is exactly the
                // location-activation string. It is matched by content, and it requests permission
                // if missing.
                if(message.equals(getString(R.string.attivaLocalizzazione))) {
                    updateUserLocation(null, true);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void chiamaTicket(View v) {
        chiamaTicket();
        logFirebaseEvent("pulsante_chiama", "", "");
    }

    protected void chiamaTicket() {
        ask(getString(R.string.conf_chiama_ticket), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Intent chiama = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.n_tel_ticket)));
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed. Without a dialer app the user gets a feedback dialog
                    // instead.
                    chiama.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chiama);
                }
                catch (ActivityNotFoundException e) {
                    giveFeedback(getString(R.string.no_telefono));
                }
            }}, null);
    }


    /**
     * Logga un evento su Firebase
     * @param position Posizione della sezione nel menù laterale
     */
    public void logFirebaseMenuEvent(int position, String[] menuVecchioItems, List<ItemMenu> menuItems) {
        // Se il menù è nullo, non faccio nulla
        if(menuVecchioItems == null || menuItems == null)
            return;

        // Positions 0 to 4 are the fixed sections. Higher positions that are still inside the old
        // menu are not logged.
        switch (position) {
            case 0: logFirebaseEvent("pulsante_menu", "sezione", "home"); break;
            case 1: logFirebaseEvent("pulsante_menu", "sezione", "promo"); break;
            case 2: logFirebaseEvent("pulsante_menu", "sezione", "info"); break;
            case 3: logFirebaseEvent("pulsante_menu", "sezione", "vicino a te"); break;
            case 4: logFirebaseEvent("pulsante_menu", "sezione", "blog"); break;
            default:
                try {
                    // Se non è una delle sezioni iniziali, provo a loggare la presenza in una sezione aggiunta
                    // dall'esterno
                    if (position < menuVecchioItems.length)
                        return;

                    // Riduco la posizione in modo tale da prendere solo gli items nuovi nella lista
                    position -= menuVecchioItems.length;

                    if (position < menuItems.size()) {
                        ItemMenu item = menuItems.get(position);
                        if (item != null)
                            logFirebaseEvent("pulsante_menu", "sezione", item.getUrl());
                    }
                }
                catch (Exception exc) {}
        }
    }


    /**
     * Logga un evento su Firebase
     * @param name Il nome dell'evento
     * @param key La chiave dell'evento (generalmente un nome, come "sezione" o "pulsante")
     * @param value Il valore dell'evento (come "home", "promo", "pulisci_filtri" etc.)
     */
    public void logFirebaseEvent(String name, String key, String value) {
        try {
            Bundle logData = new Bundle();
            // Aggiungo la chiave e il suo valore SOLO SE la lunghezza delle due stringhe è positiva
            if (key.length() > 0 && value.length() > 0)
                logData.putString(key, value);

            mFirebaseAnalytics.logEvent(name, logData);
        }
        catch (Exception exc) {  Log.e("Firebase", "eccezione: " + exc.getMessage());  exc.printStackTrace();}
    }

    /**
     * Fa una domanda all'utente e mostra le due possibilità
     *
     * @param message               Il messaggio da visualizzare
     * @param onPositiveClickAction L'azione sul positivo (che a margine è sempre l'ok), NULL per non fare nulla
     * @param onNegativeClickAction L'azione sul negativo, NULL per non fare nulla
     */
    protected void ask(String message, final DialogInterface.OnClickListener onPositiveClickAction, final DialogInterface.OnClickListener onNegativeClickAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);

        // Azione nulla per i pulsanti
        final DialogInterface.OnClickListener nullMethod = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Non faccio nulla
            }
        };

        if(onPositiveClickAction!=null)
            builder.setPositiveButton(R.string.ui_ok, onPositiveClickAction);
        else
            builder.setPositiveButton(R.string.ui_ok, nullMethod);

        if(onNegativeClickAction!=null)
            builder.setNegativeButton(R.string.ui_no, onNegativeClickAction);
        else
            builder.setNegativeButton(R.string.ui_no, nullMethod);

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    // PREFERENCES //

    public static String getCountryCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        // Defaults describe a US user when no country has been saved yet.
        String countryCode = sharedPreferences.getString(PREFERENCE_COUNTRY_CODE, "US");
        return countryCode;
    }

    public static String getLocaleIdentifier(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        String localeId = sharedPreferences.getString(PREFERENCE_LOCALE_ID, "en_US");
        return localeId;
    }

    public static String getCountryName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        String countryName = sharedPreferences.getString(PREFERENCE_COUNTRY_NAME, "United States");
        return countryName;
    }

    public String getContinentName() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        String continentName = sharedPreferences.getString(PREFERENCE_CONTINENT, "North America");
        return continentName;
    }

    public String getCurrency() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        // The default symbol is the euro, which matches the default coefficient of 1 below.
        String currency = sharedPreferences.getString(PREFERENCE_CURRENCY, "€");
        return currency;
    }

    public float getEuroCoefficient() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        float eurCoeff = sharedPreferences.getFloat(PREFERENCE_EURO_COEFF,1f);
        return eurCoeff;
    }

    /**
     * Ottiene la localizzazione dell'utente dalle preferenze. Se nelle preferenze non c'è il valore,
     * prova comunque ad aggiornarla e lancia un'eccezione
     *
     * @param listenerAggiornamento Il listener per la localizzazione se questa non è presente in locale
     * @return La coordinata attuale dell'utente
     * @throws DontKnowWhereIAmException Se non si sa dove sia l'utente
     */
    public LatLng getCoordinate(OnGotUserLocationListener listenerAggiornamento) throws DontKnowWhereIAmException {
        LatLng userCoordinate;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        
        // Se per qualsiasi motivo non c'è una (o entrambe le) preferenze, allora inizio l'aggiornamento
        if(!sharedPreferences.contains(PREFERENCE_LATITUDE) || !sharedPreferences.contains(PREFERENCE_LONGITUDE)) {
            // Starts a location update and still throws. Callers must catch the exception and wait
            // for the listener to be notified.
            updateUserLocation(listenerAggiornamento, false);
            throw new DontKnowWhereIAmException();
        }
        else {
            // Coordinates are stored as floats, which keep roughly seven significant digits, and
            // are widened back to double here. The default of 0 is never used, because both keys
            // were checked above.
            double latitudine = sharedPreferences.getFloat(PREFERENCE_LATITUDE, 0);
            double longitudine = sharedPreferences.getFloat(PREFERENCE_LONGITUDE, 0);

            userCoordinate = new LatLng(latitudine, longitudine);
        }

        return userCoordinate;
    }

    /**
     * Ottiene Google Cloud Messaging ID dalle preferenze
     * @return Gcm id se esiste, altrimenti stringa vuota
     */
    public String getGcmId() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        // An empty string means no registration id has been saved. That empty value is still sent
        // as the token.
        String gcmId = sharedPreferences.getString(PREFERENCE_REG_ID, "");

        return gcmId;
    }

    /**
     * Ottiene dalle preferenze la lista degli id delle crociere preferite, oppure una lista vuota se non ce n'è una
     *
     * @return Lista delle crociere preferite
     */
    public List<String> getIdCrocierePreferite() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        String crocierePreferiteDaServer = sharedPreferences.getString(PREFERENCE_PREFERITI, null);
        
        // Se è null non c'è nessuna preferita
        if(crocierePreferiteDaServer == null) {
            ArrayList<String> listaVuota = new ArrayList<String>();
            setListCrocierePreferite(listaVuota);
            return listaVuota;
        }

        try {
            JSONArray idsPreferiti = new JSONArray(crocierePreferiteDaServer);

            // The result is a new mutable list, which lets the add and remove helpers modify it
            // and save it back.
            List<String> idPreferiti = new ArrayList<String>();

            for(int i=0;i<idsPreferiti.length();i++)
                idPreferiti.add(idsPreferiti.getString(i));

            return idPreferiti;
        }
        catch(JSONException exc) {
            exc.printStackTrace();
        }

        return new ArrayList<String>();
    }

    /**
     * Aggiunge l'id di una crociera preferita
     *
     * @param id L'id della crociera
     */
    public void addIdCrocieraPreferita(String id) {
        List<String> idCrocierePreferite = getIdCrocierePreferite();
        // This does not check for an existing id, unlike addIdPushLette(). Adding the same id
        // twice stores it twice.
        idCrocierePreferite.add(id);

        setListCrocierePreferite(idCrocierePreferite);
    }

    /**
     * Rimuove l'id di una crociera preferita
     *
     * @param id L'id della crociera
     */
    public void removeIdCrocieraPreferita(String id) {
        List<String> idCrocierePreferite = getIdCrocierePreferite();
        // List.remove(Object) drops only the first occurrence of the id.
        idCrocierePreferite.remove(id);

        setListCrocierePreferite(idCrocierePreferite);
    }

    // Salva il JSONArray associato con i preferiti nelle SharedPreferences
    private void setListCrocierePreferite(List<String> idCrocierePreferite) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREFERENCE_PREFERITI, new JSONArray(idCrocierePreferite).toString());
        // commit() writes synchronously, so a read that follows right away sees the new list.
        editor.commit();
    }

    /**
     * Dato un ID, restituisce se quella crociera è nella lista delle crociere preferite
     *
     * @param id L'id della crociera
     * @return True se è preferita, altrimenti false
     */
    public boolean isPreferita(String id) {
        List<String> idCrocierePreferite = getIdCrocierePreferite();
        return idCrocierePreferite.contains(id);
    }

    

    /**
     * GESTIONE PUSH_LETTE (timestamp, id di tutte le push lette)
     */

    /**
     * Salva nelle preferenze il timestamp (in secondi) della lettura di tutte le push, ossia in questo istante
     */
    public void setTimestampPushLette() {
        // Milliseconds are divided down to whole seconds, for example 12345678 ms becomes 12345 s.
        long nowTimeStamp = System.currentTimeMillis()/1000;

        // Aggiorno le preferenze
        SharedPreferences preferences   = this.getSharedPreferences(GenericActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(PREFERENCE_TIMESTAMP_READ_PUSH, nowTimeStamp);
        editor.commit();
    }

    /**
     * Ottiene il timestamp dell'ultima volta in cui sono state lette le notifiche
     * @return il timestamp
     */
    public long getTimestampPushLette() {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        // Returns 0 when never set, so every notification counts as newer than the last read.
        return preferences.getLong(PREFERENCE_TIMESTAMP_READ_PUSH, 0);
    }

    /**
     * Restituisce l'elenco delle push lette salvate nelle preferenze
     *
     * @return Lista degli id delle notifiche lette
     */
    public List<String> getIdPushLette() {
        SharedPreferences sharedPreferences   = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        String          notifichePushLetteApp = sharedPreferences.getString(PREFERENCE_READ_PUSH, null);

        // Se è null non c'è nessuna notifica push letta
        if(notifichePushLetteApp == null) {
            ArrayList<String> listaVuota = new ArrayList<String>();
            setListPushLette(listaVuota);
            return listaVuota;
        }

        try {
            JSONArray idsLetti = new JSONArray(notifichePushLetteApp);

            List<String> idLetti = new ArrayList<String>();

            for(int i=0; i<idsLetti.length(); i++)
                idLetti.add(idsLetti.getString(i));

            return idLetti;
        }
        catch(JSONException exc) {
            exc.printStackTrace();
        }

        return new ArrayList<String>();
    }

    /**
     * Aggiunge l'id di una push letta nelle preferenze
     *
     * @param idLetto L'id da aggiungere
     */
    public void addIdPushLette(String idLetto) {
        List<String> idPushLette = getIdPushLette();

        // Se l'id è già incluso non faccio nulla, altrimenti lo aggiungo
        if(idPushLette.contains(idLetto))
            return;

        idPushLette.add(idLetto);
        setListPushLette(idPushLette);
    }

    /**
     * Rimuove un id push lette dalla lista di push lette
     * @param idLetto L'id da rimuovere
     */
    public void removeIdPushLette(String idLetto) {
        List<String> idPushLette = getIdPushLette();
        idPushLette.remove(idLetto);

        setListPushLette(idPushLette);
    }

    /**
     * Aggiorna le push lette: rimuove dalle preferenze gli id delle push lette che non sono più
     * presenti sul server
     *
     * @param mPushNotifications Lista di push arrivate dal server
     */
    public void updatePushLette(List<NotificaPush> mPushNotifications) {

        // Per ogni id letto nelle preferenze cerco la notifica corrispondente tra quelle del server
        for(String idLetto : getIdPushLette()) {
            // Read ids must be numeric strings. They are matched against the int ids of the server
            // notifications.
            int       idNotificaLetta = Integer.parseInt(idLetto);
            boolean   trovata         = false;

            for(int i=0; i<mPushNotifications.size() && !trovata; i++) {
                if(idNotificaLetta == mPushNotifications.get(i).getId())
                    trovata = true;
            }
            // Sul server l'elemento non c'è più, quindi lo cancello
            if(!trovata)
                removeIdPushLette(idLetto);

        }
    }

    private void setListPushLette(List<String> listaPushLette) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor     = sharedPreferences.edit();
        editor.putString(PREFERENCE_READ_PUSH, new JSONArray(listaPushLette).toString());
        editor.commit();
    }

    /**
     * Dato un ID, restituisce se la notifica è tra quelle lette
     *
     * @param id L'id della notifica
     * @return True se è letta, altrimenti false
     */
    public boolean isPushLetta(String id) {
        List<String> idPushLette = getIdPushLette();
        return idPushLette.contains(id);
    }


    /**
     * Salva per quella versione se bisogna ricordare o meno l'aggiornamento
     *
     * @param version La versione
     * @param remember True se bisogna ricordarlo, false altrimenti
     */
    public void setRicordaAggiornamento(double version, boolean remember) {
        // Ottengo le shared preferences
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is the double's string form, so 2.0 is stored as "2.0". The String overload
        // stores the text as given, which means "2" and 2.0 refer to different entries.
        String id = String.valueOf(version);

        // All versions share one JSON object stored under a single preference, mapping a version
        // string to a remember flag.
        String ricordaAggiornamentoString = sharedPreferences.getString(PREFERENCE_RICORDA_AGGIORN_VERS, null);
        JSONObject ricordaJson = null;

        // Se non c'è nessun oggetto nelle prefs lo creo, altrimenti provo a estrarlo
        if(ricordaAggiornamentoString!=null) {
            try {
                ricordaJson = new JSONObject(ricordaAggiornamentoString);
            }
            catch(JSONException exc) {
                // Unparsable stored JSON is replaced by an empty object. The next commit then
                // drops every previously saved version.
                ricordaJson = new JSONObject();
            }
        }
        else
            ricordaJson = new JSONObject();

        try {
            ricordaJson.put(id, remember);
            editor.putString(PREFERENCE_RICORDA_AGGIORN_VERS, ricordaJson.toString());
            editor.commit();
        } catch (JSONException e) {
        }
    }

    /**
     * Salva per quella versione se bisogna ricordare o meno l'aggiornamento
     *
     * @param version La versione
     * @param remember True se bisogna ricordarlo, false altrimenti
     */
    public void setRicordaAggiornamento(String version, boolean remember) {
        // Ottengo le shared preferences
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String id = String.valueOf(version);

        String ricordaAggiornamentoString = sharedPreferences.getString(PREFERENCE_RICORDA_AGGIORN_VERS, null);
        JSONObject ricordaJson = null;

        // Se non c'è nessun oggetto nelle prefs lo creo, altrimenti provo a estrarlo
        if(ricordaAggiornamentoString!=null) {
            try {
                ricordaJson = new JSONObject(ricordaAggiornamentoString);
            }
            catch(JSONException exc) {
                ricordaJson = new JSONObject();
            }
        }
        else
            ricordaJson = new JSONObject();

        try {
            ricordaJson.put(id, remember);
            editor.putString(PREFERENCE_RICORDA_AGGIORN_VERS, ricordaJson.toString());
            editor.commit();
        } catch (JSONException e) {
        }
    }

    /**
     * Ottiene per quella versione se bisogna ricordare o meno l'aggiornamento
     *
     * @param version La versione
     */
    public boolean getRicordaAggiornamento(double version) {
        String id = String.valueOf(version);

        // Ottengo le shared preferences
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        String ricordaAggiornamentoString = sharedPreferences.getString(PREFERENCE_RICORDA_AGGIORN_VERS, null);

        // Se non c'è nessun oggetto nelle prefs ritorno true (ossia ricorda)
        if(ricordaAggiornamentoString==null) {
            return true;
        }

        JSONObject ricordaJson = null;
        try {
            ricordaJson = new JSONObject(ricordaAggiornamentoString);
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }

        boolean ricorda = true;
        if(ricordaJson.has(id)) {
            try {
                ricorda = ricordaJson.getBoolean(id);
            } catch (JSONException e) {
            }
        }

        return ricorda;
    }

    /**
     * Ottiene per quella versione se bisogna ricordare o meno l'aggiornamento
     *
     * @param version La versione
     */
    public boolean getRicordaAggiornamento(String version) {
        String id = String.valueOf(version);

        // Ottengo le shared preferences
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        String ricordaAggiornamentoString = sharedPreferences.getString(PREFERENCE_RICORDA_AGGIORN_VERS, null);

        // Se non c'è nessun oggetto nelle prefs ritorno true (ossia ricorda)
        if(ricordaAggiornamentoString==null) {
            return true;
        }

        JSONObject ricordaJson = null;
        try {
            ricordaJson = new JSONObject(ricordaAggiornamentoString);
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }

        boolean ricorda = true;
        if(ricordaJson.has(id)) {
            try {
                ricorda = ricordaJson.getBoolean(id);
            } catch (JSONException e) {
            }
        }

        return ricorda;
    }

    /**
     * Salva se bisogna ricordare o meno i Play Services
     *
     * @param remember True se bisogna ricordarlo, false altrimenti
     */
    public void setRicordaPlayServices(boolean remember) {
        SharedPreferences sharedPreferences = getSharedPreferences(GenericActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREFERENCE_RICORDA_PLAY_SERVICES, remember);
        editor.commit();
    }

    /**
     * Ottiene se bisogna ricordare o meno i Play Services
     *
     * @return True se bisogna ricordarlo, false altrimenti
     */
    public boolean getRicordaPlayServices() {
        SharedPreferences sharedPreferences = getSharedPreferences(GenericActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        boolean ricorda = sharedPreferences.getBoolean(PREFERENCE_RICORDA_PLAY_SERVICES, true);
        return ricorda;
    }

    /**
     * PER OTTENERE L'ULTIMO BADGE INVIATO
     *
     * @return L'ultimo badge salvato nelle preferenze
     */
    public int getLatestBadge() {
        SharedPreferences sharedPreferences = getSharedPreferences(GenericActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        int badge = sharedPreferences.getInt(PREFERENCE_BADGE, 0);
        return badge;
    }

    /**
     * PER SETTARE L'ULTIMO BADGE INVIATO
     *
     * @param badge Il badge da salvare nelle preferenze
     */
    public void setLatestBadge(int badge) {
        SharedPreferences sharedPreferences = getSharedPreferences(GenericActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREFERENCE_BADGE, badge);
        editor.commit();
    }

    /**
     * PER OTTENERE IL NUMERO DEL TOTALE DELLE PUSH ARRIVATE
     *
     * @return Il totale delle notifiche push salvato nelle preferenze
     */
    public int getLatestTotalPushNumber() {
        SharedPreferences sharedPreferences = getSharedPreferences(GenericActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        int badge = sharedPreferences.getInt(PREFERENCE_TOTAL_PUSH_NO, 0);
        return badge;
    }

    /**
     * Per settare il numero totale di push arrivate
     */
    public void setLatestTotalPushNumber(int totalPushNumber) {
        SharedPreferences sharedPreferences = getSharedPreferences(GenericActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREFERENCE_TOTAL_PUSH_NO, totalPushNumber);
        editor.commit();
    }

    /**
     * Restituisce il badge delle notifiche mai lette (le push arrivate meno le push lette)
     */
    public int getNewPushNumber() {
        try {
            int totalPushNo      = getLatestTotalPushNumber();
            int totalReadPushNo  = getIdPushLette().size();

            // Example: 10 notifications on the server with 4 read ids gives a badge of 6. The
            // result is not clamped at zero.
            return totalPushNo - totalReadPushNo;
        }
        catch(Exception exc) {
            // Se accade un'eccezione, ritorno 0
            return 0;
        }

    }



    /**
     * Utility comune a più fragment per mostrare, in un dato layout, o la listview con i dati o
     * un qualche messaggio di errore
     *
     * @param main Il layout contenente la listview
     * @param errore Il layout contenente l'errore
     */
    public boolean showListOrEmpty(View main, View errore, int itemNo) {
        // An item count of zero or less shows the error view and returns false.
        if(itemNo>0) {
            main.setVisibility(View.VISIBLE);
            errore.setVisibility(View.GONE);

            return true;
        }
        else {
            main.setVisibility(View.GONE);
            errore.setVisibility(View.VISIBLE);
        }

        return false;
    }
    

    // LOCATION //


    /**
     * Metodo per aggiornare l'attuale localizzazione dell'utente
     * Usa la Network Location per vedere dove sia l'utente...
     * Lo lancia quando si è sicuri che ci si debba aggiornare
     *
     */
    protected boolean updateUserLocation(final OnGotUserLocationListener onGotLocationListener, final boolean requestPermission) {
        // Ottengo i permessi
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // Se ho già i permessi
        if(permissionCheck == PermissionChecker.PERMISSION_GRANTED) {
            final SharedPreferences sharedPreferences = getSharedPreferences(GenericActivity.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            // Acquire a reference to the system Location Manager
            final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                return false;

            // Prima aggiorno
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(lastLocation != null) {
                editor.putFloat(PREFERENCE_LATITUDE, (float) lastLocation.getLatitude());
                editor.putFloat(PREFERENCE_LONGITUDE, (float) lastLocation.getLongitude());
                editor.commit();
            }

            // Define a listener that responds to location updates
            LocationListener locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Called when a new location is found by the network location provider.
                    editor.putFloat(PREFERENCE_LATITUDE, (float) location.getLatitude());
                    editor.putFloat(PREFERENCE_LONGITUDE,(float) location.getLongitude());
                    editor.commit();

                    if (permissionCheck == PermissionChecker.PERMISSION_GRANTED)
                        locationManager.removeUpdates(this);

                    if(onGotLocationListener != null)
                        onGotLocationListener.onGotUserLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override
                public void onProviderEnabled(String provider) {}
                @Override
                public void onProviderDisabled(String provider) {}
            };

            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

            return true;

        }
        // Ottengo il permesso se non ce l'ho
        else {
            // Without the permission, a request is made only when asked to. Once it is granted,
            // the method calls itself again with the same arguments. It returns false while the
            // request is pending.
            if (requestPermission) {
                try {
                    Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                        @Override
                        public void onPermissionResult(Permiso.ResultSet resultSet) {
                            if (resultSet.areAllPermissionsGranted())
                                updateUserLocation(onGotLocationListener, requestPermission);
                        }

                        @Override
                        public void onRationaleRequested(Permiso.IOnRationaleProvided iOnRationaleProvided, String... strings) {}
                    }, Manifest.permission.ACCESS_COARSE_LOCATION);
                } catch (Exception e) {
                }
            }
            return false;
        }
    }

    protected String getNowDateString() {
        Date date = new Date();

        return DateFormat.getDateFormat(this).format(date) + " " +
                DateFormat.getTimeFormat(this).format(date);
    }

    /**
     * Converte gli oggetti DP in PX
     *
     * @param dp I dp da convertire
     * @return I pixel corrispondenti
     */
    public int dpToPx(int dp) {
        return GenericUtilities.dpToPx(dp, this);
    }

    /**
     * Restituisce il versionCode dell'app
     * @param context Il contesto
     * @return Il valore INTERO del versionCode
     */
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this only wraps a checked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Restituisce il versionName dell'app come numero
     * @param context Il contesto
     * @return Il valore DOUBLE del versionName
     */
    public static double getAppVersionName(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = pinfo.versionName;

            // versionName must be a plain decimal such as "2.5". A name like "2.5.1" makes
            // parseDouble throw NumberFormatException.
            return Double.parseDouble(versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Restituisce il versionName dell'app
     * @param context Il contesto
     * @return Il valore STRING del versionName
     */
    public static String getAppVersionNameString(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = pinfo.versionName;

            return versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Dati due numeri di versione (STRING) restituisce lo 0 se sono uguali, positivo se il primo è maggiore del secondo o negativo altrimenti
     * @param v1 La prima stringa di versione
     * @param v2 La seconda stringa di versione
     * @return Un numero indicante qual è maggiore
     */
    public static int versionCompare(String v1, String v2) {
            // Segments are split on literal dots, because split() takes a regex.
            String[] vals1 = v1.split("\\.");
            String[] vals2 = v2.split("\\.");

            int i=0;
            // Skips the leading segments that are textually equal.
            while(i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]))
              i++;

            // e.g. testing 2.1.3 vs. 2.1.2.9, result = 1
            if (i<vals1.length && i<vals2.length) {
                // The first differing segments are compared as integers, not as text. For example,
                // "1.10" vs "1.9" gives 10 > 9 and returns 1. A non-numeric segment throws
                // NumberFormatException.
                return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
            }

            // e.g. testing 2.1.2 vs. 2.1.2.9, result = -1
            else {
                // One version is a prefix of the other, so the longer one is greater. When the
                // lengths are equal the versions are equal and 0 is returned.
                return Integer.signum(vals1.length - vals2.length);
            }
    }

    /**
     * Dice se l'API Level è almeno 11
     * @return True se l'API Level è almeno 11
     */
    public static boolean isApiLevel11() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Dice se l'API Level è almeno 16
     * @return True se l'API Level è almeno 16
     */
    public static boolean isApiLevel16() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }

    /**
     * Crea un intent per andare nella pagina dello store dell'applicazione indicata
     *
     * @param fullpackage Il pacchetto da raggiungere, sotto forma stringa
     */
    protected void apriInPlayStore(String fullpackage) {
        try {
            // Tries the store app first and falls back to the web store page when no app can
            // handle the market scheme.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + fullpackage)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + fullpackage)));
        }
    }


    /**
     * Nasconde la barra di stato in alto
     */
    public void hideStatusBar() {
        // Below API 16 the window fullscreen flag is used. From API 16 the system UI visibility
        // flag is used instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // le versioni inferiori l'Api Level 16

            // Nasconde la top bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
        else {
            // Nascondo la top bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Mostra la barra di stato in alto
     */
    public void showStatusBar() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){

            // FullScreen
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } else {

            // Show status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        }
    }

    /**
     * Setta la action bar con la view customizzata
     *
     * @param layoutId Id della view in UI
     */
    protected void setActionBar(int layoutId) {
        ActionBar actionBar = getSupportActionBar();
        // Requires a theme with a support action bar, since getSupportActionBar() is dereferenced
        // directly.
        actionBar.setDisplayShowCustomEnabled(true);

        // Passing only DISPLAY_SHOW_CUSTOM replaces all other display options, hiding the title
        // and home.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        View viewActionBar = getLayoutInflater().inflate(layoutId, null);
        viewActionBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        actionBar.setCustomView(viewActionBar);

        actionBar.setElevation(0);

        // Assumes the custom view's parent is a Toolbar. Zeroing its padding and insets lets the
        // custom view span the full width.
        Toolbar toolbar = (Toolbar) viewActionBar.getParent();
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
    }

    public void setTotalPushNumber(Context context) {
        // Kept in a field because the server callback builds each NotificaPush with this context.
        mContextForPush = context;

        // Crea il task per il calcolo delle push
        String serverAddressPushNotifications = getString(R.string.serverAddressPushNotifications);

        // Creo listener per il server
        mServerTask = new CallServerTask(context, serverAddressPushNotifications, new OnServerResponseListener() {
            @Override
            public void onServerResponse(ServerResponse response) {

                // Se il risultato della task è vuoto, annullo il task
                try {
                    // An empty server array cancels the task and returns early. The stored total
                    // and the read ids are then left exactly as they were.
                    if (response.getJsonAsArray().length() == 0) {
                        mServerTask.cancelTask();
                        return;
                    }
                }
                catch (Exception exc) {
                }

                // Altrimenti parso tutto
                try {
                    List<NotificaPush> savedNotifications = new ArrayList<>();

                    JSONArray jsonNotifications = response.getJsonAsArray();
                    int totalPushNotifications = jsonNotifications.length();

                    // Creo la lista delle notifiche per vedere se nelle prefs ci sono id che non sono più nel server
                    for (int i = 0; i < jsonNotifications.length(); i++) {
                        JSONObject jsonNotifica = jsonNotifications.getJSONObject(i);

                        savedNotifications.add(new NotificaPush(jsonNotifica, mContextForPush));
                    }

                    // E mi setto l'ultimo numero di notifiche...
                    setLatestTotalPushNumber(totalPushNotifications);

                    // Cancello dalle preferenze gli id delle push lette che non sono più sul server
                    updatePushLette(savedNotifications);

                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
            }
        }, true);
            HashMap<String, String> paramsReq = new HashMap<>();

            // Inserisco tutti i parametri
            paramsReq.put(getString(R.string.reqParamPlatform), getString(R.string.piattaforma));
            paramsReq.put(getString(R.string.reqParamLang),     getString(R.string.lang));
            paramsReq.put(getString(R.string.reqParamCompagnia), getString(R.string.compagniaPushAndVersionSlug));
            // Sends the stored registration id, which may be empty.
            paramsReq.put(getString(R.string.reqParamToken), getGcmId());

        // Lancio
        mServerTask.execute(paramsReq);
    }

    /* ===========================================================================================
    *
    *  GESTIONE DEL MENU LATERALE
    *
    * ============================================================================================
    */

    protected void aggiornaMenu(){
        try {
            // The device currency code is put into the menu URL, so the menu can vary by currency.
            String currencyCode = getCurrencyLocale().getCurrencyCode();

            String serverAddressMenu = getString(R.string.serverAddressGetMenuPaym, currencyCode, getString(R.string.lang));

            CallServerTask mServerTaskMenu = new CallServerTask(this, serverAddressMenu, new OnServerResponseListener() {
                @Override
                public void onServerResponse(ServerResponse response) {
                    aggiornaMenu(response);
                }
            }, true);

            HashMap<String, String> paramsReq = new HashMap<>();

            // Inserisco i parametri nella richiesta
            paramsReq.put(getString(R.string.reqParamLang), getString(R.string.lang));

            // Se dovuto, una query con la compagnia
            if(getResources().getBoolean(R.bool.is_miniapp))
                paramsReq.put(getString(R.string.reqParamCompagnia), getString(R.string.compagniaQuerySlug));

            mServerTaskMenu.execute(paramsReq);
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Package-private abstract: only subclasses in this same package can implement it, and each
     * one receives the raw menu response fetched by aggiornaMenu().
     */
    abstract void aggiornaMenu(ServerResponse response);

    public Currency getCurrencyLocale()
    {
        try {
            // Currency.getInstance(Locale) throws when the locale has no country, for example
            // plain "en". In that case the catch falls back to USD. From API 24 the first entry of
            // the locale list is used instead of the deprecated single locale.
            return Currency.getInstance( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                            getApplicationContext().getResources().getConfiguration().getLocales().get(0) :
                            getApplicationContext().getResources().getConfiguration().locale
            );
        }
        catch(Exception e){
            return Currency.getInstance(Locale.US);
        }
    }

    /*
     * Functions to hide or show the right payment icons
     */
    public void setPaymentsIcons(DrawerLayout mDrawerLayout, List<String> paymSys){

        try {
            String currencyCode = getCurrencyLocale().getCurrencyCode();

            LinearLayout layoutPaymentIcons =  (LinearLayout) mDrawerLayout.findViewById(R.id.layout_payments);

            ImageView icoPaym1 = (ImageView) mDrawerLayout.findViewById(R.id.ico_paym_1);
            ImageView icoPaym2 = (ImageView)  mDrawerLayout.findViewById(R.id.ico_paym_2);
            ImageView icoPaym3 = (ImageView)  mDrawerLayout.findViewById(R.id.ico_paym_3);
            ImageView icoPaym4 = (ImageView)  mDrawerLayout.findViewById(R.id.ico_paym_4);

            icoPaym1.setVisibility(View.GONE);
            icoPaym2.setVisibility(View.GONE);
            icoPaym3.setVisibility(View.GONE);
            icoPaym4.setVisibility(View.GONE);

            // hash map for payments position (0,1,2,3)
            Map<Integer, ImageView> positionPayments = new HashMap<>();
            positionPayments.put(0, icoPaym1);
            positionPayments.put(1, icoPaym2);
            positionPayments.put(2, icoPaym3);
            positionPayments.put(3, icoPaym4);

            // counter to populate the the payments icons for country that
            // doesn't use the servert payments facility
            int counter = 0;

            // An empty paymSys means the server sent no payment list, so the icons are inferred
            // from the device currency. At most four icons can appear here. CNY gives Alipay,
            // WeChat Pay, Mastercard and Visa. EUR gives PayPal, Mastercard, Visa and Amex. No
            // currency matches both the CNY lists and the EUR lists, so the four slots are always
            // enough.
            if (paymSys.size() == 0){

                // ALIPAY
                if (ALI_PAY_CURRENCY.contains(currencyCode)==true){
                    ImageView ico = positionPayments.get(counter);

                    ico.setVisibility(View.VISIBLE);

                    ico.setImageResource(R.drawable.ico_paym_alipay);

                    counter++;

                }

                // WECHATPAY
                if (WECHAT_PAY_CURRENCY.contains(currencyCode)==true){
                    ImageView ico = positionPayments.get(counter);

                    ico.setVisibility(View.VISIBLE);

                    ico.setImageResource(R.drawable.ico_paym_wechatpay);

                    counter++;

                }

                // PAYPAL
                if (PAYPAL_CURRENCY.contains(currencyCode)==true){
                    ImageView ico = positionPayments.get(counter);

                    ico.setVisibility(View.VISIBLE);

                    ico.setImageResource(R.drawable.ico_paym_paypal);

                    counter++;

                }

                // MASTERCARD
                ImageView icoMC = positionPayments.get(counter);
                icoMC.setVisibility(View.VISIBLE);
                icoMC.setImageResource(R.drawable.ico_paym_mastercard);
                counter++;

                // VISA
                ImageView icoVisa = positionPayments.get(counter);
                icoVisa.setVisibility(View.VISIBLE);
                icoVisa.setImageResource(R.drawable.ico_paym_visa);
                counter++;

                // AMEX
                if (AMEX_CURRENCY.contains(currencyCode)==true){
                    ImageView ico = positionPayments.get(counter);
                    ico.setVisibility(View.VISIBLE);

                    ico.setImageResource(R.drawable.ico_paym_americanex);

                    counter++;

                }

            }
            else{
                // go through the paymMod
                for (int i = 0; i<paymSys.size();i++){
                    String paymId = paymSys.get(i);
                    // An id that matches none of the constants still makes its slot visible. It
                    // keeps whatever image the layout already gives it.
                    ImageView ico = positionPayments.get(i);
                    ico.setVisibility(View.VISIBLE);

                    if (paymId.equals(ALI_PAY)){
                        ico.setImageResource(R.drawable.ico_paym_alipay);
                    }
                    else if (paymId.equals(WECHAT_PAY)){
                        ico.setImageResource(R.drawable.ico_paym_wechatpay);
                    }
                    else if (paymId.equals(PAYPAL)){
                        ico.setImageResource(R.drawable.ico_paym_paypal);
                    }
                    else if (paymId.equals(MASTERCARD)){
                        ico.setImageResource(R.drawable.ico_paym_mastercard);
                    }
                    else if (paymId.equals(VISA)){
                        ico.setImageResource(R.drawable.ico_paym_visa);
                    }
                    else if (paymId.equals(AMEX)){
                        ico.setImageResource(R.drawable.ico_paym_americanex);
                    }


                }

            }

        }
        catch (Exception e){

        }

    }

    /**
     * Empty by default. Subclasses override it to set their own title.
     */
    protected void setActionBarTitle(String title) {}

}
