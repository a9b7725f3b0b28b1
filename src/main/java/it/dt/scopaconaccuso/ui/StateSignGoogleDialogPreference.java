package it.dt.scopaconaccuso.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

import unnamed.GoogleGameManager;

// come utilizzare DialogPreference
//  - associare una classe che estende DialogPreference
//  - classe che estende DialogPreference di default il dialog sara visibile ed è predisposto per gestire i pulsanti

// classe che estende DialogPreference implementare il metodo onDialogClosed con argomento positiveResult (boolean)
//    * il metodo onDialogClosed viene chiamato quando si chiude il dialog
//    * l'argomento positiveResult identifica il pulsante cliccato quindi e possibile agire a seconda del pulsante cliccato



public class StateSignGoogleDialogPreference extends DialogPreference {
    ////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////////
    public PreferenceCategory googlePlayCategory;
    public StateSignGoogleDialogPreference(Context context) { this(context,null); }

    /**
     * Uses a custom dialog layout with Si/No buttons and no icon. googlePlayCategory stays null
     * until SettingsActivity sets it.
     */
    public StateSignGoogleDialogPreference(Context context, AttributeSet attrs ){
        super(context,attrs);
        googlePlayCategory = null;
        setDialogLayoutResource(R.layout.preference_sign_google_dialog);
        setPositiveButtonText("Si");
        setNegativeButtonText("No");
        setDialogIcon(null);
    }

    public void setGooglePlayCategory( PreferenceCategory googlePlayCategory ) {
        this.googlePlayCategory = googlePlayCategory;
    }

    /**
     * Nothing is read from storage. SettingsActivity sets the summary from GoogleGameManager.
     */
    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue ) {
        return;
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        return;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // L'onDialogClosed è chiamato quando il dialogo viene chiuso e contiene l'argomento positiveResult che è TRUE se il positiva Button è stato
        // premuto altrimenti FALSE. Idealmente il valore da restituire deve essere passato all'oggetto Preference
        if( positiveResult ) {

            // esegui il logout di google api
            // On Si, a current MainActivity resets its login state; without one, the sign-out goes
            // straight to GoogleGameManager. Either way the category is disabled and the summary
            // shows signed out. On No, nothing changes.
            MainActivity mainActivity = CustomApplication.getMainActivity();
            if( mainActivity != null ) {
                mainActivity.resetLoginState();
            }
            else {
                GoogleGameManager.getInstance().signOut();
            }
            if( googlePlayCategory != null ) {
                googlePlayCategory.setEnabled(false);
                googlePlayCategory.setSelectable(false);
            }
            setSummary(getContext().getResources().getString(R.string.label_sign_out));
        }
        return;
    }

    /**
     * The default value is always FALSE.
     */
    @Override
    public Object onGetDefaultValue( TypedArray a, int index ) {
        return Boolean.FALSE;
    }

    @Override
    public void onRestoreInstanceState( Parcelable state ) {
        super.onRestoreInstanceState(state);
        return;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }
}
