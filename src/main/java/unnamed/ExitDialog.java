package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.MainActivity;

/**
 * Asked by SettingsActivity on the first Back after a match rule changed. Si leaves the settings
 * and has MainActivity start a new match with the new rules; No stays in the settings, and the
 * rules apply from the next match.
 */
public class ExitDialog extends AlertDialog {

    public ExitDialog(final Activity activity) {
        super(activity);
        setTitle("Regole di gioco cambiate");
        setMessage("Le nuove regole valgono per una nuova partita. Vuoi uscire e iniziare una nuova partita?");
        setButton(BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLog.log("ExitDialog Si: new match with the new rules");
                MainActivity mainActivity = CustomApplication.getMainActivity();
                if( mainActivity != null ) {
                    mainActivity.requestNewMatch();
                }
                activity.finish();
            }
        });
        setButton(BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }
}
