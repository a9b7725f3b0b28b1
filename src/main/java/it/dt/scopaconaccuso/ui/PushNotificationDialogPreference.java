package it.dt.scopaconaccuso.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;

import unnamed.AppLog;

/**
 * Lets the user grant the notification permission (API 33 and up) the first time, afterwards
 * change it in the system's notification screen of the app. SettingsActivity sets the summary
 * from the system state.
 */
public class PushNotificationDialogPreference extends DialogPreference {
    private static final String PUSH_NOTIFICATION_MANAGER_DIALOG_VISUALIZZATO_SETTING_FLAG = "pushNotificationManagerDialogVisualizzatoSettingFlag";
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 1033;

    private SettingsActivity settingsActivity;

    public PushNotificationDialogPreference(Context context) { this(context, null); }

    public PushNotificationDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText("Si");
        setNegativeButtonText("No");
        setDialogIcon(null);
    }

    public void setSettingsActivity(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if( !positiveResult || settingsActivity == null ) {
            return;
        }
        // The screen is left for a system one: the next onResume of SettingsActivity sees the
        // flag, clears it and skips the Google sign-in refresh.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean(PUSH_NOTIFICATION_MANAGER_DIALOG_VISUALIZZATO_SETTING_FLAG, true).commit();
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && settingsActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !getPersistedBoolean(false) ) {
            // Asked once only: the stored true sends a refused permission to the system screen.
            AppLog.log("PushNotificationDialogPreference requestPermissions POST_NOTIFICATIONS");
            persistBoolean(true);
            settingsActivity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_POST_NOTIFICATIONS);
        }
        else {
            AppLog.log("PushNotificationDialogPreference open ACTION_APP_NOTIFICATION_SETTINGS");
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, settingsActivity.getPackageName());
            settingsActivity.startActivity(intent);
        }
    }
}
