package com.ixtaren.IxtaRenCarWash.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.stripe.android.model.Card;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance returns an object only after Android has created this class as the process's
 * Application and run onCreate; before that point every caller of getInstance gets null.
 */
public class AppManager extends Application {
    /**
     * Set once in onCreate. It is static so that any class can reach the shared state through
     * getInstance without holding a Context.
     */
    private static AppManager instance = null;
    /**
     * Maps a string key to a second map from language code to display text. It is filled once in
     * the static block and only read after that, so a plain HashMap is enough even though many
     * threads may read it.
     */
    private static Map<String,Map<String,String>> localizedStrings;
    /**
     * Becomes true only inside the speech engine's onInit callback, and only when initialisation
     * succeeds. speakText checks it, so text sent before the engine is ready, or after a failed
     * start, is dropped with no error.
     */
    private boolean textToSpeechReady = false;
    /**
     * Server-provided JSON with objects such as styles, app, balance and locations.
     * getLocalizedString, getStripePublishableKey and getFavoriteLocationName test it for null.
     * The styling, currency, debug, credit-prompt and preload helpers call optJSONObject on it
     * directly, so they need it loaded first, with the sub-object they read present.
     */
    public JSONObject appContent = null;
    public JSONObject networkAppContent = null;
    public JSONArray menuItems = null;
    public JSONArray pushNotificationHistory = null;
    public JSONObject stripeCustomer = null;
    public JSONObject monerisCustomer = null;
    /**
     * Created in onCreate and null before it. Every web service method here adds its request to
     * this queue, so none of them may run before onCreate.
     */
    public RequestQueue httpRequestQueue = null;
    public Card creditDebitCard = null;
    /**
     * Starts as an empty list rather than null, so callers can add to it or iterate it without a
     * null check.
     */
    public ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<ShoppingCartItem>();
    /**
     * Assigned in onCreate. Go through speakText rather than calling it directly, because
     * speakText checks textToSpeechReady first.
     */
    public TextToSpeech textToSpeech = null;
    /**
     * Set to true by PushNotificationOpenedHandler when the user opens a notification. Nothing in
     * this class ever sets it back to false, so whoever reads it must clear it.
     */
    public boolean openedPushNotification = false;
    /**
     * Holds downloaded images keyed by their URL string. DownloadBitmapTask writes to it on the
     * main thread, and preloadImages and bitmapCacheContainsImage read from it. A
     * ConcurrentHashMap throws on null keys and null values, which is why onPostExecute skips
     * failed downloads.
     */
    public ConcurrentHashMap<String,Bitmap> bitmapCache = new ConcurrentHashMap<String,Bitmap>();

    static {
        // Runs once when the class is loaded, which happens before onCreate, so the string table
        // is complete even while getInstance still returns null.
        Log.i("INFO", "Inside Static Initializer for App Manager");
        // Outer key is the full constant string such as com.ixtaren.IxtaRenCarWash.STRING_WELCOME.
        // Inner key is a language code that must match the languageCode value read by
        // getLocalizedString.
        localizedStrings = new HashMap<String,Map<String,String>>();

        // Add all translatable strings to HashMap...

        Map<String,String> translations = new HashMap<String,String>();
        // The language codes used here are en and it, which are the ISO codes for English and
        // Italian. If appContent reports any other languageCode, getLocalizedString returns null
        // for every key.
        translations.put("en", "Welcome");
        translations.put("it", "Benvenuto");
        // The same text may sit under several keys, as with Welcome here and under the home
        // dashboard, member club and plate instruction keys. Each key can then be translated on
        // its own without affecting the others.
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_WELCOME", translations);

        // A new inner map is needed before each group. The outer map stores a reference to the
        // map, so filling the old one again would overwrite the translations of every key already
        // stored with it.
        translations = new HashMap<String,String>();
        translations.put("en", "Ready to experience the");
        translations.put("it", "Pronto a sperimentare");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_1", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "future of car washing?");
        translations.put("it", "il futuro del Car Wash?");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_2", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Get Started");
        translations.put("it", "Iniziamo");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_WELCOME_FRAGMENT_GET_STARTED", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Location Verification");
        translations.put("it", "Verifica Della Posizione");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE", translations);

        translations = new HashMap<String,String>();
        // The embedded newlines control line breaks in the displayed text. The Italian version has
        // none, so the two languages wrap differently on screen.
        translations.put("en", "In order to activate some of our\ncar wash services in the app, we need\nto verify when you are physically onsite.");
        translations.put("it", "Per usufruire appieno di tutti i servizi di car wash nell'App ed usufruire di future iniziative dedicate ai clienti che utilizzeranno l'App presso il Centro, dai il consenso per la geolocalizzazione.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "No Thanks");
        translations.put("it", "No Grazie");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Yes, Confirm My Location");
        translations.put("it", "Si, Do Il Mio Consenso");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Wallet Balance");
        translations.put("it", "Saldo Disponibile");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Reward Points");
        translations.put("it", "Punti Premio");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Welcome");
        translations.put("it", "Benvenuto");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "More");
        translations.put("it", "Altro");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_MENU_ITEM_MORE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Member Summary");
        translations.put("it", "Riepilogo Sottoscrizioni");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Vehicle and Plan");
        translations.put("it", "Veicolo e Piano");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Your membership summary");
        translations.put("it", "Il tuo riepilogo sottoscrizioni");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Welcome");
        translations.put("it", "Benvenuto");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Change Plan");
        translations.put("it", "Cambia Piano");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "License Plate Scanning");
        translations.put("it", "Scansione Targa");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Welcome");
        translations.put("it", "Benvenuto");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Update Plan");
        translations.put("it", "Aggiorna Piano");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN", translations);

        translations = new HashMap<String,String>();
        // This label breaks onto two lines, unlike the single-line text under the
        // CANCEL_PLAN_FRAGMENT_CANCEL_PLAN key below. The two keys let each screen keep its own
        // layout.
        translations.put("en", "Cancel\nPlan");
        translations.put("it", "Cancella\nPiano");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Continue");
        translations.put("it", "Continua");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Cancel Plan");
        translations.put("it", "Cancella Piano");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "EMAIL");
        translations.put("it", "EMAIL");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "VEHICLE");
        translations.put("it", "VEICOLO");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "PLAN");
        translations.put("it", "PIANO");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Cancel My Plan");
        translations.put("it", "Annulla il Mio Piano");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON", translations);

        translations = new HashMap<String,String>();
        // Two newlines in a row leave a blank line between the apology and the instructions when
        // the text is displayed.
        translations.put("en", "We are sorry to see you go!\n\nTo cancel your wash club plan,\nenter the email linked to your\nplan and tap the button below.");
        translations.put("it", "Ci dispiace vederti andare!\n\nPer cancellare il tuo piano\nunlimited, inserisci l'email\ncollegata al tuo piano e clicca\nil pulsante sottostante.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Update Billing");
        translations.put("it", "Aggiorna Fatturazione");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Update Plan");
        translations.put("it", "Registra");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        translations.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "CARD");
        translations.put("it", "CARTA");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "VEHICLE");
        translations.put("it", "VEICOLO");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "PLAN");
        translations.put("it", "PIANO");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "TOTAL");
        translations.put("it", "TOTALE");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Select reload amount above");
        translations.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Want to add value to your card?\nSelect a reload amount and pay!");
        translations.put("it", "Vuoi risparmiare sui singoli servizi?\nSeleziona un importo e guadagna credito bonus!");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Select your wash type below");
        translations.put("it", "Seleziona il tipo di lavaggio");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "My Reward Points");
        translations.put("it", "I Miei Punti Premio");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Reward Chart");
        translations.put("it", "Tabella Premi");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Ready to Redeem?");
        translations.put("it", "Pronto a Riscattare?");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "eGift Cards");
        translations.put("it", "eGift Cards");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_GIFT_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Select your gift amount and pay!");
        translations.put("it", "Seleziona l'importo da regalare ed esegui il pagamento!");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CALL_TO_ACTION", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "RECIPIENT");
        translations.put("it", "DESTINATARIO");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_RECIPIENT", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "CARD");
        translations.put("it", "CARTA");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "DELIVERY DATE");
        translations.put("it", "DATA DI CONSEGNA");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_DELIVERY_DATE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Choose date");
        translations.put("it", "Scegli la data");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CHOOSE_DATE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "TOTAL");
        translations.put("it", "TOTALE");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_TOTAL", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Select gift amount above");
        translations.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_SELECT_AMOUNT", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Enter gift recipient email");
        translations.put("it", "Inserisci l'indirizzo email");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_ENTER_EMAIL", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Enter Recipient Email");
        translations.put("it", "Inserisci l'E-mail del Destinatario");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Recipient Email Address");
        translations.put("it", "Indirizzo E-mail del Destinatario");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_EMAIL", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Earn Free Money");
        translations.put("it", "Guadagna Soldi Bonus");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_REFERRAL_CODE_FRAGMENT_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "View My Completed Referrals");
        translations.put("it", "Guarda i Tuoi Passaparola Completati");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "SEND YOUR PROMO CODE");
        translations.put("it", "INVIA IL TUO CODICE PROMO");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Address");
        translations.put("it", "Indirizzo");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONTACT_FRAGMENT_ADDRESS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Get Directions");
        translations.put("it", "Ottieni Indicazioni Stradali");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Phone");
        translations.put("it", "Telefono");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONTACT_FRAGMENT_PHONE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Call Us");
        translations.put("it", "Chiamaci");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONTACT_FRAGMENT_CALL_US", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Hours");
        translations.put("it", "Ore");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONTACT_FRAGMENT_HOURS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Email");
        translations.put("it", "Email");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONTACT_FRAGMENT_EMAIL", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Email Us");
        translations.put("it", "Inviaci Una Email");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONTACT_FRAGMENT_EMAIL_US", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Website");
        translations.put("it", "Website");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONTACT_FRAGMENT_WEBSITE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Open");
        translations.put("it", "Apri");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONTACT_FRAGMENT_OPEN", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Fleet Wash Program");
        translations.put("it", "Servizi a Flotte Aziendali");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Contact Us");
        translations.put("it", "Contattaci");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Wash History");
        translations.put("it", "Cronologia di Utilizzo");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_MENU_ITEM_USAGE_HISTORY", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Messages");
        translations.put("it", "Messaggi");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_MENU_ITEM_MESSAGES", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Rate This App");
        translations.put("it", "Valuta la Nostra App");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_MENU_ITEM_RATE_THIS_APP", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Tell a Friend");
        translations.put("it", "Condividi con un Amico");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_MENU_ITEM_TELL_FRIEND", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Settings");
        translations.put("it", "Impostazioni");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_MENU_ITEM_SETTINGS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "ACCOUNT");
        translations.put("it", "ACCOUNT");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_ACCOUNT", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Enter Your Phone Number");
        translations.put("it", "Inserisci il Tuo Numero di Telefono");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Update Phone Number");
        translations.put("it", "Aggiorna Numero di Telefono");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_UPDATE_PHONE_NUMBER", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Update Your Card");
        translations.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Update Card");
        translations.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_UPDATE_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Change Your Password");
        translations.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Change Password");
        translations.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_CHANGE_PASSWORD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Redeem");
        translations.put("it", "Riscatta");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Start Washing");
        translations.put("it", "Istruzioni Corsia Automatica");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Points");
        translations.put("it", "Punti");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_POINTS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "BONUS");
        translations.put("it", "BONUS");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "BONUS for You");
        translations.put("it", "BONUS per Te");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS_FOR_YOU", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "BONUS");
        translations.put("it", "BONUS");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BALANCE_STRIPE_FRAGMENT_BONUS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "CARD");
        translations.put("it", "CARTA");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BALANCE_STRIPE_FRAGMENT_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "TOTAL");
        translations.put("it", "TOTALE");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BALANCE_STRIPE_FRAGMENT_TOTAL", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Manage Devices");
        translations.put("it", "Gestisci i Dispositivi");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "NOTIFICATIONS");
        translations.put("it", "NOTIFICHE");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Push Notifications");
        translations.put("it", "Notifiche Push");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "HELP");
        translations.put("it", "AIUTO");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_HELP", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Contact Support");
        translations.put("it", "Contatto di Supporto");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Version");
        translations.put("it", "Versione");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_VERSION", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Sign Out");
        translations.put("it", "Disconnettiti");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_SIGN_OUT", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Ready to get washing?\nJust select your payment\nmethod and pay below!");
        translations.put("it", "Pronto per il lavaggio?\nBasta inserire le informazioni\ne pagare di seguito!");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "CARD");
        translations.put("it", "CARTA");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "SERVICE");
        translations.put("it", "SERVIZIO");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "TOTAL");
        translations.put("it", "TOTALE");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "REFERRAL CODE");
        translations.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "COUPON CODE");
        translations.put("it", "CODICE COUPON");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "VEHICLE");
        translations.put("it", "VEICOLO");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Enter Referral Code");
        translations.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Please enter your friend's referral code below and you will both save money");
        translations.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Enter Coupon Code");
        translations.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Please enter a valid coupon code below to save money on your wash program");
        translations.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "My Vehicles");
        translations.put("it", "I Miei Veicoli");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Done");
        translations.put("it", "Fatto");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Select or add a vehicle");
        translations.put("it", "Seleziona o aggiungi un veicolo");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Vehicle");
        translations.put("it", "VEICOLO");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Add Vehicle");
        translations.put("it", "Aggiungi Veicolo");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Add New Plan");
        translations.put("it", "Nuovo Piano Unlimited");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Select Plan");
        translations.put("it", "Seleziona Piano");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "per month");
        translations.put("it", "al mese");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_PER_MONTH", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Continue");
        translations.put("it", "Continua");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Add Billing");
        translations.put("it", "Aggiungi Fatturazione");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        translations.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "CARD");
        translations.put("it", "CARTA");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "VEHICLE");
        translations.put("it", "VEICOLO");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "PLAN");
        translations.put("it", "PIANO");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "TOTAL");
        translations.put("it", "TOTALE");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "COUPON CODE");
        translations.put("it", "CODICE COUPON");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "REFERRAL CODE");
        translations.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Select your vehicle");
        translations.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Enter to save");
        translations.put("it", "Invio per salvare");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Purchase Plan");
        translations.put("it", "Registrati");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Per Month");
        translations.put("it", "Al Mese");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PER_MONTH", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Enter Referral Code");
        translations.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Please enter your friend's referral code below and you will both save money");
        translations.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Enter Coupon Code");
        translations.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Please enter a valid coupon code below to save money on your wash program");
        translations.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Per Month");
        translations.put("it", "Per Mese");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PER_MONTH", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Completed Referrals");
        translations.put("it", "Referral Completati");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_REFERRAL_HISTORY_FRAGMENT_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "No Completed\nReferrals Yet");
        translations.put("it", "Nessun Referral\nCompletato Ancora");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_REFERRAL_HISTORY_FRAGMENT_NO_REFERRALS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Enter to save");
        translations.put("it", "Invio per salvare");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Select your vehicle");
        translations.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Enter account email");
        translations.put("it", "Inserisci l'email dell'account");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Please enter the email address of the recipient for this gift card. The recipient will receive their eGift Card on this email account.");
        translations.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_MESSAGE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Add New Vehicle");
        translations.put("it", "Aggiungi Nuovo Veicolo");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Enter the details of your vehicle below");
        translations.put("it", "Inserisci i dettagli del tuo veicolo qui sotto");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_INSTRUCTIONS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Save");
        translations.put("it", "Salva");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SAVE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Select Make");
        translations.put("it", "Seleziona Marca");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MAKE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Select Model");
        translations.put("it", "Seleziona il Modello");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MODEL", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Select Color");
        translations.put("it", "Seleziona il Colore");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_COLOR", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Enter License Plate Number");
        translations.put("it", "Immettere il Numero di Targa");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_ENTER_LICENSE_PLATE", translations);

        translations = new HashMap<String,String>();
        // The success message comes in two halves that are meant to be joined around the order ID.
        // For example, ID A123 gives "...your order reference ID is A123. The attendant will scan
        // your phone to verify your purchase."
        translations.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        translations.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1", translations);

        translations = new HashMap<String,String>();
        // The leading full stop ends the sentence that the first half starts after the order ID is
        // inserted, so this text is not meant to be shown alone.
        translations.put("en", ". The attendant will scan your phone to verify your purchase.");
        translations.put("it", ". Riceverai il ticket del servizio direttamente nella tua casella email.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Order Complete!");
        translations.put("it", "Ordine Completato!");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Plate");
        translations.put("it", "Targa");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Next Billing Date");
        translations.put("it", "Prossima Data di Fatturazione");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Cancellation Date");
        translations.put("it", "Data di Annullamento");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE", translations);

        translations = new HashMap<String,String>();
        // Paired with ERROR_MESSAGE_2 around a number. For example, a shortfall of 50 gives "Not
        // enough points yet! You need 50 more points to redeem."
        translations.put("en", "Not enough points yet! You need ");
        translations.put("it", "Ancora non abbastanza punti! Per riscattare sono necessari ");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1", translations);

        translations = new HashMap<String,String>();
        translations.put("en", " more points to redeem.");
        translations.put("it", " punti in piu.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2", translations);

        translations = new HashMap<String,String>();
        // The trailing space and the leading space in MESSAGE_2 leave room for an amount between
        // them. For example, an amount of 5.00 gives "Just click 'Yes' below if you would like to
        // add 5.00 to your account balance (wallet)."
        translations.put("en", "Just click 'Yes' below if you would like to add ");
        translations.put("it", "Fai clic su 'Si' di seguito se desideri aggiungere ");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1", translations);

        translations = new HashMap<String,String>();
        translations.put("en", " to your account balance (wallet).");
        translations.put("it", " al saldo del tuo account (portafoglio).");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Please select a card");
        translations.put("it", "Seleziona una carta");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD", translations);

        translations = new HashMap<String,String>();
        // The trailing space lets a card label be appended directly after it, so "Pay with " plus
        // "Visa 4242" reads "Pay with Visa 4242". STRING_PAY_WITH below holds the same text under
        // its own key.
        translations.put("en", "Pay with ");
        translations.put("it", "Paga con ");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Please enter the email address of the recipient for this app gift card. The recipient will receive it on this email address.");
        translations.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Your Account Balance");
        translations.put("it", "Il Tuo Credito Prepagato");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Create your account to make\npurchases within the app\nat your convenience.");
        translations.put("it", "Crea il tuo account e acquista credito da utilizzare a tuo piacimento su piu targhe.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Pay with ");
        translations.put("it", "Paga con ");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_PAY_WITH", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Please select a card");
        translations.put("it", "Prego selezionare una carta");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_PLEASE_SELECT_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Processing...");
        translations.put("it", "In Lavorazione...");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_PROCESSING", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Payment Successful");
        translations.put("it", "Pagamento Riuscito");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_PAYMENT_SUCCESSFUL", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Pay");
        translations.put("it", "Pagare");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_PAY", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Per Month");
        translations.put("it", "Per Mese");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_PER_MONTH", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Buy Using Wallet");
        translations.put("it", "Acquista Usando Credito Prepagato");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BUY_USING_BALANCE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Buy Using Coupon");
        translations.put("it", "Acquista Usando Il Coupon");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BUY_USING_COUPON", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Use Coupon & Balance");
        translations.put("it", "Acquista Usando Credito Prepagato i Coupon");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BUY_USING_BALANCE_COUPON", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Use");
        translations.put("it", "Usa");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_USE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Balance");
        translations.put("it", "Prepagato");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BALANCE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Coupon");
        translations.put("it", "Coupon");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_COUPON", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Please be sure to enter a referral code in order to save it.");
        translations.put("it", "Assicurati di inserire un codice di riferimento per salvarlo.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_REFERRAL_CODE_ERROR", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Congratulations!");
        translations.put("it", "Congratulazioni!");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONGRATULATIONS", translations);

        translations = new HashMap<String,String>();
        // Kept separate from STRING_CONGRATULATIONS because the trailing comma and space expect a
        // name to follow. checkDisplayDownloadCreditPrompt writes its named title out as a literal
        // instead of reading this key.
        translations.put("en", "Congratulations, ");
        translations.put("it", "Congratulazioni, ");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONGRATULATIONS_COMMA", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Is This Email Correct?");
        translations.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_IS_THIS_EMAIL_CORRECT", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "No");
        translations.put("it", "No");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_NO", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Yes");
        translations.put("it", "Si");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_YES", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Change Password");
        translations.put("it", "Cambia la Password");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CHANGE_PASSWORD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Current Password");
        translations.put("it", "Password Attuale");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CURRENT_PASSWORD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "New Password");
        translations.put("it", "Nuova Password");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_NEW_PASSWORD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Confirm New Password");
        translations.put("it", "Conferma la Nuova Password");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONFIRM_NEW_PASSWORD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Change Your Password");
        translations.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CHANGE_YOUR_PASSWORD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Update Card");
        translations.put("it", "Aggiorna Tua Carta");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_UPDATE_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Add New Card Details");
        translations.put("it", "Aggiungi Nuovi Dettagli della Carta");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ADD_NEW_CARD_DETAILS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "No Usage Yet");
        translations.put("it", "Ancora Nessun Utilizzo");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_NO_USAGE_YET", translations);

        translations = new HashMap<String,String>();
        // The newline splits the prompt into two lines for a tappable area, and the Italian text
        // does the same.
        translations.put("en", "Tap Here\nto Continue");
        translations.put("it", "Tocca Qui\nper Continuare");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_TAP_HERE_TO_CONTINUE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Unable to Access Camera\nOr Save Photos\n\nPlease Check Your\nApp Permissions to\nUse This Feature\nby Tapping Here");
        translations.put("it", "Impossibile Accedere alla\nFotocamera o Salvare le Foto.\nControlla le Autorizzazioni\nper Utilizzare Questa\nFunzione Toccando Qui");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CAMERA_PERMISSION_ERROR", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "No Internet Connection");
        translations.put("it", "Nessuna Connessione Internet");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_NO_INTERNET_CONNECTION_TITLE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "This app requires an active Internet connection to function. Please try again once your connection is restored.");
        translations.put("it", "Questa app richiede una connessione Internet attiva per funzionare. Riprova una volta ripristinata la connessione.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_NO_INTERNET_CONNECTION_MESSAGE", translations);

        translations = new HashMap<String,String>();
        // The trailing space lets a name be appended to form an email subject line.
        translations.put("en", "Here's a free credit on ");
        translations.put("it", "Ecco un credito gratuito per ");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Error");
        translations.put("it", "Errore");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ERROR", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Referral Code");
        translations.put("it", "Codice Passaparola");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_REFERRAL_CODE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Done");
        translations.put("it", "Fatto");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_DONE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Cancel");
        translations.put("it", "Cancella");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CANCEL", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Save Card");
        translations.put("it", "Salva Carta");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SAVE_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Order Complete!");
        translations.put("it", "Ordine Completato!");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ORDER_COMPLETE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        translations.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Loading vehicles... please wait a second and try again.");
        translations.put("it", "Database veicoli in caricamento... attendi un istante e riprova.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_LOADING_VEHICLES_ERROR_MESSAGE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Is This Email Correct?");
        translations.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_IS_EMAIL_CORRECT", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Current Stored Card");
        translations.put("it", "Carta Memorizzata");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CURRENT_STORED_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Sign Up or Sign Into Your Account");
        translations.put("it", "Iscriviti o Accedi al Tuo Account");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SIGN_UP_OR_SIGN_IN", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Check out this great new app I'm using");
        translations.put("it", "Dai un'occhiata a questa nuova fantastica app che sto usando");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SHARE_EMAIL_BODY", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "How do you like this app so far");
        translations.put("it", "Ti piace quest'app finora");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_RATE_APP_HOW_DO_YOU_LIKE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "It's OK");
        translations.put("it", "E' OK");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ITS_OK", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "It's Great!");
        translations.put("it", "E' GRANDE!");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ITS_GREAT", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "We'd love to hear more");
        translations.put("it", "Ci piacerebbe saperne di piu");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_RATE_LOVE_TO_HEAR_MORE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Sorry to hear this app is not quite meeting your expectations. Would you mind telling us how we can make it better?");
        translations.put("it", "Ci dispiace sapere che questa app non soddisfa le tue aspettative. Ti dispiacerebbe dirci come possiamo migliorarla?");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_NEGATIVE_RATING_PROMPT_BODY", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Not Now");
        translations.put("it", "Non Adesso");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_NOT_NOW", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Give Feedback");
        translations.put("it", "Scrivici");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIVE_FEEDBACK", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Excellent");
        translations.put("it", "Eccellente");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_EXCELLENT", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Give Rating");
        translations.put("it", "Scrivi Recensione");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_GIVE_RATING", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on the App Store?\n\nYour positive feedback is really important and helps us to keep improving this app.");
        translations.put("it", "Siamo cosi felici che tu abbia avuto un'ottima esperienza finora!\n\nTi dispiacerebbe farci un piccolo favore e votarci sull'App Store?\n\nIl tuo feedback positivo e davvero importante e ci aiuta a continuare a migliorare quest'APP.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_POSITIVE_RATING_PROMPT_BODY", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Cancellation Complete");
        translations.put("it", "Cancellazione Completata");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CANCELLATION_COMPLETE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Reset Your Password");
        translations.put("it", "Resetta la tua Password");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_RESET_YOUR_PASSWORD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Just enter the email address for your\naccount and we will email you a reset\npassword.");
        translations.put("it", "Inserisci l'indirizzo email del tuo account e ti invieremo una email per il reset della password.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_RESET_YOUR_PASSWORD_DESCRIPTION", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Email Address");
        translations.put("it", "Indirizzo Email");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_EMAIL_ADDRESS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Confirm Email Address");
        translations.put("it", "Conferma l'Indirizzo E-mail");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONFIRM_EMAIL_ADDRESS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Password");
        translations.put("it", "Password");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_PASSWORD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Confirm Password");
        translations.put("it", "Conferma Password");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_CONFIRM_PASSWORD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Reset My Password");
        translations.put("it", "Resetta la Password");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_RESET_MY_PASSWORD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Your Password is Reset");
        translations.put("it", "La Tua Password e Resettata");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_YOUR_PASSWORD_IS_RESET", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Forgot Your Password?");
        translations.put("it", "Hai Dimenticato la Password?");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_FORGOT_YOUR_PASSWORD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Sign In");
        translations.put("it", "Accedi");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SIGN_IN", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Sign Up");
        translations.put("it", "Iscriviti");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SIGN_UP", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Create New Account");
        translations.put("it", "Crea Account");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_JOIN_NOW", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Your Membership Awaits");
        translations.put("it", "La Tua Iscrizione Attende");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_YOUR_MEMBERSHIP_AWAITS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
        translations.put("it", "Unisciti al nostro programma Unlimited e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Member Sign Up");
        translations.put("it", "Iscrizione Membro");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_MEMBER_SIGN_UP", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Just enter your info below so we\nknow where to send your member updates.");
        translations.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare gli aggiornamenti dei membri.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Just enter your login info below\nto access your member perks.");
        translations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai premi dei membri.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Start Washing Now");
        translations.put("it", "Inizia a Lavare Ora");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_START_WASHING_NOW", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
        translations.put("it", "Crea il tuo account e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Sign Up Now");
        translations.put("it", "Iscriviti Ora");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SIGN_UP_NOW", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Just enter your login info below\nto access your wash account.");
        translations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account di lavaggio.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Your eGift Account");
        translations.put("it", "Il tuo eGift Account");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_YOUR_EGIFT_ACCOUNT", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Create your account to send\nelectronic gift cards\nat your convenience.");
        translations.put("it", "Crea il tuo account per inviare buoni regalo elettronici a tuo piacimento.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_GIFT_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Account Sign Up");
        translations.put("it", "Registrazione dell'Account");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_UP", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Just enter your info below so we\nknow where to send your gift receipts.");
        translations.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare le ricevute del regalo.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_GIFT_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Just enter your login info below\nto send a gift card now.");
        translations.put("it", "Inserisci le tue informazioni di accesso qui sotto per inviare un buono regalo ora.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_GIFT_CARD", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Your Bonus Awaits");
        translations.put("it", "Il Tuo Bonus Attende");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_YOUR_BONUS_AWAITS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
        translations.put("it", "Unisciti al nostro programma passaparola e guadagna credito GRATUITO per ogni nuovo cliente che porti.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Just enter your info below so we\nknow where to send your bonus awards.");
        translations.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i premi bonus.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Just enter your info below so we\nknow where to send your rewards.");
        translations.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i tuoi premi.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Just enter your login info below\nto access your rewards.");
        translations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi premi.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Your Points Balance");
        translations.put("it", "Il Tuo Saldo Punti");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_YOUR_POINTS_BALANCE", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Create your account to earn\nloyalty reward points on\nevery in-app purchase.");
        translations.put("it", "Crea il tuo account per guadagnare punti fedelta su ogni acquisto in-app.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Just enter your login info below\nto access your reward points.");
        translations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi punti premio.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Just enter the fleet account\nlogin info that was sent to you\nto start washing.");
        translations.put("it", "Inserirsci i dati di accesso dell'account flotta aziendale che ti sono state inviate per acquistare i lavaggi.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Your Account");
        translations.put("it", "Il Tuo Account");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_YOUR_ACCOUNT", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Create a free account for easy\naccess to premium features\nin our app.");
        translations.put("it", "Crea un account gratuito per accedere facilmente alle funzioni premium della nostra app.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Just enter your info below to\ncreate your account.");
        translations.put("it", "Inserisci le tue informazioni qui sotto per crea il tuo account.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Just enter your login info below\nto access your account.");
        translations.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account.");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "First Name");
        translations.put("it", "Nome di Battesimo");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_FIRST_NAME", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Sign Me Up");
        translations.put("it", "Iscrivimi");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_SIGN_ME_UP", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "How to Redeem");
        translations.put("it", "Come Riscattare");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_HOW_TO_REDEEM", translations);

        translations = new HashMap<String,String>();
        translations.put("en", "Coupon Details");
        translations.put("it", "Dettagli del Coupon");
        localizedStrings.put("com.ixtaren.IxtaRenCarWash.STRING_COUPON_DETAILS", translations);
    }

    /**
     * Static access point to the one Application object. It returns null until onCreate has run,
     * so code that runs before then, including the static block, must not rely on it.
     */
    public static AppManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before anything else in onCreate because the OneSignal callback registered
        // below calls getInstance, and it would get null if this line came later.
        instance = this;
        // The queue is bound to the application context rather than an activity, so it lives as
        // long as the process and can serve requests started from any screen.
        httpRequestQueue = Volley.newRequestQueue(getApplicationContext());

        Log.i("INFO", "Inside Application onCreate()... Current SDK [" + Build.VERSION.SDK_INT + "]");
        // The registered callbacks only write each activity transition to the log and change no
        // state.
        registerActivityLifecycleCallbacks(new AppManager.AppManagerActivityLifecycleCallbacks());

        // Configure OneSignal for mobile push notifications...

        OneSignal.startInit(this)
                .setNotificationReceivedHandler(new PushNotificationReceivedHandler())
                .setNotificationOpenedHandler(new PushNotificationOpenedHandler())
                .init();

        // Save the OneSignal Player ID and Device Token for push notifications on the server...

        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String playerId, String deviceToken) {
                // OneSignal may call this on a later thread once the IDs exist. The IDs are always
                // saved locally, but they are sent to the server only if a device ID has already
                // been stored.
                Log.i("INFO", "----------------------------------------------------------------");
                Log.i("INFO", "OneSignal Player ID [" + playerId + "], Device Token [" + deviceToken + "]");
                Log.i("INFO", "----------------------------------------------------------------");

                // This is the same preferences file that every other read and write in this class uses.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                // Both IDs are saved even when the server call below is skipped, so later code
                // that reads these keys can still find them.
                editor.putString("com.ixtaren.IxtaRenCarWash.KEY_ONESIGNAL_PLAYER_ID", playerId);
                editor.putString("com.ixtaren.IxtaRenCarWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", deviceToken);
                // commit writes to disk before it returns, unlike apply. Its boolean result is
                // ignored, so a failed write goes unnoticed.
                editor.commit();

                // Save the device token and player ID on the server right away only if the device ID is available...

                if (AppManager.getInstance().getAppUserDeviceId().equals("")) {
                    Log.i("INFO", "Can't Save Device Token and Player ID on Server Yet... Missing Device ID");
                }
                else {
                    // Passes the IDs received in this callback rather than reading them back from
                    // preferences, so the values sent match the values just committed.
                    AppManager.getInstance().saveDeviceTokenPlayerId(deviceToken, playerId);
                }
            }
        });

        // Initialize Text to Speech feature...

        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Called once the engine has finished starting. The status tells whether the
                // engine can be used.
                Log.i("INFO", "Text to Speech Initialization Complete... Status [" + status + "]");
                // Any status other than SUCCESS leaves textToSpeechReady false for the life of the
                // process, so speakText stays silent from then on.
                if (status == TextToSpeech.SUCCESS) {
                    // The speech language is fixed to US English whatever languageCode appContent
                    // sets, and the result of setLanguage is not checked.
                    textToSpeech.setLanguage(Locale.US);
                    textToSpeechReady = true;
                }
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only writes a log line. The bitmap cache and other held state are not released here.
        Log.i("INFO", "Inside Application onLowMemory()...");
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes and never on production devices, so
        // no cleanup should be placed here.
        super.onTerminate();
        Log.i("INFO", "Inside Application onTerminate()...");
    }

    /**
     * Posts the app ID, the stored device ID and the two push IDs to the backend as a JSON body.
     * Both the success and error callbacks only log, so there is no retry and the caller learns
     * nothing about the result.
     */
    public void saveDeviceTokenPlayerId(String deviceToken, String playerId) {

        Log.i("INFO", "Save Device Token [" + deviceToken + "] and OneSignal Player ID [" + playerId + "]");

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The device ID is read from preferences here instead of being passed in, so if it is
        // called before a device ID is stored, an empty deviceid is sent.
        String deviceId = AppManager.getInstance().getAppUserDeviceId();

        // Every value is a string. new JSONObject(map) turns this map into the request body, so
        // the keys here are the field names the server receives.
        Map<String,String> postParams = new HashMap<String,String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("devicetoken", deviceToken);
        postParams.put("playerid", playerId);

        // Logs the whole response. Any error flag in the body is not checked, so the server
        // rejecting the request looks the same as success from here.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Device Token and Player ID) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Device Token and Player ID)... Error Message [" + error.getMessage() + "]");
            }
        };

        // When a non-null JSON body is given and no method is named, Volley's JsonObjectRequest
        // sends a POST, so this call posts the map as JSON.
        JsonObjectRequest request = new JsonObjectRequest("https://www.backend.example/ws/mobile/savedevicetokenplayerid.php", new JSONObject(postParams), listener, errorListener);
        // Turns off Volley's response cache so each call reaches the server instead of being
        // answered from a stored reply.
        request.setShouldCache(false);

        // add returns at once. Volley runs the request on its own threads and delivers the
        // listener callbacks on the main thread.
        httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [https://www.backend.example/ws/mobile/savedevicetokenplayerid.php], Post Parameters [" + postParams.toString() + "]");
    }

    public void sendDebugMessage(String debugMessage) {
        // Fire debug message web service if enabled in branding...

        String enabledFlag = AppManager.getInstance().appContent.optJSONObject("styles").optString("sendDebugEmailEnabled");
        // Only the exact string Y turns sending on. Values such as y, Yes or a missing key all
        // leave it off. appContent must have a styles object, because it is dereferenced before
        // this check.
        boolean enabled = (enabledFlag.isEmpty() == false && enabledFlag.equals("Y"));
        if (enabled) {
            Log.i("INFO", "Send Debug Message [" + debugMessage + "]");

            Map<String,String> postParams = new HashMap<String,String>();
            // Only the message text is posted. Unlike the other calls in this class, no appid or
            // device ID is sent.
            postParams.put("debugmessage", debugMessage);

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO", "Web Service Response (Send Debug Message) = [" + response.toString() + "]");
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Send Debug Message)... Error Message [" + error.getMessage() + "]");
                }
            };

            JsonObjectRequest request = new JsonObjectRequest("https://www.backend.example/ws/mobile/senddebugmessage.php", new JSONObject(postParams), listener, errorListener);
            request.setShouldCache(false);

            httpRequestQueue.add(request);

            Log.i("INFO", "Invoked Web Service at URL [https://www.backend.example/ws/mobile/senddebugmessage.php], Post Parameters [" + postParams.toString() + "]");
        }
    }

    /**
     * Asks the backend to create a payment customer for the stored email and location. It does
     * nothing when either value is empty. On success it stores only a created flag, not any ID
     * from the response.
     */
    public void createStripeCustomerId() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = preferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        String userEmailAddress = preferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

        Log.i("INFO", "Create Stripe Customer ID... Email [" + userEmailAddress + "], Location ID [" + locationId + "]");

        // Both values default to an empty string when the key is missing, so a user without a
        // saved email or location never triggers the request.
        if (locationId.isEmpty() == false && userEmailAddress.isEmpty() == false) {
            Map<String,String> postParams = new HashMap<String,String>();
            postParams.put("appid", AppManager.getInstance().getAppId());
            postParams.put("locationid", locationId);
            postParams.put("email", userEmailAddress);

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO", "Web Service Response (Create Stripe Customer ID) = [" + response.toString() + "]");
                    try {
                        // getBoolean throws JSONException when error is missing or is not a
                        // boolean or the text true/false. That exception goes to the catch below
                        // and leaves the created flag unset.
                        boolean error = response.getBoolean("error");
                        if (error == false) {
                            // The flag is written only when error is false. A response with error
                            // true changes nothing, so a later call can try again.
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                            editor.putBoolean("com.ixtaren.IxtaRenCarWash.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                            editor.commit();
                        }
                    }
                    catch (JSONException je) {
                        Log.i("INFO", "Error Parsing JSON (Create Stripe Customer ID)... Message [" + je.getMessage() + "]");
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Create Stripe Customer ID)... Error Message [" + error.getMessage() + "]");
                }
            };

            JsonObjectRequest request = new JsonObjectRequest("https://www.backend.example/ws/mobile/stripecreatecustomerid.php", new JSONObject(postParams), listener, errorListener);
            request.setShouldCache(false);

            // getInstance returns this same object, so this is the same queue that
            // saveDeviceTokenPlayerId uses.
            AppManager.getInstance().httpRequestQueue.add(request);

            Log.i("INFO", "Invoked Web Service at URL [https://www.backend.example/ws/mobile/stripecreatecustomerid.php], Post Parameters [" + postParams.toString() + "]");
        }
    }

    // Method to process a successful NFC tag scan...

    public void processNfcTag(String nfcId) {
        // Reports the scanned tag together with the app, device and selected location IDs. Missing
        // device or location values are sent as empty strings rather than stopping the call, and
        // the response is only logged.
        Log.i("INFO", "Process NFC Tag... NFC ID [" + nfcId + "]");

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        String locationId = preferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        Map<String,String> postParams = new HashMap<String,String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("locationid", locationId);
        postParams.put("nfcid", nfcId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process NFC Tag) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process NFC Tag)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest request = new JsonObjectRequest("https://www.backend.example/ws/mobile/processnfctag.php", new JSONObject(postParams), listener, errorListener);
        request.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [https://www.backend.example/ws/mobile/processnfctag.php], Post Parameters [" + postParams.toString() + "]");
    }

    public String getAccessToken() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Returns an empty string when no access token has been stored, so callers check for an
        // empty string rather than for null.
        return preferences.getString("com.ixtaren.IxtaRenCarWash.KEY_ACCESS_TOKEN", "");
    }

    /**
     * Returns "" when no device ID is stored. idsAvailable relies on that to postpone sending the
     * push IDs. The name is not getDeviceId, which Context (API 34) has for the virtual device's int id.
     */
    public String getAppUserDeviceId() {
        // Reads the same preferences file and key family as the rest of this class. An empty
        // string means no device ID has been stored yet.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        return preferences.getString("com.ixtaren.IxtaRenCarWash.KEY_DEVICE_ID", "");
    }

    public String getAppId() {
        // Returns a constant, so every request built here sends the same appid value.
        return "YOUR_APP_ID";
    }

    public String getStripePublishableKey() {
        // Starts as an empty string, so callers get an empty string when appContent is not loaded
        // or no location matches the saved one.
        String stripePublishableAPIKey = "";
        if (AppManager.getInstance().appContent != null) {
            String selectedLocationId = getApplicationContext().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
            // When appContent is loaded, it must contain a locations array. If it does not,
            // optJSONArray returns null and array.length() throws.
            JSONArray array = AppManager.getInstance().appContent.optJSONArray("locations");
            // The loop does not stop at the first match, so if two entries share an ID, the key of
            // the last one wins. For example, with saved ID 7 and locations [{locationId 7, key
            // K1}], it returns K1.
            for (int i = 0; i < array.length(); i++) {
                JSONObject location = array.optJSONObject(i);
                String locationId = location.optString("locationId");
                // optString turns a numeric locationId into text, so a JSON number 7 still equals
                // the saved string 7.
                if (locationId.equals(selectedLocationId)) {
                    stripePublishableAPIKey = location.optString("stripeApiPublishableKey");
                }
            }
        }
        Log.i("INFO", "Get Stripe Publishable API Key [" + stripePublishableAPIKey + "]");
        return stripePublishableAPIKey;
    }

    /**
     * Downloads one image on AsyncTask's worker thread and stores it in bitmapCache back on the
     * main thread. An AsyncTask object can run only once, so preloadImages creates a new one for
     * each URL.
     */
    private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {
        private String url;

        /**
         * Runs off the main thread. It returns null when the URL cannot be opened or the bytes do
         * not decode to an image.
         */
        protected Bitmap doInBackground(String... urls) {

            Bitmap bm = null;
            // Only the first argument is used. It is kept in a field so that onPostExecute knows
            // which cache key to store the result under.
            this.url = urls[0];
            try {
                URL aURL = new URL(url);
                InputStream inputStream = aURL.openStream();
                try {
                    bm = BitmapFactory.decodeStream(inputStream);
                } finally {
                    // The finally block closes the stream even when decodeStream throws, so a
                    // failed decode does not leave the connection open.
                    inputStream.close();
                }
            } catch (Exception e) {
                // Every exception is caught and logged, and the task then returns the null it
                // started with. A malformed URL or a network failure therefore ends as a missing
                // image, not a crash.
                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
            }
            return bm;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread with the value that doInBackground returned.
            Log.i("INFO", "Saving Bitmap to Cache from URL [" + this.url + "]");
            // Skipping null is required because ConcurrentHashMap rejects null values. It also
            // leaves the URL uncached, so a later preloadImages call will try it again.
            if (result != null) {
                bitmapCache.put(this.url, result);
            }
        }
    }

    /**
     * Converts density-independent pixels to screen pixels as dp × densityDpi / 160, and drops the
     * fraction. For example, 16 dp at 480 dpi gives 48, and 10 dp at 420 dpi gives 26.25, which
     * becomes 26.
     */
    public int getPixelValueFromDpValue(int dpValue) {
        int pixelValue;
        // The arithmetic is done in double so the density ratio keeps its fraction, since 420 /
        // 160 in integers would give 2 instead of 2.625.
        double convertedValue = ((double) dpValue) * (((double) getResources().getDisplayMetrics().densityDpi) / 160.0);
        pixelValue = (int) convertedValue;
        return pixelValue;
    }

    public Bitmap blurImage(Bitmap input) {
        Bitmap result = null;
        // A null input skips all RenderScript work and returns null.
        if (input != null) {
            result = Bitmap.createBitmap(input);
            // A new RenderScript context is created on every call and destroyed at the end, so
            // each blur pays the full setup cost.
            RenderScript rs = RenderScript.create(this);
            // The input allocation is the blur's source and outAlloc is where the blur writes. The
            // result is read back from outAlloc below.
            Allocation inAlloc = Allocation.createFromBitmap(rs, input);
            Allocation outAlloc = Allocation.createFromBitmap(rs, result);
            // U8_4 means four unsigned bytes per pixel, which matches ARGB_8888 bitmaps. The
            // allocations above take their element type from the bitmaps they wrap.
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // 25 is the largest radius that ScriptIntrinsicBlur accepts, so this is its strongest
            // blur. Valid radii run above 0 up to 25.
            theIntrinsic.setRadius(25f);
            theIntrinsic.setInput(inAlloc);
            // forEach runs the blur over every pixel of the input and writes the output
            // allocation.
            theIntrinsic.forEach(outAlloc);
            // Copies the blurred pixels from the output allocation into the result bitmap before
            // the context is destroyed.
            outAlloc.copyTo(result);
            // Destroying the context releases its allocations and script along with it.
            rs.destroy();
        }
        return result;
    }

    /**
     * Shows a one-time dialog when balance.downloadCreditReceived is above zero. The shown flag is
     * committed right after show, so the dialog never appears again in this install. The credit
     * value must be numeric, because Double.valueOf throws NumberFormatException on an empty or
     * non-numeric string.
     */
    public void checkDisplayDownloadCreditPrompt(Context context) {
        // This is the same preferences file as elsewhere, reached through the Application object
        // rather than getApplicationContext.
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean alertDisplayed = preferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        String downloadCreditReceived = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCreditReceived");
        // The amount is checked before the flag, so a zero credit leaves the flag unset and a
        // credit added later can still show the dialog once.
        if (Double.valueOf(downloadCreditReceived) > 0.0d && !alertDisplayed) {
            String title = "";
            String firstName = preferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "");
            // With no stored first name the title comes from the localized table. With a name F
            // the title is the English text "Congratulations, F!" whatever the app language.
            if (firstName.isEmpty()) {
                title = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CONGRATULATIONS");
            }
            else {
                title = "Congratulations, " + firstName + "!";
            }
            String virtualCardName = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
            // The credit text is inserted exactly as the server sent it. For example, EUR, 5.00
            // and a card name Wash Card give "You earned a FREE €5.00 credit on your Wash Card for
            // signing up and being a valued customer!"
            String message = "You earned a FREE " + AppManager.getInstance().getCurrencySymbol() + downloadCreditReceived + " credit on your " + virtualCardName + " for signing up and being a valued customer!";
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog comes from create and is then set up directly. It needs an Activity
            // context to be shown.
            final AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            // The single neutral OK button only dismisses the dialog. No other action follows.
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            // The flag is written as soon as the dialog is shown, not when it is dismissed, so
            // closing the app while the dialog is open still counts as displayed.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("com.ixtaren.IxtaRenCarWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            editor.commit();
        }
    }

    /**
     * Maps app.currencyCode to a prefix symbol. USD, CAD and AUD give $, GBP gives £ and EUR gives
     * €. Any other code, or a missing one, gives an empty string. The checks are separate ifs, but
     * equals lets at most one of them match.
     */
    public String getCurrencySymbol() {
        String symbol = "";
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        if (currencyCode.equals("USD")) {
            symbol = "$";
        }
        if (currencyCode.equals("CAD")) {
            symbol = "$";
        }
        if (currencyCode.equals("AUD")) {
            symbol = "$";
        }
        if (currencyCode.equals("GBP")) {
            symbol = "\u00a3";
        }
        if (currencyCode.equals("EUR")) {
            symbol = "\u20ac";
        }
        return symbol;
    }

    /**
     * Turns a timestamp string into a relative phrase such as "3 minutes ago", or a full date once
     * it is older than nine days. If parsing fails, the raw input comes back unchanged.
     */
    public String getTwitterDisplayDate(String rawDate)  {
        String displayDate = rawDate;
        try {

            // Weekday and month names are parsed in English, whatever the device's locale.
            SimpleDateFormat inputFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
            // The pattern expects an abbreviated weekday and month, a two-digit day, a 24-hour
            // time, a numeric zone offset such as +0000, then a four-digit year. Any other layout
            // throws ParseException.
            Date fromDate = inputFormat.parse(rawDate);

            Date currentDate = new Date();

            // A timestamp in the future gives a negative difference, which passes the <= 1 test
            // below and shows as "just now".
            long diffInMillis = currentDate.getTime() - fromDate.getTime();

            long diffInSeconds = diffInMillis / 1000;
            if (diffInSeconds <= 1) {
                displayDate = "just now";
            }
            else {
                // The buckets are open at the top. For example, 45 s gives "less than a minute
                // ago", 125 s gives "2 minutes ago", 4000 s gives "1 hour ago", 7300 s gives "2
                // hours ago", 86400 s gives "24 hours ago", 100000 s gives "1 day ago", 200000 s
                // gives "2 days ago" and 700000 s gives "1 week ago". Anything above 777600 s,
                // which is nine days, gets an absolute date.
                if (diffInSeconds < 20) displayDate = "" + diffInSeconds + " seconds ago";
                else if (diffInSeconds < 40) displayDate = "half a minute ago";
                else if (diffInSeconds < 60) displayDate = "less than a minute ago";
                else if (diffInSeconds <= 90) displayDate = "one minute ago";
                else if (diffInSeconds <= 3540) displayDate = "" + (int) (diffInSeconds / 60) + " minutes ago";
                else if (diffInSeconds <= 5400) displayDate = "1 hour ago";
                else if (diffInSeconds <= 86400) displayDate = "" + (int)(diffInSeconds / 3600) + " hours ago";
                else if (diffInSeconds <= 129600) displayDate = "1 day ago";
                else if (diffInSeconds < 604800) displayDate = "" + (int)(diffInSeconds / 86400) + " days ago";
                else if (diffInSeconds <= 777600) displayDate = "1 week ago";
                else {
                    // No Locale is passed, so the month name follows the device's default locale,
                    // unlike the English-only parse above. The output is the full month name, the
                    // day without padding, a comma, and the year.
                    SimpleDateFormat displayFormat = new SimpleDateFormat("MMMM d, yyyy");
                    displayDate = displayFormat.format(fromDate);
                }
            }
        }
        catch(ParseException pe) {
            // Only ParseException is caught, and displayDate still holds the raw input at this
            // point, so the caller gets back exactly the string it passed in.
            Log.e("ERROR", "Exception [" + pe.getClass().getSimpleName() + "] Occurred... Message [" + pe.getMessage() + "]");
        }
        return displayDate;
    }

    /**
     * Turns a Unix time given in seconds into a short age: seconds s, minutes m, hours h, days d
     * or weeks w. Each is a whole number with the remainder dropped. For example, 90 s gives 1m,
     * 7200 s gives 2h and 1209600 s gives 2w. If the input cannot be read, an empty string is
     * returned.
     */
    public String getInstagramDisplayDate(String rawDate) {
        String displayDate = "";
        try {
            // The value is in seconds, so it is multiplied by 1000 to get the milliseconds Date
            // expects. Long.valueOf throws NumberFormatException for null or non-numeric text,
            // which the catch below turns into an empty string.
            Date fromDate = new Date(Long.valueOf(rawDate) * 1000L);

            Date currentDate = new Date();

            long diffInMillis = currentDate.getTime() - fromDate.getTime();

            long diffInSeconds = diffInMillis / 1000;
            // A future timestamp makes the difference negative, which lands in this branch and
            // gives text such as -5s.
            if (diffInSeconds < 60) {
                displayDate = "" + diffInSeconds + "s";
            }
            else if (diffInSeconds < 3600) {
                displayDate = "" + (int) (diffInSeconds / 60) + "m";
            }
            else if (diffInSeconds < 86400) {
                displayDate = "" + (int) (diffInSeconds / 3600) + "h";
            }
            else if (diffInSeconds < 604800) {
                displayDate = "" + (int) (diffInSeconds / 86400) + "d";
            }
            else {
                displayDate = "" + (int)(diffInSeconds / 604800) + "w";
            }
        }
        catch(Exception e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
        return displayDate;
    }

    /**
     * Maps a font family name from the styles JSON to a file name under the fonts asset folder. An
     * unknown family gives null, and every caller checks for null before loading a typeface. The
     * map is rebuilt on every call.
     */
    public String getFontFileName(String font) {
        String fontFileName = null;
        HashMap<String,String> map = new HashMap<String,String>();

        map.put("OpenSansBold", "OpenSans-Bold.ttf");
        map.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
        map.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
        map.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
        map.put("OpenSansItalic", "OpenSans-Italic.ttf");
        map.put("OpenSansLight", "OpenSans-Light.ttf");
        map.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
        map.put("OpenSansRegular", "OpenSans-Regular.ttf");
        map.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
        map.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");
        map.put("RussoOne", "RussoOne.ttf");
        map.put("BaiJamjuree-Bold", "BaiJamjuree-Bold.ttf");
        // Most entries are .ttf, but this one is .otf. Each file name must exactly match a file in
        // the assets fonts folder, or createFromAsset fails when a caller loads it.
        map.put("RingsideCompressed-Ultra", "RingsideCompressed-Ultra.otf");

        fontFileName = map.get(font);
        Log.i("INFO", "Got Font File Name [" + fontFileName + "] for Font Family [" + font + "]");
        return fontFileName;
    }

    /**
     * Applies four optional style settings to the given views. Each is applied only when its key
     * is present and valid, and otherwise the view keeps the appearance set in its layout.
     * backButton may be null, but the other views must not be, and appContent must contain styles.
     */
    public void configureNavigationBarAppearance(Context context, RelativeLayout navigationBar, TextView navigationBarTitle, ImageView backButton) {
        // Set navigation bar title color...

        String navigationBarTitleColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarTitleColor");
        // A value is used only if it contains rgb, because getColorWithRGB expects the form
        // rgb(r,g,b). A hex colour such as #FF0000 is ignored.
        if (navigationBarTitleColor.isEmpty() == false && navigationBarTitleColor.indexOf("rgb") >= 0) {
            navigationBarTitle.setTextColor(AppManager.getInstance().getColorWithRGB(navigationBarTitleColor));
        }

        // Set navigation bar title font...

        String navigationBarTitleFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarFont");
        if (navigationBarTitleFont.isEmpty() == false) {
            String fontFileName = AppManager.getInstance().getFontFileName(navigationBarTitleFont);
            if (fontFileName != null) {
                // createFromAsset throws when the file is missing from the fonts folder, which is
                // why getFontFileName must only return names of bundled files.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                navigationBarTitle.setTypeface(typeface);
            }
        }

        // Set navigation bar background clear...

        String backgroundClear = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarBackgroundClear");
        // Only the exact string Y clears the background. An alpha of 0 makes the bar fully
        // transparent, so whatever lies behind it shows through.
        if (backgroundClear.isEmpty() == false && backgroundClear.equals("Y")) {
            navigationBar.setBackgroundColor(Color.argb(0, 255, 255, 255));
        }

        // Set navigation bar arrow color...

        if (backButton != null) {
            // The arrow tint is applied only when the screen passes a back button. setColorFilter
            // tints the image drawn in the ImageView rather than its background.
            String navigationBarArrowColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarArrowColor");
            if (navigationBarArrowColor.isEmpty() == false && navigationBarArrowColor.indexOf("rgb") >= 0) {
                backButton.setColorFilter(AppManager.getInstance().getColorWithRGB(navigationBarArrowColor));
            }
        }
    }

    /**
     * Gives the button the branded action font when styles.actionButtonFont names a known family.
     * Otherwise the button keeps its current typeface.
     */
    public void configureActionButtonFont(Context context, Button actionButton) {
        // Set action button font...

        String actionButtonFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionButtonFont");
        if (actionButtonFont.isEmpty() == false) {
            String fontFileName = AppManager.getInstance().getFontFileName(actionButtonFont);
            if (fontFileName != null) {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                actionButton.setTypeface(typeface);
            }
        }
    }

    /**
     * Same lookup as the action button, but reads styles.headerFont and applies it to a single
     * text view.
     */
    public void configureHeaderFont(Context context, TextView headerText) {
        // Set header font...

        String headerFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("headerFont");
        if (headerFont.isEmpty() == false) {
            String fontFileName = AppManager.getInstance().getFontFileName(headerFont);
            if (fontFileName != null) {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                headerText.setTypeface(typeface);
            }
        }
    }

    /**
     * Loads the left-arrow image from styles.leftArrowImageUrl into the view when the value
     * contains http. Otherwise the view keeps its layout image.
     */
    public void configureBackButtonImage(Context context, ImageView backButton) {
        // Set back button image...

        String backButtonImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("leftArrowImageUrl");
        if (backButtonImageUrl.isEmpty() == false && backButtonImageUrl.indexOf("http") >= 0) {
            // Picasso loads the image in the background and sets it on the view when it arrives,
            // so the old image stays visible until the download finishes.
            Picasso.with(context).load(backButtonImageUrl).into(backButton);
        }
    }

    /**
     * Parses text of the form rgb(r,g,b) into an opaque colour int. For example, rgb(255,128,0)
     * gives red 255, green 128 and blue 0 with full alpha.
     */
    public int getColorWithRGB(String rgbValue) {
        Log.i("INFO", "Get Color from RGB [" + rgbValue + "]");
        String values = rgbValue.replace("rgb(", "");
        values = values.replace(")", "");
        // Integer.parseInt does not trim spaces, so rgb(255, 128, 0) throws NumberFormatException
        // on " 128". Fewer than three parts throws ArrayIndexOutOfBoundsException.
        String[] colors = values.split(",");
        int color = Color.rgb(Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
        return color;
    }

    /**
     * Logs an object as indented JSON. If toString(4) throws, the compact form set just before is
     * logged instead.
     */
    public void printFormattedJsonObject(JSONObject object) {
        String formattedLogMessage = object.toString();
        try {
            formattedLogMessage = object.toString(4);
        }
        catch(JSONException je) { }
        String remainingPart = formattedLogMessage;
        // Logcat cuts off very long single entries, so the text is logged in pieces. For example,
        // 9000 characters are logged as 4000, 4000, then 1000.
        int length = formattedLogMessage.length();
        // Log in chunks of at most 4000 characters
        while (length > 4000) {
            // Takes the next 4000 characters, logs them, and keeps the rest for the next pass
            // until 4000 or fewer are left.
            String logPart = remainingPart.substring(0, 4000);
            Log.i("INFO", logPart);
            remainingPart = remainingPart.substring(4000);
            length = remainingPart.length();
        }
        // Text of exactly 4000 characters skips the loop and is logged here once. An empty string
        // logs nothing.
        if (remainingPart.length() > 0) {
            Log.i("INFO", remainingPart);
        }
    }

    /**
     * Logs an array in the same way printFormattedJsonObject logs an object: indented when
     * possible, and in pieces of at most 4000 characters.
     */
    public void printFormattedJsonArray(JSONArray array) {
        String formattedLogMessage = array.toString();
        try {
            formattedLogMessage = array.toString(4);
        }
        catch(JSONException je) { }
        String remainingPart = formattedLogMessage;
        int length = formattedLogMessage.length();
        // Log in chunks of at most 4000 characters
        while (length > 4000) {
            String logPart = remainingPart.substring(0, 4000);
            Log.i("INFO", logPart);
            remainingPart = remainingPart.substring(4000);
            length = remainingPart.length();
        }
        if (remainingPart.length() > 0) {
            Log.i("INFO", remainingPart);
        }
    }

    /**
     * Returns the smallest charge allowed by the configured processor constant: 0.50 for STRIPE
     * and 0.10 for either of the other two named constants. Any other value returns 0.0. The
     * checks are separate ifs on one constant, so at most one of them matches.
     */
    public double getMinimumChargeAmount() {
        double minimumCharge = 0.0;
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
            minimumCharge = 0.50;
        }
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
            minimumCharge = 0.10;
        }
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
            minimumCharge = 0.10;
        }
        return minimumCharge;
    }

    /**
     * Returns the name of the location whose ID matches the saved location ID, or an empty string
     * when appContent is missing or nothing matches. It returns at the first match, unlike
     * getStripePublishableKey, which keeps the last match.
     */
    public String getFavoriteLocationName() {
        String locationName = "";
        if (AppManager.getInstance().appContent != null) {
            String selectedLocationId = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
            // When appContent is loaded it must contain a locations array. If it does not,
            // array.length() throws.
            JSONArray array = AppManager.getInstance().appContent.optJSONArray("locations");
            for (int i = 0; i < array.length(); i++) {
                JSONObject location = array.optJSONObject(i);
                String locationId = location.optString("locationId");
                if (locationId.equals(selectedLocationId)) {
                    return location.optString("locationName");
                }
            }
        }
        return locationName;
    }

    /**
     * Joins each option value's six fields as label:value pairs separated by <PARAMS>, and joins
     * the values with <VALUES>. For example, one value gives
     * categoryId:1<PARAMS>itemId:2<PARAMS>optionId:3<PARAMS>valueId:4<PARAMS>title:Large<PARAMS>price:1.50.
     * An empty list gives an empty string. A field containing either delimiter cannot be read back
     * correctly.
     */
    public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> optionValues) {
        ArrayList<String> serializedValuesList = new ArrayList<String>();
        for (MenuItemOptionValue optionValue : optionValues) {
            String serializedValues = "";

            serializedValues += "categoryId:" + optionValue.getCategoryId() + "<PARAMS>";
            serializedValues += "itemId:" + optionValue.getItemId() + "<PARAMS>";
            serializedValues += "optionId:" + optionValue.getOptionId() + "<PARAMS>";
            serializedValues += "valueId:" + optionValue.getValueId() + "<PARAMS>";
            serializedValues += "title:" + optionValue.getTitle() + "<PARAMS>";
            serializedValues += "price:" + optionValue.getPrice();

            serializedValuesList.add(serializedValues);
        }
        // TextUtils.join puts the separator only between items, so a single value has no <VALUES>
        // marker, which is the case the deserializer handles separately.
        return TextUtils.join("<VALUES>", serializedValuesList);
    }

    /**
     * Reverses serializeMenuItemOptionValues. It splits the string into sets on <VALUES> and into
     * fields on <PARAMS>, and keeps a set only if all six fields are non-empty. An empty input
     * produces an empty list.
     */
    public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String sharedPreferenceValue) {
        ArrayList<MenuItemOptionValue> optionValues = new ArrayList<MenuItemOptionValue>();

        String[] serializedValueSets = null;
        // A string without the marker holds at most one set, so it is wrapped as a one-element
        // array and goes through the same loop.
        if (sharedPreferenceValue.contains("<VALUES>")) {
            serializedValueSets = sharedPreferenceValue.split("<VALUES>");
        }
        else {
            serializedValueSets = new String[] { sharedPreferenceValue };
        }

        for (String serializedValueSet : serializedValueSets) {
            String categoryId = "", itemId = "", optionId = "", valueId = "", title = "", price = "";

            String[] parameters = serializedValueSet.split("<PARAMS>");
            for (String parameter : parameters) {
                // The isEmpty guard keeps only the first non-empty value found for each label, so
                // a repeated label later in the same set is ignored.
                if (parameter.startsWith("categoryId:") && categoryId.isEmpty()) {
                    categoryId = parameter.replace("categoryId:","");
                }
                if (parameter.startsWith("itemId:") && itemId.isEmpty()) {
                    itemId = parameter.replace("itemId:","");
                }
                if (parameter.startsWith("optionId:") && optionId.isEmpty()) {
                    optionId = parameter.replace("optionId:","");
                }
                if (parameter.startsWith("valueId:") && valueId.isEmpty()) {
                    valueId = parameter.replace("valueId:","");
                }
                if (parameter.startsWith("title:") && title.isEmpty()) {
                    title = parameter.replace("title:","");
                }
                if (parameter.startsWith("price:") && price.isEmpty()) {
                    price = parameter.replace("price:","");
                }
            }

            // A set with any field empty is skipped silently. For example, a value serialized with
            // an empty title, which appears as title:, is dropped from the list rather than
            // restored.
            if (categoryId.isEmpty() == false && itemId.isEmpty() == false && optionId.isEmpty() == false && valueId.isEmpty() == false && title.isEmpty() == false && price.isEmpty() == false) {
                optionValues.add(new MenuItemOptionValue(categoryId, itemId, optionId, valueId, title, price));
            }
        }
        return optionValues;
    }

    /**
     * Does the same as serializeMenuItemOptionValues, but for wash extras with eleven label:value
     * fields in a fixed order. The join separators are the same. Getter results are concatenated
     * as text, so a null becomes the word null.
     */
    public String serializeCarWashExtras(ArrayList<CarWashExtraItem> extras) {
        ArrayList<String> serializedExtrasList = new ArrayList<String>();
        for (CarWashExtraItem extra : extras) {
            String serializedExtras = "";

            serializedExtras += "extraId:" + extra.getExtraId() + "<PARAMS>";
            serializedExtras += "extraName:" + extra.getExtraName() + "<PARAMS>";
            serializedExtras += "extraDescription:" + extra.getExtraDescription() + "<PARAMS>";
            serializedExtras += "price:" + extra.getPrice() + "<PARAMS>";
            serializedExtras += "textColor:" + extra.getTextColor() + "<PARAMS>";
            serializedExtras += "gradientTopColor:" + extra.getGradientTopColor() + "<PARAMS>";
            serializedExtras += "gradientBottomColor:" + extra.getGradientBottomColor() + "<PARAMS>";
            serializedExtras += "downgrade:" + extra.getDowngrade() + "<PARAMS>";
            serializedExtras += "tagIds:" + extra.getTagIds() + "<PARAMS>";
            serializedExtras += "applySalesTax:" + extra.getApplySalesTax() + "<PARAMS>";
            serializedExtras += "salesTaxAmount:" + extra.getSalesTaxAmount();

            serializedExtrasList.add(serializedExtras);
        }
        return TextUtils.join("<VALUES>", serializedExtrasList);
    }

    /**
     * Reverses serializeCarWashExtras. A set is kept when nine fields are non-empty.
     * extraDescription and tagIds may be empty and still restore, so an extra with no description
     * or tags comes back.
     */
    public ArrayList<CarWashExtraItem> deserializeCarWashExtras(String sharedPreferenceValue) {
        ArrayList<CarWashExtraItem> extras = new ArrayList<CarWashExtraItem>();

        String[] serializedValueSets = null;
        if (sharedPreferenceValue.contains("<VALUES>")) {
            serializedValueSets = sharedPreferenceValue.split("<VALUES>");
        }
        else {
            serializedValueSets = new String[] { sharedPreferenceValue };
        }

        for (String serializedValueSet : serializedValueSets) {
            String extraId = "", extraName = "", extraDescription = "", price = "", textColor = "", gradientTopColor = "", gradientBottomColor = "", downgrade = "", tagIds = "", applySalesTax = "", salesTaxAmount = "";

            String[] parameters = serializedValueSet.split("<PARAMS>");
            for (String parameter : parameters) {
                // As in the option-value parser, only the first occurrence of each label is used,
                // and parameters in any order are accepted.
                if (parameter.startsWith("extraId:") && extraId.isEmpty()) {
                    extraId = parameter.replace("extraId:","");
                }
                if (parameter.startsWith("extraName:") && extraName.isEmpty()) {
                    extraName = parameter.replace("extraName:","");
                }
                if (parameter.startsWith("extraDescription:") && extraDescription.isEmpty()) {
                    extraDescription = parameter.replace("extraDescription:","");
                }
                if (parameter.startsWith("price:") && price.isEmpty()) {
                    price = parameter.replace("price:","");
                }
                if (parameter.startsWith("textColor:") && textColor.isEmpty()) {
                    textColor = parameter.replace("textColor:","");
                }
                if (parameter.startsWith("gradientTopColor:") && gradientTopColor.isEmpty()) {
                    gradientTopColor = parameter.replace("gradientTopColor:","");
                }
                if (parameter.startsWith("gradientBottomColor:") && gradientBottomColor.isEmpty()) {
                    gradientBottomColor = parameter.replace("gradientBottomColor:","");
                }
                if (parameter.startsWith("downgrade:") && downgrade.isEmpty()) {
                    downgrade = parameter.replace("downgrade:","");
                }
                if (parameter.startsWith("tagIds:") && tagIds.isEmpty()) {
                    tagIds = parameter.replace("tagIds:","");
                }
                if (parameter.startsWith("applySalesTax:") && applySalesTax.isEmpty()) {
                    applySalesTax = parameter.replace("applySalesTax:","");
                }
                if (parameter.startsWith("salesTaxAmount:") && salesTaxAmount.isEmpty()) {
                    salesTaxAmount = parameter.replace("salesTaxAmount:","");
                }
            }

            // extraDescription and tagIds are left out of this check on purpose, which lets those
            // two fields be blank. The other nine must all be present and non-empty.
            if (extraId.isEmpty() == false && extraName.isEmpty() == false && price.isEmpty() == false && textColor.isEmpty() == false && gradientTopColor.isEmpty() == false && gradientBottomColor.isEmpty() == false && downgrade.isEmpty() == false && applySalesTax.isEmpty() == false && salesTaxAmount.isEmpty() == false) {
                extras.add(new CarWashExtraItem(extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, tagIds, applySalesTax, salesTaxAmount));
            }
        }
        return extras;
    }

    /**
     * Picks the language from app.languageCode in appContent, or en when appContent is not loaded
     * yet. For example, languageCode it and key STRING_YES give Si. A language missing from an
     * entry gives null, and a key not in the table throws NullPointerException. It needs
     * getInstance to be non-null, so it must run after onCreate.
     */
    public static String getLocalizedString(String key) {
        String locale = (AppManager.getInstance().appContent != null) ? AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode") : "en";
        Map<String,String> translations = localizedStrings.get(key);
        String localizedString = translations.get(locale);
        return localizedString;
    }

    /**
     * Speaks the text only once the engine has reported success. QUEUE_ADD puts it after anything
     * already speaking instead of cutting it off.
     */
    public void speakText(String text) {
        Log.i("INFO", "Speak Text [" + text + "]");
        if (textToSpeechReady) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * Returns false without a lookup for an empty string or one that does not contain http.
     * Otherwise it returns whether a bitmap is stored under that exact URL. A null url throws,
     * because isEmpty is called on it.
     */
    public boolean bitmapCacheContainsImage(String url) {
        boolean cacheContains = false;
        boolean validUrl = (url.isEmpty() == false && url.indexOf("http") >= 0);
        if (validUrl) {
            Bitmap cacheItem = bitmapCache.get(url);
            cacheContains = (cacheItem != null);
        }
        Log.i("INFO", "Bitmap Cache Contains [" + url + "] ... [" + cacheContains + "]");
        return cacheContains;
    }

    /**
     * Starts a background download for each of eight style image URLs that is valid and not yet
     * cached: the puzzle background, the title, and pieces 1 to 6. Downloads still running are not
     * tracked, so calling this again before they finish starts them again. Each task must be
     * started from the main thread, as AsyncTask requires.
     */
    public void preloadImages() {
        Log.i("INFO", "Preload Images...");

        // Start downloading the puzzle game images that are not cached yet...

        String urlPuzzleBackground = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        // A URL counts as valid when it is non-empty and contains http. The same test is used for
        // each of the eight images below.
        boolean validUrlPuzzleBackground = (urlPuzzleBackground.isEmpty() == false && urlPuzzleBackground.indexOf("http") >= 0);
        // A URL that is already cached is skipped. This is how a second call downloads only the
        // images that failed or were never fetched.
        if (validUrlPuzzleBackground && AppManager.getInstance().bitmapCache.get(urlPuzzleBackground) == null) {
            new DownloadBitmapTask().execute(urlPuzzleBackground);
        }

        String urlPuzzleTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        boolean validUrlPuzzleTitle = (urlPuzzleTitle.isEmpty() == false && urlPuzzleTitle.indexOf("http") >= 0);
        if (validUrlPuzzleTitle && AppManager.getInstance().bitmapCache.get(urlPuzzleTitle) == null) {
            new DownloadBitmapTask().execute(urlPuzzleTitle);
        }

        // The six piece images use keys that differ only by the digit 1 to 6, and each goes
        // through the same test and download.
        String urlPuzzlePiece1 = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        boolean validUrlPuzzlePiece1 = (urlPuzzlePiece1.isEmpty() == false && urlPuzzlePiece1.indexOf("http") >= 0);
        if (validUrlPuzzlePiece1 && AppManager.getInstance().bitmapCache.get(urlPuzzlePiece1) == null) {
            new DownloadBitmapTask().execute(urlPuzzlePiece1);
        }

        String urlPuzzlePiece2 = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        boolean validUrlPuzzlePiece2 = (urlPuzzlePiece2.isEmpty() == false && urlPuzzlePiece2.indexOf("http") >= 0);
        if (validUrlPuzzlePiece2 && AppManager.getInstance().bitmapCache.get(urlPuzzlePiece2) == null) {
            new DownloadBitmapTask().execute(urlPuzzlePiece2);
        }

        String urlPuzzlePiece3 = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        boolean validUrlPuzzlePiece3 = (urlPuzzlePiece3.isEmpty() == false && urlPuzzlePiece3.indexOf("http") >= 0);
        if (validUrlPuzzlePiece3 && AppManager.getInstance().bitmapCache.get(urlPuzzlePiece3) == null) {
            new DownloadBitmapTask().execute(urlPuzzlePiece3);
        }

        String urlPuzzlePiece4 = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        boolean validUrlPuzzlePiece4 = (urlPuzzlePiece4.isEmpty() == false && urlPuzzlePiece4.indexOf("http") >= 0);
        if (validUrlPuzzlePiece4 && AppManager.getInstance().bitmapCache.get(urlPuzzlePiece4) == null) {
            new DownloadBitmapTask().execute(urlPuzzlePiece4);
        }

        String urlPuzzlePiece5 = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        boolean validUrlPuzzlePiece5 = (urlPuzzlePiece5.isEmpty() == false && urlPuzzlePiece5.indexOf("http") >= 0);
        if (validUrlPuzzlePiece5 && AppManager.getInstance().bitmapCache.get(urlPuzzlePiece5) == null) {
            new DownloadBitmapTask().execute(urlPuzzlePiece5);
        }

        String urlPuzzlePiece6 = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");
        boolean validUrlPuzzlePiece6 = (urlPuzzlePiece6.isEmpty() == false && urlPuzzlePiece6.indexOf("http") >= 0);
        if (validUrlPuzzlePiece6 && AppManager.getInstance().bitmapCache.get(urlPuzzlePiece6) == null) {
            new DownloadBitmapTask().execute(urlPuzzlePiece6);
        }
    }

    /**
     * Only logs each activity transition. As a static nested class it keeps no reference to the
     * AppManager object.
     */
    private static final class AppManagerActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Log.i("INFO", "App Manager Lifecycle... Activity Created [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Destroyed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Paused [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Resumed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            Log.i("INFO", "App Manager Lifecycle... Activity Save Instance State [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Started [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Stopped [" + activity.getLocalClassName() + "]");
        }
    }

    /**
     * An inner class rather than a static one, so it can call sendBroadcast through
     * AppManager.this. The payload is only logged, and the broadcast carries no extras, so
     * receivers learn only that a notification arrived.
     */
    class PushNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
            Log.i("INFO", "Received OneSignal Push Notification... App in Focus [" + notification.isAppInFocus + "], Payload [" + notification.payload.rawPayload + "]");
            Intent pushNotificationIntent = new Intent();
            // Receivers listening for this action string are woken. They must match it exactly,
            // including the package prefix.
            pushNotificationIntent.setAction("com.ixtaren.IxtaRenCarWash.PUSH_NOTIFICATION_RECEIVED");
            AppManager.this.sendBroadcast(pushNotificationIntent);
        }
    }

    class PushNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            // Logs the body and raw payload, then sets the opened flag. No screen is opened here,
            // so any navigation depends on code that reads openedPushNotification.
            Log.i("INFO", "Opened OneSignal Push Notification... Payload Body [" + result.notification.payload.body + "], Raw Payload [" + result.notification.payload.rawPayload + "]");
            AppManager.this.openedPushNotification = true;
        }
    }
}
