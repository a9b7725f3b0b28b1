/*
 * Shows the game's settings screen and mirrors each stored preference into public static fields
 * that other game code reads. initSettings loads every value from a SharedPreferences into those
 * fields. onCreate inflates the screen and caches each Preference in static fields. onResume
 * writes every summary from the stored values and registers this activity as the change listener,
 * and onPause unregisters it. While registered, onSharedPreferenceChanged updates the matching
 * static field and summary, keeps the Ace-takes-all and Rid rules exclusive, reloads the card
 * bitmaps on a deck change, and arms exitPending after a rule change so the next back press shows
 * exitDialog.
 */
package it.dt.scopaconaccuso.ui;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import unnamed.AppInitializer;
import unnamed.AppLog;
import unnamed.BitmapManager;
import unnamed.CardGameManager;
import unnamed.ExitDialog;
import unnamed.GoogleGameManager;
import unnamed.Tools;

/**
 * Handles back presses through exitPending and exitDialog, and handles preference changes as its
 * own OnSharedPreferenceChangeListener.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTANT
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TYPE_SCORE_KEY = "TypeScore";
    /**
     * Each key string must match a key in the settings XML, because onCreate finds the Preference
     * objects by these strings and the listener matches incoming keys against them, ignoring case.
     */
    private static final String NAPOLA_KEY = "Napola";
    private static final String TEN_BEAUTIFUL_KEY = "TenBeautiful";
    private static final String ACE_TAKES_ALL_KEY = "AceTakesAll";
    private static final String RID_KEY = "Rid";
    private static final String CARTE_SCOPERTE_ULTIMO_TURNO_KEY = "CarteScoperteUltimoTurno";
    private static final String TYPE_CARD_KEY = "TypeCard";
    private static final String SPEED_GAME_KEY = "SpeedGame";
    private static final String STATE_SIGN_GOOGLE_KEY = "StateSignGoogle";
    private static final String VIBRATION_KEY = "Vibration";
    private static final String MUSIC_KEY = "Music";
    private static final String SOUND_KEY = "Sound";
    private static final String NOTIFICATION_KEY = "Notification";
    /**
     * This preference exists only in the settings_with_push_notification layout, which onCreate
     * loads on TIRAMISU and later.
     */
    private static final String PUSH_NOTIFICATION_MANAGER_KEY = "PushNotificationManager";
    /**
     * A stored one-shot flag. onResume reads it, and when it is true the method clears it and
     * skips the Google Play category refresh for that resume only.
     */
    private static final String PUSH_NOTIFICATION_MANAGER_DIALOG_VISUALIZZATO_SETTING_FLAG = "pushNotificationManagerDialogVisualizzatoSettingFlag";

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // PREFERENCE
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static ListPreference typeScorePreference;
    /**
     * These Preference references are static, so they point at the views of the most recently
     * created SettingsActivity. onResume and the listener dereference them without null checks.
     */
    public static ListPreference typeCardPreference;
    public static CheckBoxPreference napolaPreference;
    public static CheckBoxPreference tenBeautifulPreference;
    public static CheckBoxPreference aceTakesAllPreference;
    public static CheckBoxPreference ridPreference;
    public static CheckBoxPreference carteScoperteUltimoTurnoPreference;

    public static CheckBoxPreference vibrationPreference;
    public static CheckBoxPreference musicPreference;
    public static CheckBoxPreference soundPreference;
    public static CheckBoxPreference notificationPreference;

    /**
     * Found by the literal key "GooglePlayGamesPreferenceCategory" rather than a constant. It is
     * handed to the sign-in preference so that preference can disable it on sign-out.
     */
    public static PreferenceCategory googlePlayGamesCategory;
    public static SeekBarDialogPreference speedGamePreference;
    public static StateSignGoogleDialogPreference stateSignGooglePreference;
    public static PushNotificationDialogPreference pushNotificationPreference;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // VALUE PREFERENCE
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static String  typeScoreDefault;
    /**
     * Holds the score-type list value, which is stored as a string and converted with
     * Byte.parseByte in both initSettings and the listener.
     */
    public static byte scoreType;

    public static boolean napolaDefault;
    public static boolean napola;

    public static boolean tenBeautifulDefault;
    public static boolean tenBeautiful;

    public static boolean aceTakesAllDefault;
    public static boolean aceTakesAll;

    public static boolean ridDefault;
    public static boolean rid;

    public static boolean carteScoperteDefault;
    public static boolean carteScoperteUltimoTurno;

    public static String typeCardDefault;
    public static String typeCard;

    /**
     * Both hold AppInitializer's default speed until initSettings reads the stored speed.
     */
    public static int speedDefault = AppInitializer.DEFAULT_SPEED;
    public static int speedGame = AppInitializer.DEFAULT_SPEED;
    /**
     * Not read from preferences: initSettings and the sign-in branch of the listener take it live
     * from GoogleGameManager.isSignedIn.
     */
    public static boolean signedInGoogle;

    public static boolean notificationDefault;
    public static boolean notification;

    public static boolean vibrationDefault;
    public static boolean vibration;

    public static boolean musicDefault;
    public static boolean music;

    public static boolean soundDefault;
    public static boolean sound;

    /**
     * Set from MainActivity.notificationsEnabled in initSettings, and from the system notification
     * setting when the push key changes.
     */
    public static boolean pushNotificationEnabled;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // class variable
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean exitPending = false;

    /**
     * Created in the deck-reload task's onPreExecute and dismissed in its onPostExecute. The
     * static accessors below are how that anonymous task reaches it.
     */
    public ProgressDialog progressDialog;

    /**
     * Built in onCreate, and shown only by onBackPressed while exitPending is set.
     */
    public ExitDialog exitDialog;

    /**
     * Plain accessor pair used by the deck-reload AsyncTask. It takes the activity explicitly
     * instead of touching the field directly.
     */
    public static ProgressDialog getProgressDialog( SettingsActivity a ) {
        return a.progressDialog;
    }

    public static void setProgressDialog( SettingsActivity a, ProgressDialog progressDialog ) {
        a.progressDialog = progressDialog;
    }

    /**
     * Fills every static value field from settings. Each default is fixed here (false for the rule
     * flags, true for vibration, music, sound and notification, resource strings for score and
     * deck) and saved in its *Default field, because onResume and the listener fall back to those
     * fields. The whole body shares one try block. For example, if the stored TypeScore fails to
     * parse, the exception stops the method there and every field after scoreType keeps its
     * previous value.
     */
    public static void initSettings( SharedPreferences settings ) {
        try {
            // The resource strings for the defaults come from the application context, so
            // CustomApplication must already hold one when this runs.
            Resources res = CustomApplication.getAppContext().getResources();

            typeScoreDefault= res.getString(R.string.type_score_low);
            // The default is the type_score_low resource string, so that string must itself parse
            // as a byte.
            scoreType = Byte.parseByte( settings.getString( TYPE_SCORE_KEY, typeScoreDefault ) ); //  low

            napolaDefault = false;
            napola        = settings.getBoolean(NAPOLA_KEY, napolaDefault);

            tenBeautifulDefault = false;
            tenBeautiful        = settings.getBoolean(TEN_BEAUTIFUL_KEY, tenBeautifulDefault);

            aceTakesAllDefault = false;
            aceTakesAll        = settings.getBoolean(ACE_TAKES_ALL_KEY, aceTakesAllDefault);

            ridDefault = false;
            rid        = settings.getBoolean(RID_KEY, ridDefault);

            carteScoperteDefault      = false;
            carteScoperteUltimoTurno  = settings.getBoolean(CARTE_SCOPERTE_ULTIMO_TURNO_KEY, carteScoperteDefault);

            typeCardDefault= res.getString(R.string.type_card_napoletane);
            typeCard = settings.getString( TYPE_CARD_KEY, typeCardDefault );

            // Replaces the field initializer's AppInitializer.DEFAULT_SPEED with the singleton's
            // getDefaultSpeed value before the stored speed is read.
            speedDefault      = AppInitializer.getInstance().getDefaultSpeed();
            speedGame         = settings.getInt(SPEED_GAME_KEY, speedDefault );
            signedInGoogle    = GoogleGameManager.getInstance().isSignedIn();

            vibrationDefault      = true;
            vibration             = settings.getBoolean(VIBRATION_KEY, vibrationDefault);

            musicDefault      = true;
            music             = settings.getBoolean(MUSIC_KEY, musicDefault);

            soundDefault      = true;
            sound             = settings.getBoolean(SOUND_KEY, soundDefault);

            notificationDefault      = true;
            notification             = settings.getBoolean(NOTIFICATION_KEY, notificationDefault);

            // The push-notification flag is refreshed only while a MainActivity is registered.
            // Otherwise it keeps whatever value it held before.
            MainActivity mainActivity = CustomApplication.getMainActivity();
            if( mainActivity != null) {
                pushNotificationEnabled = mainActivity.notificationsEnabled();
            }
        }
        catch(Exception excp ) {
            // Only a fixed message is logged, and the exception itself is not, so a failure here
            // leaves just this line as a trace.
            Log.e("ScopaConAccuso", "Exception SettingsActivity initSettings");
        }
        return;
    }

    public static boolean isNotificationEnabled() { return notification;}

    /**
     * From API 24 (N) onward the answer comes from NotificationManager.areNotificationsEnabled,
     * and a missing manager counts as disabled. On older versions the method always returns true.
     */
    public final boolean areSystemNotificationsEnabled() {
        boolean notificationsEnabled = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationsEnabled = (nm != null) && nm.areNotificationsEnabled();
        }
        return notificationsEnabled;
    }

    //////////////////////////////////////////////////////////////////////
    // Activity Method
    //////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // The flag is used up on the first back press after a rule change: that press shows
        // exitDialog, or does nothing if it is already showing. The press after that finishes
        // normally through super.
        if( exitPending ) {
            exitPending = false;
            if (!exitDialog.isShowing()) {
                exitDialog.show();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // On TIRAMISU and later the layout that adds the push-notification entry is loaded
        // instead. Every other preference found below must exist in both XML files.
        int layout = R.xml.settings;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            layout = R.xml.settings_with_push_notification;
        }
        addPreferencesFromResource(layout);
        
        // Each cast must match the element type declared in the XML, or onCreate throws
        // ClassCastException. stateSignGooglePreference is dereferenced just below, so it must be
        // present.
        typeScorePreference      = (ListPreference) getPreferenceScreen().findPreference(TYPE_SCORE_KEY);
        typeCardPreference       = (ListPreference) getPreferenceScreen().findPreference(TYPE_CARD_KEY);
        speedGamePreference      = (SeekBarDialogPreference) getPreferenceScreen().findPreference(SPEED_GAME_KEY);
        stateSignGooglePreference = (StateSignGoogleDialogPreference) getPreferenceScreen().findPreference(STATE_SIGN_GOOGLE_KEY);
        napolaPreference         = (CheckBoxPreference) getPreferenceScreen().findPreference(NAPOLA_KEY);
        tenBeautifulPreference   = (CheckBoxPreference) getPreferenceScreen().findPreference(TEN_BEAUTIFUL_KEY);
        aceTakesAllPreference    = (CheckBoxPreference) getPreferenceScreen().findPreference(ACE_TAKES_ALL_KEY);
        ridPreference            = (CheckBoxPreference) getPreferenceScreen().findPreference(RID_KEY);
        carteScoperteUltimoTurnoPreference  = (CheckBoxPreference) getPreferenceScreen().findPreference(CARTE_SCOPERTE_ULTIMO_TURNO_KEY);
        vibrationPreference      = (CheckBoxPreference) getPreferenceScreen().findPreference(VIBRATION_KEY);
        musicPreference          = (CheckBoxPreference) getPreferenceScreen().findPreference(MUSIC_KEY);
        soundPreference          = (CheckBoxPreference) getPreferenceScreen().findPreference(SOUND_KEY);
        notificationPreference   = (CheckBoxPreference) getPreferenceScreen().findPreference(NOTIFICATION_KEY);

        googlePlayGamesCategory = (PreferenceCategory) getPreferenceScreen().findPreference("GooglePlayGamesPreferenceCategory");
        // Gives the sign-out dialog the category it greys out after a confirmed sign-out.
        stateSignGooglePreference.setGooglePlayCategory(googlePlayGamesCategory);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            // The lookup may still return null, which is logged and then checked. On older
            // versions the field is set to null, so onResume and the listener skip the push
            // summary.
            pushNotificationPreference = (PushNotificationDialogPreference)getPreferenceScreen().findPreference(PUSH_NOTIFICATION_MANAGER_KEY);
            AppLog.log("SettingsActivity onCreate pushNotificationDialogPreference != null: " + (pushNotificationPreference!=null) );
            if( pushNotificationPreference != null ) {
                // Lets the push-notification dialog reach this activity.
                pushNotificationPreference.setSettingsActivity(this);
            }
        }
        else {
            pushNotificationPreference = null;
        }

        // Keeps the display awake for as long as the settings window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        exitDialog = new ExitDialog( this );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration at the end of onResume, so preference writes made while the
        // screen is not in the foreground never reach onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences( this ).unregisterOnSharedPreferenceChangeListener( this );
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();

        int speed;
        boolean isPushNotificationManagerShowed;
        boolean isSignInGoogleGamManager = false;

        // Summaries are read straight from the stored preferences rather than from the static
        // fields. This way they show what is actually persisted, even if a static field fell
        // behind.
        typeScorePreference.setSummary( PreferenceManager.getDefaultSharedPreferences( this ).getString( TYPE_SCORE_KEY, typeScoreDefault ));
        typeCardPreference.setSummary( PreferenceManager.getDefaultSharedPreferences( this ).getString( TYPE_CARD_KEY, typeCardDefault ));
        speed = PreferenceManager.getDefaultSharedPreferences( this ).getInt(SPEED_GAME_KEY, speedDefault);
        // The speed is stored as an int, and Tools.getSpeedLabel turns it into the displayed text.
        speedGamePreference.setSummary( Tools.getSpeedLabel(speed) );

        // When the flag is false, the Google Play category is enabled and selectable only while
        // GoogleGameManager reports a signed-in user, and the sign-in summary follows that state.
        // When the flag is true, the category is left untouched and the flag is reset.
        isPushNotificationManagerShowed = PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( PUSH_NOTIFICATION_MANAGER_DIALOG_VISUALIZZATO_SETTING_FLAG, false );
        if( !isPushNotificationManagerShowed ){
            isSignInGoogleGamManager = GoogleGameManager.getInstance().isSignedIn();
            googlePlayGamesCategory.setEnabled( isSignInGoogleGamManager );
            googlePlayGamesCategory.setSelectable( isSignInGoogleGamManager );
            AppLog.log("SettingsActivity onResume isSignInGoogleGamManager: " + isSignInGoogleGamManager);
            stateSignGooglePreference.setSummary(
                    getResources().getString(
                            isSignInGoogleGamManager ? R.string.label_sign_in : R.string.label_sign_out
                    )
            );
        }
        else {
            // commit writes synchronously, so the re-read on the next line already sees false.
            // That re-read feeds only the log line.
            PreferenceManager.getDefaultSharedPreferences( this ).edit().putBoolean( PUSH_NOTIFICATION_MANAGER_DIALOG_VISUALIZZATO_SETTING_FLAG, false).commit();
            isPushNotificationManagerShowed = PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( PUSH_NOTIFICATION_MANAGER_DIALOG_VISUALIZZATO_SETTING_FLAG, false );
            AppLog.log("SettingsActivity onResume post PUSH_NOTIFICATION_MANAGER_DIALOG_VISUALIZZATO_SETTING_FLAG: " + isPushNotificationManagerShowed);
        }
        if( pushNotificationPreference != null ) {
            // The summary reflects the system-wide notification permission, not a stored
            // preference. It uses the setSummary overload that takes a string resource id.
            pushNotificationPreference.setSummary(areSystemNotificationsEnabled() ? R.string.label_enabled_male : R.string.label_disabled_male);
        }

        // Each checkbox summary picks an enabled or disabled label. The female or male form is
        // chosen per item, and the listener below uses the same form for each item.
        napolaPreference.setSummary(
                getResources().getString( (PreferenceManager.getDefaultSharedPreferences( this )
                                            .getBoolean( NAPOLA_KEY, napolaDefault ) ) ? R.string.label_enabled_female : R.string.label_disabled_female)
        );

        tenBeautifulPreference.setSummary(
                getResources().getString( (PreferenceManager.getDefaultSharedPreferences( this )
                                            .getBoolean( TEN_BEAUTIFUL_KEY, tenBeautifulDefault ) ) ? R.string.label_enabled_male : R.string.label_disabled_male)
        );

        aceTakesAllPreference.setSummary(
                getResources().getString((PreferenceManager.getDefaultSharedPreferences( this )
                                            .getBoolean( ACE_TAKES_ALL_KEY, aceTakesAllDefault ) ) ? R.string.label_enabled_male : R.string.label_disabled_male)
        );

        ridPreference.setSummary(
                getResources().getString( (PreferenceManager.getDefaultSharedPreferences( this )
                                            .getBoolean( RID_KEY, ridDefault ) ) ? R.string.label_enabled_male : R.string.label_disabled_male)
        );

        carteScoperteUltimoTurnoPreference.setSummary(
                getResources().getString((PreferenceManager.getDefaultSharedPreferences( this )
                                            .getBoolean( CARTE_SCOPERTE_ULTIMO_TURNO_KEY, carteScoperteDefault ) ) ? R.string.label_enabled_male : R.string.label_disabled_male)
        );

        vibrationPreference.setSummary(
                getResources().getString((PreferenceManager.getDefaultSharedPreferences( this )
                                            .getBoolean( VIBRATION_KEY, vibrationDefault ) ) ? R.string.label_enabled_female : R.string.label_disabled_female)
        );

        musicPreference.setSummary(
                getResources().getString((PreferenceManager.getDefaultSharedPreferences( this )
                                            .getBoolean( MUSIC_KEY, musicDefault ) ) ? R.string.label_enabled_male : R.string.label_disabled_male)
        );

        soundPreference.setSummary(
                getResources().getString((PreferenceManager.getDefaultSharedPreferences( this )
                                            .getBoolean( SOUND_KEY, soundDefault ) ) ? R.string.label_enabled_male : R.string.label_disabled_male)
        );

        notificationPreference.setSummary(
                getResources().getString((PreferenceManager.getDefaultSharedPreferences( this )
                                            .getBoolean( NOTIFICATION_KEY, notificationDefault ) ) ? R.string.label_enabled_female : R.string.label_disabled_female)
        );


        // Registered last, after the summaries are set. onPause removes this registration.
        PreferenceManager.getDefaultSharedPreferences( this ).registerOnSharedPreferenceChangeListener( this );

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    
    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String inKey ) {
        String stringKey;
        // Read once per change. Every rule key (score type, Napola, Ten Beautiful, Ace takes all,
        // Rid, Carte Scoperte) sets exitPending only when isStartOfMatch() returns false. Deck,
        // speed, sign-in, audio and notification keys never set it.
        boolean prevGameStarted = CardGameManager.getInstance().getStateGame().isStartOfMatch();

        // Only one branch runs per change. Keys that match none of the constants, such as the push
        // dialog flag, fall through and are ignored.
        if( inKey.equalsIgnoreCase(TYPE_SCORE_KEY) ) {
            stringKey = sharedPreferences.getString( inKey, typeScoreDefault );
            // The stored string is parsed again here rather than reusing stringKey. The unparsed
            // string becomes the summary.
            scoreType = Byte.parseByte( sharedPreferences.getString( inKey, typeScoreDefault ) );
            typeScorePreference.setSummary( stringKey );
            if( !prevGameStarted ) {
                exitPending = true;
            }
        }
        else if( inKey.equalsIgnoreCase(NAPOLA_KEY) ) {
            napola = sharedPreferences.getBoolean( inKey, napolaDefault );
            napolaPreference.setSummary(
                    getResources().getString(
                            napola ? R.string.label_enabled_female : R.string.label_disabled_female
                    )
            );
            if( !prevGameStarted ) {
                exitPending = true;
            }
        }
        else if( inKey.equalsIgnoreCase(TEN_BEAUTIFUL_KEY) ) {
            tenBeautiful = sharedPreferences.getBoolean( inKey, tenBeautifulDefault );
            tenBeautifulPreference.setSummary(
                    getResources().getString(
                            tenBeautiful ? R.string.label_enabled_male : R.string.label_disabled_male
                    )
            );
            if( !prevGameStarted ) {
                exitPending = true;
            }
        }
        else if( inKey.equalsIgnoreCase(ACE_TAKES_ALL_KEY) ) {
            aceTakesAll = sharedPreferences.getBoolean(inKey, aceTakesAllDefault);
            aceTakesAllPreference.setSummary(
                    getResources().getString(
                            aceTakesAll ? R.string.label_enabled_male : R.string.label_disabled_male
                    )
            );
            // Enforces that the two rules are exclusive. Unchecking Rid persists false, and when
            // Rid was on, that write calls this listener again with RID_KEY. Example: Rid on, the
            // user ticks Ace takes all, so aceTakesAll becomes true, Rid is unchecked, and the
            // nested call sets rid false and updates its summary. Because rid is now false, the
            // nested call does not touch Ace takes all, so the recursion stops after one step.
            if( aceTakesAll ) {
                ridPreference.setChecked( false );
            }
            if( !prevGameStarted ) {
                exitPending = true;
            }
        }
        else if( inKey.equalsIgnoreCase(RID_KEY) ) {
            rid = sharedPreferences.getBoolean(inKey, ridDefault);
            ridPreference.setSummary(
                    getResources().getString(
                            rid ? R.string.label_enabled_male : R.string.label_disabled_male
                    )
            );
            // Mirror of the Ace-takes-all branch: turning Rid on unchecks Ace takes all, which
            // reenters this listener once for that key.
            if( rid ) {
                aceTakesAllPreference.setChecked( false );
            }
            if( !prevGameStarted ) {
                exitPending = true;
            }
        }
        else if( inKey.equalsIgnoreCase(CARTE_SCOPERTE_ULTIMO_TURNO_KEY) ) {
            carteScoperteUltimoTurno = sharedPreferences.getBoolean(inKey, carteScoperteDefault);
            carteScoperteUltimoTurnoPreference.setSummary(
                    getResources().getString(
                            carteScoperteUltimoTurno ? R.string.label_enabled_male : R.string.label_disabled_male
                    )
            );
            if( !prevGameStarted ) {
                exitPending = true;
            }
        }
        else if( inKey.equalsIgnoreCase(TYPE_CARD_KEY) ) {
            // The new deck name is stored in the static field first, because the task's
            // onPostExecute passes typeCard to MainActivity after the reload.
            typeCard = sharedPreferences.getString( inKey, typeCardDefault );
            typeCardPreference.setSummary( typeCard );
            // reload the card deck in background while a progress dialog is shown
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the UI thread after the reload. The board takes the new deck type
                    // when a MainActivity is current, and the dialog is dismissed last.
                    if( getApplication() != null ) {
                        MainActivity mainActivity = CustomApplication.getMainActivity();
                        if( mainActivity != null ) {
                            mainActivity.changeDeckType( typeCard );
                        }
                    }
                    if( getProgressDialog( SettingsActivity.this) != null ) {
                        getProgressDialog( SettingsActivity.this).dismiss();
                    }
                }

                @Override
                protected void onPreExecute() {
                    // A fresh non-cancelable, indeterminate dialog replaces any earlier reference,
                    // so the user cannot interact until the background reload finishes.
                    setProgressDialog( SettingsActivity.this, new ProgressDialog( SettingsActivity.this ));
                    getProgressDialog( SettingsActivity.this).setTitle("Cambio mazzo di carte");
                    getProgressDialog( SettingsActivity.this).setMessage("Attendere prego...");
                    getProgressDialog( SettingsActivity.this).setCancelable(false);
                    getProgressDialog( SettingsActivity.this).setIndeterminate( true );
                    getProgressDialog( SettingsActivity.this).show();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // Runs off the UI thread. BitmapManager reads the deck choice from preferences
                    // itself, and the new TypeCard value is already persisted because this
                    // listener fires after the write.
                    BitmapManager.loadBitmapsFromPreferences();

                    return null;
                }
            }.execute( (Void) null );
        }
        else if( inKey.equalsIgnoreCase(SPEED_GAME_KEY) ) {
            // The speed is taken from the SeekBar preference's current value, not from
            // sharedPreferences.
            speedGame = speedGamePreference.getValue();
            speedGamePreference.setSummary( Tools.getSpeedLabel( speedGamePreference.getValue() ) );
        }
        else if( inKey.equalsIgnoreCase(STATE_SIGN_GOOGLE_KEY) ) {
            // As with the static field, the sign-in state is queried live instead of read from the
            // changed preference.
            signedInGoogle = GoogleGameManager.getInstance().isSignedIn();
            stateSignGooglePreference.setSummary(
                    getResources().getString(
                            signedInGoogle ? R.string.label_sign_in : R.string.label_sign_out
                    )
            );
        }
        else if( inKey.equalsIgnoreCase(VIBRATION_KEY) ) {
            vibration = sharedPreferences.getBoolean(inKey, vibrationDefault);
            vibrationPreference.setSummary(
                    getResources().getString(
                            vibration ? R.string.label_enabled_female : R.string.label_disabled_female
                    )
            );
        }
        else if( inKey.equalsIgnoreCase(MUSIC_KEY) ) {
            music = sharedPreferences.getBoolean(inKey, musicDefault);
            musicPreference.setSummary(
                    getResources().getString(
                            music ? R.string.label_enabled_male : R.string.label_disabled_male
                    )
            );
        }
        else if( inKey.equalsIgnoreCase(SOUND_KEY) ) {
            sound = sharedPreferences.getBoolean(inKey, soundDefault);
            soundPreference.setSummary(
                    getResources().getString(
                            sound ? R.string.label_enabled_male : R.string.label_disabled_male
                    )
            );
        }
        else if( inKey.equalsIgnoreCase(NOTIFICATION_KEY) ) {
            notification = sharedPreferences.getBoolean(inKey, notificationDefault);
            notificationPreference.setSummary(
                    getResources().getString(
                            notification ? R.string.label_enabled_female : R.string.label_disabled_female
                    )
            );
            // Toggling in-game notifications also registers or removes the user's online presence
            // through GoogleGameManager, tagged with the caller name "SettingsActivity".
            if( notification )
                GoogleGameManager.getInstance().updateUserOnline("SettingsActivity");
            else
                GoogleGameManager.getInstance().removeUserOnline("SettingsActivity");
        }
        else if( inKey.equalsIgnoreCase(PUSH_NOTIFICATION_MANAGER_KEY) ) {
            if( pushNotificationPreference != null ) {
                // Both the flag and the summary come from the system setting, queried twice, not
                // from the stored value. On versions below TIRAMISU the preference is null and
                // this branch does nothing.
                pushNotificationEnabled = areSystemNotificationsEnabled();
                pushNotificationPreference.setSummary(areSystemNotificationsEnabled() ? R.string.label_enabled_male : R.string.label_disabled_male);
            }
        }
        return;
    }
}
