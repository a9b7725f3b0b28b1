/*
 * Drives the card board of the game screen. It builds one view per card (four seeds, ten symbols
 * each), plus card-back placeholders and a deck image, places them from the game state, and
 * animates dealing, playing, capturing, accuse reveals and the scopa effect. Positions come from
 * BoardScale slot coordinates, given as a group and an index, and from the shared CardTable, which
 * records which cards lie on the table. Control passes along animation-end callbacks.
 * layoutCardsOnTable hands off to nextCardToPlay, which either deals card by card through
 * distributeCardFromDeck and animateCardFromDeck or passes the turn to mainActivity. A played card
 * goes through animateSelectedCard to a table drop, a capture or a choice dialog; the drop and
 * capture paths end in animatePlayerCards with endOfPlay set, which calls nextCardToPlay again.
 * The busy flag is held while such a chain runs and makes onClick ignore taps, and onCreateView
 * must have built the views before any other method here is called.
 */
package it.dt.scopaconaccuso.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.images.ImageManager;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.CustomButton;
import it.dt.scopaconaccuso.ui.CustomTextView;
import it.dt.scopaconaccuso.ui.MainActivity;
import it.dt.scopaconaccuso.ui.R;
import it.dt.scopaconaccuso.ui.SettingsActivity;

import java.util.Comparator;
import java.util.List;

import unnamed.AnalyticsTracker;
import unnamed.AppInitializer;
import unnamed.AppLog;
import unnamed.BitmapManager;
import unnamed.BoardScale;
import unnamed.ButtonClickListener;
import unnamed.CardGameManager;
import unnamed.GoogleGameManager;
import unnamed.PlayerPosition;
import unnamed.PreseListDialog;

/**
 * onClick(View) is registered by layoutCardsOnTable on the position-1 card views, so taps on those
 * cards arrive here. The anonymous listeners below read fields when their callbacks fire, not when
 * they are registered. A field replaced in between, as onCreateView does with the placeholder
 * arrays, is therefore the one they see.
 */
public class BoardGameFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Extra width that layoutCardsOnTable adds on each side of the board together with
     * topCardHeight. With topCardHeight 120, the board grows by (120 + 10) * 2 = 260 pixels in
     * width.
     */
    public int cardSize = 10;
    /**
     * Deck name passed to BitmapManager.getCardBitmap for every card face. onCreateView reads it
     * from the TIPO_MAZZO_DI_CARTE argument. changeDeckType replaces it only with a trimmed value
     * that is non-blank and differs from the current one.
     */
    public String deckType = "";

    /**
     * Parent of every card, placeholder and deck view created in code. onDestroyView removes all
     * of its children.
     */
    public RelativeLayout boardLayout;

    /**
     * Visible only while animateScopa runs. Its layout listeners centre it horizontally on the
     * board at the height of table slot 0.
     */
    public ImageView scopaImage;
    /**
     * Countdown box that turnTimer shows in the last seconds of a multiplayer turn. It is hidden
     * again by onFinish, by animatePlayerCards and by each board rebuild.
     */
    public LinearLayout autoPlayLayout;
    public CustomTextView autoPlayText;

    /**
     * Card back that stands in for the deck. When a position-0 card is dealt, this image flies to
     * row 3 instead of the card itself and then jumps back to the dealer's slot.
     */
    public ImageView deckImage;

    /**
     * Seven cards of seed 99 with symbols 1 to 7. onCreateView creates them and changeDeckType
     * updates their images for a new deck.
     */
    public CardView[] initialCards = new CardView[7];

    // Cards indexed by seed (100, 99, 98, 115) and by symbol - 1
    public CardView[] diamondCards = new CardView[10];
    public CardView[] cupCards = new CardView[10];
    public CardView[] swordCards = new CardView[10];
    public CardView[] clubCards = new CardView[10];

    public final int pauseMillis = 500;

    /**
     * Card backs on row 3, one per slot of a hand, shown for the position-0 cards of the current
     * turn. onCreateView replaces this array with freshly created views, so its three entries
     * exist only after that call.
     */
    public ImageView[] userPlaceholders = new ImageView[3];
    public ImageView[] middlePlaceholders = new ImageView[3];
    public ImageView[] extraPlaceholders = new ImageView[4];
    public ImageView[] topPlaceholders = new ImageView[3];
    public ImageView[] bottomPlaceholders = new ImageView[3];

    /**
     * Holds the in-game cards whose position is 0. layoutCardsOnTable clears all 18 entries and
     * refills them from mainActivity's bouquet on every rebuild.
     */
    public CardView[][] userCards;     //[turno di gioco][ordinamento carta]
    /**
     * Same layout for the position-1 cards. These get this fragment as click listener. onClick
     * sets an entry to null when its card is played, so a null entry in the current row means that
     * card has left the hand.
     */
    public CardView[][] opponentCards; //[turno di gioco][ordinamento carta]
    /**
     * Up to four position-2 cards dealt on turn 1, indexed by slot minus one.
     * distributeCardFromDeck deals them first, when dealCounter is 10 down to 7.
     */
    public CardView[] tableCards;

    /**
     * Orders card views by symbol, with nulls last; see CardComparator below.
     */
    public final CardComparator cardComparator = new CardComparator();

    public MainActivity mainActivity;

    public CustomTextView userNameText;
    public TextView userLevelText;
    public CustomTextView opponentNameText;
    public TextView opponentLevelText;
    public CustomButton gameInfoButton;
    public LinearLayout userInfoLayout;
    public LinearLayout opponentInfoLayout;
    public ImageView userPhoto;
    public ImageView opponentPhoto;
    public View userTurnIndicator;
    public View opponentTurnIndicator;
    public LinearLayout userScoreLayout;
    public LinearLayout opponentScoreLayout;
    public LinearLayout userScopeLayout;
    public LinearLayout opponentScopeLayout;
    public TextView userScoreText;
    public TextView opponentScoreText;
    public TextView userScopeText;
    public TextView opponentScopeText;
    public FrameLayout userLevelFrame;
    public FrameLayout opponentLevelFrame;
    /**
     * Turn length shown in both countdown texts as whole seconds: 20000 ms is written as " 20"
     * when the board is rebuilt.
     */
    public int countdownMillis = 20000;
    public CustomTextView bottomCountdownText;
    public CustomTextView countdownTopText;
    public CustomTextView gameModeText;
    public CustomTextView waitingSpotText;
    public int extraCounter = 0;

    /**
     * Ten-second multiplayer turn timer built in onCreateView. setBottomPlayerClickable(true)
     * starts it, and onClick cancels it as soon as a card is tapped or picked automatically.
     */
    public CountDownTimer turnTimer;
    public CountDownTimer cardTimer;
    public CountDownTimer pauseTimer;
    public CountDownTimer delayTimer;
    /**
     * XML animations used by animateScopa when timing does not ask for object animators. The end
     * of the first one starts the second.
     */
    public Animation scopaOneAnimation;
    public Animation scopaDueAnimation;
    /**
     * Set by animateCardFromBankToPlayer to the number of card moves in one capture, then counted
     * down by decrementAnimationCounter. Only the last finished move lets play continue.
     */
    public int pendingAnimations = 0; // contatore animazioni carte totali

    /**
     * Created the first time several captures are possible and reused afterwards. changeDeckType
     * passes it the new deck, and stopTimers dismisses it.
     */
    public PreseListDialog cardListDialog;
    /**
     * The hosting activity, cast in onAttach. It receives numbered events when cards are dealt or
     * played, when the scopa effect starts and when the info button is pressed.
     */
    public ButtonClickListener listener;

    /**
     * True only while the turnTimer timeout picks a card. onFinish sets it before calling onClick,
     * and animateCardAfterSelection clears it after reporting the pick with 0 instead of -1. Each
     * onTick also clears it.
     */
    public boolean autoPlay = false;

    /**
     * turnToast is made anew for each dealing message. bonusToast is made once in onCreateView and
     * reused with new text. onHiddenChanged cancels all three toasts when the fragment is hidden.
     */
    public Toast turnToast = null;
    public Toast resumeToast = null;
    public Toast bonusToast = null;

    public int stageCounter = 0;

    /**
     * Cards still to deal in the current distribution. nextCardToPlay loads it from
     * getCardsToDeal(), and distributeCardFromDeck counts it down. Its value selects the target:
     * 10 to 7 the table, 6 to 4 one hand and 3 to 1 the other.
     */
    public int dealCounter = 10;
    public int extraIndex = 0;

    /**
     * Process-wide CardTable singleton, so every fragment instance works on the same table
     * contents. layoutCardsOnTable clears it before refilling.
     */
    public CardTable tableCardSet = CardTable.getInstance();
    /**
     * Fetched once when the fragment is constructed; methods that read this field keep using that
     * object. layoutCardsOnTable and several flag checks ask CardGameManager for the state again.
     */
    public CardGameManager.StateGame gameState = CardGameManager.getInstance().getStateGame();

    /**
     * Supplies the card, reveal and scale durations, and chooses between object animators and XML
     * animations in animateScopa. layoutCardsOnTable calls reset() on it before each rebuild.
     */
    public AppInitializer timing = AppInitializer.getInstance();

    //--------------------------------------------------------------------------------------------//

    public boolean busy = true;

    private final static String LOG_TAG = "ScopaConAccuso";

    //--------------------------------------------------------------------------------------------//

    public int remainingCards = 3;

    //--------------------------------------------------------------------------------------------//


    public final synchronized void animateHiddenCardsForAccuse(final int position, final MainActivity.TurnState stateToPlay) {
        if(position < 0 && position > 2)
            return;
        // Moves the card back at this slot from row 3 to row 4 over the reveal duration. When the
        // move ends, the placeholder is hidden, snapped back to row 3 for the next hand, and the
        // real card's move to row 7 starts through animateOpponentScopedCard.
        try {
            ImageView cardImage = userPlaceholders[position];
            ObjectAnimator xAnimation = ObjectAnimator.ofFloat(cardImage, "X", BoardScale.getX(4, position));
            ObjectAnimator yAnimation = ObjectAnimator.ofFloat(cardImage, "Y", BoardScale.getY(4, position));
            final AnimatorSet as = new AnimatorSet();
            as.setDuration(timing.getRevealDuration());
            as.playTogether(xAnimation, yAnimation);
            as.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setAnimating(true);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding the placeholder before the zero-duration snap keeps its jump back to
                    // row 3 from being seen.
                    userPlaceholders[position].setVisibility(View.INVISIBLE);
                    ObjectAnimator xAnimation = ObjectAnimator.ofFloat(userPlaceholders[position], "X", BoardScale.getX(3, position));
                    ObjectAnimator yAnimation = ObjectAnimator.ofFloat(userPlaceholders[position], "Y", BoardScale.getY(3, position));
                    final AnimatorSet as = new AnimatorSet();
                    as.setDuration(0);
                    as.playTogether(xAnimation, yAnimation);
                    as.start();
                    animateOpponentScopedCard(position, stateToPlay);
                    setAnimating(false);
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            as.start();
        } catch (Exception e) {
            // A failure here releases busy, because no end callback will be reached to continue
            // the chain.
            busy = false;
            Log.e(LOG_TAG, "Exception BoardGameFragment animazioneCarteCoperteTopPerAccuso");
        }
    }


    /**
     * Switches every card face to another deck. It reapplies the one-shot layout listeners that
     * onCreateView registers, reloads the back image into the placeholders and the deck, and sets
     * each card view's layout size to its new bitmap. Views are reused, not created, so
     * onCreateView must have run first.
     */
    public void changeDeckType(final String deckType) {
        try {
            // Nothing happens when the new name is null, blank, or equal to the current deck after
            // trimming. In that case the existing views keep their images.
            if(deckType != null && !deckType.trim().equals("") && !deckType.trim().equals(this.deckType)) {
                this.deckType = deckType.trim();
            } else
                return;

            if(scopaImage != null) {
                // Each listener removes itself on its first call, so it runs once, after the next
                // layout pass, when getWidth() and getHeight() hold measured sizes. isAlive() is
                // checked because an observer that is no longer alive throws on
                // addOnGlobalLayoutListener.
                final ViewTreeObserver viewTreeObserver = scopaImage.getViewTreeObserver();
                if(viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Centres the image horizontally at the height of table slot 0. With
                            // boardWidth 1000 and an image 200 wide, the left margin is (1000 -
                            // 200) / 2 = 400.
                            scopaImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((RelativeLayout.LayoutParams)scopaImage.getLayoutParams()).leftMargin = (BoardScale.boardWidth - scopaImage.getWidth()) / 2;
                            ((RelativeLayout.LayoutParams)scopaImage.getLayoutParams()).topMargin = tableCardSet.getSlotY((byte)0);
                            scopaImage.requestLayout();
                        }
                    });
                }
            }

            if(userScoreLayout != null) {
                final ViewTreeObserver viewTreeObserver = userScoreLayout.getViewTreeObserver();
                if(viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // Centres the score block in a panel of userPanelWidth. With a
                                // panel of 150 and a block 85 wide, (150 - 85) / 2.0 = 32.5, which
                                // rounds to 33.
                                userScoreLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                ((RelativeLayout.LayoutParams) userScoreLayout.getLayoutParams()).leftMargin = Math.round((BoardScale.userPanelWidth - userScoreLayout.getWidth()) / 2.0F);
                                ((RelativeLayout.LayoutParams) userScoreLayout.getLayoutParams()).topMargin = BoardScale.userAreaTop;
                                userScoreLayout.requestLayout();

                                // The info block goes 5 pixels below the score block. The turn
                                // indicator and the countdown text are placed in the same pass,
                                // from BoardScale values alone.
                                if(userPhoto != null && userInfoLayout != null) {
                                    ((RelativeLayout.LayoutParams) userInfoLayout.getLayoutParams()).topMargin = BoardScale.userAreaTop + 5 + userScoreLayout.getHeight();
                                    userInfoLayout.requestLayout();

                                    ((RelativeLayout.LayoutParams)userTurnIndicator.getLayoutParams()).width = BoardScale.getX(2, 2) - BoardScale.getX(2, 0) + BoardScale.bottomCardWidth;
                                    ((RelativeLayout.LayoutParams)userTurnIndicator.getLayoutParams()).leftMargin = BoardScale.getX(2, 0);
                                    // The indicator sits 2 * cardGap above row 2, unless the
                                    // bottom of row-1 slot 6 reaches below that line; it then goes
                                    // halfway between the two. Y(2,0) 600 and cardGap 10 give 580;
                                    // a card bottom at 590 moves it to (600 - 590) / 2 + 590 =
                                    // 595.
                                    int cardsBottom = BoardScale.getY(1, 6) + BoardScale.bottomCardHeight;
                                    int topMarginUserTurn = BoardScale.getY(2, 0) - BoardScale.cardGap * 2;
                                    if (cardsBottom > topMarginUserTurn)
                                        topMarginUserTurn = (BoardScale.getY(2, 0) - cardsBottom) / 2 + cardsBottom;
                                    ((RelativeLayout.LayoutParams)userTurnIndicator.getLayoutParams()).topMargin = topMarginUserTurn;
                                    // The indicator's width covers the three row-2 slots, from
                                    // X(2,0) to the right edge of the card at X(2,2).
                                    userTurnIndicator.requestLayout();

                                    ((RelativeLayout.LayoutParams)bottomCountdownText.getLayoutParams()).leftMargin = BoardScale.getX(2, 2) + BoardScale.bottomCardWidth + BoardScale.cardGap;
                                    ((RelativeLayout.LayoutParams)bottomCountdownText.getLayoutParams()).topMargin = BoardScale.getY(2, 0) - BoardScale.cardGap * 2;
                                    // The countdown text goes one cardGap to the right of the
                                    // third row-2 slot, at the indicator's default height.
                                    bottomCountdownText.requestLayout();
                                    // The button needs its own measured height, so a nested
                                    // one-shot listener places it. Its bottom edge rests on the
                                    // indicator's top margin, 5 pixels from the left.
                                    ViewTreeObserver viewTreeObserverBottomSegTurnText = gameInfoButton.getViewTreeObserver();
                                    if(viewTreeObserverBottomSegTurnText.isAlive()) {
                                        // The final copy is needed because the anonymous listener
                                        // can capture only effectively final locals.
                                        final int finalTopMarginUserTurn = topMarginUserTurn;
                                        viewTreeObserverBottomSegTurnText.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                try {
                                                    gameInfoButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                    ((RelativeLayout.LayoutParams)gameInfoButton.getLayoutParams()).leftMargin = 5;
                                                    ((RelativeLayout.LayoutParams)gameInfoButton.getLayoutParams()).topMargin = finalTopMarginUserTurn - gameInfoButton.getHeight();
                                                    gameInfoButton.requestLayout();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            if(opponentScoreLayout != null) {
                final ViewTreeObserver viewTreeObserver = opponentScoreLayout.getViewTreeObserver();
                if(viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // The top score block is centred in opponentPanelWidth the same
                                // way, 5 pixels from the top of the board.
                                opponentScoreLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                ((RelativeLayout.LayoutParams)opponentScoreLayout.getLayoutParams()).leftMargin = Math.round((BoardScale.opponentPanelWidth - opponentScoreLayout.getWidth()) / 2.0F);
                                ((RelativeLayout.LayoutParams)opponentScoreLayout.getLayoutParams()).topMargin = 5;
                                opponentScoreLayout.requestLayout();

                                // The info block goes 10 pixels below the score block. The top
                                // indicator spans the three row-3 slots one cardGap below them.
                                // Its countdown text sits one gap to the right of the third slot,
                                // at the same height.
                                if(opponentPhoto != null && opponentInfoLayout != null) {
                                    ((RelativeLayout.LayoutParams)opponentInfoLayout.getLayoutParams()).topMargin = opponentScoreLayout.getHeight() + 10;
                                    opponentPhoto.requestLayout();
                                    opponentInfoLayout.requestLayout();

                                    ((RelativeLayout.LayoutParams)opponentTurnIndicator.getLayoutParams()).width = BoardScale.getX(3, 2) - BoardScale.getX(3, 0) + BoardScale.topCardWidth;
                                    ((RelativeLayout.LayoutParams)opponentTurnIndicator.getLayoutParams()).leftMargin = BoardScale.getX(3, 0);
                                    ((RelativeLayout.LayoutParams)opponentTurnIndicator.getLayoutParams()).topMargin = BoardScale.getY(3, 0) + BoardScale.topCardHeight + BoardScale.cardGap;
                                    opponentTurnIndicator.requestLayout();

                                    ((RelativeLayout.LayoutParams)countdownTopText.getLayoutParams()).leftMargin = BoardScale.getX(3, 2) + BoardScale.topCardWidth + BoardScale.cardGap;
                                    ((RelativeLayout.LayoutParams)countdownTopText.getLayoutParams()).topMargin = BoardScale.getY(3, 0) + BoardScale.topCardHeight + BoardScale.cardGap;
                                    countdownTopText.requestLayout();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            ViewTreeObserver viewTreeObserver = userScopeLayout.getViewTreeObserver();
            if(viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Mirrors the score block at the right edge: boardWidth 1000, panel 150
                        // and a width of 85 give 1000 - 33 - 85 = 882.
                        userScopeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ((RelativeLayout.LayoutParams)userScopeLayout.getLayoutParams()).leftMargin = BoardScale.boardWidth - Math.round((BoardScale.userPanelWidth - userScopeLayout.getWidth()) / 2.0F) - userScopeLayout.getWidth();
                        ((RelativeLayout.LayoutParams)userScopeLayout.getLayoutParams()).topMargin = BoardScale.userAreaTop;
                        userScopeLayout.requestLayout();
                    }
                });
            }
            ViewTreeObserver viewTreeObserverOpponentScope = opponentScopeLayout.getViewTreeObserver();
            if(viewTreeObserverOpponentScope.isAlive()) {
                viewTreeObserverOpponentScope.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The block's bottom lines up with the bottom of the row-7 cards: top
                        // margin = Y(7,0) + bottomCardHeight - its own height.
                        opponentScopeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ((RelativeLayout.LayoutParams) opponentScopeLayout.getLayoutParams()).leftMargin = BoardScale.boardWidth - Math.round((BoardScale.userPanelWidth - userScopeLayout.getWidth()) / 2.0F) - userScopeLayout.getWidth();
                        ((RelativeLayout.LayoutParams) opponentScopeLayout.getLayoutParams()).topMargin = BoardScale.getY(7, 0) + BoardScale.bottomCardHeight - opponentScopeLayout.getHeight();
                        opponentScopeLayout.requestLayout();
                    }
                });
            }

            // The existing placeholders get the new back image, a zero-duration move to their home
            // slots and a layout size equal to the bitmap. No views are added here.
            for (byte i = 0; i < userPlaceholders.length; i++) {
                userPlaceholders[i].setImageBitmap(BitmapManager.backCardBitmap);
                ObjectAnimator xAnimation = ObjectAnimator.ofFloat(userPlaceholders[i], "X", BoardScale.getX(3, i));
                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(userPlaceholders[i], "Y", BoardScale.getY(3, i));
                AnimatorSet as = new AnimatorSet();
                as.setDuration(0);
                as.playTogether(xAnimation, yAnimation);
                as.start();
                ((RelativeLayout.LayoutParams) userPlaceholders[i].getLayoutParams()).width = BitmapManager.backCardBitmap.getWidth();
                ((RelativeLayout.LayoutParams) userPlaceholders[i].getLayoutParams()).height = BitmapManager.backCardBitmap.getHeight();
                userPlaceholders[i].requestLayout();
            }

            // The same reset applies to the row-7 backs, and then to the row-2 backs below.
            for (byte i = 0; i < topPlaceholders.length; i++) {
                topPlaceholders[i].setImageBitmap(BitmapManager.backCardBitmap);
                ObjectAnimator xAnimation = ObjectAnimator.ofFloat(topPlaceholders[i], "X", BoardScale.getX(7, i));
                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(topPlaceholders[i], "Y", BoardScale.getY(7, i));
                AnimatorSet as = new AnimatorSet();
                as.setDuration(0);
                as.playTogether(xAnimation, yAnimation);
                as.start();
                ((RelativeLayout.LayoutParams) topPlaceholders[i].getLayoutParams()).width = BitmapManager.backCardBitmap.getWidth();
                ((RelativeLayout.LayoutParams) topPlaceholders[i].getLayoutParams()).height = BitmapManager.backCardBitmap.getHeight();
                topPlaceholders[i].requestLayout();
            }

            for (byte i = 0; i < bottomPlaceholders.length; i++) {
                bottomPlaceholders[i].setImageBitmap(BitmapManager.backCardBitmap);
                ObjectAnimator xAnimation = ObjectAnimator.ofFloat(bottomPlaceholders[i], "X", BoardScale.getX(2, i));
                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(bottomPlaceholders[i], "Y", BoardScale.getY(2, i));
                AnimatorSet as = new AnimatorSet();
                as.setDuration(0);
                as.playTogether(xAnimation, yAnimation);
                as.start();
                ((RelativeLayout.LayoutParams) bottomPlaceholders[i].getLayoutParams()).width = BitmapManager.backCardBitmap.getWidth();
                ((RelativeLayout.LayoutParams) bottomPlaceholders[i].getLayoutParams()).height = BitmapManager.backCardBitmap.getHeight();
                bottomPlaceholders[i].requestLayout();
            }

            // The deck waits beyond the right edge of the board, deckOffset past boardWidth, until
            // layoutCardsOnTable moves it to the dealer.
            deckImage.setImageBitmap(BitmapManager.backCardBitmap);
            ObjectAnimator xAnimation = ObjectAnimator.ofFloat(deckImage, "X", BoardScale.boardWidth + BoardScale.deckOffset);
            ObjectAnimator yAnimation = ObjectAnimator.ofFloat(deckImage, "Y", BoardScale.deckY);
            final AnimatorSet as = new AnimatorSet();
            as.setDuration(0);
            as.playTogether(xAnimation, yAnimation);
            as.start();
            ((RelativeLayout.LayoutParams) deckImage.getLayoutParams()).width = BitmapManager.backCardBitmap.getWidth();
            ((RelativeLayout.LayoutParams) deckImage.getLayoutParams()).height = BitmapManager.backCardBitmap.getHeight();
            deckImage.requestLayout();

            // count runs from 1 to 10 alongside i from 0 to 9, so array slot i holds symbol i + 1
            // of its seed; slot 0 of each array is symbol 1. Every card is hidden again here.
            byte count = 0;
            for (byte i = 0; i < 10; i++) {
                count++;
                Bitmap bitmap = BitmapManager.getCardBitmap((byte) 100, count, this.deckType);
                diamondCards[i].setImageBitmap(bitmap);
                diamondCards[i].setVisibility(View.INVISIBLE);
                ((RelativeLayout.LayoutParams) diamondCards[i].getLayoutParams()).width = bitmap.getWidth();
                ((RelativeLayout.LayoutParams) diamondCards[i].getLayoutParams()).height = bitmap.getHeight();
                diamondCards[i].requestLayout();

                bitmap = BitmapManager.getCardBitmap((byte) 99, count, this.deckType);
                cupCards[i].setImageBitmap(bitmap);
                cupCards[i].setVisibility(View.INVISIBLE);
                ((RelativeLayout.LayoutParams) cupCards[i].getLayoutParams()).width = bitmap.getWidth();
                ((RelativeLayout.LayoutParams) cupCards[i].getLayoutParams()).height = bitmap.getHeight();
                cupCards[i].requestLayout();

                bitmap = BitmapManager.getCardBitmap((byte) 98, count, this.deckType);
                clubCards[i].setImageBitmap(bitmap);
                clubCards[i].setVisibility(View.INVISIBLE);
                ((RelativeLayout.LayoutParams) clubCards[i].getLayoutParams()).width = bitmap.getWidth();
                ((RelativeLayout.LayoutParams) clubCards[i].getLayoutParams()).height = bitmap.getHeight();
                clubCards[i].requestLayout();

                bitmap = BitmapManager.getCardBitmap((byte) 115, count, this.deckType);
                swordCards[i].setImageBitmap(bitmap);
                swordCards[i].setVisibility(View.INVISIBLE);
                ((RelativeLayout.LayoutParams) swordCards[i].getLayoutParams()).width = bitmap.getWidth();
                ((RelativeLayout.LayoutParams) swordCards[i].getLayoutParams()).height = bitmap.getHeight();
                swordCards[i].requestLayout();
            }

            // Only the images of these seven cards change; their layout size is left as it was.
            for (byte i = 0; i < 7; i++)
                initialCards[i].setImageBitmap(BitmapManager.getCardBitmap((byte) 99, (byte)(i + 1), this.deckType));

            // The box's bottom edge sits deckOffset above userAreaTop. With 700 and 40 and a box
            // 50 high, its top margin is 610.
            final int autoPlayLayoutTopMarginCon =  BoardScale.userAreaTop - BoardScale.deckOffset;
            final ViewTreeObserver viewTreeObserverAutoPlay = autoPlayLayout.getViewTreeObserver();
            if(viewTreeObserverAutoPlay.isAlive()) {
                viewTreeObserverAutoPlay.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        autoPlayLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ((RelativeLayout.LayoutParams) autoPlayLayout.getLayoutParams()).leftMargin = (BoardScale.boardWidth - autoPlayLayout.getWidth()) / 2;
                        ((RelativeLayout.LayoutParams)autoPlayLayout.getLayoutParams()).topMargin = autoPlayLayoutTopMarginCon - autoPlayLayout.getHeight();
                        autoPlayLayout.requestLayout();
                    }
                });
            }

            // The width is read before the listener is added, and the listener waits for a pass in
            // which the width differs, that is, the text was measured again. It then puts the
            // label at the right edge and turns it -90 degrees about its top-right corner.
            final int gameModeTextWidth = gameModeText.getWidth();
            final ViewTreeObserver viewTreeObserverGameModeText = gameModeText.getViewTreeObserver();
            if(viewTreeObserverGameModeText.isAlive()) {
                viewTreeObserverGameModeText.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(gameModeText.getWidth() != gameModeTextWidth) {
                            gameModeText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((RelativeLayout.LayoutParams)gameModeText.getLayoutParams()).leftMargin = BoardScale.boardWidth - gameModeText.getWidth() - gameModeText.getHeight();
                            ((RelativeLayout.LayoutParams)gameModeText.getLayoutParams()).topMargin = BoardScale.getY(1, 0);
                            gameModeText.requestLayout();
                            gameModeText.setPivotX(gameModeText.getWidth());
                            gameModeText.setPivotY(0);
                            int angleDegreesModeGame = -90;
                            ObjectAnimator objectAnimatorModeGame =  ObjectAnimator.ofFloat(gameModeText, "rotation", angleDegreesModeGame);
                            objectAnimatorModeGame.setDuration(0);
                            objectAnimatorModeGame.start();
                        }
                    }
                });
            }

            // Same wait-for-new-width rule for the waiting text, which is then centred at the
            // height of table slot 0. The debug lines log both widths on every pass until that
            // happens.
            final int widthPreAttendereSpot = waitingSpotText.getWidth();
            final ViewTreeObserver viewTreeObserverAttendereSpot = waitingSpotText.getViewTreeObserver();
            if(viewTreeObserverAttendereSpot.isAlive()) {
                viewTreeObserverAttendereSpot.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        AppLog.debug("BoardGameFragment onCreate widthPreAttendereSpot: " + widthPreAttendereSpot);
                        AppLog.debug("BoardGameFragment onCreate attendereSpotCustomTextView.getWidth(): " + waitingSpotText.getWidth());
                        if(waitingSpotText.getWidth() != widthPreAttendereSpot) {
                            waitingSpotText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((RelativeLayout.LayoutParams) waitingSpotText.getLayoutParams()).leftMargin = (BoardScale.boardWidth - waitingSpotText.getWidth()) / 2;
                            ((RelativeLayout.LayoutParams)waitingSpotText.getLayoutParams()).topMargin = tableCardSet.getSlotY((byte)0);
                            waitingSpotText.requestLayout();
                        }
                    }
                });
            }

            // Keeps the capture dialog's card images on the same deck as the board.
            if(cardListDialog != null)
                cardListDialog.setDeckType(this.deckType);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment changeTypeCard");
        }
    }


    /**
     * A hosting activity that does not implement ButtonClickListener makes this cast throw
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ButtonClickListener) activity;
    }


    /**
     * Pending toasts are cancelled when the board is hidden, so they do not show over another
     * screen.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(hidden) {
            if(turnToast != null)
                turnToast.cancel();
            if(resumeToast != null)
                resumeToast.cancel();
            if(bonusToast != null)
                bonusToast.cancel();
        }

        super.onHiddenChanged(hidden);
    }


    /**
     * Builds every view the board needs and ends with layoutCardsOnTable, which relies on
     * mainActivity being set here and on every array being filled. Any exception is only logged,
     * and the view built so far is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View boardGameView = inflater.inflate(R.layout.fragment_board_game, container, false);

        try {

            // Six turns of three cards per hand and four table slots, matching the index checks in
            // layoutCardsOnTable.
            userCards = new CardView[6][3];
            opponentCards = new CardView[6][3];
            tableCards = new CardView[4];

            // One centred toast is kept and its text replaced for each accuse or bonus message.
            bonusToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
            bonusToast.setGravity(Gravity.CENTER, 0, 0);

            scopaImage = (ImageView) boardGameView.findViewById(R.id.scopaImageView);
            scopaImage.setVisibility(View.INVISIBLE);

            userTurnIndicator = boardGameView.findViewById(R.id.segnalatoreGiocatoreBottom);
            opponentTurnIndicator = boardGameView.findViewById(R.id.segnalatoreGiocatoreTop);
            userNameText = (CustomTextView)boardGameView.findViewById(R.id.nameUserTextView);
            opponentNameText = (CustomTextView)boardGameView.findViewById(R.id.nameOpponentTextView);
            userInfoLayout = (LinearLayout) boardGameView.findViewById(R.id.infoUserBoardGameLinearLayout);
            // Tapping either info block asks mainActivity for its popup. stopTimers hides the same
            // two popups.
            userInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mainActivity != null)
                        mainActivity.showPopup(59);
                }
            });
            opponentInfoLayout = (LinearLayout) boardGameView.findViewById(R.id.infoOpponentBoardGameLinearLayout);
            opponentInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mainActivity != null)
                        mainActivity.showPopup(58);
                }
            });

            bottomCountdownText = (CustomTextView)boardGameView.findViewById(R.id.countdownGiocatoreBottomTextView);
            countdownTopText = (CustomTextView)boardGameView.findViewById(R.id.countdownGiocatoreTopTextView);

            userPhoto = (ImageView) boardGameView.findViewById(R.id.photoUserProfileViewBoardGame);
            opponentPhoto = (ImageView) boardGameView.findViewById(R.id.photoOpponentProfileViewBoardGame);

            autoPlayLayout = (LinearLayout) boardGameView.findViewById(R.id.timerGiocoCartaAutomaticaLinearLayout);
            autoPlayText = (CustomTextView)boardGameView.findViewById(R.id.timerGiocoCartaAutomaticaTextView);

            // One-shot listener, as in changeDeckType, so the image is placed after its size is
            // known.
            final ViewTreeObserver viewTreeObserver = scopaImage.getViewTreeObserver();
            if(viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        scopaImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ((RelativeLayout.LayoutParams)scopaImage.getLayoutParams()).leftMargin = (BoardScale.boardWidth - scopaImage.getWidth()) / 2;
                        ((RelativeLayout.LayoutParams)scopaImage.getLayoutParams()).topMargin = tableCardSet.getSlotY((byte)0);
                        scopaImage.requestLayout();
                    }
                });
            }

            gameInfoButton = (CustomButton)boardGameView.findViewById(R.id.infoPartitaIncorsoCustomButton);
            // Forwards the tap to the activity listener. A null listener or a thrown exception
            // leaves the tap without effect.
            gameInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(listener != null)
                            listener.onButtonClick(45);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The score layout is found and stored inside the expression that fetches its
            // observer. Its listener does the same placement that changeDeckType repeats for a new
            // deck.
            final ViewTreeObserver viewTreeObserverScoreUser = (userScoreLayout = (LinearLayout) boardGameView.findViewById(R.id.scoreUserBoardGameLinearLayout)).getViewTreeObserver();
            if(viewTreeObserverScoreUser.isAlive()) {
                viewTreeObserverScoreUser.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        userScoreLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ((RelativeLayout.LayoutParams) userScoreLayout.getLayoutParams()).leftMargin = Math.round((BoardScale.userPanelWidth - userScoreLayout.getWidth()) / 2.0F);
                        ((RelativeLayout.LayoutParams) userScoreLayout.getLayoutParams()).topMargin = BoardScale.userAreaTop;
                        userScoreLayout.requestLayout();

                        if(userPhoto != null && userInfoLayout != null) {
                            ((RelativeLayout.LayoutParams) userInfoLayout.getLayoutParams()).topMargin = BoardScale.userAreaTop + 5 + userScoreLayout.getHeight();
                            userInfoLayout.requestLayout();

                            ((RelativeLayout.LayoutParams)userTurnIndicator.getLayoutParams()).width = BoardScale.getX(2, 2) - BoardScale.getX(2, 0) + BoardScale.bottomCardWidth;
                            ((RelativeLayout.LayoutParams)userTurnIndicator.getLayoutParams()).leftMargin = BoardScale.getX(2, 0);
                            int cardsBottom = BoardScale.getY(1, 6) + BoardScale.bottomCardHeight;
                            int topMarginUserTurn = BoardScale.getY(2, 0) - BoardScale.cardGap * 2;
                            if(cardsBottom > topMarginUserTurn)
                                topMarginUserTurn = (BoardScale.getY(2, 0) - cardsBottom) / 2 + cardsBottom;
                            ((RelativeLayout.LayoutParams)userTurnIndicator.getLayoutParams()).topMargin = topMarginUserTurn;
                            userTurnIndicator.requestLayout();

                            ((RelativeLayout.LayoutParams)bottomCountdownText.getLayoutParams()).leftMargin = BoardScale.getX(2, 2) + BoardScale.bottomCardWidth + BoardScale.cardGap;
                            ((RelativeLayout.LayoutParams)bottomCountdownText.getLayoutParams()).topMargin = BoardScale.getY(2, 0) - BoardScale.cardGap * 2;
                            bottomCountdownText.requestLayout();
                            ViewTreeObserver viewTreeObserverBottomSegTurnText = gameInfoButton.getViewTreeObserver();
                            if(viewTreeObserverBottomSegTurnText.isAlive()) {
                                final int finalTopMarginUserTurn = topMarginUserTurn;
                                viewTreeObserverBottomSegTurnText.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        try {
                                            gameInfoButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            ((RelativeLayout.LayoutParams)gameInfoButton.getLayoutParams()).leftMargin = 5;
                                            ((RelativeLayout.LayoutParams)gameInfoButton.getLayoutParams()).topMargin = finalTopMarginUserTurn - gameInfoButton.getHeight();
                                            gameInfoButton.requestLayout();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
            // The top score block is looked up and placed the same way, along with the top info
            // block, indicator and countdown.
            final ViewTreeObserver viewTreeObserverScoreUserAndroid = (opponentScoreLayout = (LinearLayout)boardGameView.findViewById(R.id.scoreAndroidBoardGameLinearLayout)).getViewTreeObserver();
            if(viewTreeObserverScoreUserAndroid.isAlive()) {
                viewTreeObserverScoreUserAndroid.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        opponentScoreLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ((RelativeLayout.LayoutParams)opponentScoreLayout.getLayoutParams()).leftMargin = Math.round((BoardScale.opponentPanelWidth - opponentScoreLayout.getWidth()) / 2.0F);
                        ((RelativeLayout.LayoutParams)opponentScoreLayout.getLayoutParams()).topMargin = 5;
                        opponentScoreLayout.requestLayout();

                        if(opponentPhoto != null && opponentInfoLayout != null) {
                            ((RelativeLayout.LayoutParams)opponentInfoLayout.getLayoutParams()).topMargin = opponentScoreLayout.getHeight() + 10;
                            opponentPhoto.requestLayout();
                            opponentInfoLayout.requestLayout();

                            ((RelativeLayout.LayoutParams)opponentTurnIndicator.getLayoutParams()).width = BoardScale.getX(3, 2) - BoardScale.getX(3, 0) + BoardScale.topCardWidth;
                            ((RelativeLayout.LayoutParams)opponentTurnIndicator.getLayoutParams()).leftMargin = BoardScale.getX(3, 0);
                            ((RelativeLayout.LayoutParams)opponentTurnIndicator.getLayoutParams()).topMargin = BoardScale.getY(3, 0) + BoardScale.topCardHeight + BoardScale.cardGap;
                            opponentTurnIndicator.requestLayout();

                            ((RelativeLayout.LayoutParams)countdownTopText.getLayoutParams()).leftMargin = BoardScale.getX(3, 2) + BoardScale.topCardWidth + BoardScale.cardGap;
                            ((RelativeLayout.LayoutParams)countdownTopText.getLayoutParams()).topMargin = BoardScale.getY(3, 0) + BoardScale.topCardHeight + BoardScale.cardGap;
                            countdownTopText.requestLayout();
                        }
                    }
                });
            }

            // The scope blocks are stored and placed at the right edge, mirrored from the score
            // blocks.
            final ViewTreeObserver viewTreeObserverUserScope = (userScopeLayout = (LinearLayout)boardGameView.findViewById(R.id.scopeUserBoardGameLinearLayout)).getViewTreeObserver();
            if(viewTreeObserverUserScope.isAlive()) {
                viewTreeObserverUserScope.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        userScopeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ((RelativeLayout.LayoutParams)userScopeLayout.getLayoutParams()).leftMargin = BoardScale.boardWidth - Math.round((BoardScale.userPanelWidth - userScopeLayout.getWidth()) / 2.0F) - userScopeLayout.getWidth();
                        ((RelativeLayout.LayoutParams)userScopeLayout.getLayoutParams()).topMargin = BoardScale.userAreaTop;
                        userScopeLayout.requestLayout();
                    }
                });
            }
            final ViewTreeObserver viewTreeObserverOpponentScope = (opponentScopeLayout = (LinearLayout)boardGameView.findViewById(R.id.scopeAndroidBoardGameLinearLayout)).getViewTreeObserver();
            if(viewTreeObserverOpponentScope.isAlive()) {
                viewTreeObserverOpponentScope.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        opponentScopeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ((RelativeLayout.LayoutParams) opponentScopeLayout.getLayoutParams()).leftMargin = BoardScale.boardWidth - Math.round((BoardScale.userPanelWidth - userScopeLayout.getWidth()) / 2.0F) - userScopeLayout.getWidth();
                        ((RelativeLayout.LayoutParams) opponentScopeLayout.getLayoutParams()).topMargin = BoardScale.getY(7, 0) + BoardScale.bottomCardHeight - opponentScopeLayout.getHeight();
                        opponentScopeLayout.requestLayout();
                    }
                });
            }
            // Must be set before layoutCardsOnTable runs at the end of this method, because that
            // method reads the bouquet from it.
            mainActivity = (MainActivity) getActivity();
            userScoreText = (TextView) boardGameView.findViewById(R.id.scoreUserBoardGameTextView);
            opponentScoreText = (TextView) boardGameView.findViewById(R.id.scoreAndroidBoardGameTextView);
            userScopeText = (TextView) boardGameView.findViewById(R.id.scopeUserBoardGameTextView);
            opponentScopeText = (TextView) boardGameView.findViewById(R.id.scopeAndroidBoardGameTextView);
            opponentLevelFrame = (FrameLayout) boardGameView.findViewById(R.id.livelloOpponentBoardGameFrameLayout);
            opponentLevelText = (TextView) boardGameView.findViewById(R.id.livelloOpponentBoardGameTextView);
            userLevelFrame = (FrameLayout) boardGameView.findViewById(R.id.livelloUserBoardGameFrameLayout);
            userLevelText = (TextView) boardGameView.findViewById(R.id.livelloUserBoardGameTextView);

            // Throws if the fragment was created without arguments; the catch below then logs it
            // and the rest of this method is skipped.
            deckType = getArguments().getString("TIPO_MAZZO_DI_CARTE");

            boardLayout = (RelativeLayout)boardGameView.findViewById(R.id.boardGameRelativeLayout);

            // Each placeholder is added to boardLayout, moved to row 3 at once, sized to the back
            // bitmap after its first layout and left hidden until a card of the current turn needs
            // it.
            userPlaceholders = new ImageView[3];
            for(byte i = 0; i < userPlaceholders.length; i++) {
                userPlaceholders[i] = new ImageView(getActivity().getApplicationContext());
                userPlaceholders[i].setImageBitmap(BitmapManager.backCardBitmap);
                boardLayout.addView(userPlaceholders[i]);

                ObjectAnimator xAnimation = ObjectAnimator.ofFloat(userPlaceholders[i], "X", BoardScale.getX(3, i));
                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(userPlaceholders[i], "Y", BoardScale.getY(3, i));
                AnimatorSet as = new AnimatorSet();
                as.setDuration(0);
                as.playTogether(xAnimation, yAnimation);
                as.start();

                final ViewTreeObserver viewTreeObserverUserPlaceholder = userPlaceholders[i].getViewTreeObserver();
                if(viewTreeObserverUserPlaceholder.isAlive()) {
                    // The loop byte is copied into a final local for the listener. The listener
                    // looks up userPlaceholders again when it fires.
                    final byte index = i;
                    viewTreeObserverUserPlaceholder.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            userPlaceholders[index].getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((RelativeLayout.LayoutParams)userPlaceholders[index].getLayoutParams()).width = BitmapManager.backCardBitmap.getWidth();
                            ((RelativeLayout.LayoutParams)userPlaceholders[index].getLayoutParams()).height = BitmapManager.backCardBitmap.getHeight();
                            userPlaceholders[index].requestLayout();
                        }
                    });
                }

                userPlaceholders[i].setVisibility(View.INVISIBLE);
            }

            // Row-7 backs, built the same way as the row-3 ones.
            topPlaceholders = new ImageView[3];
            for(byte i = 0; i < topPlaceholders.length; i++) {
                topPlaceholders[i] = new ImageView(getActivity().getApplicationContext());
                topPlaceholders[i].setImageBitmap(BitmapManager.backCardBitmap);
                boardLayout.addView(topPlaceholders[i]);

                ObjectAnimator xAnimation = ObjectAnimator.ofFloat(topPlaceholders[i], "X", BoardScale.getX(7, i));
                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(topPlaceholders[i], "Y", BoardScale.getY(7, i));
                AnimatorSet as = new AnimatorSet();
                as.setDuration(0);
                as.playTogether(xAnimation, yAnimation);
                as.start();

                final ViewTreeObserver viewTreeObserverTopPlaceholder = topPlaceholders[i].getViewTreeObserver();
                if(viewTreeObserverTopPlaceholder.isAlive()) {
                    final byte index = i;
                    viewTreeObserverTopPlaceholder.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            topPlaceholders[index].getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((RelativeLayout.LayoutParams)topPlaceholders[index].getLayoutParams()).width = BitmapManager.backCardBitmap.getWidth();
                            ((RelativeLayout.LayoutParams)topPlaceholders[index].getLayoutParams()).height = BitmapManager.backCardBitmap.getHeight();
                            topPlaceholders[index].requestLayout();
                        }
                    });
                }

                topPlaceholders[i].setVisibility(View.INVISIBLE);
            }

            // Row-2 backs, built the same way.
            bottomPlaceholders = new ImageView[3];
            for(byte i = 0; i < bottomPlaceholders.length; i++) {
                bottomPlaceholders[i] = new ImageView(getActivity().getApplicationContext());
                bottomPlaceholders[i].setImageBitmap(BitmapManager.backCardBitmap);
                boardLayout.addView(bottomPlaceholders[i]);

                ObjectAnimator xAnimation = ObjectAnimator.ofFloat(bottomPlaceholders[i], "X", BoardScale.getX(2, i));
                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(bottomPlaceholders[i], "Y", BoardScale.getY(2, i));
                AnimatorSet as = new AnimatorSet();
                as.setDuration(0);
                as.playTogether(xAnimation, yAnimation);
                as.start();

                final ViewTreeObserver viewTreeObserverBottomPlaceholder = bottomPlaceholders[i].getViewTreeObserver();
                if(viewTreeObserverBottomPlaceholder.isAlive()) {
                    final byte index = i;
                    viewTreeObserverBottomPlaceholder.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            bottomPlaceholders[index].getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((RelativeLayout.LayoutParams)bottomPlaceholders[index].getLayoutParams()).width = BitmapManager.backCardBitmap.getWidth();
                            ((RelativeLayout.LayoutParams)bottomPlaceholders[index].getLayoutParams()).height = BitmapManager.backCardBitmap.getHeight();
                            bottomPlaceholders[index].requestLayout();
                        }
                    });
                }

                bottomPlaceholders[i].setVisibility(View.INVISIBLE);
            }

            // The deck image is created off the board, past its right edge, and sized to the back
            // bitmap after layout.
            deckImage = new ImageView(getActivity().getApplicationContext());
            deckImage.setImageBitmap(BitmapManager.backCardBitmap);
            boardLayout.addView(deckImage);
            ObjectAnimator xAnimation = ObjectAnimator.ofFloat(deckImage, "X", BoardScale.boardWidth + BoardScale.deckOffset);
            ObjectAnimator yAnimation = ObjectAnimator.ofFloat(deckImage, "Y", BoardScale.deckY);
            AnimatorSet as = new AnimatorSet();
            as.setDuration(0);
            as.playTogether(xAnimation, yAnimation);
            as.start();
            final ViewTreeObserver viewTreeObserverDeckImage = deckImage.getViewTreeObserver();
            if(viewTreeObserverDeckImage.isAlive()) {
                viewTreeObserverDeckImage.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        deckImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ((RelativeLayout.LayoutParams) deckImage.getLayoutParams()).width = BitmapManager.backCardBitmap.getWidth();
                        ((RelativeLayout.LayoutParams) deckImage.getLayoutParams()).height = BitmapManager.backCardBitmap.getHeight();
                        deckImage.requestLayout();
                    }
                });
            }

            // Builds forty card views, ten symbols for each of the four seeds, all hidden at
            // first. getCardView finds them again by seed and symbol.
            byte count = 0;
            for (byte i = 0; i < 10; i++) {
                count++;
                final byte index = i;

                // The bitmap is kept in a final local so the listener can size the view to it once
                // the view is laid out.
                final Bitmap diamondBitmap = BitmapManager.getCardBitmap((byte) 100, count, deckType);
                diamondCards[i] = new CardView(getActivity().getApplicationContext(), (byte) 100, count, diamondBitmap);
                boardLayout.addView(diamondCards[i]);
                diamondCards[i].setVisibility(View.INVISIBLE);
                final ViewTreeObserver viewTreeObserverDiamondCards = diamondCards[i].getViewTreeObserver();
                if(viewTreeObserverDiamondCards.isAlive()) {
                    viewTreeObserverDiamondCards.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            diamondCards[index].getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((RelativeLayout.LayoutParams) diamondCards[index].getLayoutParams()).width = diamondBitmap.getWidth();
                            ((RelativeLayout.LayoutParams) diamondCards[index].getLayoutParams()).height = diamondBitmap.getHeight();
                            diamondCards[index].requestLayout();
                        }
                    });
                }

                final Bitmap cupBitmap = BitmapManager.getCardBitmap((byte) 99, count, deckType);
                cupCards[i] = new CardView(getActivity().getApplicationContext(), (byte) 99, count, cupBitmap);
                boardLayout.addView(cupCards[i]);
                cupCards[i].setVisibility(View.INVISIBLE);
                final ViewTreeObserver viewTreeObserverCupCards = cupCards[i].getViewTreeObserver();
                if(viewTreeObserverCupCards.isAlive()) {
                    viewTreeObserverCupCards.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            cupCards[index].getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((RelativeLayout.LayoutParams) cupCards[index].getLayoutParams()).width = cupBitmap.getWidth();
                            ((RelativeLayout.LayoutParams) cupCards[index].getLayoutParams()).height = cupBitmap.getHeight();
                            cupCards[index].requestLayout();
                        }
                    });
                }

                final Bitmap clubBitmap = BitmapManager.getCardBitmap((byte) 98, count, deckType);
                clubCards[i] = new CardView(getActivity().getApplicationContext(), (byte) 98, count, clubBitmap);
                boardLayout.addView(clubCards[i]);
                clubCards[i].setVisibility(View.INVISIBLE);
                final ViewTreeObserver viewTreeObserverClubCards = clubCards[i].getViewTreeObserver();
                if(viewTreeObserverClubCards.isAlive()) {
                    viewTreeObserverClubCards.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            clubCards[index].getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((RelativeLayout.LayoutParams) clubCards[index].getLayoutParams()).width = clubBitmap.getWidth();
                            ((RelativeLayout.LayoutParams) clubCards[index].getLayoutParams()).height = clubBitmap.getHeight();
                            clubCards[index].requestLayout();
                        }
                    });
                }

                final Bitmap swordBitmap = BitmapManager.getCardBitmap((byte) 115, count, deckType);
                swordCards[i] = new CardView(getActivity().getApplicationContext(), (byte) 115, count, swordBitmap);
                boardLayout.addView(swordCards[i]);
                swordCards[i].setVisibility(View.INVISIBLE);
                final ViewTreeObserver viewTreeObserverSwordCards = swordCards[i].getViewTreeObserver();
                if(viewTreeObserverSwordCards.isAlive()) {
                    viewTreeObserverSwordCards.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            swordCards[index].getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((RelativeLayout.LayoutParams) swordCards[index].getLayoutParams()).width = swordBitmap.getWidth();
                            ((RelativeLayout.LayoutParams) swordCards[index].getLayoutParams()).height = swordBitmap.getHeight();
                            swordCards[index].requestLayout();
                        }
                    });
                }
            }

            // Same seed and symbols as the first seven cupCards, but as separate views.
            for (byte i = 0; i < 7; i++)
                initialCards[i] = new CardView(getActivity().getApplicationContext(), (byte) 99, (byte)(i + 1), BitmapManager.getCardBitmap((byte) 99, (byte)(i + 1), deckType));

            scopaOneAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scopa_uno_vanish);
            scopaDueAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scopa_due_vanish);

            // Same placement as in changeDeckType: the box's bottom edge ends deckOffset above
            // userAreaTop.
            final int autoPlayLayoutTopMargin =  BoardScale.userAreaTop - BoardScale.deckOffset;
            final ViewTreeObserver viewTreeObserverAutoPlay = autoPlayLayout.getViewTreeObserver();
            if(viewTreeObserverAutoPlay.isAlive()) {
                viewTreeObserverAutoPlay.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        autoPlayLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ((RelativeLayout.LayoutParams) autoPlayLayout.getLayoutParams()).leftMargin = (BoardScale.boardWidth - autoPlayLayout.getWidth()) / 2;
                        ((RelativeLayout.LayoutParams)autoPlayLayout.getLayoutParams()).topMargin = autoPlayLayoutTopMargin - autoPlayLayout.getHeight();
                        autoPlayLayout.requestLayout();
                    }
                });
            }

            gameModeText = (CustomTextView)boardGameView.findViewById(R.id.modalitaDiGiocoCustomTextView);
            // The text is found, stored and measured in one expression. The width read before the
            // first layout is the baseline that the listener waits to see change.
            final int widthPreAttendereSpot = (waitingSpotText = (CustomTextView)boardGameView.findViewById(R.id.attendereSpotCustomTextView)).getWidth();
            final ViewTreeObserver viewTreeObserverAttendereSpot = waitingSpotText.getViewTreeObserver();
            if(viewTreeObserverAttendereSpot.isAlive()) {
                viewTreeObserverAttendereSpot.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        AppLog.debug("BoardGameFragment onCreate widthPreAttendereSpot: " + widthPreAttendereSpot);
                        AppLog.debug("BoardGameFragment onCreate attendereSpotCustomTextView.getWidth(): " + waitingSpotText.getWidth());
                        if(waitingSpotText.getWidth() != widthPreAttendereSpot) {
                            waitingSpotText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((RelativeLayout.LayoutParams) waitingSpotText.getLayoutParams()).leftMargin = (BoardScale.boardWidth - waitingSpotText.getWidth()) / 2;
                            ((RelativeLayout.LayoutParams)waitingSpotText.getLayoutParams()).topMargin = tableCardSet.getSlotY((byte)0);
                            waitingSpotText.requestLayout();
                        }
                    }
                });
            }

            // Ticks once a second for ten seconds. In a multiplayer game, the timeout plays the
            // first card left in the current position-1 row.
            turnTimer = new CountDownTimer(10000L, 1000L) {
                public void onTick(long millisUntilFinished) {
                    autoPlay = false;
                    // The countdown appears only in multiplayer and only in the last six seconds.
                    // A tick at 5400 ms shows " 5", while ticks at 6000 ms or more keep the box
                    // hidden.
                    if (millisUntilFinished < 6000 && CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer")) {
                        autoPlayText.setText(" " + (millisUntilFinished / 1000L));
                        autoPlayLayout.setVisibility(View.VISIBLE);
                        boardLayout.bringChildToFront(autoPlayLayout);
                    } else {
                        autoPlayLayout.setVisibility(View.INVISIBLE);
                    }
                }
                public void onFinish() {
                    autoPlayText.setText(" 0");
                    autoPlayLayout.setVisibility(View.INVISIBLE);
                    autoPlayText.requestLayout();
                    // Outside multiplayer, the timeout only hides the box.
                    if(!CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer"))
                        return;
                    // The current row index is turn - 1, one further while cards remain to deal.
                    // Turn number 2 with 6 cards to deal gives turn 3, so row index 2.
                    int turn = gameState.getTurnNumber();
                    turn += gameState.getCardsToDeal() != 0 ? 1 : 0;
                    // autoPlay is set before onClick so the pick is reported as automatic. Only
                    // the first non-null card of the row is clicked.
                    if(opponentCards != null && opponentCards.length > 0 && turn - 1 < opponentCards.length && opponentCards[turn - 1] != null && opponentCards[turn - 1].length > 0) {
                        autoPlay = true;
                        for (byte i = 0; i < opponentCards[turn - 1].length; i++) {
                            if(opponentCards[turn - 1][i] != null) {
                                onClick(opponentCards[turn - 1][i]);
                                break;
                            }
                        }
                    }
                }
            };

            // Places the cards for the first time, once all views above exist.
            layoutCardsOnTable("BoardGameFragment create");

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment onCreateView");
        }

        return boardGameView;
    }


    /**
     * Timers are cancelled first, so no callback moves views after they are removed from the
     * board.
     */
    @Override
    public void onDestroyView() {
        stopTimers();
        boardLayout.removeAllViews();

        super.onDestroyView();
    }


    /**
     * Releases busy and cancels every timer that has been created, along with the capture dialog.
     * It then hides the two info popups through the application's main activity when one is
     * registered.
     */
    public void stopTimers() {
        busy = false;
        if(cardTimer != null)
            cardTimer.cancel();
        if(pauseTimer != null)
            pauseTimer.cancel();
        if(delayTimer != null)
            delayTimer.cancel();
        if(turnTimer != null)
            turnTimer.cancel();
        if(cardListDialog != null)
            cardListDialog.dismiss();

        if(CustomApplication.getMainActivity() != null)
            CustomApplication.getMainActivity().hidePopup(59);
        if(CustomApplication.getMainActivity() != null)
            CustomApplication.getMainActivity().hidePopup(58);
    }


    /**
     * Rebuilds the whole board from the game state. It sizes the board, puts the deck at the
     * dealer and clears the rows and the table. Then it places every card from mainActivity's
     * bouquet at once with zero-duration moves. A full deck starts dealing; otherwise it resumes
     * the game in progress through mainActivity.nextCard. source only labels the caller in the debug
     * log.
     */
    public void layoutCardsOnTable(String source) {
        try {

            AppLog.debug("BoardGameFragment disposizioneCarteSulTavoloDaGioco sorgente: " + source);

            ((FrameLayout.LayoutParams) boardLayout.getLayoutParams()).width = BoardScale.boardWidth + (BoardScale.topCardHeight + cardSize) * 2;
            ((FrameLayout.LayoutParams) boardLayout.getLayoutParams()).height = BoardScale.boardHeight + (BoardScale.topCardHeight * 2);
            // The size set just above adds topCardHeight + cardSize on each side and topCardHeight
            // above and below. boardWidth 1000, boardHeight 600, topCardHeight 120 and cardSize 10
            // give 1260 by 840.
            boardLayout.requestLayout();

            AppInitializer.getInstance().reset();

            autoPlay = false;
            if(autoPlayLayout != null)
                autoPlayLayout.setVisibility(View.INVISIBLE);

            // Clearing the table first makes position-2 cards of a game in progress fill the slots
            // from 0 in bouquet order.
            tableCardSet.clear();
            CardGameManager.StateGame gameState = CardGameManager.getInstance().getStateGame();
            // The dealer index selects the row-0 slot where the deck sits and where undealt cards
            // wait.
            int dealer = gameState.getInt("giocatore_mazziere");

            ((RelativeLayout.LayoutParams)deckImage.getLayoutParams()).leftMargin = BoardScale.getX(0, dealer);
            ((RelativeLayout.LayoutParams)deckImage.getLayoutParams()).topMargin = BoardScale.getY(0, dealer);
            deckImage.requestLayout();
            deckImage.setVisibility(View.VISIBLE);

            // Both countdowns are reset to the full turn length in seconds and hidden.
            countdownTopText.setText(" " + countdownMillis / 1000);
            bottomCountdownText.setText(" " + countdownMillis / 1000);

            countdownTopText.setVisibility(View.INVISIBLE);
            bottomCountdownText.setVisibility(View.INVISIBLE);

            byte i, j;

            CardView[] bouquetPlayerCards = mainActivity.getBouquetCardView();

            for(i = 0; i < userPlaceholders.length; i++) {
                userPlaceholders[i].setVisibility(View.INVISIBLE);
            }

            for(i = 0; i < topPlaceholders.length; i++) {
                topPlaceholders[i].setVisibility(View.INVISIBLE);
            }

            for(i = 0; i < bottomPlaceholders.length; i++) {
                bottomPlaceholders[i].setVisibility(View.INVISIBLE);
            }

            // Every hand and table reference is dropped, so only cards in the current bouquet are
            // linked again below.
            for(i = 0; i < 6; i++)
                for(j = 0; j < 3; j++) {
                    userCards[i][j] = null;
                    opponentCards[i][j] = null;
                }

            for(i = 0; i < 4; i++)
                tableCards[i] = null;

            int cardToGapX = 0;
            int cardToGapY = 0;
            for (i = 0; i < bouquetPlayerCards.length; i++) {
                CardView cardView = bouquetPlayerCards[i];
                if (cardView != null) {

                    if (cardView.isGameIn()) {

                        // Only turns 1 to 6 and slots 1 to 3 are recorded in the hand arrays.
                        // Cards outside that range are still positioned below.
                        if (cardView.getTurnoDiGioco() > 0 && cardView.getTurnoDiGioco() <= 6 && cardView.getOrdinamentoCarta() > 0 && cardView.getOrdinamentoCarta() <= 3) {
                            if (cardView.getPosition() == 0) {
                                if (userCards != null && userCards.length == 6 && userCards[cardView.getTurnoDiGioco() - 1].length == 3)
                                    userCards[cardView.getTurnoDiGioco() - 1][cardView.getOrdinamentoCarta() - 1] = cardView;
                            } else if (cardView.getPosition() == 1) {
                                if (opponentCards != null && opponentCards.length == 6 && opponentCards[cardView.getTurnoDiGioco() - 1].length == 3) {
                                    opponentCards[cardView.getTurnoDiGioco() - 1][cardView.getOrdinamentoCarta() - 1] = cardView;
                                    // The listener is attached while the card stays unclickable.
                                    // setBottomPlayerClickable(true) enables it when it is the
                                    // player's turn.
                                    cardView.setOnClickListener(this);
                                    cardView.setClickable(false);
                                }
                            }
                        }

                        // Only turn-1 cards with slots 1 to 4 count as initial table cards, for
                        // the first dealing.
                        if (cardView.getPosition() == 2 && cardView.getTurnoDiGioco() == 1 && cardView.getOrdinamentoCarta() > 0 && cardView.getOrdinamentoCarta() <= 4) {
                            tableCards[cardView.getOrdinamentoCarta() - 1] = cardView;
                        }

                        // With a full deck, nothing is dealt yet. Position-0 cards go straight to
                        // row 4, and position-1 and position-2 cards wait on the dealer's slot, so
                        // animateCardFromDeck can fly them out.
                        if(gameState.isDeckFull()) {
                            switch (cardView.getPosition()) {
                                case 0:
                                    cardToGapX = BoardScale.getX(4, cardView.getOrdinamentoCarta() - 1);
                                    cardToGapY = BoardScale.getY(4, cardView.getOrdinamentoCarta() - 1);
                                    break;
                                case 1:
                                case 2:
                                    cardToGapX = BoardScale.getX(0, dealer);
                                    cardToGapY = BoardScale.getY(0, dealer);
                                    break;
                            }
                        } else {
                            AppLog.debug("BoardGameFragment disposizioneCarte smazzata in corso cardView: " + cardView.getSymbol() + " " + PlayerPosition.getSuitName(cardView.getSeed()));
                            AppLog.debug("BoardGameFragment disposizioneCarte smazzata in corso cardView.getPosition(): " + PlayerPosition.getPositionName(cardView.getPosition()));

                            switch (cardView.getPosition()) {
                                case 0:
                                {
                                    // cardProgressive = (turn - 1) * 6, plus 1 when dealer 0
                                    // deals. Turn 3 gives 13 with dealer 0 and 12 with dealer 1.
                                    int cardProgressive = ((cardView.getTurnoDiGioco() - 1) * 6) + (gameState.getInt("giocatore_mazziere").byteValue() == 0 ? 1 : 0);
                                    AppLog.debug("BoardGameFragment disposizioneCarte cardView getTurnoDiGioco: " + cardView.getTurnoDiGioco());
                                    AppLog.debug("BoardGameFragment disposizioneCarte progressivoCarta: " + gameState.getInt("progressivo_carta"));
                                    AppLog.debug("BoardGameFragment disposizioneCarte progressivoCartaAccuso: " + cardProgressive);
                                    AppLog.debug("BoardGameFragment disposizioneCarte cardView isAppartieneAdUnAccuso: " + cardView.isAppartieneAdUnAccuso());
                                    AppLog.debug("BoardGameFragment disposizioneCarte cardView ACCUSA_TOPPLAYER_MULTIPLAYER: " + gameState.getFlag("accusa_topplayer_multiplayer"));
                                    AppLog.debug("BoardGameFragment disposizioneCarte CARTE_SCOPERTE_ULTIMO_TURNO: " + gameState.getFlag("carte_scoperte_ultimo_turno"));
                                    // A position-0 card goes to row 4, with its placeholder shown
                                    // when it belongs to the current row. Two cases send it to row
                                    // 7 with the placeholder hidden: the last turn's cards are
                                    // revealed, or it belongs to an accuse past its threshold.
                                    // Outside multiplayer the card stays on row 4 while
                                    // progressivo_carta < cardProgressive. In multiplayer it
                                    // stays while accusa_topplayer_multiplayer is false and
                                    // progressivo_carta <= cardProgressive.
                                    if(!gameState.getFlag("carte_scoperte_ultimo_turno") && (!cardView.isAppartieneAdUnAccuso()
                                            || (CardGameManager.getInstance().isMultiplayer() || gameState.getInt("progressivo_carta") < cardProgressive)
                                            && (!CardGameManager.getInstance().isMultiplayer() || !gameState.getFlag("accusa_topplayer_multiplayer") && gameState.getInt("progressivo_carta") <= cardProgressive))) {
                                        cardToGapX = BoardScale.getX(4, cardView.getOrdinamentoCarta() - 1);
                                        cardToGapY = BoardScale.getY(4, cardView.getOrdinamentoCarta() - 1);
                                        // The back is shown only for the row now being played.
                                        // Turn number 2 with nothing to deal shows the backs of
                                        // turn-2 cards, and turns 1 and 3 stay hidden.
                                        if (cardView.getTurnoDiGioco() == gameState.getTurnNumber() + (gameState.getCardsToDeal() != 0 ? 1 : 0) && userPlaceholders != null && userPlaceholders.length == 3 && cardView.getOrdinamentoCarta() > 0 && cardView.getOrdinamentoCarta() <= 3)
                                            userPlaceholders[cardView.getOrdinamentoCarta() - 1].setVisibility(View.VISIBLE);
                                    } else {
                                        cardToGapX = BoardScale.getX(7, cardView.getOrdinamentoCarta() - 1);
                                        cardToGapY = BoardScale.getY(7, cardView.getOrdinamentoCarta() - 1);
                                        if (cardView.getTurnoDiGioco() == gameState.getTurnNumber() + (gameState.getCardsToDeal() != 0 ? 1 : 0) && userPlaceholders != null && userPlaceholders.length == 3 && cardView.getOrdinamentoCarta() > 0 && cardView.getOrdinamentoCarta() <= 3)
                                            userPlaceholders[cardView.getOrdinamentoCarta() - 1].setVisibility(View.INVISIBLE);
                                    }
                                }
                                break;
                                case 1:
                                    // A position-1 card of the current row goes to its row-2 slot.
                                    // Cards of later rows wait on the dealer's row-0 slot.
                                    cardToGapX = cardView.getTurnoDiGioco() == gameState.getTurnNumber() + (gameState.getCardsToDeal() != 0 ? 1 : 0)
                                            ? BoardScale.getX(2, cardView.getOrdinamentoCarta() - 1)
                                            : BoardScale.getX(0, gameState.getInt("giocatore_mazziere"));
                                    cardToGapY = cardView.getTurnoDiGioco() == gameState.getTurnNumber() + (gameState.getCardsToDeal() != 0 ? 1 : 0)
                                            ? BoardScale.getY(2, cardView.getOrdinamentoCarta() - 1)
                                            : BoardScale.getY(0, gameState.getInt("giocatore_mazziere"));
                                    break;
                                case 2:
                                {
                                    // Each table card found takes the next free slot. The third
                                    // one gets slot 2, since the table was cleared above.
                                    cardToGapX = BoardScale.getX(1, tableCardSet.getCount());
                                    cardToGapY = BoardScale.getY(1, tableCardSet.getCount());
                                    tableCardSet.add(cardView);
                                }
                                break;
                            }
                        }
                    } else {
                        // Cards out of play are stacked on row 5 for position 0 or row 6 for
                        // position 1. The index -1 marks the pile rather than a slot.
                        switch (cardView.getPosition()) {
                            case 0:
                                cardToGapX = BoardScale.getX(5, -1);
                                cardToGapY = BoardScale.getY(5, -1);
                                break;
                            case 1:
                                cardToGapX = BoardScale.getX(6, -1);
                                cardToGapY = BoardScale.getY(6, -1);
                                break;
                        }
                    }

                    // The card jumps there with no visible movement.
                    ObjectAnimator xAnimation = ObjectAnimator.ofFloat(cardView, "X", cardToGapX);
                    ObjectAnimator yAnimation = ObjectAnimator.ofFloat(cardView, "Y", cardToGapY);
                    final AnimatorSet as = new AnimatorSet();
                    as.setDuration(0);
                    as.playTogether(xAnimation, yAnimation);
                    as.start();

                    // Cards out of play are parked and hidden. Only cards in play are shown.
                    cardView.setVisibility(cardView.isGameIn() ? View.VISIBLE : View.INVISIBLE);
                }
            }

            // Player names, levels and photos are refreshed on each rebuild from the games service
            // and the activity.
            setUserName(GoogleGameManager.getInstance().getNameUserPlayer());

            setOpponentName(GoogleGameManager.getInstance().getNameOpponentPlayer());

            setOpponentLevel(GoogleGameManager.getInstance().getOpponentLevel());

            setUserLevel();

            // Needs the hosting activity to be a MainActivity; otherwise the cast throws and the
            // catch below ends the rebuild.
            setUserPhotoUri(((MainActivity) getActivity()).getGoogleGamesUri());

            setOpponentPhoto();

            // Scores and scope counts come straight from the game state's integer values.
            userScoreText.setText("" + gameState.getInt("score_score_user"));
            opponentScoreText.setText("" + gameState.getInt("score_score_android"));
            userScopeText.setText("" + gameState.getInt("scope_utente"));
            opponentScopeText.setText("" + gameState.getInt("scope_avversario"));

            onBoardUpdated(true);

            updateTurnIndicators();

            if(mainActivity != null)
                mainActivity.updateBanners();

            // The label shows the multiplayer variant name during a multiplayer game, and the app
            // name otherwise.
            gameModeText.setText(CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer") ? GoogleGameManager.getInstance().getVariantModeMultiplayerGameString() : getResources().getText(R.string.app_name));

            final int gameModeTextWidth = gameModeText.getWidth();
            ViewTreeObserver viewTreeObserver = gameModeText.getViewTreeObserver();
            if(viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(gameModeText.getWidth() != gameModeTextWidth) {
                            gameModeText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((RelativeLayout.LayoutParams)gameModeText.getLayoutParams()).leftMargin = BoardScale.boardWidth - gameModeText.getWidth() - gameModeText.getHeight();
                            ((RelativeLayout.LayoutParams)gameModeText.getLayoutParams()).topMargin = BoardScale.getY(1, 0);
                            gameModeText.requestLayout();
                            gameModeText.setPivotX(gameModeText.getWidth());
                            gameModeText.setPivotY(0);
                            int angleDegreesModeGame = -90;
                            ObjectAnimator objectAnimatorModeGame =  ObjectAnimator.ofFloat(gameModeText, "rotation", angleDegreesModeGame);
                            objectAnimatorModeGame.setDuration(0);
                            objectAnimatorModeGame.start();
                        }
                    }
                });
            }

            // A saved single-player game that is past its first deal is announced with a toast,
            // only while the activity is in the foreground. The toast is built once and reused.
            if(!gameState.isDeckFull() && !gameState.getFlag("inizio_partita_multiplayer") && (mainActivity == null || mainActivity.isActivityResumed())) {
                if(resumeToast == null) {
                    resumeToast = Toast.makeText(getActivity(), "Continua partita salvata!", Toast.LENGTH_SHORT);
                    resumeToast.setGravity(Gravity.CENTER, 0, 0);
                }
                resumeToast.show();
            }

            // A full deck starts dealing through nextCardToPlay. Otherwise busy is released and
            // mainActivity picks up the game in progress.
            if(gameState.isDeckFull())
                nextCardToPlay();
            else {
                busy = false;
                if(mainActivity != null)
                    mainActivity.nextCard(false, true);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment disposizioneCarteSulTavoloDaGioco");
        }
    }


    public void onBoardUpdated(boolean masked) {
    }


    public final void setPendingCardState(byte position, boolean setPending) {
    }


    /**
     * onClick reads this flag to ignore taps while a deal or a play chain runs.
     */
    public boolean isBusy() {
        return busy;
    }


    /**
     * Maps a seed and symbol to its card view: seed 115 with symbol 3 returns swordCards[2]. A
     * symbol outside 1 to 10, or an unknown seed, gives null.
     */
    public CardView getCardView(byte seed, byte symbol) {
        try {
            CardView cardView = null;
            if(symbol < 1 || symbol > 10)
                return null;
            switch(seed) {
                case 100:
                    cardView = diamondCards[symbol - 1];
                    break;
                case 99:
                    cardView = cupCards[symbol - 1];
                    break;
                case 98:
                    cardView = clubCards[symbol - 1];
                    break;
                case 115:
                    cardView = swordCards[symbol - 1];
                    break;
            }
            return cardView;
        } catch(Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment getCardView");
        }
        return null;
    }


    public final synchronized void setAnimating(boolean animating) {
    }


    /**
     * Decides what happens after a deal or a play. When cards remain to deal, dealing of the next
     * turn starts. Otherwise a forced single card is played at once or the turn is handed to
     * mainActivity. Busy is released first so onClick accepts that forced play.
     */
    public final synchronized void nextCardToPlay() {
        try {
            busy = false;

            updateTurnIndicators();

            // dealCounter takes the number to deal, and the turn passed is the next one: turn
            // number 0 deals turn 1.
            if(gameState.getCardsToDeal() != 0) {
                dealCounter = gameState.getCardsToDeal();
                distributeCardFromDeck(gameState.getInt("giocatore_mazziere"), gameState.getTurnNumber() + 1);

            } else {
                CardView onlyCardHolder = null;
                // When progressivo_carta is 35 with dealer 1, or 34 with dealer 0, a single
                // remaining card in the current position-1 row is played at once. In
                // multiplayer, or with any other number of cards, it is not.
                if((gameState.getInt("giocatore_mazziere") == 1 && gameState.getInt("progressivo_carta") == 35 ||
                        gameState.getInt("giocatore_mazziere") == 0 && gameState.getInt("progressivo_carta") == 34) &&
                        opponentCards != null && opponentCards.length == 6) {
                    byte countCards = 0;
                    for (byte i = 0; i < 3; i++) {
                        if (opponentCards[gameState.getTurnNumber() - 1][i] != null) {
                            countCards++;
                            onlyCardHolder = opponentCards[gameState.getTurnNumber() - 1][i];
                        }
                    }

                    if(CardGameManager.getInstance().isMultiplayer() || countCards != 1)
                        onlyCardHolder = null;
                }

                // onClick plays the single card as if it had been tapped, which starts its
                // selection animation.
                if(onlyCardHolder != null) {
                    onClick(onlyCardHolder);
                } else {
                    busy = false;
                    if(mainActivity != null)
                        mainActivity.nextCard(false, true);
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment nextCardToPlay");
        }
    }


    /**
     * Enables or disables taps on the position-1 cards of the current row, index turn - 1, one
     * further while cards remain to deal. With turn number 4 and nothing to deal, row index 3 is
     * used. Rows outside 1 to 6 are ignored.
     */
    public final void setBottomPlayerClickable(boolean clickable) {
        byte i;
        try {
            int turn = gameState.getTurnNumber();
            turn += gameState.getCardsToDeal() != 0 ? 1 : 0;
            if(opponentCards != null && turn > 0 && opponentCards.length == 6 && turn <= 6) {
                for (i = 0; i < opponentCards[turn - 1].length; i++) {
                    if (opponentCards[turn - 1][i] != null) {
                        opponentCards[turn - 1][i].setClickable(clickable);
                    }
                }
                // Enabling taps in a multiplayer game also restarts the ten-second turn timer.
                if(CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer") && clickable && turnTimer != null)
                    turnTimer.start();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment setClickableCardViewsBottomPlayer");
        }
    }


    /**
     * Shows the level badge only for a positive level in a multiplayer game. Otherwise the badge
     * is removed from the layout with GONE.
     */
    public synchronized void setOpponentLevel(int livello) {
        try {
            AppLog.debug("BoardGameFragment setLivelloOpponentProfileView livello: " + livello);
            if(livello > 0 && CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer")) {
                if(opponentLevelFrame != null)
                    opponentLevelFrame.setVisibility(View.VISIBLE);
                if(opponentLevelText != null)
                    opponentLevelText.setText(livello + "");
            } else {
                if(opponentLevelFrame != null)
                    opponentLevelFrame.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment setLivelloOpponentProfileView");
        }
    }

    /**
     * The player's own badge needs a positive tracked level and a signed-in games account;
     * otherwise it is GONE.
     */
    public synchronized void setUserLevel() {
        try {
            AppLog.debug("BoardGameFragment setLivelloUserProfileView");

            if(AnalyticsTracker.getInstance().getUserLevel() > 0 && GoogleGameManager.getInstance().isSignedIn()) {
                userLevelFrame.setVisibility(View.VISIBLE);
                userLevelFrame.setVisibility(View.VISIBLE);
                if(userLevelText != null)
                    userLevelText.setText(AnalyticsTracker.getInstance().getUserLevel() + "");
            } else {
                userLevelFrame.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment setLivelloUserProfileView");
        }
    }


    /**
     * A non-blank name is shown with one trailing space. A null or blank name clears the text.
     */
    public synchronized void setOpponentName(String name) {
        try {
            AppLog.debug("BoardGameFragment setNameOpponentProfileView name: " + name);
            if(opponentNameText != null)
                opponentNameText.setText((name != null && !name.trim().equals("") ? name + " " : ""));

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment setNameOpponentProfileView");
        }
    }


    public synchronized void setUserName(String name) {
        try {
            AppLog.debug("BoardGameFragment setNameUserProfileView name: " + name);
            if(userNameText != null)
                userNameText.setText((name != null && !name.trim().equals("") ? name + " " : ""));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment setNameUserProfileView");
        }
    }


    /**
     * Makes the photo visible and sizes it to photoSize on the next layout. No image is set here.
     */
    public synchronized void setOpponentPhoto() {
        try {
            opponentPhoto.setVisibility(View.VISIBLE);
            final ViewTreeObserver viewTreeObserver = opponentPhoto.getViewTreeObserver();
            if(viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        opponentPhoto.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ((LinearLayout.LayoutParams)opponentPhoto.getLayoutParams()).width = BoardScale.photoSize;
                        ((LinearLayout.LayoutParams)opponentPhoto.getLayoutParams()).height = BoardScale.photoSize;
                        opponentPhoto.requestLayout();
                    }
                });
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment setPhotoOpponentProfileViewUri");
        }
    }


    /**
     * A non-null bitmap is shown with a 5-pixel left margin. A null bitmap hides the view but
     * keeps its space, since INVISIBLE is used.
     */
    public synchronized void setUserPhotoBitmap(Bitmap bitmap) {
        try {
            if (bitmap != null && userPhoto != null) {
                userPhoto.setImageBitmap(bitmap);
                ((LinearLayout.LayoutParams)userPhoto.getLayoutParams()).leftMargin = 5;
                userPhoto.requestLayout();
                userPhoto.setVisibility(View.VISIBLE);
            } else if(userPhoto != null)
                userPhoto.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment setPhotoUserProfileViewBitmap");
        }
    }


    /**
     * ImageManager loads the image from the Uri into the view. The view is sized to photoSize
     * after its next layout. A null Uri removes the photo with GONE.
     */
    public synchronized void setUserPhotoUri(Uri googleGamesUri) {
        try {
            if (googleGamesUri != null) {
                ImageManager.create(getContext()).loadImage(userPhoto, googleGamesUri);
                userPhoto.setVisibility(View.VISIBLE);
                final ViewTreeObserver viewTreeObserver = userPhoto.getViewTreeObserver();
                if(viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            userPhoto.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((LinearLayout.LayoutParams)userPhoto.getLayoutParams()).width = BoardScale.photoSize;
                            ((LinearLayout.LayoutParams)userPhoto.getLayoutParams()).height = BoardScale.photoSize;
                            userPhoto.requestLayout();
                        }
                    });
                }
            } else
                userPhoto.setVisibility(View.GONE);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment setPhotoUserProfileViewUri");
        }
    }


    /**
     * Updates the scope counts and colours both indicators grey from progressivo_carta 30 onward,
     * light yellow before. giocatore_di_turno 1 shows the bottom indicator; any other value shows
     * the top one.
     */
    public synchronized void updateTurnIndicators() {
        try {
            userScopeText.setText("" + gameState.getInt("scope_utente"));
            opponentScopeText.setText("" + gameState.getInt("scope_avversario"));
            if(CardGameManager.getInstance().getStateGame().getInt("progressivo_carta") >= 30) {
                opponentTurnIndicator.setBackgroundResource(R.color.color_grigio);
                userTurnIndicator.setBackgroundResource(R.color.color_grigio);
            } else {
                opponentTurnIndicator.setBackgroundResource(R.color.color_giallo_chiaro);
                userTurnIndicator.setBackgroundResource(R.color.color_giallo_chiaro);
            }

            if(gameState.getInt("giocatore_di_turno") == 1) {
                opponentTurnIndicator.setVisibility(View.INVISIBLE);
                userTurnIndicator.setVisibility(View.VISIBLE);
            } else {
                userTurnIndicator.setVisibility(View.INVISIBLE);
                opponentTurnIndicator.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment setTurnoDiGiocoPhotoUserProfileView");
        }
    }


    /**
     * Shows the capture choices for the played card in one reused dialog. Busy is released once
     * the dialog is shown.
     */
    public final void showCardListDialog(MainActivity.TurnState turnstate) {

        try {
            if(cardListDialog == null)
                cardListDialog = new PreseListDialog(getActivity(), mainActivity, deckType);

            cardListDialog.showCards(turnstate.getCard(), turnstate.getCards());

            busy = false;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment showPreseDialogList");
        }
    }


    /**
     * Deals one card per call and is called again from the end of that card's move, until
     * dealCounter reaches 0. Then the first card is played when the dealer rules require it, and
     * the turn passes to mainActivity.
     */
    public final synchronized void distributeCardFromDeck(int dealer, int turn) {
        try {
            if(dealCounter == 0 && mainActivity != null) {
                busy = false;
                mainActivity.playFirstCardIfDealer();
                mainActivity.nextCard(false, true);
                return;
            }

            // Counts outside the deal size stop dealing and release busy. Turn 1 allows up to 10
            // and turns 2 to 6 up to 6, so turn 2 with dealCounter 8 returns at once.
            if(dealCounter <= 0 || turn == 1 && dealCounter > 10 || turn > 1 && turn < 7 && dealCounter > 6) {
                busy = false;
                return;
            }

            // The toast appears at the fifth card from the end, on the first and the last turn
            // only. On turn 1 it names who plays first, from the dealer and the opponent's name;
            // on turn 6 it shows a last-hand message.
            if(dealCounter == 5 && (turn == 1 || turn == 6)) {
                String s = "";
                if(turn == 1) {
                    s += "Tocca ";
                    if (gameState.getInt("giocatore_mazziere") == 1) {
                        if(CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer") && GoogleGameManager.getInstance().getNameOpponentPlayer() != null && !GoogleGameManager.getInstance().getNameOpponentPlayer().trim().equals(""))
                            s += "a "+ GoogleGameManager.getInstance().getNameOpponentPlayer().trim();
                        else
                            s += "allo sfidante";
                    } else {
                        s += "a te";
                    }
                    s += "!";
                } else {
                    s += "Ultima mano!";
                }
                if (mainActivity == null || mainActivity.isActivityResumed()) {
                    turnToast = Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT);
                    turnToast.show();
                }
            }

            // Busy stays set until the chain ends.
            busy = true;

            // With dealer 0 on turn 2, count 6 deals opponentCards[1][0] and count 3 deals
            // userCards[1][0]. Dealer 1 swaps the two hands. Counts 10 to 7 deal tableCards[0] to
            // tableCards[3].
            switch(dealCounter) {
                case 7:
                case 8:
                case 9:
                case 10:
                    animateCardFromDeck(dealer, turn, tableCards[10 - dealCounter]);
                    break;
                case 4:
                case 5:
                case 6:
                    animateCardFromDeck(dealer, turn, (dealer == 1 ?
                            userCards[turn - 1][6 - dealCounter] : opponentCards[turn - 1][6 - dealCounter]));
                    break;
                default:
                    animateCardFromDeck(dealer, turn, (dealer == 1 ?
                            opponentCards[turn - 1][3 - dealCounter] : userCards[turn - 1][3 - dealCounter]));
                    break;
            }

            // The counter drops once per dealt card, and mainActivity is told how many are left.
            dealCounter--;

            if(mainActivity != null)
                mainActivity.showGameInfo(dealCounter, false);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment distribuisciCarteDalMazzo");
        }

    }


    /**
     * Flies one dealt card from the deck to its slot, chosen by its initial position. The end of
     * the move calls distributeCardFromDeck again for the next card.
     */
    public final synchronized void animateCardFromDeck(final int dealer, final int turn, final CardView cardView) {
        try {
            if(cardView == null) {
                busy = false;
                return;
            } else  if (!cardView.isGameIn()) {
                dealCounter = 0;
                distributeCardFromDeck(dealer, turn);
                return;
            }

            ImageView imageView = cardView;
            // Position-0 cards are dealt face down: the deck image travels instead of the card,
            // which already lies on row 4.
            if(cardView.getPositionInit() == 0) {
                imageView = deckImage;
            }
            boardLayout.bringChildToFront(imageView);

            int cardToGapX = 0;
            int cardToGapY = 0;

            // Position 0 goes to row 3, position 1 to row 2 and position 2 to row 1, each at its
            // slot minus one.
            switch(cardView.getPositionInit()) {
                case 0:
                    cardToGapX = BoardScale.getX(3, cardView.getOrdinamentoCarta() - 1);
                    cardToGapY = BoardScale.getY(3, cardView.getOrdinamentoCarta() - 1);
                    break;
                case 1:
                    cardToGapX = BoardScale.getX(2, cardView.getOrdinamentoCarta() - 1);
                    cardToGapY = BoardScale.getY(2, cardView.getOrdinamentoCarta() - 1);
                    break;
                case 2:
                    cardToGapX = BoardScale.getX(1, cardView.getOrdinamentoCarta() - 1);
                    cardToGapY = BoardScale.getY(1, cardView.getOrdinamentoCarta() - 1);
                    break;
            }

            ObjectAnimator xAnimation = ObjectAnimator.ofFloat(imageView, "X", cardToGapX);
            ObjectAnimator yAnimation = ObjectAnimator.ofFloat(imageView, "Y", cardToGapY);
            final AnimatorSet as = new AnimatorSet();
            as.setDuration(timing.getCardDuration());
            as.playTogether(xAnimation, yAnimation);
            as.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setAnimating(true);
                    if(listener != null)
                        listener.onButtonClick(25);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Once the deck image arrives, the matching card back on row 3 is shown in its
                    // place.
                    if(cardView.getPositionInit() == 0 && userPlaceholders != null && userPlaceholders.length == 3 && cardView.getOrdinamentoCarta() > 0 && cardView.getOrdinamentoCarta() <= 3) {
                        userPlaceholders[cardView.getOrdinamentoCarta() - 1].setVisibility(View.VISIBLE);
                    }
                    // A table card enters CardTable only when it has landed, so counts and free
                    // slots match what is on screen.
                    if(cardView.getPositionInit() == 2)
                        tableCardSet.add(cardView);
                    if(cardView.getPositionInit() == 0) {
                        // The deck image goes back to the dealer
                        ObjectAnimator xAnimation = ObjectAnimator.ofFloat(deckImage, "X", BoardScale.getX(0, dealer));
                        ObjectAnimator yAnimation = ObjectAnimator.ofFloat(deckImage, "Y", BoardScale.getY(0, dealer));
                        final AnimatorSet as = new AnimatorSet();
                        as.setDuration(0);
                        as.playTogether(xAnimation, yAnimation);
                        as.start();
                    }
                    distributeCardFromDeck(dealer, turn);
                    setAnimating(false);
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            as.start();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment animazioneCartaDalMazzo");
        }
    }


    /**
     * Reveals an accuse. When it is turn 0's accuse or the cards are already revealed, the three
     * backs fly open, each followed by its real card. Otherwise only the toast is shown. Busy is
     * set before either path and released in endAccuseAnimation.
     */
    public void animateCardsForAccuse(final MainActivity.TurnState stateToPlay) {
        AppLog.debug("BoardGameFragment animazioneCartePerAccuso");
        try {
            busy = true;
            if(stateToPlay != null && (stateToPlay.getTurn() == 0 || stateToPlay.isCardsRevealed())) {
                remainingCards = 3;
                for (byte i = 0; i < userPlaceholders.length; i++)
                    animateHiddenCardsForAccuse(i, stateToPlay);
            } else
                showAccuseToast(stateToPlay);

            if(mainActivity != null)
                mainActivity.showGameInfo(-1, true);

        } catch (Exception e) {
            busy = false;
            Log.e(LOG_TAG, "Exception BoardGameFragment animazioneCartePerAccuso");
        }
    }


    /**
     * Ends an accuse: busy is released, the indicators are refreshed and mainActivity checks the
     * accuse.
     */
    public final void endAccuseAnimation() {
        try {
            busy = false;
            updateTurnIndicators();
            if(mainActivity != null)
                mainActivity.checkAccusoCambioValoreMatta();
        } catch (Exception e) {
            busy = false;
            Log.e(LOG_TAG, "Exception BoardGameFragment animazioneCartePerAccusoFine");
        }
    }


    /**
     * Moves the played card to its play position and then routes the play by the number of
     * possible captures. In multiplayer, mainActivity's timer task is toggled first.
     */
    public void animateSelectedCard(final MainActivity.TurnState stateToPlay) {
        try {
            busy = true;
            if(CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer") && mainActivity != null)
                mainActivity.startStopTimerTask();

            final byte turn = stateToPlay.getTurn();
            final CardView cardView = stateToPlay.getCard();
            // Turn 0's card goes to row 7 and any other turn's to row 2, at the card's slot minus
            // one.
            int cardToGapX = BoardScale.getX(turn == 0 ? 7 : 2, cardView.getOrdinamentoCarta() - 1);
            int cardToGapY = BoardScale.getY(turn != 0 ? 2 : 7, cardView.getOrdinamentoCarta() - 1);
            ObjectAnimator xAnimation = ObjectAnimator.ofFloat(cardView, "X", cardToGapX);
            ObjectAnimator yAnimation = ObjectAnimator.ofFloat(cardView, "Y", cardToGapY);
            final AnimatorSet as = new AnimatorSet();
            // Turn 1's card moves in 1 ms, since it has already been tapped and pulsed. Other
            // turns take the full card duration.
            as.setDuration(turn != 1 ? timing.getCardDuration() : 1L);
            as.playTogether(xAnimation, yAnimation);
            as.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setAnimating(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // No capture: the card goes to the table; more than one capture: the player chooses from the list
                    if(stateToPlay.getCards() == null || stateToPlay.getCards().isEmpty())
                        animateCardFromPlayerToBank(stateToPlay);
                    else if(stateToPlay.getCards().size() > 1)
                        showCardListDialog(stateToPlay);
                    else
                        animateCardFromBankToPlayer(stateToPlay);
                    setAnimating(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            as.start();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment animazioneCartaSelezionataDalGiocatore");
        }
    }


    /**
     * Continues play after a move. endOfPlay goes straight to nextCardToPlay. Position 1 gets its
     * cards pulsed and tappable. Other positions have the chosen card revealed and played.
     */
    public void animatePlayerCards(final byte playerPosition, boolean endOfPlay, final MainActivity.TurnState stateToPlay) {
        try {
            busy = true;
            if (autoPlayLayout != null)
                autoPlayLayout.setVisibility(View.INVISIBLE);
            if (endOfPlay) {
                nextCardToPlay();
                return;
            }
            if (playerPosition == 1) {
                if (endOfPlay)
                    busy = false;
                else
                    animateBottomCardsPreSelection();
                return;
            }
            // The chosen card must exist with a slot from 1 to 3 and have a placeholder. Otherwise
            // busy is released and nothing is played.
            if (this.userPlaceholders != null && stateToPlay != null && stateToPlay.getCard() != null && stateToPlay.getCard().getOrdinamentoCarta() > 0 && stateToPlay.getCard().getOrdinamentoCarta() <= 3 && this.userPlaceholders.length == 3 && this.userPlaceholders[stateToPlay.getCard().getOrdinamentoCarta() - 1] != null) {

                setPendingCardState((byte) 0, false);

                final ImageView currentCard = this.userPlaceholders[stateToPlay.getCard().getOrdinamentoCarta() - 1];
                // A visible back means the card is still face down. The back flies to row 4, is
                // hidden and snapped home, and the card is then played.
                if (currentCard.getVisibility() == View.VISIBLE) {
                    ObjectAnimator xAnimation = ObjectAnimator.ofFloat(currentCard, "X", BoardScale.getX(4, stateToPlay.getCard().getOrdinamentoCarta() - 1));
                    ObjectAnimator yAnimation = ObjectAnimator.ofFloat(currentCard, "Y", BoardScale.getY(4, stateToPlay.getCard().getOrdinamentoCarta() - 1));
                    AnimatorSet as = new AnimatorSet();
                    as.setDuration(timing.getRevealDuration());
                    as.playTogether(xAnimation, yAnimation);
                    as.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            setAnimating(true);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            userPlaceholders[stateToPlay.getCard().getOrdinamentoCarta() - 1].setVisibility(View.INVISIBLE);
                            ObjectAnimator xAnimation = ObjectAnimator.ofFloat(userPlaceholders[stateToPlay.getCard().getOrdinamentoCarta() - 1], "X", BoardScale.getX(3, stateToPlay.getCard().getOrdinamentoCarta() - 1));
                            ObjectAnimator yAnimation = ObjectAnimator.ofFloat(userPlaceholders[stateToPlay.getCard().getOrdinamentoCarta() - 1], "Y", BoardScale.getY(3, stateToPlay.getCard().getOrdinamentoCarta() - 1));
                            AnimatorSet as = new AnimatorSet();
                            as.setDuration(0);
                            as.playTogether(xAnimation, yAnimation);
                            as.start();

                            animateSelectedCard(stateToPlay);

                            setAnimating(false);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    as.start();
                } else {
                    // A card already face up is pulsed to 1.2 times its size and back before it is
                    // played.
                    if (stateToPlay.getCard() != null) {
                        ObjectAnimator xAnimation = ObjectAnimator.ofFloat(stateToPlay.getCard(), "scaleX", 1f, 1.2f);
                        ObjectAnimator yAnimation = ObjectAnimator.ofFloat(stateToPlay.getCard(), "scaleY", 1f, 1.2f);
                        AnimatorSet as = new AnimatorSet();
                        as.setDuration(timing.getScaleDuration());
                        as.playTogether(xAnimation, yAnimation);
                        as.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (stateToPlay != null && stateToPlay.getCard() != null) {
                                    ObjectAnimator xAnimation = ObjectAnimator.ofFloat(stateToPlay.getCard(), "scaleX", new float[]{1.2f, 1f});
                                    ObjectAnimator yAnimation = ObjectAnimator.ofFloat(stateToPlay.getCard(), "scaleY", new float[]{1.2f, 1f});
                                    AnimatorSet as = new AnimatorSet();
                                    as.setDuration(timing != null ? timing.getScaleDuration() : 300L);
                                    as.playTogether(xAnimation, yAnimation);
                                    as.start();

                                    animateSelectedCard(stateToPlay);

                                    setAnimating(false);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        as.start();
                    } else
                        animateSelectedCard(stateToPlay);
                }
            } else {
                busy = false;
                setPendingCardState((byte) 0, true);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment animazioneCarteGiocatore");
        }
    }


    /**
     * Pulses a tapped card and then reports it. Busy is released at the end of the pulse, and
     * mainActivity.setCardsAndPlay receives the card's seed and symbol with 0 for an automatic
     * pick or -1 for a tap.
     */
    public final void animateCardAfterSelection(final CardView cardView) {
        try {
            ObjectAnimator xAnimation = ObjectAnimator.ofFloat(cardView, "scaleX", 1f, 1.2f);
            ObjectAnimator yAnimation = ObjectAnimator.ofFloat(cardView, "scaleY", 1f, 1.2f);
            AnimatorSet as = new AnimatorSet();
            as.setDuration(timing.getScaleDuration());
            as.playTogether(xAnimation,yAnimation);
            as.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setAnimating(true);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    if(cardView == null)
                        return;
                    else
                        busy = false;
                    ObjectAnimator xAnimation = ObjectAnimator.ofFloat(cardView, "scaleX", new float[]{1.2f, 1f});
                    ObjectAnimator yAnimation = ObjectAnimator.ofFloat(cardView, "scaleY", new float[]{1.2f, 1f});
                    AnimatorSet as = new AnimatorSet();
                    as.setDuration(timing != null ? timing.getScaleDuration() : 300L);
                    as.playTogether(xAnimation, yAnimation);
                    as.start();
                    if(mainActivity != null)
                        mainActivity.setCardsAndPlay(cardView.getSeed(), cardView.getSymbol(), autoPlay ? 0 : -1);
                    autoPlay = false;
                    setAnimating(false);
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            as.start();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment animazioneCarteGiocatoreBottomPostSelezione");
        }
    }


    /**
     * Pulses each position-1 card of the current row, then makes the row tappable, which in
     * multiplayer also starts turnTimer. An empty row is still made tappable, but busy is left as
     * it was.
     */
    public final void animateBottomCardsPreSelection() {
        try {
            int turn = gameState.getTurnNumber();
            turn += gameState.getCardsToDeal() != 0 ? 1 : 0;
            if(opponentCards != null && turn > 0 && opponentCards.length == 6 && turn <= 6) {
                for (byte i = 0; i < opponentCards[turn - 1].length; i++) {
                    final CardView cardView = opponentCards[turn - 1][i];
                    if(cardView != null) {
                        ObjectAnimator xAnimation = ObjectAnimator.ofFloat(cardView, "scaleX", new float[]{1f, 1.2f});
                        ObjectAnimator yAnimation = ObjectAnimator.ofFloat(cardView, "scaleY", new float[]{1f, 1.2f});
                        AnimatorSet as = new AnimatorSet();
                        as.setDuration(timing.getScaleDuration());
                        as.playTogether(xAnimation, yAnimation);
                        as.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (cardView == null)
                                    return;
                                ObjectAnimator xAnimation = ObjectAnimator.ofFloat(cardView, "scaleX", new float[]{1.2f, 1f});
                                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(cardView, "scaleY", new float[]{1.2f, 1f});
                                AnimatorSet as = new AnimatorSet();
                                as.setDuration(timing != null ? timing.getScaleDuration() : 300L);
                                as.playTogether(xAnimation, yAnimation);
                                as.start();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        as.start();
                        // Busy is released when the first pulse starts, not when it ends, so a tap
                        // during the pulse is accepted.
                        busy = false;
                    }
                }
                setBottomPlayerClickable(true);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment animazioneCarteGiocatoreBottomPreSelezione");
        }
    }


    /**
     * Shows how many extra scope the accuse is worth when that number is positive and the activity
     * is in the foreground, then ends the accuse. The wording changes when turn 1 declares it.
     */
    public final void showAccuseToast(final MainActivity.TurnState stateToPlay) {
        try {
            if(bonusToast != null && stateToPlay.getCounter() > 0 && (mainActivity == null || mainActivity.isActivityResumed())) {
                bonusToast.setText(((stateToPlay.getTurn() == 1) ? "Accuso" : "Accusa") + ": " + "più " + stateToPlay.getCounter() + " scope.");
                bonusToast.show();
            }
            AppLog.debug("BoardGameFragment animazioneCartePerAccusoToast cardViewToPlay.getGiocatoreDiTurno(): " + PlayerPosition.getPositionName(stateToPlay.getTurn()));
            endAccuseAnimation();
        } catch (Exception e) {
            busy = false;
            Log.e(LOG_TAG, "Exception BoardGameFragment animazioneCartePerAccusoToast");
        }
    }


    /**
     * Moves one userCards card of the accuse to row 7 over three card durations. Positions outside
     * 0..2 and turn numbers outside 0..6 are ignored. When the cards are not revealed and the dealer is
     * 0, the row index is getTurnNumber() - 1; for example, 3 becomes row index 2. Each finished move
     * counts remainingCards down, and the one that reaches 0 shows the toast.
     */
    public final synchronized void animateOpponentScopedCard(final int position, final MainActivity.TurnState stateToPlay) {
        if(position >= 0 && position <= 2) {
            try {
                if(stateToPlay == null || stateToPlay.getTurnNumber() < 0 || stateToPlay.getTurnNumber() > 6)
                    return;

                int row = stateToPlay.getTurnNumber();
                if(!stateToPlay.isCardsRevealed() && gameState.getInt("giocatore_mazziere") == 0 && row > 0)
                    row--;

                CardView cardView = userCards[row][position];
                if(cardView == null)
                    return;

                int cardToGapX = BoardScale.getX(7, position);
                int cardToGapY = BoardScale.getY(7, position);

                ObjectAnimator xAnimation = ObjectAnimator.ofFloat(cardView, "X", cardToGapX);
                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(cardView, "Y", cardToGapY);
                AnimatorSet as = new AnimatorSet();
                // The revealed card moves at a third of the usual speed.
                as.setDuration(timing.getCardDuration() * 3);
                as.playTogether(xAnimation, yAnimation);
                as.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        setAnimating(true);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Each of the three reveals counts down once, and the last one to finish
                        // shows the toast.
                        remainingCards--;

                        if (remainingCards == 0)
                            showAccuseToast(stateToPlay);

                        setAnimating(false);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                as.start();
            } catch (Exception e) {
                busy = false;
                Log.e(LOG_TAG, "Exception BoardGameFragment animazioneCartaScopertaTopPlayerAccuso");
            }
        }
    }


    /**
     * Sends the captured cards and the winning card to the capturing player's pile. Only the last
     * finished move continues play, through decrementAnimationCounter.
     */
    public void animateCardFromBankToPlayer(final MainActivity.TurnState stateToPlay) {
        try {
            busy = true;
            final byte player = stateToPlay.getTurn();
            final CardView winningCard = stateToPlay.getCard();
            // getCardIndex selects which of the possible capture sets is taken.
            final List<CardView> towedCards = stateToPlay.getCards().get(stateToPlay.getCardIndex());

            // Three captured cards plus the winning card make 4 pending moves.
            pendingAnimations = towedCards.size() + (winningCard != null ? 1 : 0);

            // With nothing to move, the count is set to 1 so that a single decrement reaches 0 and
            // play continues at once.
            if (pendingAnimations == 0) {
                pendingAnimations = 1;
                decrementAnimationCounter(player, stateToPlay);
                return;
            }

            boolean isDealerBonus = false;

            // Tripla o doppia scopa del mazziere
            if(gameState.getInt("progressivo_carta") == 0 && towedCards.size() == 4) {
                // A capture of four cards at progressivo_carta 0 gives the dealer a bonus; the
                // symbol total chooses the text. 1+2+3+3 = 9 shows the first text, 10+10+5+5 = 30
                // the second, and 1+2+3+4 = 10 the third.
                byte symbolSum = 0;
                for (byte i = 0; i < towedCards.size(); i++)
                    symbolSum += towedCards.get(i).getSymbol();
                if (bonusToast != null && (mainActivity == null || mainActivity.isActivityResumed())) {
                    bonusToast.setText("Bonus: " + (symbolSum < 10 ? "tre scope" : symbolSum == 30 ? "due scope" : "una scopa") + " per il mazziere.");
                    bonusToast.show();
                }
                isDealerBonus = true;
            }

            int cardToGapX = 0;
            int cardToGapY = 0;

            // Player 0 captures to the row-5 pile and player 1 to the row-6 pile.
            switch (player) {
                case 0:
                    cardToGapX = BoardScale.getX(5, -1);
                    cardToGapY = BoardScale.getY(5, -1);
                    break;

                case 1:
                    cardToGapX = BoardScale.getX(6, -1);
                    cardToGapY = BoardScale.getY(6, -1);
                    break;
            }

            for (byte i = 0; i < towedCards.size(); i++) {
                final CardView cardView = towedCards.get(i);

                boardLayout.bringChildToFront(cardView);

                ObjectAnimator xAnimation = ObjectAnimator.ofFloat(cardView, "X", (float) cardToGapX);
                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(cardView, "Y", (float) cardToGapY);
                AnimatorSet as = new AnimatorSet();
                // During a dealer bonus, captured cards move ten times slower.
                as.setDuration((isDealerBonus ? 10 : 1) * timing.getCardDuration());
                as.playTogether(xAnimation, yAnimation);
                as.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        setAnimating(true);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Each captured card leaves CardTable only when its move ends, so the
                        // empty-table check for a scopa sees the final state.
                        tableCardSet.remove(cardView);
                        decrementAnimationCounter(player, stateToPlay);
                        setAnimating(false);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                as.start();
            }

            if(winningCard != null) {
                boardLayout.bringChildToFront(winningCard);
                ObjectAnimator xAnimation = ObjectAnimator.ofFloat(winningCard, "X", cardToGapX);
                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(winningCard, "Y", cardToGapY);
                AnimatorSet as = new AnimatorSet();
                as.setDuration(timing.getCardDuration());
                as.playTogether(xAnimation, yAnimation);
                as.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        setAnimating(true);
                        // onButtonClick(25) is sent here only when turn 1 plays.
                        if(stateToPlay != null && stateToPlay.getTurn() == 1 && listener != null)
                            listener.onButtonClick(25);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        decrementAnimationCounter(player, stateToPlay);
                        setAnimating(false);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                as.start();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment animazioneCartaDalBancoAlGiocatore");
        }
    }


    /**
     * Counts pendingAnimations down, and only the call that reaches 0 continues. A count already
     * at 0 or below is left as is, so extra callbacks do nothing. When isScopaMade() holds and the
     * table is empty, the scopa effect plays first; otherwise play goes on through
     * animatePlayerCards with endOfPlay set.
     */
    public final synchronized void decrementAnimationCounter(byte player, MainActivity.TurnState stateToPlay) {
        try {
            // With 4 pending moves, the first three calls only count down and the fourth continues
            // play.
            if(pendingAnimations <= 0 || --pendingAnimations != 0)
                return;
            if(stateToPlay.isScopaMade() && tableCardSet.getCount() == 0)
                animateScopa(stateToPlay);
            else
                animatePlayerCards(player, true, stateToPlay);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment decrementaContatoreAnimazioneCarteDalBancoAlGiocatore");
        }
    }


    /**
     * Drops the played card on the table: on the slot of a card with the same seed and symbol if
     * there is one, otherwise on the first free slot. When it lands it is added to CardTable and
     * play continues.
     */
    public final void animateCardFromPlayerToBank(final MainActivity.TurnState stateToPlay) {
        try {
            final byte player = stateToPlay.getTurn();
            final CardView selectedCard = stateToPlay.getCard();

            boardLayout.bringChildToFront(selectedCard);

            int cardToGapX = tableCardSet.getXForCard(selectedCard);
            int cardToGapY = tableCardSet.getYForCard(selectedCard);

            ObjectAnimator xAnimation = ObjectAnimator.ofFloat(selectedCard, "X", cardToGapX);
            ObjectAnimator yAnimation = ObjectAnimator.ofFloat(selectedCard, "Y", cardToGapY);
            AnimatorSet as = new AnimatorSet();
            as.setDuration(timing.getCardDuration());
            as.playTogether(xAnimation, yAnimation);
            as.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setAnimating(true);
                    // onButtonClick(25) is sent only for cards dealt with positionInit 1.
                    if(selectedCard != null && selectedCard.getPositionInit() == 1 && listener != null)
                        listener.onButtonClick(25);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    tableCardSet.add(selectedCard);
                    animatePlayerCards(player, true, stateToPlay);
                    setAnimating(false);
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            as.start();

        } catch (Exception e) {
            Log.d(LOG_TAG, "Exception BoardGameFragment animazioneCartaDalGiocatoreAlBanco");
        }
    }


    /**
     * Plays the scopa effect and then continues play for the position of the card that made it.
     * With object animators, the image grows for 400 ms and then shrinks for 400 ms after a 200 ms
     * delay, about 1000 ms in all.
     */
    public final void animateScopa(final MainActivity.TurnState stateToPlay) {
        try {
            scopaImage.setVisibility(View.VISIBLE);
            // A null timing or useObjectAnimators() false falls back to the two XML animations.
            if(timing != null && timing.useObjectAnimators()) {
                ObjectAnimator shrinkXAnimation = ObjectAnimator.ofFloat(scopaImage, "scaleX", new float[]{0.9f, 0.0f});
                ObjectAnimator shrinkYAnimation = ObjectAnimator.ofFloat(scopaImage, "scaleY", new float[]{0.9f, 0.0f});
                // The shrink set is built before the grow set so that the grow's end listener can
                // start it.
                final AnimatorSet loopAs = new AnimatorSet();
                loopAs.setDuration(400);
                loopAs.setStartDelay(200);
                loopAs.playTogether(shrinkXAnimation, shrinkYAnimation);
                loopAs.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        setAnimating(true);

                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if(scopaImage != null)
                            scopaImage.setVisibility(View.INVISIBLE);
                        if (stateToPlay != null && stateToPlay.getCard() != null)
                            animatePlayerCards(stateToPlay.getCard().getPosition(), true, stateToPlay);
                        setAnimating(false);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                ObjectAnimator growXAnimation = ObjectAnimator.ofFloat(scopaImage, "scaleX", new float[]{0.0f, 0.9f});
                ObjectAnimator growYAnimation = ObjectAnimator.ofFloat(scopaImage, "scaleY", new float[]{0.0f, 0.9f});

                final AnimatorSet as = new AnimatorSet();
                as.setDuration(400);
                as.playTogether(growXAnimation, growYAnimation);

                as.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // onButtonClick(24) is always sent, and onButtonClick(27) as well when the card's
                        // position is 1.
                        if(listener != null) {
                            listener.onButtonClick(24);
                            if(stateToPlay != null && stateToPlay.getCard() != null && stateToPlay.getCard().getPosition() == 1)
                                listener.onButtonClick(27);
                        }
                        // A 500 ms vibration runs only when the vibration setting is on, the
                        // activity is in the foreground and a vibrator service exists.
                        if(SettingsActivity.vibration)
                            if(mainActivity == null || mainActivity.isActivityResumed())
                                if(getActivity() != null && getActivity().getSystemService(Context.VIBRATOR_SERVICE) != null)
                                    ((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                        if(mainActivity != null)
                            mainActivity.showGameInfo(-1, false);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (loopAs != null)
                            loopAs.start();
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                as.start();
            } else {
                // The XML path sends the same events and vibration, then chains the second
                // animation from the first one's end.
                scopaOneAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        try {
                            setAnimating(true);
                            if (listener != null) {
                                listener.onButtonClick(24);
                                if(stateToPlay != null && stateToPlay.getCard() != null && stateToPlay.getCard().getPosition() == 1)
                                    listener.onButtonClick(27);
                            }
                            if(SettingsActivity.vibration) {
                                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                            }
                            if(mainActivity != null)
                                mainActivity.showGameInfo(-1, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scopaImage.startAnimation(scopaDueAnimation);
                        setAnimating(false);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                scopaDueAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        setAnimating(true);
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            // When the second animation ends, the image is hidden and play
                            // continues for the scoring card's position.
                            scopaImage.setVisibility(View.INVISIBLE);
                            animatePlayerCards(stateToPlay.getCard().getPosition(), true, stateToPlay);
                            setAnimating(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                scopaImage.startAnimation(scopaOneAnimation);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment animazioneScopa");
        }
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {

    }


    /**
     * Handles a tap on a position-1 card and the timeout's automatic pick. The turn timer is
     * cancelled even when the tap is then ignored because busy is set or the view is null.
     */
    @Override
    public void onClick(View view) {
        try {
            if(turnTimer != null)
                turnTimer.cancel();
            if(isBusy() || view == null)
                return;
            // In multiplayer the manager is told whether this pick was automatic.
            if(CardGameManager.getInstance().isMultiplayer())
                GoogleGameManager.getInstance().checkSkipTurnConsecutive(autoPlay);
            // Busy is set and the row made untappable before the card animates, so no second card
            // can be picked meanwhile.
            busy = true;
            setBottomPlayerClickable(false);
            // Removing this card's listener keeps a later rebuild from leaving it tappable until
            // layoutCardsOnTable attaches it again.
            view.setOnClickListener(null);
            CardView cardView = (CardView) view;
            byte turnoDiGioco = cardView.getTurnoDiGioco();
            // The played card leaves its hand slot. With turn 2 and slot 3, opponentCards[1][2]
            // becomes null.
            if(opponentCards != null && turnoDiGioco > 0 && opponentCards.length == 6 && turnoDiGioco <= 6
                    && cardView.getOrdinamentoCarta() > 0 && cardView.getOrdinamentoCarta() <= 3)
                opponentCards[turnoDiGioco - 1][cardView.getOrdinamentoCarta() - 1] = null;
            animateCardAfterSelection(cardView);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception BoardGameFragment onClick");
        }
    }


    @Override
    public void onCancel(DialogInterface dialog) {

    }


    /**
     * Raw Comparator over card views that compares symbols only, so two cards of different seeds
     * with the same symbol compare as equal.
     */
    public class CardComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareCards(((CardView)o1), ((CardView)o2));
        }
        public int compareCards(CardView cardView1, CardView cardView2) {
            // Nulls sort after all cards, and two nulls are equal.
            if(cardView1 == null && cardView2 == null)
                return 0;
            if(cardView1 == null)
                return 1;
            if(cardView2 == null)
                return -1;

            int returnValue = 0;
            // Symbol 7 against symbol 3 returns 1, so the lower symbol sorts first.
            if(cardView1.getSymbol() != cardView2.getSymbol())
                returnValue = cardView1.getSymbol() > cardView2.getSymbol() ? 1 : -1;

            return returnValue;
        }
    }


    /**
     * Card face view carrying its seed and symbol and the game data that layoutCardsOnTable and
     * the animations read. That data is the current and initial position, whether the card is in
     * play, its turn and slot (both counted from 1), and whether it belongs to an accuse.
     */
    public class CardView extends ImageView {
        public byte position, positionInit;
        public boolean gameIn;
        public byte turnoDiGioco, ordinamentoCarta;
        public boolean appartieneAdUnAccuso;
        public byte seed, symbol;

        /**
         * Seed and symbol are fixed for the view's life; a null bitmap leaves the view without an
         * image.
         */
        public CardView(Context context, byte seed, byte symbol, Bitmap bitmap) {
            super(context);
            this.seed = seed;
            this.symbol = symbol;
            if(bitmap != null)
                setImageBitmap(bitmap);
        }

        /**
         * A null bitmap keeps the current image.
         */
        public void setBitmap(Bitmap bitmap) {
            if(bitmap == null)
                return;
            setImageBitmap(bitmap);
        }

        public boolean isAppartieneAdUnAccuso() {
            return appartieneAdUnAccuso;
        }

        public void setAppartieneAdUnAccuso(boolean appartieneAdUnAccuso) {
            this.appartieneAdUnAccuso = appartieneAdUnAccuso;
        }

        public boolean isGameIn() {
            return gameIn;
        }

        public void setGameIn(boolean gameIn) {
            this.gameIn = gameIn;
        }

        public byte getSeed() {
            return seed;
        }

        public byte getSymbol() {
            return symbol;
        }

        public byte getOrdinamentoCarta() {
            return ordinamentoCarta;
        }

        public void setOrdinamentoCarta(byte ordinamentoCarta) {
            this.ordinamentoCarta = ordinamentoCarta;
        }

        public byte getPosition() {
            return position;
        }

        public void setPosition(byte position) {
            this.position = position;
        }

        public byte getPositionInit() {
            return positionInit;
        }

        public void setPositionInit(byte positionInit) {
            this.positionInit = positionInit;
        }

        public byte getTurnoDiGioco() {
            return turnoDiGioco;
        }

        public void setTurnoDiGioco(byte turnoDiGioco) {
            this.turnoDiGioco = turnoDiGioco;
        }
    }


    // Cards lying on the table, one per slot
    public static class CardTable {
        /**
         * Lazily created shared instance, so the table state outlives any single fragment.
         */
        public static CardTable instance;

        /**
         * Twelve slots. A slot index also selects the row-1 position where the card is drawn.
         */
        public CardView[] cards = new CardView[12];

        // Number of cards on the table
        public int count;

        /**
         * Starts with every slot empty and a count of 0.
         */
        public CardTable() {
            count = 0;
            for (byte i=0; i < cards.length; i++)
                cards[i] = null;
        }

        /**
         * Creates the instance on first use; synchronized so concurrent first calls get the same
         * object.
         */
        public static synchronized CardTable getInstance() {
            if (instance == null) {
                instance = new CardTable();
            }
            return instance;
        }

        // x-coordinate of a table slot
        synchronized public int getSlotX(byte slot) {
            // Slots past the array end fall back to slot 0: slot 12 returns the x of slot 0.
            return BoardScale.getX(1, slot < cards.length ? slot : 0);
        }

        // y-coordinate of a table slot
        synchronized public int getSlotY(byte slot) {
            return BoardScale.getY(1, slot < cards.length ? slot : 0);
        }

        /**
         * Stores a card in the first free slot. A null card or a view already on the table is
         * ignored. With all twelve slots taken, the card is not stored and count stays the same.
         */
        public void add(CardView card) {
            if (card == null)
                return;

            // Duplicates are found by identity, not by seed and symbol.
            for(byte i=0; i < cards.length; i++)
                if(card == cards[i])
                    return;

            // Faccio aggiungere una carta alla volta
            for(byte i=0; i < cards.length; i++)
                if(cards[i] == null) {
                    // Only one slot is filled per call; count goes up by one.
                    cards[i] = card;
                    count++;
                    break;
                }
        }

        /**
         * Empties the slot holding this exact view and counts down. A card not on the table leaves
         * count unchanged.
         */
        public void remove(CardView card) {
            if (card == null)
                return;

            for(byte i=0; i < cards.length; i++)
                if (cards[i] != null && cards[i] == card) {
                    cards[i] = null;
                    count--;
                    break;
                }
        }

        /**
         * Empties all slots and resets the count, as layoutCardsOnTable does before each rebuild.
         */
        public void clear() {
            for (byte i=0; i < cards.length; i++) {
                cards[i] = null;
            }
            count = 0;
        }

        public int getCount() {
            return count;
        }

        // Slot of a card with the same seed and symbol, or -1
        public final int indexOf(CardView card) {
            if(card == null)
                return -1;
            // Matching by seed and symbol means a different view of the same card is still found.
            for (byte i = 0; i < cards.length; i++)
                if(cards[i] != null && cards[i].getSeed() == card.getSeed() && cards[i].getSymbol() == card.getSymbol()) {
                    return i;
                }
            return -1;
        }

        // Metodo per trovare la x di default di una nuova carta nel tavolo
        synchronized public int getXForCard(CardView card) {
            // A card already on the table keeps its slot. Otherwise the first empty slot is used,
            // and slot 0 when all twelve are taken.
            int index = indexOf(card);
            if (index >= 0)
                return getSlotX((byte)index);
            for (byte i = 0; i < cards.length; i++)
                if (cards[i] == null)
                    return BoardScale.getX(1, i);
            return BoardScale.getX(1, 0);
        }

        // Metodo per trovare la y di default di una nuova carta nel tavolo
        synchronized public int getYForCard(CardView card) {
            // Same rule as getXForCard, so x and y refer to the same slot while the table does not
            // change between the two calls.
            int index = indexOf(card);
            if (index >= 0)
                return getSlotY((byte)index);
            for (byte i = 0; i < cards.length; i++)
                if (cards[i] == null)
                    return BoardScale.getY(1, i);
            return BoardScale.getY(1, 0);
        }

    }


}
