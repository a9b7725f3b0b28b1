/*
 * Shows the player a dialog for choosing which capture a played card makes. Each choice is a
 * tappable row of card images, with text used when the deck has no bitmap for a card. The row's
 * index goes to MainActivity.onPresaSelected together with the played card's seed and symbol. The
 * dialog cannot be cancelled, so a capture must be picked.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.dt.scopaconaccuso.ui.MainActivity;
import it.dt.scopaconaccuso.ui.R;
import it.dt.scopaconaccuso.ui.fragment.BoardGameFragment;

import java.util.List;

/**
 * The choice among several captures of a played card: one row of card images per capture, in the
 * order CardGameManager lists them. The tapped row goes back to MainActivity as its index.
 */
public class PreseListDialog {
    public Context context;
    public MainActivity mainActivity;
    public String deckType;
    public AlertDialog dialog;

    public PreseListDialog(Context context, MainActivity mainActivity, String deckType) {
        this.context = context;
        this.mainActivity = mainActivity;
        this.deckType = deckType;
    }

    /**
     * Takes effect at the next showCards; rows already on screen keep their images.
     */
    public void setDeckType(String deckType) {
        this.deckType = deckType;
    }

    /**
     * options holds one list of board card views per capture; the dialog stays until one is chosen.
     */
    public void showCards(final BoardGameFragment.CardView played, List options) {
        // Closes any dialog left from an earlier call, so only one choice is on screen and the
        // field holds the newest.
        dismiss();
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < options.size(); i++) {
            // Copied into a final local so each row's listener reports its own position: the first
            // row sends 0, the second 1.
            final int index = i;
            LinearLayout row = new LinearLayout(context);
            row.setPadding(16, 16, 16, 16);
            for (Object option : (List) options.get(i)) {
                BoardGameFragment.CardView card = (BoardGameFragment.CardView) option;
                Bitmap bitmap = BitmapManager.getCardBitmap(card.getSeed(), card.getSymbol(), deckType);
                if (bitmap != null) {
                    ImageView image = new ImageView(context);
                    image.setImageBitmap(bitmap);
                    row.addView(image);
                } else {
                    // Without a bitmap for this deck, the card shows as text: its symbol followed
                    // by the seed printed as a character.
                    TextView text = new TextView(context);
                    text.setText(card.getSymbol() + "" + (char) card.getSeed() + " ");
                    row.addView(text);
                }
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissed before reporting, so the dialog is gone by the time MainActivity
                    // handles the choice.
                    dismiss();
                    mainActivity.onPresaSelected(played.getSeed(), played.getSymbol(), index);
                }
            });
            rows.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        // Not cancelable, so neither Back nor an outside tap closes it without a choice; the
        // ScrollView keeps a long list of captures reachable.
        dialog = new AlertDialog.Builder(context).setTitle(R.string.main_scegli_presa).setView(scroll).setCancelable(false).show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // Cleared even when the dialog was already hidden, so a later dismiss or showCards finds
        // nothing to close.
        dialog = null;
    }
}
