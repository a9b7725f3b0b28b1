/*
 * Holds the app-wide state for timed game events, with one CountDownTimer field per event, a start
 * method that cancels the previous run before building a new one, and a stop method that cancels
 * it. Most multiplayer steps are deferred by one or two seconds, after which onFinish calls into
 * the GoogleGameManager singleton. The turn, deal and card timers run on fixed lengths and report
 * to the registered MainActivity instead. Four boolean flags track whether the turn, room-close
 * and two deal countdowns are live, and some callbacks test them before acting. onCreate stores
 * the application as the static context that getInstance casts back, records the app version code,
 * and passes the default preferences on to the settings setup.
 */
package it.dt.scopaconaccuso.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import java.util.List;
import java.util.Random;

import unnamed.AppInitializer;
import unnamed.AppLog;
import unnamed.CardGameManager;
import unnamed.GoogleGameManager;

/**
 * Extends MultiDexApplication, so the system creates one instance per process and calls its
 * onCreate before any activity starts. Static accessors expose that instance and the current
 * MainActivity to code that has no Context of its own.
 */
public class CustomApplication extends MultiDexApplication
{
  /**
   * Set in onCreate to this application object. getInstance casts it back, so getInstance and
   * getAppContext both return null if read before onCreate has run.
   */
  public static Context appContext;
  /**
   * The activity that the card, turn and deal callbacks report to. It is null until
   * setMainActivity is called, which is why every callback here checks getMainActivity() before
   * using it.
   */
  public static MainActivity mainActivity = null;

  /**
   * Only this timer is built once and reused. Every other start method puts a fresh CountDownTimer
   * into its field. Stop methods cancel whatever the field holds but never clear it, so a field
   * keeps its last timer after that timer has finished or been cancelled.
   */
  public CountDownTimer cardToPlayTimer = null;
  /**
   * Five-second countdown before a multiplayer deal; whether it is live is mirrored in
   * smazzataMasterRunning.
   */
  public CountDownTimer smazzataMasterTimer = null;
  /**
   * Turn timeout. It is armed only while the "inizio_partita_multiplayer" state flag is set, and
   * it is mirrored in playerTurnRunning.
   */
  public CountDownTimer playerTurnTimer = null;
  /**
   * Sixty-second countdown after a deal that ends in onBackPressedSummary; whether it is live is
   * mirrored in nextSmazzataRunning.
   */
  public CountDownTimer nextSmazzataTimer = null;
  public CountDownTimer matchMakerTimer = null;
  public CountDownTimer addInfoPlayersTimer = null;
  public CountDownTimer deleteMatchMakerTimer = null;
  public CountDownTimer deleteMeInInfoTimer = null;
  public CountDownTimer deleteParticipantTimer = null;
  public CountDownTimer messageReceiverTimer = null;
  public CountDownTimer sendMessageTimer = null;
  /**
   * Both this one-to-two-second timer and the sixty-second closeRoomTimeoutTimer below end in
   * GoogleGameManager.closeRoomForTimeout. Only the sixty-second one is tied to closeRoomRunning.
   */
  public CountDownTimer abortCloseRoomTimer = null;
  public CountDownTimer closeRoomTimeoutTimer = null;
  /**
   * Six table-slot timers, one for each slot number 1 to 6 passed to addSlotListener. Each has its
   * own start and stop pair, so restarting one slot leaves the others alone.
   */
  public CountDownTimer scopaClassicaTableTimer = null;
  public CountDownTimer scopaNRTableTimer = null;
  public CountDownTimer scopaAssoTableTimer = null;
  public CountDownTimer scopaAssoNRTableTimer = null;
  public CountDownTimer sbarazzinoTableTimer = null;
  public CountDownTimer sbarazzinoNRTableTimer = null;
  /**
   * Two-minute inactivity countdown. Calling startInactivityGameTimer again replaces it with a
   * fresh two minutes.
   */
  public CountDownTimer inactivityTimer = null;
  /**
   * These three timers are static and are driven by static synchronized methods. Those methods
   * lock on the class object, not on the application instance that guards the other timers, so the
   * two groups do not exclude each other.
   */
  public static CountDownTimer readyToPlayTimer = null;
  public static CountDownTimer readTimeRoomTimer = null;
  public static CountDownTimer declineInviteTimer = null;

  public long unusedTimeA = 0;
  public long unusedTimeB = 0;
  public long unusedTimeC = 0;
  public long unusedTimeD = 0;
  /**
   * Each flag is raised when its timer is started and cleared by the matching stop method. The
   * turn and both deal timers also clear their flag in onFinish. closeRoomRunning is not cleared
   * when its countdown ends, so it stays true until stopCloseRoomForTimeoutTimer runs.
   */
  public boolean playerTurnRunning = false;
  public boolean closeRoomRunning = false;
  public boolean nextSmazzataRunning = false;
  public boolean smazzataMasterRunning = false;

  /**
   * Static read of the activity set through setMainActivity. It may return null, and because the
   * value can be replaced between calls, callers here check it each time.
   */
  public static MainActivity getMainActivity()
  {
    return mainActivity;
  }

  public static Context getAppContext()
  {
    return appContext;
  }

  /**
   * Runs GoogleGameManager.declineInvitePlayer after one or two seconds. A second call before the
   * delay ends cancels the pending run and starts a new one, so only the last call fires. If
   * building or starting the timer throws, the error is logged and nothing is scheduled.
   */
  public synchronized static void startAbortDeclineInviteTimer()
  {
      //imposta il countdown timer
      try
      {
          AppLog.log("Google CustomApplication startAbortDeclineInvitePlayersMultiplayerCountDownTimer");

          //ferma il countdown timer
          stopAbortDeclineInviteTimer();

          // nextInt(3) yields 0, 1 or 2, and 0 is raised to 1. The delay is therefore 1 s with
          // probability two thirds and 2 s with probability one third, and it is never zero.
          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          // Example: secondsRandom 2 gives 2 * 1000 = 2000 ms. The product is computed as an int
          // and then widened to long, which is exact at these sizes.
          final long secondsRandomLong = secondsRandom * 1000;
          // Duration and tick interval are equal, so the timer serves only as a one-shot delay.
          // onTick does nothing and all of the work happens in onFinish.
          declineInviteTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished)
              {
              }

              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startAbortDeclineInvitePlayersMultiplayerCountDownTimer onFinish");
                  GoogleGameManager.getInstance().declineInvitePlayer("CustomApplication startAbortDeclineInvitePlayersMultiplayerCountDownTimer");
              }
          };
          // start() runs only after the field holds the new timer, so a later stop call reaches
          // and cancels this run.
          declineInviteTimer.start();
      }
      catch (Exception e)
      {
          // Only a fixed message goes to Logcat. The exception object is not passed to Log.e here,
          // so its type and stack trace are not recorded.
          Log.e("ScopaConAccuso", "Exception CustomApplication startAbortDeclineInvitePlayersMultiplayerCountDownTimer()");
      }
  }

  /**
   * Cancels the pending decline-invite delay if a timer was ever created. The field keeps pointing
   * at the cancelled timer. With nothing pending, or when called twice, the call changes nothing.
   */
  public synchronized static void stopAbortDeclineInviteTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication stopAbortDeclineInvitePlayersMultiplayerCountDownTimer");

          if (declineInviteTimer != null)
          {
              declineInviteTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAbortDeclineInvitePlayersMultiplayerCountDownTimer()");
      }
  }

  /**
   * Uses the same one-or-two-second delay pattern, ending in GoogleGameManager.addTimeListener.
   * Restarting cancels any run that is still pending.
   */
  public synchronized static void startAbortReadTimeRoomTimer()
  {
      //imposta il countdown timer
      try
      {
          AppLog.log("Google CustomApplication startAbortReadTimeRoomMultiplayerCountDownTimer");

          //ferma il countdown timer
          stopAbortReadTimeRoomTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          readTimeRoomTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished)
              {
              }

              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startAbortReadTimeRoomMultiplayerCountDownTimer onFinish");

                  GoogleGameManager.getInstance().addTimeListener();
              }
          };
          readTimeRoomTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startAbortReadTimeRoomMultiplayerCountDownTimer()");
      }
  }

  /**
   * Called first by the start method above and by stopAllTimers. It only cancels the timer and
   * leaves the field set.
   */
  public synchronized static void stopAbortReadTimeRoomTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication stopAbortReadTimeRoomMultiplayerCountDownTimer");

          if (readTimeRoomTimer != null)
          {
              readTimeRoomTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAbortReadTimeRoomMultiplayerCountDownTimer()");
      }
  }

  /**
   * Defers GoogleGameManager.addReadyToPlayListener by one or two seconds. stopAllTimers cancels
   * this timer and the read-time-room timer, but not the static decline-invite timer.
   */
  public synchronized static void startAbortReadyToPlayTimer()
  {
      //imposta il countdown timer
      try
      {
          AppLog.log("Google CustomApplication startAbortReadyToPlayMultiplayerCountDownTimer");

          //ferma il countdown timer
          stopAbortReadyToPlayTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          readyToPlayTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished)
              {
              }
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startAbortReadyToPlayMultiplayerCountDownTimer onFinish");

                  GoogleGameManager.getInstance().addReadyToPlayListener();
              }
          };
          readyToPlayTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startAbortReadyToPlayMultiplayerCountDownTimer()");
      }
  }

  public synchronized static void stopAbortReadyToPlayTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication stopAbortReadyToPlayMultiplayerCountDownTimer");

          if (readyToPlayTimer != null)
          {
              readyToPlayTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAbortReadyToPlayMultiplayerCountDownTimer()");
      }
  }

  /**
   * Defers GoogleGameManager.attachMatchListener by one or two seconds. attachListeners is
   * captured as a final value, so the flag passed to the most recent start call is the one
   * delivered when the delay ends.
   */
  public synchronized void startAddInfoPlayersTimer(final boolean attachListeners)
  {
      //imposta il countdown timer
      try
      {
          AppLog.log("Google CustomApplication startAddInfoPlayersMultiplayerCountDownTimer");

          //ferma il countdown timer
          stopAddInfoPlayersTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          // A new anonymous timer is built on every call. The previous one was cancelled just
          // above, so its captured flag is never delivered.
          addInfoPlayersTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished)
              {
              }
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startAddInfoPlayersMultiplayerCountDownTimer onFinish");

                  GoogleGameManager.getInstance().attachMatchListener(attachListeners);
              }
          };
          addInfoPlayersTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startAddInfoPlayersMultiplayerCountDownTimer()");
      }
  }

  public synchronized void stopAddInfoPlayersTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication stopAddInfoPlayersMultiplayerCountDownTimer");

          if (addInfoPlayersTimer != null)
          {
              addInfoPlayersTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAddInfoPlayersMultiplayerCountDownTimer()");
      }
  }

  /**
   * Schedules MainActivity.playCardTurn one second from now. Because the timer is cancelled and
   * then restarted, each call pushes the play back to a full second from the latest call instead
   * of queueing extra plays.
   */
  public synchronized void startCardToPlayTimer()
  {
      try
      {
          stopCardToPlayTimer();

          // The timer is built only on the first call and reused after that. The activity is
          // looked up inside onFinish rather than captured here, so the reused timer always
          // reports to whichever activity is registered when it finishes.
          if (cardToPlayTimer == null)
          {
              cardToPlayTimer = new CountDownTimer(1000, 1000) {
                  @Override
                  public void onTick(long millisUntilFinished) {
                  }

                  @Override
                  public void onFinish() {
                      // If no activity is registered when the second is up, the play is skipped
                      // and nothing retries it.
                      if (getMainActivity() != null)
                      {
                          getMainActivity().playCardTurn();
                      }
                  }

              };
          }

          if (cardToPlayTimer != null)
          {
              cardToPlayTimer.start();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startCardToPlayCountDownTimer()");
      }
  }

  /**
   * Defers GoogleGameManager.deleteParticipantInInfo by one or two seconds for the given
   * participant. A second call before then cancels the first, so only the later participant value
   * is processed.
   */
  public synchronized void startDeleteParticipantInInfoTimer(final int newPartecipant)
  {
      //imposta il countdown timer
      try
      {
          AppLog.log("Google CustomApplication startDeleteParticipantInInfoMultiplayerCountDownTimer");

          //ferma il countdown timer
          stopDeleteParticipantInInfoTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          deleteParticipantTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished)
              {
              }
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startDeleteParticipantInInfoMultiplayerCountDownTimer onFinish");
                  // newPartecipant is the captured value of the start call that built this timer.
                  GoogleGameManager.getInstance().deleteParticipantInInfo(newPartecipant);
              }
          };
          deleteParticipantTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startDeleteParticipantInInfoMultiplayerCountDownTimer()");
      }
  }

  public synchronized void stopDeleteParticipantInInfoTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication stopDeleteParticipantInInfoMultiplayerCountDownTimer");

          if (deleteParticipantTimer != null)
          {
              deleteParticipantTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopDeleteParticipantInInfoMultiplayerCountDownTimer()");
      }
  }

  /**
   * Defers GoogleGameManager.deleteMeInInfo by one or two seconds, passing the captured boolean.
   * stopAllTimers does not cancel this timer, so a pending run still fires after a full stop
   * unless stopDeleteMeInInfoTimer is called.
   */
  public synchronized void startDeleteMeInInfoTimer(final boolean aDeleteMeInfoBoolea)
  {
      //imposta il countdown timer
      try
      {
          AppLog.log("Google CustomApplication startDeleteMeInInfoMultiplayerCountDownTimer");

          //ferma il countdown timer
          stopDeleteMeInInfoTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          deleteMeInInfoTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished)
              {
              }
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startDeleteMeInInfoMultiplayerCountDownTimer onFinish");
                  GoogleGameManager.getInstance().deleteMeInInfo(aDeleteMeInfoBoolea);
              }
          };
          deleteMeInInfoTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startDeleteMeInInfoMultiplayerCountDownTimer()");
      }
  }

  public synchronized void stopDeleteMeInInfoTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication stopDeleteMeInInfoMultiplayerCountDownTimer");

          if (deleteMeInInfoTimer != null)
          {
              deleteMeInInfoTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopDeleteMeInInfoMultiplayerCountDownTimer()");
      }
  }

  /**
   * Defers GoogleGameManager.deleteMMatchMaker by one or two seconds. Restarting cancels the run
   * still pending, and stopAllTimers cancels it too.
   */
  public synchronized void startDeleteMatchMakerTimer()
  {
      //imposta il countdown timer
      try
      {
          AppLog.log("Google CustomApplication startDeleteMMatchMakerMultiplayerCountDownTimer");

          //ferma il countdown timer
          stopDeleteMatchMakerTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          deleteMatchMakerTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished)
              {
              }
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startDeleteMMatchMakerMultiplayerCountDownTimer onFinish");
                  GoogleGameManager.getInstance().deleteMMatchMaker();
              }
          };
          deleteMatchMakerTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startDeleteMMatchMakerMultiplayerCountDownTimer()");
      }
  }

  public synchronized void stopDeleteMatchMakerTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication stopDeleteMMatchMakerMultiplayerCountDownTimer");

          if (deleteMatchMakerTimer != null)
          {
              deleteMatchMakerTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopDeleteMMatchMakerMultiplayerCountDownTimer()");
      }
  }

  /**
   * Defers GoogleGameManager.findMatchOnline by one or two seconds. The length is drawn afresh on
   * every call, so successive calls can wait different times.
   */
  public synchronized void startMatchMakerTransactionTimer()
  {
      //imposta il countdown timer
      try
      {
          AppLog.log("Google CustomApplication startMatchMakerRunTransactionMultiplayerCountDownTimer");

          //ferma il countdown timer
          stopMatchMakerTransactionTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          matchMakerTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished)
              {
              }
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startMatchMakerRunTransactionMultiplayerCountDownTimer onFinish");
                  GoogleGameManager.getInstance().findMatchOnline();
              }
          };
          matchMakerTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startMatchMakerRunTransactionMultiplayerCountDownTimer()");
      }
  }

  public synchronized void stopMatchMakerTransactionTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication stopMatchMakerRunTransactionMultiplayerCountDownTimer");

          if (matchMakerTimer != null)
          {
              matchMakerTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopMatchMakerRunTransactionMultiplayerCountDownTimer()");
      }
  }

  /**
   * Arms a 60-second room-close countdown that ticks once a second. When it ends, and only if
   * closeRoomRunning is still true, it calls GoogleGameManager.closeRoomForTimeout. aPath only
   * labels the log line with the caller that armed it.
   */
  public synchronized void startCloseRoomForTimeoutTimer(final String aPath)
  {
      //imposta il countdown timer
      try
      {
          AppLog.log("Google CustomApplication startCloseRoomForTimeoutMultiplayerCountDownTimer sorgente: " + aPath);

          //ferma il countdown timer
          stopCloseRoomForTimeoutTimer("startCloseRoomForTimeoutMultiplayerCountDownTimer");

          // 60000 ms total with 1000 ms ticks gives roughly sixty onTick calls, each logging the
          // raw milliseconds and then the formatted time.
          closeRoomTimeoutTimer = new CountDownTimer(60000, 1000)
          {
              /**
               * Callback fired on regular interval.
               *
               * @param millisUntilFinished The amount of time until finished.
               */
              @Override
              public void onTick(long millisUntilFinished)
              {
                  AppLog.log("Google CustomApplication startCloseRoomForTimeoutMultiplayerCountDownTimer onTick: " + millisUntilFinished);

                  String timeString = "";
                  // The mm:ss string is built only while the flag is set. Otherwise it stays empty
                  // and the log shows a blank time.
                  if (closeRoomRunning)
                  {
                      // Example: 59500 ms gives 59 s and 0 min, so the string is "00:59". 60000 ms
                      // gives 60 s, which is 1 min and 0 s, so the string is "01:00". Integer
                      // division truncates, so 999 ms shows as "00:00".
                      int secondsTime = (int) (millisUntilFinished / 1000);
                      int minutesTime = secondsTime / 60;
                      secondsTime = secondsTime - (minutesTime * 60);
                      timeString = (minutesTime < 10 ? "0" : "") + minutesTime + ":" + (secondsTime < 10 ? "0" : "") + secondsTime;
                  }
                  AppLog.log("Google CustomApplication startCloseRoomForTimeoutMultiplayerCountDownTimer time: " + timeString);
              }

              @Override
              public void onFinish() {
                  AppLog.log("Google CustomApplication startCloseRoomForTimeoutMultiplayerCountDownTimer onFinish" + " closeRoomForTimeoutMultiplayerCountDownTimerRunBoolean: " + closeRoomRunning);
                  // This is a second check beside cancel(). If a stop has cleared the flag, the
                  // room is left open even if this callback still runs.
                  if (closeRoomRunning == false)
                  {
                      return;
                  }
                  GoogleGameManager.getInstance().closeRoomForTimeout();
              }

          };
          // The flag is raised only after the timer has been built. If the constructor throws, the
          // flag keeps the value the stop call above left it with.
          closeRoomRunning = true;
          closeRoomTimeoutTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startCloseRoomForTimeoutMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  /**
   * Cancels the room-close countdown and clears closeRoomRunning, but only when a timer has been
   * created. With a null field the flag is left as it was. aPath only labels the log line.
   */
  public synchronized void stopCloseRoomForTimeoutTimer(final String aPath)
  {
      // stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopCloseRoomForTimeoutMultiplayerCountDownTimer sorgente: " + aPath);

          if (closeRoomTimeoutTimer != null)
          {
              closeRoomTimeoutTimer.cancel();
              closeRoomRunning = false;
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopCloseRoomForTimeoutMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  /**
   * Defers GoogleGameManager.reattachMessageListener by one or two seconds. A new call replaces
   * any run that is still pending.
   */
  public synchronized void startAbortMessageReceiverTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication startAbortMessageReceiverListenerMultiplayerCountDownTimer");

          //stop countdown timer
          stopAbortMessageReceiverTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          messageReceiverTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished) {}
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startAbortMessageReceiverListenerMultiplayerCountDownTimer onFinish");
                  GoogleGameManager.getInstance().reattachMessageListener();
              }
          };
          messageReceiverTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startAbortMessageReceiverListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  public synchronized void stopAbortMessageReceiverTimer()
  {
      //stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopAbortMessageReceiverListenerMultiplayerCountDownTimer");

          if (messageReceiverTimer != null)
          {
              messageReceiverTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAbortMessageReceiverListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  /**
   * Defers GoogleGameManager.sendMessagePlayer with the given text by one or two seconds. A new
   * call cancels the pending one, so when two calls come within the delay only the second message
   * is sent.
   */
  public synchronized void startAbortSendMessageTimer(final String aMessage)
  {
      try
      {
          AppLog.log("Google CustomApplication startAbortSendMessagePlayerMultiplayerCountDownTimer");

          //stop countdown timer
          stopAbortSendMessageTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          sendMessageTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished) {}
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startAbortSendMessagePlayerMultiplayerCountDownTimer onFinish");
                  GoogleGameManager.getInstance().sendMessagePlayer(aMessage);
              }
          };
          sendMessageTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startAbortSendMessagePlayerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  public synchronized void stopAbortSendMessageTimer()
  {
      //stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopAbortSendMessagePlayerMultiplayerCountDownTimer");

          if (sendMessageTimer != null)
          {
              sendMessageTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAbortSendMessagePlayerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  /**
   * Calls GoogleGameManager.closeRoomForTimeout after one or two seconds. This path sets no flag
   * and its onFinish checks none, so stopCloseRoomForTimeoutTimer does not affect it. Only
   * stopAbortCloseRoomTimer or stopAllTimers cancels it.
   */
  public synchronized void startAbortCloseRoomTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication startAbortCloseRoomForTimeoutMultiplayerCountDownTimer");

          //stop countdown timer
          stopAbortCloseRoomTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          abortCloseRoomTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished) {}
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startAbortCloseRoomForTimeoutMultiplayerCountDownTimer onFinish");
                  GoogleGameManager.getInstance().closeRoomForTimeout();
              }
          };
          abortCloseRoomTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startAbortCloseRoomForTimeoutMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  /**
   * Cancels the short room-close delay only. The sixty-second countdown and closeRoomRunning are
   * untouched here.
   */
  public synchronized void stopAbortCloseRoomTimer()
  {
      //stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopAbortCloseRoomForTimeoutMultiplayerCountDownTimer");

          if (abortCloseRoomTimer != null)
          {
              abortCloseRoomTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAbortCloseRoomForTimeoutMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  /**
   * Runs a five-second countdown with 500 ms ticks before MainActivity.giocaMultiplayer. While the
   * multiplayer-start flag is set, it shows the remaining seconds on the score and wait-sync
   * views.
   */
  public synchronized void startSmazzataForMasterTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication startSmazzataForMasterMultiplayerCountDownTimer");

          //stop countdown timer
          stopSmazzataForMasterTimer();
          // Starting this countdown also cancels the next-smazzata one and clears
          // nextSmazzataRunning, so that countdown's onBackPressedSummary call will not follow.
          stopNextSmazzataTimer();

          smazzataMasterTimer = new CountDownTimer(5000, 500)
          {
              @Override
              public void onTick(long millisUntilFinished)
              {
                  if (getMainActivity() != null)
                  {
                      // The seconds shown are rounded, not truncated: 4500 ms gives 5 and 2499 ms
                      // gives 2. With the multiplayer-start flag off, -1 is passed instead of a
                      // count on every tick.
                      getMainActivity().updateScoreCountDown(CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer") ? Math.round((float) millisUntilFinished / 1000.0f) : -1);
                      getMainActivity().updateWaitSyncCountDown(CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer") ? Math.round((float) millisUntilFinished / 1000.0f) : -1);
                  }
              }

              @Override
              public void onFinish()
              {
                  // The flag is cleared before the activity call, so isSmazzataMasterTimerRunning
                  // already reports false while giocaMultiplayer runs.
                  smazzataMasterRunning = false;
                  AppLog.log("Google CustomApplication startSmazzataForMasterMultiplayerCountDownTimer onFinish");
                  if (getMainActivity() != null)
                  {
                      getMainActivity().giocaMultiplayer();
                  }
              }
          };
          // Set just before start(). If the constructor above threw, the flag keeps its earlier
          // value and the catch only logs.
          smazzataMasterRunning = true;
          smazzataMasterTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startSmazzataForMasterMultiplayerCountDownTimer()");
      }
  }

  /**
   * Cancels the five-second countdown and clears its flag when a timer exists. The flag is not
   * touched if no timer was ever built.
   */
  public synchronized void stopSmazzataForMasterTimer()
  {
      // stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopSmazzataForMasterMultiplayerCountDownTimer");

          if (smazzataMasterTimer != null)
          {
              smazzataMasterTimer.cancel();
              smazzataMasterRunning = false;
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopSmazzataForMasterMultiplayerCountDownTimer()");
      }
  }

  /**
   * Runs a 60-second countdown ticking every 500 ms. It feeds the opponent-profile, score and
   * wait-sync views, and when it ends it calls MainActivity.onBackPressedSummary(true).
   */
  public synchronized void startNextSmazzataTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication startNextSmazzataMultiplayerCountDownTimer");

          //stop countdown timer
          stopNextSmazzataTimer();

          nextSmazzataTimer = new CountDownTimer(60000, 500)
          {
              /**
               * Callback fired on regular interval.
               * @param millisUntilFinished The amount of time until finished.
               */
              @Override
              public void onTick(long millisUntilFinished)
              {
                  AppLog.log("Google CustomApplication startNextSmazzataMultiplayerCountDownTimer onTick: " + millisUntilFinished / 1000);

                  if (getMainActivity() != null)
                  {
                      // All three views get the same value. It is the rounded seconds left while
                      // both the multiplayer-start flag and nextSmazzataRunning are true, and -1
                      // otherwise. For example, 30400 ms shows 30 and 30500 ms shows 31.
                      getMainActivity().setOpponentProfileVisibility(CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer") && nextSmazzataRunning ? Math.round((float) millisUntilFinished / 1000.0f) : -1);
                      getMainActivity().updateScoreCountDown(CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer") && nextSmazzataRunning ? Math.round((float) millisUntilFinished / 1000.0f) : -1);
                      getMainActivity().updateWaitSyncCountDown(CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer") && nextSmazzataRunning ? Math.round((float) millisUntilFinished / 1000.0f) : -1);
                  }
              }

              @Override
              public void onFinish() {
                  // The flag is cleared before the activity call, so isNextSmazzataTimerRunning
                  // reads false during onBackPressedSummary.
                  nextSmazzataRunning = false;
                  AppLog.log("Google CustomApplication startNextSmazzataMultiplayerCountDownTimer onFinish");

                  if (getMainActivity() != null)
                  {
                      getMainActivity().onBackPressedSummary(true);
                  }
              }

          };
          // The onTick condition depends on this flag. If it stayed false, every tick would send
          // -1 to the three views.
          nextSmazzataRunning = true;
          nextSmazzataTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startNextSmazzataMultiplayerCountDownTimer()");
      }
  }

  /**
   * Cancels the countdown and clears its flag, but only when a timer exists.
   * startSmazzataForMasterTimer calls it, and so does stopAllTimers when asked to.
   */
  public synchronized void stopNextSmazzataTimer()
  {
      // stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopNextSmazzataMultiplayerCountDownTimer");

          if (nextSmazzataTimer != null)
          {
              nextSmazzataTimer.cancel();
              nextSmazzataRunning = false;
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopNextSmazzataMultiplayerCountDownTimer()");
      }
  }

  /**
   * Arms a turn timeout for the given player: player 1 gets 10 s and any other value gets 22 s.
   * When it runs out, and both the running flag and the multiplayer-start flag still hold,
   * MainActivity.endTurnTimerForPlayer ends that player's turn.
   */
  public synchronized void startPlayerTurnTimer(final int player)
  {
      try
      {
          AppLog.log("Google CustomApplication startTempoDiGiocoPerGiocatoreMultiplayerCountDownTimer");

          //stop countdown timer
          stopPlayerTurnTimer("start");

          // The earlier timer has already been cancelled at this point. With the multiplayer-start
          // flag off, the call leaves no turn timer running at all, and playerTurnRunning stays
          // false.
          if (CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer") == false)
          {
              return;
          }

          int secondsMultiplier = 0;
          if (player == 1)
          {
              secondsMultiplier = 10;
          }
          else
          {
              secondsMultiplier = 22;
          }

          // Example: player 2 gives 22 * 1000 = 22000 ms. The 100 ms tick interval does no work
          // because onTick is empty.
          playerTurnTimer = new CountDownTimer(secondsMultiplier * 1000, 100) {

              @Override
              public void onTick(long millisUntilFinished) {
              }

              @Override
              public void onFinish() {
                  // stopPlayerTurnTimer clears this flag before it cancels, so a finish after a
                  // stop returns here without ending the turn.
                  if (playerTurnRunning == false)
                  {
                      return;
                  }
                  AppLog.log("Google CustomApplication startTempoDiGiocoPerGiocatoreMultiplayerCountDownTimer onFinish");
                  // The flag is cleared before the state check, so the turn is recorded as no
                  // longer running even when the game flag turns out to be off.
                  playerTurnRunning = false;
                  if (CardGameManager.getInstance().getStateGame().getFlag("inizio_partita_multiplayer") == false)
                  {
                      return;
                  }

                  if (getMainActivity() != null)
                  {
                      // The player index is the captured value from the start call that built this
                      // timer. The true argument and the label are passed on unchanged.
                      getMainActivity().endTurnTimerForPlayer(player, true, "startTempoDiGiocoPerGiocatoreMultiplayerCountDownTimer onFinish");
                  }
              }

          };
          playerTurnRunning = true;
          playerTurnTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startTempoDiGiocoPerGiocatoreMultiplayerCountDownTimer()");
      }
  }

  /**
   * Clears playerTurnRunning first and then cancels, so a callback that still reaches onFinish
   * sees the flag already false. triggerFunction only identifies the caller in the log. If no
   * timer was ever built, neither step runs.
   */
  public synchronized void stopPlayerTurnTimer(final String triggerFunction)
  {
      // stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopTempoDiGiocoPerGiocatoreMultiplayerCountDownTimer sorgente: " + triggerFunction);

          if (playerTurnTimer != null)
          {
              playerTurnRunning = false;
              playerTurnTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopTempoDiGiocoPerGiocatoreMultiplayerCountDownTimer()");
      }
  }

  /**
   * Defers GoogleGameManager.addSlotListener(1) by one or two seconds. The five sibling methods
   * below follow the same pattern for slots 2 to 6, each with its own field and stop method.
   */
  synchronized public void startScopaClassicaTableTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication startAbortScopaClassicaTavoloDisponibileListenerMultiplayerCountDownTimer");

          //stop countdown timer
          stopAbortScopaClassicaTableTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          scopaClassicaTableTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished) {}
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startAbortScopaClassicaTavoloDisponibileListenerMultiplayerCountDownTimer onFinish");
                  // The slot number is fixed per method: 1 here, then 2, 3, 4, 5 and 6 in the
                  // methods that follow.
                  GoogleGameManager.getInstance().addSlotListener(1);
              }
          };
          scopaClassicaTableTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startAbortScopaClassicaTavoloDisponibileListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  synchronized public void stopAbortScopaClassicaTableTimer()
  {
      //stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopAbortScopaClassicaTavoloDisponibileListenerMultiplayerCountDownTimer");

          if (scopaClassicaTableTimer != null)
          {
              scopaClassicaTableTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAbortScopaClassicaTavoloDisponibileListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  /**
   * Same delayed listener step for slot 2. Restarting it cancels only the pending slot-2 run.
   */
  synchronized public void startScopaNRTableTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication startAbortScopaNRTavoloDisponibileListenerMultiplayerCountDownTimer");

          //stop countdown timer
          stopAbortScopaNRTableTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          scopaNRTableTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished) {}
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startAbortScopaNRTavoloDisponibileListenerMultiplayerCountDownTimer onFinish");
                  GoogleGameManager.getInstance().addSlotListener(2);
              }
          };
          scopaNRTableTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startAbortScopaNRTavoloDisponibileListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  synchronized public void stopAbortScopaNRTableTimer()
  {
      //stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopAbortScopaNRTavoloDisponibileListenerMultiplayerCountDownTimer");

          if (scopaNRTableTimer != null)
          {
              scopaNRTableTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAbortScopaNRTavoloDisponibileListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  /**
   * Same delayed listener step for slot 3. stopAllTimers does not cancel any of the six slot
   * timers.
   */
  synchronized public void startScopaAssoTableTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication startAbortScopaAssoTavoloDisponibileListenerMultiplayerCountDownTimer");

          //stop countdown timer
          stopAbortScopaAssoTableTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          scopaAssoTableTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished) {}
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startAbortScopaAssoTavoloDisponibileListenerMultiplayerCountDownTimer onFinish");
                  GoogleGameManager.getInstance().addSlotListener(3);
              }
          };
          scopaAssoTableTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startAbortScopaAssoTavoloDisponibileListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  synchronized public void stopAbortScopaAssoTableTimer()
  {
      //stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopAbortScopaAssoTavoloDisponibileListenerMultiplayerCountDownTimer");

          if (scopaAssoTableTimer != null)
          {
              scopaAssoTableTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAbortScopaAssoTavoloDisponibileListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  /**
   * Same delayed listener step for slot 4, using a delay of one or two seconds drawn independently
   * of the other slots.
   */
  synchronized public void startScopaAssoNRTableTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication startAbortScopaAssoNRTavoloDisponibileListenerMultiplayerCountDownTimer");

          //stop countdown timer
          stopAbortScopaAssoNRTableTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          scopaAssoNRTableTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished) {}
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startAbortScopaAssoNRTavoloDisponibileListenerMultiplayerCountDownTimer onFinish");
                  GoogleGameManager.getInstance().addSlotListener(4);
              }
          };
          scopaAssoNRTableTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startAbortScopaAssoNRTavoloDisponibileListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  synchronized public void stopAbortScopaAssoNRTableTimer()
  {
      //stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopAbortScopaAssoNRTavoloDisponibileListenerMultiplayerCountDownTimer");

          if (scopaAssoNRTableTimer != null)
          {
              scopaAssoNRTableTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAbortScopaAssoNRTavoloDisponibileListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  /**
   * Same delayed listener step for slot 5. Each slot keeps its own timer, so slots 5 and 6 can be
   * pending at once.
   */
  synchronized public void startSbarazzinoTableTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication startAbortSbarazzinoTavoloDisponibileListenerMultiplayerCountDownTimer");

          //stop countdown timer
          stopAbortSbarazzinoTableTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          sbarazzinoTableTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished) {}
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startAbortSbarazzinoTavoloDisponibileListenerMultiplayerCountDownTimer onFinish");
                  GoogleGameManager.getInstance().addSlotListener(5);
              }
          };
          sbarazzinoTableTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startAbortSbarazzinoTavoloDisponibileListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  synchronized public void stopAbortSbarazzinoTableTimer()
  {
      //stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopAbortSbarazzinoTavoloDisponibileListenerMultiplayerCountDownTimer");

          if (sbarazzinoTableTimer != null)
          {
              sbarazzinoTableTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAbortSbarazzinoTavoloDisponibileListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  /**
   * Same delayed listener step for slot 6, the last of the table-slot timers.
   */
  synchronized public void startSbarazzinoNRTableTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication startAbortSbarazzinoNRTavoloDisponibileListenerMultiplayerCountDownTimer");

          //stop countdown timer
          stopAbortSbarazzinoNRTableTimer();

          int secondsRandom = (new Random()).nextInt(3);
          if (secondsRandom == 0)
          {
              secondsRandom = 1;
          }

          final long secondsRandomLong = secondsRandom * 1000;
          sbarazzinoNRTableTimer = new CountDownTimer(secondsRandomLong, secondsRandomLong)
          {
              public void onTick(long millisUntilFinished) {}
              public void onFinish()
              {
                  AppLog.log("Google CustomApplication startAbortSbarazzinoNRTavoloDisponibileListenerMultiplayerCountDownTimer onFinish");
                  GoogleGameManager.getInstance().addSlotListener(6);
              }
          };
          sbarazzinoNRTableTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startAbortSbarazzinoNRTavoloDisponibileListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  synchronized public void stopAbortSbarazzinoNRTableTimer()
  {
      //stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopAbortSbarazzinoNRTavoloDisponibileListenerMultiplayerCountDownTimer");

          if (sbarazzinoNRTableTimer != null)
          {
              sbarazzinoNRTableTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAbortSbarazzinoNRTavoloDisponibileListenerMultiplayerCountDownTimer()");
          e.printStackTrace();
      }
  }

  /**
   * Cancels most timers in one call. stopCallbackTimer decides whether the player-turn and
   * next-smazzata countdowns are included. The delete-me, decline-invite and six table-slot timers
   * are not touched here. Each stop method catches its own exceptions, so one failure does not
   * keep the later calls from running.
   */
  synchronized public void stopAllTimers(boolean stopCallbackTimer)
  {

      try
      {
          stopCardToPlayTimer();
          stopSmazzataForMasterTimer();
          // With false, a running turn timeout and next-smazzata countdown keep going and can
          // still call back into MainActivity.
          if (stopCallbackTimer) {
              stopPlayerTurnTimer("stopAllCountDownTimer");
              stopNextSmazzataTimer();
          }
          stopMatchMakerTransactionTimer();
          stopAddInfoPlayersTimer();
          stopDeleteMatchMakerTimer();
          stopDeleteParticipantInInfoTimer();
          stopAbortMessageReceiverTimer();
          stopAbortSendMessageTimer();
          stopAbortCloseRoomTimer();
          // This also clears closeRoomRunning, so the room-close onFinish returns without closing
          // if it still runs.
          stopCloseRoomForTimeoutTimer("stopAllCountDownTimer");
          stopInactivityGameTimer();
          stopAbortReadyToPlayTimer();
          stopAbortReadTimeRoomTimer();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopAllCountDownTimer()");
      }
  }

  /**
   * Cancels the reusable card timer without clearing the field, so the next startCardToPlayTimer
   * restarts the same object.
   */
  synchronized public void stopCardToPlayTimer()
  {
      try
      {
          if (cardToPlayTimer != null)
          {
              cardToPlayTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopCardToPlayCountDownTimer()");
      }
  }

  /**
   * Arms a two-minute countdown that calls GoogleGameManager.stopGameInMultiplayer when it runs
   * out. Each call cancels the old run and starts the full 120000 ms again.
   */
  synchronized public void startInactivityGameTimer()
  {
      try
      {
          AppLog.log("Google CustomApplication startIncativityGameMultiplayerCountDownTimer");

          //stop countdown timer
          stopInactivityGameTimer();

          inactivityTimer = new CountDownTimer(120000, 500)
          {
              @Override
              public void onTick(long millisUntilFinished)
              {
                  // Integer division truncates the seconds: 119700 ms logs as 119.
                  AppLog.log("CustomApplication startIncativityGameMultiplayerCountDownTimer onTick: " + millisUntilFinished / 1000);
              }

              @Override
              public void onFinish() {
                  AppLog.log("Google CustomApplication startIncativityGameMultiplayerCountDownTimer onFinish");

                  GoogleGameManager.getInstance().stopGameInMultiplayer();
              }

          };
          inactivityTimer.start();
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication startIncativityGameMultiplayerCountDownTimer()");
      }
  }

  /**
   * Cancels the inactivity countdown. The start method above calls it, and so does stopAllTimers.
   */
  synchronized public void stopInactivityGameTimer()
  {
      // stop countdown timer
      try
      {
          AppLog.log("Google CustomApplication stopIncativityGameMultiplayerCountDownTimer");

          if (inactivityTimer != null)
          {
              inactivityTimer.cancel();
          }
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication stopIncativityGameMultiplayerCountDownTimer()");
      }
  }

  /**
   * Read under the instance lock. Because the room-close onFinish does not clear this flag, it
   * stays true after the sixty seconds have elapsed until a stop runs.
   */
  public synchronized boolean isCloseRoomForTimeoutRunning()
  {
      return closeRoomRunning;
  }

  /**
   * Read under the instance lock. Start sets the flag, and stop or onFinish clears it.
   */
  public synchronized boolean isNextSmazzataTimerRunning()
  {
      return nextSmazzataRunning;
  }

  public synchronized boolean isSmazzataMasterTimerRunning()
  {
      return smazzataMasterRunning;
  }

  /**
   * Read under the instance lock. It is false whenever the start method returned early because the
   * multiplayer-start flag was off.
   */
  public synchronized boolean isPlayerTurnTimerRunning()
  {
      return playerTurnRunning;
  }

  /**
   * An instance method writing a static field, so the activity is shared by every caller of
   * getMainActivity. Passing null makes every later activity callback here skip its work.
   */
  public void setMainActivity(MainActivity activity)
  {
      mainActivity = activity;
  }

  /**
   * Runs once per process before any activity. getInstance and getAppContext return null until
   * appContext is assigned below.
   */
  @Override
  public void onCreate()
  {
      // load the AsyncTask class before anything else
      try
      {
          // Class.forName initializes AsyncTask's static state here on the main thread, where
          // onCreate runs, before any background thread can be the first to load it. Any failure
          // is ignored and startup continues.
          Class.forName("android.os.AsyncTask");
      } catch (Throwable ignore)
      {
          // ignored
      }
      super.onCreate();

      try {
          // Assigned first inside the try, so getInstance works even if the preference or version
          // handling below fails.
          appContext = this;

          SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);

          //controllo cambiamento versioncode
          try
          {
              PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
              int appVersionCode = pInfo.versionCode;
              // The default of 0 covers the first launch. With no stored value, 0 differs from a
              // positive version code, so the write below runs.
              int appVersionCodeOld = appPreferences.getInt("version_code_app", 0);
              if (appVersionCodeOld != appVersionCode) {
                  // On a version change, one commit() stores the new code and sets the Music
                  // preference to true, and it writes synchronously before onCreate goes on. An
                  // unchanged version leaves both keys untouched.
                  appPreferences.edit().putInt("version_code_app", appVersionCode).putBoolean("Music", true).commit();
              }
          }
          catch (Exception e)
          {
              // A failed version lookup is logged at debug level and skipped. The reset and the
              // settings setup below still run.
              Log.d("ScopaConAccuso", "Exception CustomApplication check versionCode");
          }

          // Runs on every process start, after the version check, so initSettings receives
          // preferences that already hold any values written above.
          AppInitializer.getInstance().reset();
          SettingsActivity.initSettings(appPreferences);
      }
      catch (Exception e)
      {
          Log.e("ScopaConAccuso", "Exception CustomApplication onCreate()");
      }
  }

  /**
   * Casts the stored context. It returns null before onCreate has assigned it.
   */
  public static CustomApplication getInstance()
  {
    return (CustomApplication) appContext;
  }

  /**
   * A match has ended (MainActivity at its final summary, GoogleGameManager when an online match is torn down): its
   * recorded result goes to the leaderboards.
   */
  public void onMatchFinished()
  {
    AppLog.log("Google CustomApplication onMatchFinished");
    // Called directly with no delay timer, unlike most GoogleGameManager calls in this class.
    GoogleGameManager.getInstance().updateLeaderboard();
  }

  /**
   * The players found online by GoogleGameManager.queryUserOnlineInvited (null when that query was
   * cancelled) go to MainActivity, which offers them as players to invite.
   */
  public void sendInviteNotifications(List<String> displayNames)
  {
    // String concatenation prints the list's elements, or "null" when the list is null.
    AppLog.log("Google CustomApplication sendInviteNotifications: " + displayNames);
    // The list is passed on unchanged, null included. With no activity registered, it is dropped
    // after logging.
    if (getMainActivity() != null)
    {
      getMainActivity().sendInviteNotifications(displayNames);
    }
  }

}
