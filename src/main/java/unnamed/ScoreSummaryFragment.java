/*
 * Shows the score summary after a hand or at the end of a game. onCreateView inflates the layout,
 * stores every view in fields and then calls populateSummary with values from the fragment
 * arguments. populateSummary fills the per-category figures, both players' photos and names, and
 * picks a layout. While the game is in progress it goes through refreshScoreViews into
 * changeLabelContinueGameMultiplayerButton(-1). At game end it shows a blinking result header and
 * continue or close buttons. Button presses and countdown ticks reach the attached activity as
 * integer codes through listener.onButtonClick, and all methods share the view fields, score cache
 * and inProgress flag.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.images.ImageManager;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.CustomButton;
import it.dt.scopaconaccuso.ui.CustomTextView;
import it.dt.scopaconaccuso.ui.R;

/**
 * Implements OnClickListener itself, so one onClick method serves every button and tells them
 * apart by view id.
 */
public class ScoreSummaryFragment extends Fragment implements OnClickListener
{

/**
 * Bound in onCreateView, one view per category and team; populateSummary writes each value as
 * plain text.
 */
CustomTextView	headerHalfText, headerUserText, headerAndroidText, nameUserText, nameOpponentText,
				precedentePunteggioUserText, precedentePunteggioAndroidText, lastHandUserText,
				lastHandAndroidText, carteUserText, carteAndroidText, denariUserText,
				denariAndroidText, settebelloUserText, settebelloAndroidText, rebelloUserText,
				rebelloAndroidText, napolaUserText, napolaAndroidText, primieraUserText,
				primieraAndroidText, scopeUserText, scopeAndroidText, punteggioUserText,
				punteggioAndroidText;
/**
 * Each animation's end listener starts the other while inProgress is false, so the result header
 * blinks until inProgress becomes true.
 */
Animation		accendiAnimation, spegniAnimation;
/**
 * inProgress is set by populateSummary to the opposite of winningCondition and is read by the
 * blink listeners.
 */
boolean			inProgress=false, hasPendingUpdate=false;
/**
 * lastUserScore and lastAndroidScore hold the scores last read by refreshScoreViews so it can skip
 * repeated calls. lastSeconds holds the last non-negative value passed to
 * changeLabelContinueGameMultiplayerButton and starts at 0.
 */
int				lastUserScore=0, lastAndroidScore=0, lastSeconds;
/**
 * Action rows whose visibility populateSummary, refreshScoreViews and the countdown method switch
 * to choose which buttons the player sees.
 */
LinearLayout	headerUserLayout, headerOpponentLayout, rebelloLayout, napolaLayout,
				actionDownScoreLayout, actionDownMultiplayerLayout, continuaChiudiLayout;
ImageView		userPhoto, opponentPhoto;
CustomTextView	punteggioLabel;
/**
 * shareShortButton takes the place of actionDownScoreLayout and punteggioLabel on screens whose
 * diagonal is under 4.0.
 */
CustomButton	shareShortButton, continueMultiplayerButton, continuaButton, chiudiButton;

/**
 * Set in onAttach by casting the host activity; every button code leaves the fragment through it.
 */
ButtonClickListener	listener;

/**
 * Set when the details button is pressed and cleared at the end of every populateSummary; while
 * set, a user win does not send code 27.
 */
private boolean	detailsRequested=false;

//================================================================================
// implementazione ScoreSummaryFragment
//================================================================================


public void changeLabelContinueGameMultiplayerButton(int seconds)
{
// A negative seconds means no countdown: the button shows its plain label and, at final score, the
// action rows are rearranged. Zero or more is a countdown tick that hides the other rows and adds
// the number to the label.
try 
	{
	AppLog.log("XXXXXXXXXXXXXXXXXX SummaryScoreFragment changeLabelContinueGameMultiplayerButton value: "+seconds);
	
	// Before onCreateView has bound the button, the call does nothing.
	if(continueMultiplayerButton!=null)
		{
		if(seconds<0)
			{
			continueMultiplayerButton.setVisibility(View.VISIBLE);
			continueMultiplayerButton.setText(getResources().getString(R.string.continue_game_multiplayer_button_summary_score));
			
			AppLog.log("XXXXXXXXXXXXXXXXXX SummaryScoreFragment changeLabelContinueGameMultiplayerButton SCORE_END_GAME: "+CardGameManager.getInstance().getStateGame().getFlag("score_end_game"));
			AppLog.log("XXXXXXXXXXXXXXXXXX SummaryScoreFragment changeLabelContinueGameMultiplayerButton INIZIO_PARTITA_MULTIPLAYER: "+CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer"));
			AppLog.log("XXXXXXXXXXXXXXXXXX SummaryScoreFragment changeLabelContinueGameMultiplayerButton isRivincitaMultiplayer: "+CardGameManager.getInstance().isRematch());
			AppLog.log("XXXXXXXXXXXXXXXXXX SummaryScoreFragment changeLabelContinueGameMultiplayerButton isMultiplayer: "+CardGameManager.getInstance().isMultiplayer());
			AppLog.log("XXXXXXXXXXXXXXXXXX SummaryScoreFragment changeLabelContinueGameMultiplayerButton getDiagonal: "+DeviceInfo.getDiagonal());
			
			// Outside the final score the negative branch only shows the button with its plain
			// label.
			if(CardGameManager.getInstance().getStateGame().getFlag("score_end_game")) //score finale
				{
				// A multiplayer rematch leaves the current rows as they are.
				if(CardGameManager.getInstance().isMultiplayer() && CardGameManager.getInstance().isRematch())
					{
					//lascio continue and close
					}
				else
					{
					actionDownMultiplayerLayout.setVisibility(View.GONE);
					
					// Small screens, for example a diagonal of 3.5, drop the score row and its
					// label and show the compact share button instead.
					if(DeviceInfo.getDiagonal()<4.0)
						{
						actionDownScoreLayout.setVisibility(View.GONE);
						punteggioLabel.setVisibility(View.GONE);
						
						shareShortButton.setVisibility(View.VISIBLE);
						}
					else
						{
						shareShortButton.setVisibility(View.GONE);
						
						actionDownScoreLayout.setVisibility(View.VISIBLE);
						continuaChiudiLayout.setVisibility(View.VISIBLE);
						continuaButton.setVisibility(View.GONE);
						// On larger screens at final score only close is offered, with continue
						// hidden.
						chiudiButton.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		else
			{
			// The listener is notified only when the countdown drops by exactly one to a value of
			// 10 or less. Going from 5 to 4 sends 28, and going from 2 to 1 sends 29. The first
			// call after creation never triggers, because lastSeconds starts at 0.
			if(listener!=null && seconds<=10
					&& lastSeconds-seconds==1)
				{
				try
					{
					// The tick that reaches 1 sends 29; any other qualifying tick sends 28.
					listener.onButtonClick(seconds==1 ? 29 : 28);
					}
				catch(Exception e)
					{e.printStackTrace();}
				}
			
			// Stored after the check, so the next tick is compared with this one: 10 followed by 9
			// gives a difference of 1 and sends 28.
			lastSeconds=seconds;
			continuaChiudiLayout.setVisibility(View.GONE);
			actionDownScoreLayout.setVisibility(View.GONE);
			continueMultiplayerButton.setVisibility(View.VISIBLE);
			// A tick of 0 shows the bare label; a tick of 7 shows the label followed by " 7".
			continueMultiplayerButton.setText(getResources().getString(R.string.continue_game_multiplayer_button_summary_score)+(seconds>0?" "+seconds:""));
			}
		}
	}
catch(Exception e)
	{e.printStackTrace();}
}

/**
 * Hides the text header and shows the user's account photo, or the generic picture when there is
 * no URI. A click on the photo opens popup 59, and the name is filled in.
 */
public synchronized void  setUserPhoto()
{
try	{
	headerUserText.setVisibility(View.GONE);

	if(GoogleGameManager.getInstance().getUriPhotoUser()!=null)
		{
		// ImageManager fills the view from the URI asynchronously, so the picture may appear after
		// this method returns.
		ImageManager.create(getContext()).loadImage(userPhoto, GoogleGameManager.getInstance().getUriPhotoUser());
		}
	else
		{
		userPhoto.setImageResource(R.drawable.generic_profile_photo_720x1280);
		}

	userPhoto.setOnClickListener(new OnClickListener() 
		{
		@Override
		public void onClick(View view) 
			{
			if(CustomApplication.getMainActivity()!=null) CustomApplication.getMainActivity().showPopup(59);
			}
		});

	userPhoto.setVisibility(View.VISIBLE);

	ViewTreeObserver observer=userPhoto.getViewTreeObserver();
	// A listener can only be added to a live observer; otherwise the photo keeps its layout size.
	if(observer.isAlive()) 
		{
		observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() 
			{
			@Override
			public void onGlobalLayout() {
			// The listener removes itself first. requestLayout below causes another global layout,
			// and without the removal it would run again each time.
			userPhoto.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			
			((LinearLayout.LayoutParams) userPhoto.getLayoutParams()).width=BoardScale.profilePhotoSize;
			((LinearLayout.LayoutParams) userPhoto.getLayoutParams()).height=BoardScale.profilePhotoSize;
			// Needed so the new width and height set on the layout params take effect.
			userPhoto.requestLayout();
			}
			});
		}
		
	// A null or empty account name falls back to the team-name resource; a trailing space is added
	// in both cases.
	if(GoogleGameManager.getInstance().getNameUserPlayer()!=null && !GoogleGameManager.getInstance().getNameUserPlayer().equals(""))
		nameUserText.setText(GoogleGameManager.getInstance().getNameUserPlayer()+" ");
	else
		nameUserText.setText(getResources().getString(R.string.user_team_name)+" ");
	
	nameUserText.setVisibility(View.VISIBLE);
	headerUserLayout.setVisibility(View.VISIBLE);
	}
catch(Exception e)
	{Log.e("ScopaConAccuso", "Exception BoardGameFragment setPhotoUserProfileViewUri");}
}

/**
 * Writes every category for both teams, sets up photos and names, then chooses the game-over
 * layout when winningCondition is true or the in-progress layout otherwise.
 */
public void populateSummary(
		boolean carteCoppiaUtente,
		boolean carteCoppiaAndroid,
		boolean denariCoppiaUtente,
		boolean denariCoppiaAndroid,
		boolean settebelloCoppiaUtente,
		boolean settebelloCoppiaAndroid,
		boolean rebelloCoppiaUtente,
		boolean rebelloCoppiaAndroid,
		boolean primieraCoppiaUtente,
		boolean primieraCoppiaAndroid,
		int scopeCoppiaUtente,
		int scopeCoppiaAndroid, 
		int napolaCoppiaUtente,
		int napolaCoppiaAndroid,
		int punteggioPrecCoppiaUtente,
		int punteggioPrecCoppiaAndroid, 
		int punteggioUltimaManoGiocataCoppiaUtente,
		int punteggioUltimaManoGiocataCoppiaAndroid,
		int punteggioCoppiaUtente,
		int punteggioCoppiaAndroid,
		boolean winningCondition,
		boolean opzioneRebello,
		boolean opzioneNapola)
{
try
	{
	precedentePunteggioUserText.setText(punteggioPrecCoppiaUtente+"");
	precedentePunteggioAndroidText.setText(punteggioPrecCoppiaAndroid+"");
	
	lastHandUserText.setText(punteggioUltimaManoGiocataCoppiaUtente+"");
	lastHandAndroidText.setText(punteggioUltimaManoGiocataCoppiaAndroid+"");
	
	// Boolean categories appear as 1 or 0, while napola and scope show their counts.
	carteUserText.setText((carteCoppiaUtente?1:0)+"");
	carteAndroidText.setText((carteCoppiaAndroid?1:0)+"");
	
	denariUserText.setText((denariCoppiaUtente?1:0)+"");
	denariAndroidText.setText((denariCoppiaAndroid?1:0)+"");
	
	settebelloUserText.setText((settebelloCoppiaUtente?1:0)+"");
	settebelloAndroidText.setText((settebelloCoppiaAndroid?1:0)+"");
	
	rebelloUserText.setText((rebelloCoppiaUtente?1:0)+"");
	rebelloAndroidText.setText((rebelloCoppiaAndroid?1:0)+"");
	
	napolaUserText.setText(napolaCoppiaUtente+"");
	napolaAndroidText.setText(napolaCoppiaAndroid+"");
	
	primieraUserText.setText((primieraCoppiaUtente?1:0)+"");
	primieraAndroidText.setText((primieraCoppiaAndroid?1:0)+"");
	
	scopeUserText.setText(scopeCoppiaUtente+"");
	scopeAndroidText.setText(scopeCoppiaAndroid+"");
	
	punteggioUserText.setText(punteggioCoppiaUtente+"");
	punteggioAndroidText.setText(punteggioCoppiaAndroid+"");
	
	// Rows for disabled options are removed with GONE, so they take no space.
	rebelloLayout.setVisibility(opzioneRebello ? View.VISIBLE : View.GONE);
	napolaLayout.setVisibility(opzioneNapola ? View.VISIBLE : View.GONE);
	
	// Setting the cache to -1 makes refreshScoreViews, called later in this method, redraw unless
	// the stored scores are also -1.
	lastUserScore=-1;
	lastAndroidScore=-1;
	setUserPhoto();
	headerAndroidText.setVisibility(View.GONE);
	// The opponent always gets the generic picture; a click on it opens popup 58.
	opponentPhoto.setImageResource(R.drawable.generic_profile_photo_720x1280);
	opponentPhoto.setVisibility(View.VISIBLE);
	opponentPhoto.setOnClickListener(new OnClickListener() 
			{
			@Override
			public void onClick(View view) 
				{
				if(CustomApplication.getMainActivity()!=null) CustomApplication.getMainActivity().showPopup(58);
				}
			});

	ViewTreeObserver observer=opponentPhoto.getViewTreeObserver();
	if(observer.isAlive()) 
		{
		observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() 
			{
			@Override
			public void onGlobalLayout() {
			// Removes itself so the resize runs once, as for the user photo.
			opponentPhoto.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			
			((LinearLayout.LayoutParams) opponentPhoto.getLayoutParams()).width=BoardScale.profilePhotoSize;
			((LinearLayout.LayoutParams) opponentPhoto.getLayoutParams()).height=BoardScale.profilePhotoSize;
			opponentPhoto.requestLayout();
			}
			});
		}

		// With no opponent name, the field is left empty at a multiplayer start and shows the
		// team-name resource otherwise.
		if(GoogleGameManager.getInstance().getNameOpponentPlayer()!=null && !GoogleGameManager.getInstance().getNameOpponentPlayer().equals(""))
			nameOpponentText.setText(GoogleGameManager.getInstance().getNameOpponentPlayer()+" ");
		else
			{
			if(CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer"))
				{
				nameOpponentText.setText("");
				}
			else
				{
				nameOpponentText.setText(getResources().getString(R.string.android_team_name)+" ");				
				}
			}

		nameOpponentText.setVisibility(View.VISIBLE);
		headerOpponentLayout.setVisibility(View.VISIBLE);

		// Must be set before the header animation starts, since the blink listeners check it at
		// every end.
		inProgress= !winningCondition;
	
		if(winningCondition)
			{
			//cappotto
			if((napolaCoppiaUtente==10 || napolaCoppiaAndroid==10)
				&& opzioneNapola)
				{
				// A napola count of 10 for either team, with the napola option on, counts as
				// cappotto.
				headerHalfText.setText(R.string.cappotto_summary_score);
				}
			else
				{
				// Also cappotto when one team has exactly the end-game target and the other has 0.
				// With a target of 21, a score of 21 to 0 qualifies, but 21 to 3 goes on to the
				// win or loss message.
				if((punteggioCoppiaUtente==CardGameManager.getInstance().getStateGame().getInt("op_punteggio_fine_partita") && punteggioCoppiaAndroid==0) ||
						(punteggioCoppiaAndroid==CardGameManager.getInstance().getStateGame().getInt("op_punteggio_fine_partita") && punteggioCoppiaUtente==0))
					{
					headerHalfText.setText(R.string.cappotto_summary_score);
					}
				else
					{
					// A tie shows the loss message, because only a strictly higher user score
					// counts as a win.
					headerHalfText.setText(punteggioCoppiaUtente>punteggioCoppiaAndroid ? R.string.winner_summary_score  : R.string.lose_summary_score);
					}
				}
			
			headerHalfText.setVisibility(View.VISIBLE);
			// inProgress is false on this path, so the two animations keep starting each other.
			headerHalfText.startAnimation(accendiAnimation);
			actionDownMultiplayerLayout.setVisibility(View.GONE);
			
			// Uses the same 4.0 diagonal threshold as the countdown method.
			if(DeviceInfo.getDiagonal()<4.0)
				{
				punteggioLabel.setVisibility(View.GONE);
				shareShortButton.setVisibility(View.VISIBLE);
				}
			else
				{
				actionDownScoreLayout.setVisibility(View.VISIBLE);
				}

			// When the countdown has already made the continue/close row visible, its button
			// choice is kept.
			if(continuaChiudiLayout.getVisibility()!=View.VISIBLE)
				{
				// Outside a multiplayer start, and in isMultiplayer games, the player may
				// continue. Otherwise only close is offered.
				if(!CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer"))
					{
					continuaChiudiLayout.setVisibility(View.VISIBLE);
					continuaButton.setVisibility(View.VISIBLE);
					chiudiButton.setVisibility(View.GONE);
					}
				else if(CardGameManager.getInstance().isMultiplayer())
					{
					continuaChiudiLayout.setVisibility(View.VISIBLE);
					continuaButton.setVisibility(View.VISIBLE);
					chiudiButton.setVisibility(View.GONE);
					}
				else
					{
					continuaChiudiLayout.setVisibility(View.VISIBLE);
					continuaButton.setVisibility(View.GONE);
					chiudiButton.setVisibility(View.VISIBLE);
					}
				}

			// An online match ends here, once the names above are read: the countdown's next
			// ticks pass -1, which lays out the final row.
			CardGameManager.getInstance().getStateGame().clearMultiplayerStart();
			
			// Code 27 goes out only when the user team has won and this summary was not opened
			// through the details button.
			if(!detailsRequested && punteggioCoppiaUtente>punteggioCoppiaAndroid && listener!=null)
				listener.onButtonClick(27);
			}
		else
			{
			// inProgress is already true, so the end listeners will not restart the blink once it
			// is cleared.
			headerHalfText.clearAnimation();
			headerHalfText.setVisibility(View.INVISIBLE);

			punteggioLabel.setVisibility(View.VISIBLE);
			shareShortButton.setVisibility(View.GONE);
			actionDownScoreLayout.setVisibility(View.GONE);
			continuaChiudiLayout.setVisibility(View.GONE);

			// Because the cache was set to -1 above, this normally redraws and calls the countdown
			// method with -1.
			refreshScoreViews();
			}
		
		// Cleared after it has been used, so only the summary that follows a details press skips
		// code 27.
		detailsRequested=false;
	}
catch(Exception exc)
	{exc.printStackTrace();}
}

/**
 * Reads both team scores from the game state and returns early when they match the cached pair.
 * Otherwise it caches them, shows only the multiplayer action row and resets the continue button
 * through changeLabelContinueGameMultiplayerButton(-1).
 */
public void refreshScoreViews()
{
try	{
	// Repeated calls with unchanged scores leave the views alone.
	if(lastUserScore==CardGameManager.getInstance().getStateGame().getInt("score_score_user") &&
			lastAndroidScore==CardGameManager.getInstance().getStateGame().getInt("score_score_android"))
			return;

	// Caching before the view changes means a failure below still stops the same scores from being
	// redrawn.
	lastUserScore=CardGameManager.getInstance().getStateGame().getInt("score_score_user");
	lastAndroidScore=CardGameManager.getInstance().getStateGame().getInt("score_score_android");

	// The null checks let this run before onCreateView has bound the layouts.
	if(actionDownScoreLayout!=null) actionDownScoreLayout.setVisibility(View.GONE);
	if(actionDownMultiplayerLayout!=null) actionDownMultiplayerLayout.setVisibility(View.VISIBLE);
	if(continuaChiudiLayout!=null) continuaChiudiLayout.setVisibility(View.GONE);			

	changeLabelContinueGameMultiplayerButton(-1);		
	}
catch(Exception e)
	{e.printStackTrace();}
}

	
	
//================================================================================
// override AndroidFragment
//================================================================================
	
@Override
public void onAttach(Activity activity)
{
// The activity's onButtonClick is the only outlet for this fragment's button codes.
super.onAttach(activity);	
// The cast fails with ClassCastException when the host activity does not implement
// ButtonClickListener.
listener=(ButtonClickListener)activity;
}

/**
 * Maps button ids to codes: details sends 20, either share button 32, continue-multiplayer 39,
 * continua 46, and chiudi clears the rematch flag and then sends 39.
 */
@Override
public void onClick(View view)
{
try {
	if(view!=null && listener!=null)
		{
		if(view.getId()==R.id.detailsScoreCustomButton)
			{
			// Set before notifying, so the next populateSummary sees it and skips code 27.
			detailsRequested=true;
			listener.onButtonClick(20);	
			}
		else if(view.getId()==R.id.shareScoreSummaryCustomButton ||
				view.getId()==R.id.shareScoreSummaryCustomButtonShortScreen)
			{
			listener.onButtonClick(32);
			}
		else if(view.getId()==R.id.continueGameMultiplayerScoreSummaryCustomButton)
			{
			listener.onButtonClick(39);			
			}
		else if(view.getId()==R.id.continuaScoreSummaryCustomButton)
			{
			listener.onButtonClick(46);				
			}
		else if(view.getId()==R.id.chiudiScoreSummaryCustomButton)
			{
			// Close sends the same code as continue-multiplayer, but with rematch cleared first.
			CardGameManager.getInstance().setRematch(false);
			listener.onButtonClick(39);			
			}
		}
	}
catch(Exception e)
	{e.printStackTrace();}
}

/**
 * Inflates the layout, registers this fragment as click handler, loads the blink animations, binds
 * every view field and then fills the summary from the arguments.
 */
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
{
View resultView=inflater.inflate(R.layout.fragment_summary_score, container, false);

Button detailsButton=(Button)resultView.findViewById(R.id.detailsScoreCustomButton);
detailsButton.setOnClickListener(this);

CustomTextView titleCustomTextView=(CustomTextView)resultView.findViewById(R.id.titleSummaryScore);
// The title is shown with one leading space before the resource text.
titleCustomTextView.setText(" "+getActivity().getResources().getString(R.string.title_summary_score));

// Both animations are loaded with the application context and shared by the header for the whole
// view lifetime.
accendiAnimation=AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.accendi_esito_partita_animazione);
spegniAnimation=AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.spegni_esito_partita_animazione);

headerHalfText=(CustomTextView)resultView.findViewById(R.id.headerHalfTextView);
// End of the fade-in starts the fade-out and vice versa, as long as inProgress stays false.
accendiAnimation.setAnimationListener(new AnimationListener()
	{
	@Override
	public void onAnimationEnd(Animation animation) 
		{if(!inProgress) headerHalfText.startAnimation(spegniAnimation);}
	@Override
	public void onAnimationRepeat(Animation animation) 
		{}
	@Override
	public void onAnimationStart(Animation animation) 
		{}
	});

spegniAnimation.setAnimationListener(new AnimationListener()
	{
	@Override
	public void onAnimationEnd(Animation animation) 
		{if(!inProgress) headerHalfText.startAnimation(accendiAnimation);}
	@Override
	public void onAnimationRepeat(Animation animation) 
		{}
	@Override
	public void onAnimationStart(Animation animation) 
		{}
	});

headerUserText=(CustomTextView)resultView.findViewById(R.id.headerUserTextView);
headerAndroidText=(CustomTextView)resultView.findViewById(R.id.headerAndroidTextView);
nameUserText=(CustomTextView)resultView.findViewById(R.id.nameUserTextViewSummaryScore);
nameOpponentText=(CustomTextView)resultView.findViewById(R.id.nameOpponentTextViewSummaryScore);	

headerUserLayout=(LinearLayout)resultView.findViewById(R.id.headerUserLinearLayoutSummaryScore);
headerOpponentLayout=(LinearLayout)resultView.findViewById(R.id.headerOpponentLinearLayoutSummaryScore);

precedentePunteggioUserText=(CustomTextView)resultView.findViewById(R.id.precedentePunteggioUserTextView);
precedentePunteggioAndroidText=(CustomTextView)resultView.findViewById(R.id.precedentePunteggioAndroidTextView);

lastHandUserText=(CustomTextView)resultView.findViewById(R.id.punteggioUltimaManoGiocataUserTextView);
lastHandAndroidText=(CustomTextView)resultView.findViewById(R.id.punteggioUltimaManoGiocataAndroidTextView);

carteUserText=(CustomTextView)resultView.findViewById(R.id.carteUserTextView);
carteAndroidText=(CustomTextView)resultView.findViewById(R.id.carteAndroidTextView);			

denariUserText=(CustomTextView)resultView.findViewById(R.id.denariUserTextView);
denariAndroidText=(CustomTextView)resultView.findViewById(R.id.denariAndroidTextView);

settebelloUserText=(CustomTextView)resultView.findViewById(R.id.settebelloUserTextView);
settebelloAndroidText=(CustomTextView)resultView.findViewById(R.id.settebelloAndroidTextView);

rebelloUserText=(CustomTextView)resultView.findViewById(R.id.rebelloUserTextView);
rebelloAndroidText=(CustomTextView)resultView.findViewById(R.id.rebelloAndroidTextView);

napolaUserText=(CustomTextView)resultView.findViewById(R.id.napolaUserTextView);
napolaAndroidText=(CustomTextView)resultView.findViewById(R.id.napolaAndroidTextView);

primieraUserText=(CustomTextView)resultView.findViewById(R.id.primieraUserTextView);
primieraAndroidText=(CustomTextView)resultView.findViewById(R.id.primieraAndroidTextView);

scopeUserText=(CustomTextView)resultView.findViewById(R.id.scopeUserTextView);
scopeAndroidText=(CustomTextView)resultView.findViewById(R.id.scopeAndroidTextView);

punteggioUserText=(CustomTextView)resultView.findViewById(R.id.punteggioUserTextView);
punteggioAndroidText=(CustomTextView)resultView.findViewById(R.id.punteggioAndroidTextView);

punteggioLabel=(CustomTextView)resultView.findViewById(R.id.punteggioLabelSummary);

// The regular share button is not stored in a field; only its click handler is needed.
CustomButton shareScoreSummaryCustomButton=(CustomButton)resultView.findViewById(R.id.shareScoreSummaryCustomButton);
shareScoreSummaryCustomButton.setOnClickListener(this);

shareShortButton=(CustomButton)resultView.findViewById(R.id.shareScoreSummaryCustomButtonShortScreen);
shareShortButton.setOnClickListener(this);

continueMultiplayerButton=(CustomButton)resultView.findViewById(R.id.continueGameMultiplayerScoreSummaryCustomButton);	
continueMultiplayerButton.setOnClickListener(this);

continuaButton=(CustomButton)resultView.findViewById(R.id.continuaScoreSummaryCustomButton);	
continuaButton.setOnClickListener(this);

chiudiButton=(CustomButton)resultView.findViewById(R.id.chiudiScoreSummaryCustomButton);
chiudiButton.setOnClickListener(this);

rebelloLayout=(LinearLayout)resultView.findViewById(R.id.rebelloLinearLayout);
napolaLayout=(LinearLayout)resultView.findViewById(R.id.napolaLinearLayout);

actionDownScoreLayout=(LinearLayout)resultView.findViewById(R.id.actionDownScoreSummaryLinearLayout);
actionDownMultiplayerLayout=(LinearLayout)resultView.findViewById(R.id.actionDownMultiplayerScoreSummaryLinearLayout);
continuaChiudiLayout=(LinearLayout)resultView.findViewById(R.id.continuaChiudiScoreSummaryLinearLayout);

// These photo views are used by setUserPhoto and populateSummary, which set their image, click
// action and size.
userPhoto=(ImageView)resultView.findViewById(R.id.photoUserProfileViewSummaryScore);
opponentPhoto=(ImageView)resultView.findViewById(R.id.photoOpponentProfileViewSummaryScore);

// This must run after every view lookup above, because populateSummary touches all of those
// fields. With no stored values, FINE_PARTITA defaults to true, so the game-over layout is shown.
populateSummary(
		getArguments().getBoolean("CARTE_COPPIA_UTENTE", false),
		getArguments().getBoolean("CARTE_COPPIA_ANDROID", false),
		getArguments().getBoolean("DENARI_COPPIA_UTENTE", false),
		getArguments().getBoolean("DENARI_COPPIA_ANDROID", false),
		getArguments().getBoolean("SETTEBELLO_COPPIA_UTENTE", true),
		getArguments().getBoolean("SETTEBELLO_COPPIA_ANDROID", false),
		getArguments().getBoolean("REBELLO_COPPIA_UTENTE", true),
		getArguments().getBoolean("REBELLO_COPPIA_ANDROID", false),
		getArguments().getBoolean("PRIMIERA_COPPIA_UTENTE", true),
		getArguments().getBoolean("PRIMIERA_COPPIA_ANDROID", false),
		getArguments().getInt("SCOPE_COPPIA_UTENTE", 0),
		getArguments().getInt("SCOPE_COPPIA_ANDROID", 0), 
		getArguments().getInt("NAPOLA_COPPIA_UTENTE", 0),
		getArguments().getInt("NAPOLA_COPPIA_ANDROID", 0),
		getArguments().getInt("PUNTEGGIO_PREC_COPPIA_UTENTE", 0),
		getArguments().getInt("PUNTEGGIO_PREC_COPPIA_ANDROID", 0), 
		getArguments().getInt("PUNTEGGIO_ULTIMAMANO_COPPIA_UTENTE", 0),
		getArguments().getInt("PUNTEGGIO_ULTIMAMANO_COPPIA_ANDROID", 0),
		getArguments().getInt("PUNTEGGIO_COPPIA_UTENTE", 0),
		getArguments().getInt("PUNTEGGIO_COPPIA_ANDROID", 0),
		getArguments().getBoolean("FINE_PARTITA",true),
		getArguments().getBoolean("OPZIONE_REBELLO",true),
		getArguments().getBoolean("OPZIONE_NAPOLA",true)
		);

// The returned view already shows the filled summary, because populateSummary ran above.
return resultView;
}
}
