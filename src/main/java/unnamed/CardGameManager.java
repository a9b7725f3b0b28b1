/*
 * Runs a two-seat, forty-card capture game: it deals the 40 GameCard objects from a numeric seed,
 * plays each card against the shared CardPile, tracks accusi and scope, and totals a deal's
 * points. Every per-game value lives in the StateGame singleton under string keys, next to the
 * card objects, the saved play records and the single TurnState. A card carries an owner, a holder
 * and a row (group) with a slot, and CardTable mirrors those rows per seat so that full three-card
 * rows can be scored as accusi. A step of play usually runs advanceTurn and then playCard, either
 * with the computer's choice or through selectCard or selectTopPlayerCard, and playCard moves
 * cards, writes a CardRecord, passes giocatore_di_turno on and sends the TurnState to
 * GameEventListener. Because a deal is fully set by its seed and dealer, restoreMatch rebuilds a
 * saved deal by re-dealing and replaying the recorded plays in order. calculateScore closes a deal
 * and decides whether the match is over.
 */
package unnamed;

import android.util.Log;

import it.dt.scopaconaccuso.ui.CustomApplication;
import it.dt.scopaconaccuso.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through getInstance. Seat 0 plays from bottomTable and is scored as the opponent (the
 * _avversario and _android keys), seat 1 plays from topTable and is scored as the user (_utente
 * and _user), and holder 2 always means the card lies on the pile.
 */
public class CardGameManager {
    public static CardGameManager instance;

    /**
     * The same StateGame object handed out by StateGame.getInstance, so any other holder of it
     * sees every change made here.
     */
    public StateGame stateGame = StateGame.getInstance();
    /**
     * Live tables of the cards each seat still has in hand, by row and slot; playCard removes a
     * card's slot when it is played, and refreshTables fills them from holder.
     */
    public CardTable bottomTable = null;
    public CardTable topTable = null;
    public CardPile pile = null;
    public ComputerPlayer computerPlayer = null;
    public GameEventListener eventListener = null;
    public ScoreComparator scoreComparator = new ScoreComparator();
    public StatsTracker statsTracker = new StatsTracker();
    public CardOrderComparator cardComparator = new CardOrderComparator();
    /**
     * playerCards through opponentPrimieraCards are rebuilt by calculateScore at each call and
     * then read through the getters below; the ArrayList sizes are only starting capacities.
     */
    public List<GameCard> playerCards = new ArrayList<GameCard>(40);
    public List<GameCard> opponentCards = new ArrayList<GameCard>(40);
    public List<GameCard> playerDenari = new ArrayList<GameCard>(10);
    public List<GameCard> opponentDenari = new ArrayList<GameCard>(10);
    /**
     * Always four slots after calculateScore, one per suit, holding that seat's highest-points
     * card of the suit or null when the seat took none of it.
     */
    public List<GameCard> playerBestCards = new ArrayList<GameCard>(4);
    public List<GameCard> opponentBestCards = new ArrayList<GameCard>(4);
    /**
     * Despite the name, these two lists collect the cards that made a scopa for each seat.
     */
    public List<GameCard> playerPrimieraCards = new ArrayList<GameCard>(20);
    public List<GameCard> opponentPrimieraCards = new ArrayList<GameCard>(20);
    /**
     * Filled by refreshTables with the cards of each accuso row, rows split by a null entry;
     * fillMatchInfo reads them to rebuild the accuso totals.
     */
    public List<GameCard> topPlayerCards = new ArrayList<GameCard>(20);
    public List<GameCard> bottomPlayerCards = new ArrayList<GameCard>(20);
    public boolean multiplayer = false;
    /**
     * Set false only when setMultiplayer(true) resets the state.
     */
    public boolean multiplayerReset = false;
    /**
     * Set false by playCard and by advanceTurn before a computer play or for seat 1, and set true
     * only when a remote seat 0 is to play in multiplayer.
     */
    public boolean canPlay = true;

    /**
     * Creating the manager resets the shared state, which marks the game as over with zero totals,
     * so a start or restore method must run before play.
     */
    public CardGameManager() {
        this.bottomTable = new CardTable((byte) 0);
        this.topTable = new CardTable((byte) 1);
        this.pile = CardPile.getInstance();
        this.stateGame.reset();
        this.computerPlayer = ComputerPlayer.getInstance();
        this.eventListener = GameEventListener.getInstance();
    }

    /**
     * Lazy singleton; synchronized so two threads calling it at once cannot build two managers.
     */
    public static synchronized CardGameManager getInstance() {
        if (instance == null) {
            instance = new CardGameManager();
        }
        return instance;
    }

    /**
     * Counts a run of values starting at 1 in the order the list is given; calculateScore sorts
     * each Denari list with scoreComparator before calling. An empty list returns 0.
     */
    public static byte countNapola(List<GameCard> denari) {
        byte result = 0;
        byte counter = 1;
        byte denariCount = (byte) denari.size();
        for (byte i = 0; i < denariCount; i++) {
            GameCard card = denari.get(i);
            // counter++ compares first and then advances, so the first card must have value 1, the
            // next 2, and so on; the first gap ends the walk.
            if (card.getValue() == counter++) {
                result++;
            } else {
                break;
            }
        }
        // A run shorter than three scores nothing: values 1, 2, 3, 5 return 3, while 1, 2, 4
        // return 0.
        if (result > 2) {
            return result;
        } else {
            return 0;
        }
    }

    /**
     * Refreshes the side counters for the UI: cards still undealt, the scopa cards of each seat
     * and the accuso points of each seat, pushed into DeckCounter. Each list argument may be null,
     * in which case a private list is filled and then dropped; a given list is emptied first so
     * repeated calls do not append twice. Any exception is logged and swallowed, so DeckCounter
     * may be left half updated.
     */
    public void fillMatchInfo(List<GameCard> scopeFattePartita,
                              List<GameCard> scopeSubitePartita,
                              List<GameCard> accusiFattiPartita,
                              List<GameCard> accusiSubitiPartita,
                              boolean isPartitaInCorso) {
        try {
            AppLog.log("StateGameManager managerInfoPartitaInCorso");

            GameCard[] cards = stateGame.getCards();
            byte cardsCount = (byte) cards.length;
            List<GameCard> scopeFatteList = (scopeFattePartita == null) ? new ArrayList<GameCard>() : scopeFattePartita;
            if (scopeFattePartita != null) {
                scopeFatteList.clear();
            }

            List<GameCard> scopeSubiteList = (scopeSubitePartita == null) ? new ArrayList<GameCard>() : scopeSubitePartita;
            if (scopeSubitePartita != null) {
                scopeSubiteList.clear();
            }

            int currentTurn = stateGame.getTurnNumber();
            int counterCarteDaGiocareNelMazzo = 0;
            // A card whose group lies beyond the row in play (the current turn's, or the next one's
            // while cards are left to deal) has not been dealt yet. With row 2 in play, groups 3 to 6 hold 24 cards.
            for (byte j = 0; j < cardsCount; j++) {
                GameCard card = cards[j];
                if (card != null) {
                    // Carte da giocare nel mazzo
                    if (card.getGroup() > currentTurn + (stateGame.getCardsToDeal() == 0 ? 0 : 1)) {
                        counterCarteDaGiocareNelMazzo++;
                    }
                    // Scope
                    if (card.isScopa()) {
                        // Scopa cards held by seat 1 go to the fatte list; holder 0 and any other
                        // holder go to the subite list.
                        if (card.getHolder() == 1) {
                            scopeFatteList.add(card);
                        } else {
                            scopeSubiteList.add(card);
                        }
                    }
                }
            }
            // Cards still to deal, after the loop above has counted every card in a later group.
            DeckCounter.getInstance().setCardsInDeck(counterCarteDaGiocareNelMazzo);

            // Both lists are sorted with cardComparator so the caller gets them in a stable
            // display order.
            Collections.sort(scopeFatteList, cardComparator);
            Collections.sort(scopeSubiteList, cardComparator);

            // Accusi
            List<GameCard> accusiFattiList = accusiFattiPartita;
            List<GameCard> accusiSubitiList = accusiSubitiPartita;
            // The accusi lists are emptied while a deal is running, or at the very start of one
            // (progressivo_carta 0 with all 40 cards in play); otherwise the arguments are left as
            // passed. Before play starts, both accuso totals in DeckCounter are also zeroed.
            if (isPartitaInCorso
                || getInstance().getStateGame().isDeckFull()) {
                accusiFattiList = (accusiFattiPartita == null) ? new ArrayList<GameCard>() : accusiFattiPartita;

                if (accusiFattiPartita != null) {
                    accusiFattiList.clear();
                }

                accusiSubitiList = (accusiSubitiPartita == null) ? new ArrayList<GameCard>() : accusiSubitiPartita;

                if (accusiSubitiPartita != null) {
                    accusiSubitiList.clear();
                }

                if (!isPartitaInCorso) {
                    DeckCounter.getInstance().setAccusiFatti(0);
                    DeckCounter.getInstance().setAccusiSubiti(0);
                }
            }
            if (isPartitaInCorso) {
                // Scratch buffer of three cards, reused for every row scored below.
                GameCard[] atAccusoCards = new GameCard[3];
                int numPunti;
                int accusoCount;

                if (topTable != null) {
                    for (int k = 0; k < topPlayerCards.size(); k++) {
                        GameCard card = topPlayerCards.get(k);
                        // A seat 1 accuso row counts once its group is at or below the limit: the
                        // current turn when seat 1 deals or no cards remain to deal, otherwise one
                        // row further. Example: at progressivo 6 with 6 cards to deal, turn 1
                        // gives limit 2 when seat 0 deals and limit 1 when seat 1 deals.
                        if ((card != null) &&
                                ((card.getGroup() <= (currentTurn + (stateGame.getInt("giocatore_mazziere").intValue() == 1 || stateGame.getCardsToDeal() == 0 ? 0 : 1))))) {
                            accusiFattiList.add(card);
                        }
                    }

                    AppLog.log("StateGameManager managerInfoPartitaInCorso bottom accusiFattiList size: " + accusiFattiList.size());

                    numPunti = 0;
                    accusoCount = 0;
                    // topPlayerCards holds only whole accuso rows, and nulls are skipped, so each
                    // three collected cards are one row. Each triple is scored with scoreCards and
                    // summed: rows 2, 2, 5 and 1, 2, 3 give 3 + 2 = 5.
                    for (int j = 0; j < accusiFattiList.size(); j++) {
                        atAccusoCards[accusoCount++] = accusiFattiList.get(j);
                        if (accusoCount == 3) {
                            numPunti += topTable.scoreCards(atAccusoCards);
                            accusoCount = 0;
                        }
                    }
                } else {
                    numPunti = 0;
                    accusoCount = 0;
                }
                DeckCounter.getInstance().setAccusiFatti(numPunti);
                numPunti = 0;

                if (bottomTable != null) {
                    for (int k = 0; k < bottomPlayerCards.size(); k++) {
                        GameCard card = bottomPlayerCards.get(k);
                        // Same filter for seat 0's rows, with the dealer test reversed: the
                        // current turn is the limit when seat 0 deals or no cards remain to deal.
                        if ((card != null) &&
                                (card.getGroup() <= (currentTurn + (stateGame.getInt("giocatore_mazziere").intValue() == 0 || stateGame.getCardsToDeal() == 0 ? 0 : 1)))) {
                            accusiSubitiList.add(card);
                        }
                    }

                    AppLog.log("StateGameManager managerInfoPartitaInCorso bottom accusiSubitiList size: " + accusiSubitiList.size());

                    // il conteggio delle carte del tris prosegue da quello precedente
                    for (int j = 0; j < accusiSubitiList.size(); j++) {
                        atAccusoCards[accusoCount++] = accusiSubitiList.get(j);
                        if (accusoCount == 3) {
                            numPunti += bottomTable.scoreCards(atAccusoCards);
                            accusoCount = 0;
                        }
                    }
                }
                DeckCounter.getInstance().setAccusiSubiti(numPunti);
            }

            AppLog.log("StateGameManager managerInfoPartitaInCorso counterCarteDaGiocareNelMazzo: " + counterCarteDaGiocareNelMazzo);
            AppLog.log("StateGameManager managerInfoPartitaInCorso scopeFatteList: " + scopeFatteList.size());
            AppLog.log("StateGameManager managerInfoPartitaInCorso scopeSubiteList: " + scopeSubiteList.size());
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception StateGameManager managerInfoPartitaInCorso");
            ex.printStackTrace();
        }
    }

    /**
     * Moves play on for the seat in giocatore_di_turno and tells the caller, through its result,
     * whether this call handled the step. It returns true after an accuso is announced, after the
     * last-turn reveal, after the final pile sweep at progressivo 36, after a computer play for
     * seat 0, and while seat 0 waits for its multiplayer accuso flag. It returns false when seat 1
     * or a remote seat must play, on an exception, and in replay before every play so that
     * restoreMatch can feed the recorded card.
     */
    public boolean advanceTurn(boolean replaying, boolean maNonInviareTurnoAdAltri) {
        try {
            boolean accuso;

            // Read before the reset below clears it. A positive accusoPoints means the previous call
            // stopped to announce an accuso, so this call skips the accuso check and goes on to
            // the play.
            accuso = (this.stateGame.getTurn().getAccusoPoints() > 0);

            // In multiplayer the pending-accuso state read above is kept in the store under
            // accusa_in_multiplayer.
            if (isMultiplayer()) this.stateGame.putFlag("accusa_in_multiplayer", accuso);

            AppLog.log("StateGameManager nextCardGameToPlay accusoFlag: " + accuso);

            AppLog.log("StateGameManager nextCardGameToPlay progressivoCarta: " + this.stateGame.getInt("progressivo_carta"));
            AppLog.log("StateGameManager nextCardGameToPlay giocatore di turno: " + this.stateGame.getInt("giocatore_di_turno"));

            // Clears the card, capture options, accusoPoints and reveal flag left by the previous
            // step; the accuso flag above had to be read first.
            this.stateGame.getTurn().reset();

            if ((this.stateGame.getInt("progressivo_carta") == 0) && (this.pile.size() == 4))
                this.stateGame.putInt("progressivo_carta", 0);

            this.stateGame.getTurn().setCurrentPlayer(this.stateGame.getInt("giocatore_di_turno").byteValue());

            CardTable playerGame;

            // Seat 0 plays from bottomTable, any other seat from topTable.
            if (!(this.stateGame.getInt("giocatore_di_turno").byteValue() != 0))
                playerGame = this.bottomTable;
            else
                playerGame = this.topTable;

            // Row in play: the current turn, or the next row when a fresh hand is due. Examples:
            // progressivo 0 gives row 1, 6 gives 1 + 1 = 2, 7 gives 2, and 36 gives 6.
            int turnoDiGioco = this.stateGame.getTurnNumber() + (this.stateGame.getCardsToDeal() == 0 ? 0 : 1);

            AppLog.log("StateGameManager carteScoperte nextCardGameToPlay CARTE_SCOPERTE_ULTIMO_TURNO: " + this.stateGame.getFlag("carte_scoperte_ultimo_turno"));
            AppLog.log("StateGameManager carteScoperte nextCardGameToPlay turnoDiGioco: " + turnoDiGioco);
            AppLog.log("StateGameManager carteScoperte nextCardGameToPlay isUltimoTurno: " + this.stateGame.getTurn().isCardsRevealed());
            AppLog.log("StateGameManager carteScoperte nextCardGameToPlay MAZZIERE: " + PlayerPosition.getPositionName(this.stateGame.getInt("giocatore_mazziere").byteValue()));
            boolean ultimoTurnoAccuso = false;

            // Fires once, at progressivo_carta 30, with the last six cards still to play. The turn
            // is marked cardsRevealed, and outside replay the call then returns true without a play.
            if (this.stateGame.getFlag("op_carte_scoperte_ultimo_turno") && !this.stateGame.getFlag("carte_scoperte_ultimo_turno") && (this.stateGame.getInt("progressivo_carta") == 30)) {
                this.stateGame.getTurn().setCardsRevealed(true);
                if (!replaying) ultimoTurnoAccuso = true;
            }

            // scoreRow returns 0 as soon as one cell of the row is empty, and playCard empties a
            // cell on every play, so a row can only be announced before any of its cards is
            // played.
            if (!accuso) {
                // Check accuso
                int puntiDiAccuso = playerGame.scoreRow(turnoDiGioco);
                // In multiplayer outside replay, seat 0 with an accuso waits for
                // accusa_topplayer_multiplayer, which setWildCardValue sets and
                // selectTopPlayerCard clears; until it is set, the call returns true without
                // scoring anything.
                if (!replaying
                        && (isMultiplayer())
                        && (this.stateGame.getInt("giocatore_di_turno").byteValue() == 0) && (puntiDiAccuso > 0)) {
                    AppLog.log("StateGameManager nextCardGameToPlay is multiplayer accuso topplayer multiplayer: " + this.stateGame.getFlag("accusa_topplayer_multiplayer"));
                    if (!this.stateGame.getFlag("accusa_topplayer_multiplayer")) {
                        return true;
                    }
                }
                AppLog.log("StateGameManager nextCardGameToPlay puntiDiAccuso: " + puntiDiAccuso);
                if (puntiDiAccuso > 0) {
                    if (!replaying) this.stateGame.getTurn().setAccusoPoints(puntiDiAccuso);

                    AppLog.log("StateGameManager nextCardGameToPlay LAST_ACCUSI_TURNO_DI_GIOCO: " + this.stateGame.getInt("last_accusi_turno_di_gioco"));
                    AppLog.log("StateGameManager nextCardGameToPlay LAST_ACCUSI_POSIZIONE_GIOCATORE: " + this.stateGame.getInt("last_accusi_posizione_giocatore"));
                    AppLog.log("StateGameManager nextCardGameToPlay turnoDiGioco: " + turnoDiGioco);
                    AppLog.log("StateGameManager nextCardGameToPlay playerGame.getPosition(): " + playerGame.getPlayer());

                    // The last_accusi pair stops the same row and seat from being added twice when
                    // this method is called again live; in replay the points are always added,
                    // since the re-deal zeroed the counters before the replay began.
                    if (replaying || (this.stateGame.getInt("last_accusi_turno_di_gioco").intValue() != turnoDiGioco) || (this.stateGame.getInt("last_accusi_posizione_giocatore").intValue() != playerGame.getPlayer())) {
                        // Accuso points go both into the scope count, which calculateScore adds to
                        // the match total, and into the separate accusi count kept for display.
                        // Seat 0 feeds the _avversario keys and seat 1 the _utente keys.
                        int iScope = this.stateGame.getInt(playerGame.getPlayer() == 0 ? "scope_avversario" : "scope_utente");
                        this.stateGame.putInt((playerGame.getPlayer() == 0 ? "scope_avversario" : "scope_utente"), iScope + puntiDiAccuso);
                        iScope = this.stateGame.getInt(playerGame.getPlayer() == 0 ? "accusi_avversario" : "accusi_utente");
                        this.stateGame.putInt((playerGame.getPlayer() == 0 ? "accusi_avversario" : "accusi_utente"), iScope + puntiDiAccuso);
                        this.stateGame.putInt("last_accusi_turno_di_gioco", turnoDiGioco);
                        this.stateGame.putInt("last_accusi_posizione_giocatore", (int) playerGame.getPlayer());
                    }
                    // Outside replay the call ends after the announcement. The accusoPoints set above
                    // makes the next call skip straight to the play.
                    if (!replaying) {
                        return true;
                    }
                } else if (ultimoTurnoAccuso) {
                    return true;
                }
            } else {
                // Last Turn
                if (ultimoTurnoAccuso) {
                    return true;
                }
            }

            // With 34 cards played, two plays before the end, the multiplayer ready-to-play state
            // is reset.
            if (isMultiplayer() && (this.stateGame.getInt("progressivo_carta") == 34)) GoogleGameManager.getInstance().resetReadyToPlay();
            // Ultima carta giocata: le carte rimaste sul banco vanno all'ultimo che ha preso
            if (this.stateGame.getInt("progressivo_carta") == 36) {
                takeTrick();
                // takeTrick ran above and the call reports true even in replay; restoreMatch
                // relies on this to finish a fully played deal.
                return true;
            } else {
                // Replay stops before any choice, because restoreMatch supplies the recorded card
                // itself.
                if (replaying) return false;
                // Multiplayer
                if (!maNonInviareTurnoAdAltri && isMultiplayer()
                        && GoogleGameManager.getInstance().isParticipantActive(this.stateGame.getInt("giocatore_di_turno").byteValue())) {
                    ((CustomApplication) CustomApplication.getMainActivity().getApplication()).startPlayerTurnTimer(this.stateGame.getInt("giocatore_di_turno"));
                }

                // non è il mio turno
                if (playerGame.getPlayer() == 1) {
                    // No card is chosen here for seat 1 and canPlay is set false; seat 1's cards
                    // are played through selectCard, which looks them up on topTable.
                    setCanPlay(false);
                    return false;
                } else {
                    if (replaying) {
                        if (this.stateGame.getFlag("inizio_partita_multiplayer")) {
                            return false;
                        }
                    } else if (isMultiplayer() && !maNonInviareTurnoAdAltri && GoogleGameManager.getInstance().isParticipantActive(this.stateGame.getInt("giocatore_di_turno").byteValue())) {
                        // An active multiplayer participant at seat 0 plays remotely: canPlay is
                        // set true and no card is chosen locally.
                        setCanPlay(true);
                        return false;
                    }
                }

                // Stato di selezione della riga del turno sul tavolo in alto
                CardTable topPlayerTable = this.topTable;
                boolean rigaSelezionata = false;
                int carteNellaRiga = 0;
                if (topPlayerTable != null) {
                    byte riga = (byte) turnoDiGioco;
                    if (topPlayerTable.getRow(riga) != null) {
                        for (byte i = 0; i < this.topTable.getRow(riga).length; i++) {
                            if (this.topTable.getRow(riga)[i] != null) {
                                // rigaSelezionata ends as the selected state of the last non-null
                                // card in the row; refreshTables marks a whole accuso row at once,
                                // so its cards agree.
                                rigaSelezionata = this.topTable.getRow(riga)[i].isSelected();
                                carteNellaRiga++;
                            }
                        }
                    }
                }
                // topTable is passed to chooseCard only when seat 1's row in play is an accuso row
                // already broken by a play: with two cards left it is passed, with all three left
                // or an unmarked row null is passed.
                boolean usaTavoloInAlto = rigaSelezionata && carteNellaRiga != 3;

                // Gioca la carta scelta dal computer
                setCanPlay(false);
                // The second argument is true when either ace rule is on. presaMultipla 0 makes
                // playCard take the first capture option when the chosen card has several.
                this.playCard(this.computerPlayer.chooseCard(playerGame,
                        this.stateGame.getFlag("op_asso_piglia_tutto") || this.stateGame.getFlag("op_sbarazzino"),
                        usaTavoloInAlto ? this.topTable : null), 0, playerGame);
                return true;
            }
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception StateGameManager nextCardGameToPlay");
            return false;
        }
    }

    /**
     * Starts a single-player match: the state is reset, the rule options are stored under op_ keys
     * with the winning score, and the first deal is made with a random dealer. The multiplayer
     * markers are cleared, so a later restoreMatch takes the single-player path and advanceTurn
     * skips the remote accuso wait.
     */
    public void startSinglePlayerGame(
            int punteggioLimite,
            boolean assoPigliaTutto,
            boolean sbarazzino,
            boolean napola,
            boolean rebello,
            boolean carteScoperteUltimoTurno,
            String name) {

        this.stateGame.reset();
        this.stateGame.putFlag("op_asso_piglia_tutto", assoPigliaTutto);
        this.stateGame.putFlag("op_sbarazzino", sbarazzino);
        this.stateGame.putFlag("op_napola", napola);
        this.stateGame.putFlag("op_rebello", rebello);
        this.stateGame.putFlag("op_carte_scoperte_ultimo_turno", carteScoperteUltimoTurno);
        this.stateGame.putInt("op_punteggio_fine_partita", punteggioLimite);
        this.stateGame.putFlag("score_end_game", false);
        this.stateGame.putFlag("inizio_partita_multiplayer", false);
        this.stateGame.resetSmazzate();
        this.stateGame.putFlag("update_data_statistics_leaderboard_end_game", false);
        this.stateGame.putFlag("accusa_topplayer_multiplayer", false);

        // The pending name is the localized team-name string, or the literal fallback when no main
        // activity exists yet.
        GoogleGameManager.getInstance().setPendingName((CustomApplication.getMainActivity() != null) ? CustomApplication.getMainActivity().getResources().getString(R.string.android_team_name) : "Android");

        this.startNewDeal(true, false);
    }

    /**
     * Starts a multiplayer match whose rules come from the game mode instead of arguments; the
     * seed argument is not read here, and the deal reads seed_carte_multiplayer from the store as
     * set by setMultiplayerSeed.
     */
    public void startMultiplayerGame(String seedCarteMultiplayer) {

        this.stateGame.reset();
        int multiplayerMatchType = GoogleGameManager.getInstance().getGameMode();
        // Modes 3 and 4 turn on op_asso_piglia_tutto, modes 5 and 6 op_sbarazzino, and modes 2, 4
        // and 6 add both op_napola and op_rebello; any other mode, such as 1, plays with none of
        // them.
        this.stateGame.putFlag("op_asso_piglia_tutto", (multiplayerMatchType == 3) || (multiplayerMatchType == 4));
        this.stateGame.putFlag("op_sbarazzino", (multiplayerMatchType == 5) || (multiplayerMatchType == 6));
        this.stateGame.putFlag("op_napola", (multiplayerMatchType == 2) ||
                (multiplayerMatchType == 4) ||
                (multiplayerMatchType == 6));
        this.stateGame.putFlag("op_rebello", (multiplayerMatchType == 2) ||
                (multiplayerMatchType == 4) ||
                (multiplayerMatchType == 6));
        // Multiplayer always reveals the last cards at progressivo 30 and plays to 21, whatever
        // the single-player options were.
        this.stateGame.putFlag("op_carte_scoperte_ultimo_turno", true);
        this.stateGame.putInt("op_punteggio_fine_partita", 21);
        this.stateGame.putFlag("inizio_partita_multiplayer", true);
        this.stateGame.resetSmazzate();
        this.stateGame.putFlag("update_data_statistics_leaderboard_end_game", false);
        this.stateGame.putFlag("accusa_topplayer_multiplayer", false);
        this.stateGame.putFlag("score_end_game", false);
        this.stateGame.putInt("tent_invio_sms_avv_multiplayer", 100);
        this.stateGame.putInt("num_rivincite_in_multi_fatte_stesso_avversario", 0);
        setRematch(false);
        // cambiato il Mazziere
        this.stateGame.putInt("giocatore_mazziere", (int) PlayerPosition.toPlayerIndex((byte) GoogleGameManager.getInstance().getPositionMasterInMultiplayer()));
        this.startMultiplayerDeal(true, false);
    }

    /**
     * Sets up a deal. assegnaMazzieraRandom picks the dealer at random;
     * getNuovaSmazzatMantenendoMazziere is the restore path, which keeps the stored dealer and
     * re-deals from seed_carte so the same deal comes back. A new Long on a seed string that is
     * not a decimal number throws NumberFormatException, which is not caught here.
     */
    public void startNewDeal(boolean assegnaMazzieraRandom, boolean getNuovaSmazzatMantenendoMazziere) {

        this.stateGame.putFlag("inizio_partita_multiplayer", false);
        this.stateGame.putFlag("carte_scoperte_ultimo_turno", false);
        this.stateGame.getTurn().reset();
        this.stateGame.putInt("progressivo_prese", -1);
        this.stateGame.putInt("progressivo_carta", 0);
        // accusa_topplayer_multiplayer and score_calcolato survive only on the restore path, so a
        // rebuilt deal keeps a pending remote accuso and is not scored twice.
        if (!getNuovaSmazzatMantenendoMazziere) {
            this.stateGame.putFlag("accusa_topplayer_multiplayer", false);
        }
        if (!getNuovaSmazzatMantenendoMazziere) {
            this.stateGame.putFlag("score_calcolato", false);
        }
        int iposizioneMazziere;

        // A restore keeps the stored dealer, a new match draws 0 or 1, and any later deal passes
        // the deal to the seat after the previous dealer.
        if (getNuovaSmazzatMantenendoMazziere)
            iposizioneMazziere = this.stateGame.getInt("giocatore_mazziere").intValue();
        else if (assegnaMazzieraRandom)
            iposizioneMazziere = new Random().nextInt(2);
        else
            iposizioneMazziere = PlayerPosition.nextPosition(this.stateGame.getInt("giocatore_mazziere").byteValue());

        this.stateGame.putInt("giocatore_mazziere", iposizioneMazziere);

        // The seat after the dealer plays first, and the dealer is stored as the last capturer, so
        // takeTrick gives the leftover pile to the dealer if nobody captures during the deal.
        byte nextMano = PlayerPosition.nextPosition((byte) iposizioneMazziere);
        this.stateGame.putInt("giocatore_di_turno", (int) nextMano);
        this.stateGame.putInt("ultimo_gioc_presa_carte_banco", iposizioneMazziere);
        // Scope and accusi are per-deal counters that calculateScore adds to score_score_* at the
        // end; the last_accusi pair starts at -1 so no row or seat matches yet.
        this.stateGame.putInt("scope_avversario", 0);
        this.stateGame.putInt("scope_utente", 0);
        this.stateGame.putInt("accusi_avversario", 0);
        this.stateGame.putInt("accusi_utente", 0);
        this.stateGame.putInt("last_accusi_turno_di_gioco", -1);
        this.stateGame.putInt("last_accusi_posizione_giocatore", -1);
        // Records, live tables and the pile are emptied before dealing, because refreshTables only
        // adds cards; restoreMatch copies the records out before calling here.
        this.stateGame.getBottomRecords().clear();
        this.stateGame.getTopRecords().clear();
        this.bottomTable.clearCells();
        this.topTable.clearCells();
        this.pile.clear();

        // Distribuisce le carte ai giocatori
        if (getNuovaSmazzatMantenendoMazziere) this.assignCardsFromSeed(new Long(stateGame.getString("seed_carte")));
        else this.assignRandomCards();

        // refreshTables spreads the new cards over the live tables and the pile; the listener is
        // then reset and handed the pile's own list, and card values are resolved for the cards in
        // play.
        this.refreshTables();
        GameEventListener.getInstance().reset();
        GameEventListener.getInstance().setPile(this.pile.getCards());
        GameEventListener.getInstance().notifyUpdate();
        this.updateCardValues(this.stateGame.getCards());
    }

    /**
     * A rematch, with both arguments false, resets the state but keeps the dealer and raises the
     * rematch counter. With assegnazioneCartePredefinita, the dealer comes from getPositionMasterInMultiplayer.
     * The seed is seed_carte_multiplayer while multiplayer is on, the restore seed on the restore
     * path, and random otherwise.
     */
    public void startMultiplayerDeal(boolean assegnazioneCartePredefinita, boolean getNuovaSmazzatMantenendoMazziere) {

        // The rematch check only runs for a plain next deal, when neither argument is set.
        if (!getNuovaSmazzatMantenendoMazziere && !assegnazioneCartePredefinita) {
            if (isRematch()) {
                // Salva il mazziere della precedente partita
                int posizioneMazziere = this.stateGame.getInt("giocatore_mazziere");

                this.stateGame.reset();
                this.stateGame.putInt("giocatore_mazziere", posizioneMazziere);
                this.stateGame.putInt("num_rivincite_in_multi_fatte_stesso_avversario", this.stateGame.getInt("num_rivincite_in_multi_fatte_stesso_avversario") + 1);
                // Clearing the rematch flag keeps the next deal of this match from counting as
                // another rematch.
                setRematch(false);
                this.stateGame.putFlag("update_data_statistics_leaderboard_end_game", false);
                this.stateGame.putFlag("score_end_game", false);
            }
        }

        // Set before dealing so that assignCardsFromSeed stores the accepted seed under both
        // multiplayer keys.
        this.stateGame.putFlag("inizio_partita_multiplayer", true);
        this.stateGame.putFlag("carte_scoperte_ultimo_turno", false);

        // On the restore path score_calcolato and accusa_topplayer_multiplayer keep their saved
        // values, as in startNewDeal.
        if (!getNuovaSmazzatMantenendoMazziere)
            this.stateGame.putFlag("score_calcolato", false);

        this.stateGame.getTurn().reset();
        this.stateGame.putInt("progressivo_prese", -1);
        this.stateGame.putInt("progressivo_carta", 0);

        if (!getNuovaSmazzatMantenendoMazziere)
            this.stateGame.putFlag("accusa_topplayer_multiplayer", false);

        // lato locale
        if (assegnazioneCartePredefinita) {
            // cambiato il Mazziere
            this.stateGame.putInt("giocatore_mazziere", (int) PlayerPosition.toPlayerIndex((byte) GoogleGameManager.getInstance().getPositionMasterInMultiplayer()));
        }

        // Unlike startNewDeal, the dealer is never rotated here: it is the stored value, replaced
        // only when assegnazioneCartePredefinita reads it from the multiplayer master position.
        int iposizioneMazziere = this.stateGame.getInt("giocatore_mazziere").intValue();

        byte nextMano = PlayerPosition.nextPosition((byte) iposizioneMazziere);
        this.stateGame.putInt("giocatore_di_turno", (int) nextMano);
        this.stateGame.putInt("ultimo_gioc_presa_carte_banco", iposizioneMazziere);

        this.stateGame.putInt("scope_avversario", 0);
        this.stateGame.putInt("scope_utente", 0);
        this.stateGame.putInt("accusi_avversario", 0);
        this.stateGame.putInt("accusi_utente", 0);
        this.stateGame.putInt("last_accusi_turno_di_gioco", -1);
        this.stateGame.putInt("last_accusi_posizione_giocatore", -1);
        this.stateGame.getBottomRecords().clear();
        this.stateGame.getTopRecords().clear();
        this.bottomTable.clearCells();
        this.topTable.clearCells();
        this.pile.clear();

        // Distribuisce le carte ai giocatori
        if (isMultiplayer()) {
            this.assignCardsFromSeed(new Long(stateGame.getString("seed_carte_multiplayer")));
        } else if (getNuovaSmazzatMantenendoMazziere) {
            this.assignCardsFromSeed(new Long(stateGame.getString("seed_carte_multiplayer_ripristino")));
        } else {
            this.assignRandomCards();
        }

        this.refreshTables();
        GameEventListener.getInstance().reset();
        GameEventListener.getInstance().setPile(this.pile.getCards());
        GameEventListener.getInstance().notifyUpdate();
        updateCardValues(this.stateGame.getCards());
    }

    /**
     * Stores 0 as posizione_master; any failure is only logged.
     */
    public void resetMasterPosition() {
        try {
            stateGame.putInt("posizione_master", 0);
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception StateGameManager resetPosizioneMaster");
        }
    }

    /**
     * Rebuilds a saved deal: it re-deals from the stored seed with the same dealer and replays
     * each recorded play through advanceTurn and the select methods. A missing record or any
     * exception resets the whole state instead of leaving a half-built deal.
     */
    public void restoreMatch() {
        try {
            AppLog.log("StateGameManager ripristinoPartita stateGame.isPartitaFinita(): " + this.stateGame.isGameOver());

            // Read before re-dealing, because the re-deal sets progressivo_carta back to 0.
            int progressivoCarte = this.stateGame.getInt("progressivo_carta");

            AppLog.log("StateGameManager ripristinoPartita progressivoCarte: " + progressivoCarte);

            // A freshly reset state reads as game over with progressivo 0 and restores nothing; a
            // running deal, or one with plays recorded, is rebuilt.
            if (!(this.stateGame.isGameOver()) || progressivoCarte > 0) {
                byte i;
                // The records are copied out through their JSON form because the re-deal below
                // clears both record lists; a null entry in a list throws here and ends in the
                // reset of the catch.
                List<CardRecord> cardGameBottomPlayerList = new ArrayList<CardRecord>();
                for (i = 0; i < this.stateGame.getBottomRecords().size(); i++) {
                    cardGameBottomPlayerList.add(CardRecord.fromJson((this.stateGame.getBottomRecords().get(i)).toString()));
                }

                AppLog.log("StateGameManager ripristinoPartita cardGameBottomPlayerList size: " + cardGameBottomPlayerList.size());

                List<CardRecord> cardGameTopPlayerList = new ArrayList<CardRecord>();
                for (i = 0; i < this.stateGame.getTopRecords().size(); i++) {
                    cardGameTopPlayerList.add(CardRecord.fromJson((this.stateGame.getTopRecords().get(i)).toString()));
                }
                AppLog.log("StateGameManager ripristinoPartita cardGameTopPlayerList size: " + cardGameTopPlayerList.size());

                boolean ripristinoMultiplayer;
                // ripristinoMultiplayer is only read on the multiplayer path, where it comes from
                // isRandomMatchMultiplayer.
                if (this.stateGame.getFlag("inizio_partita_multiplayer")) {
                    ripristinoMultiplayer = GoogleGameManager.getInstance().isRandomMatchMultiplayer();
                    startMultiplayerDeal(false, true);
                } else {
                    startNewDeal(false, true);
                    ripristinoMultiplayer = true;
                }

                // With the reveal option on, 30 or more played cards set
                // carte_scoperte_ultimo_turno, which also keeps advanceTurn's reveal check at
                // progressivo 30 from firing again.
                this.stateGame.putFlag("carte_scoperte_ultimo_turno", this.stateGame.getFlag("op_carte_scoperte_ultimo_turno") && (progressivoCarte >= 30));
                AppLog.log("StateGameManager ripristinoPartita CARTE_SCOPERTE_ULTIMO_TURNO: " + this.stateGame.getFlag("carte_scoperte_ultimo_turno"));
                AppLog.log("StateGameManager ripristinoPartita giocatore di turno: " + PlayerPosition.getPositionName(this.stateGame.getInt("giocatore_di_turno").byteValue()));

                boolean erroreRistrorePartita = false;
                AppLog.log("StateGameManager ripristinoPartita seed multiplayer: " + this.stateGame.getString("seed_carte_multiplayer"));

                // Each pass lets advanceTurn add any accuso; when it returns false a card is due,
                // and the seat to move gets its (i / 2)-th record, one record per seat for every
                // two plays. Example: play 5 uses record 2, the third play of that seat.
                for (i = 0; i < progressivoCarte; i++) {
                    AppLog.log("StateGameManager ripristinoPartita index: " + i);
                    AppLog.log("StateGameManager ripristinoPartita progressivo carta: " + this.stateGame.getInt("progressivo_carta"));

                    if (!this.advanceTurn(true, false)) {

                        // playCard saves seat 0's plays in topRecords and seat 0's cards sit on
                        // bottomTable, hence selectTopPlayerCard; seat 1 uses bottomRecords and
                        // selectCard.
                        if (this.stateGame.getInt("giocatore_di_turno").intValue() == 0) {

                            if (cardGameTopPlayerList.size() > (i / 2)) {

                                CardRecord cardGameTopPlayer = cardGameTopPlayerList.get(i / 2);

                                AppLog.log("StateGameManager ripristinoPartita cardGameTopPlayer seed: " + PlayerPosition.getSuitName(cardGameTopPlayer.getSuit()) + " symbol: " + cardGameTopPlayer.getValue());
                                // The saved index is passed as presaMultipla, so the replay takes
                                // the same capture option as the original play.
                                selectTopPlayerCard(cardGameTopPlayer.getSuit(), cardGameTopPlayer.getValue(), cardGameTopPlayer.getIndex());
                            } else {
                                AppLog.log("StateGameManager ripristinoPartita resetGame top");
                                erroreRistrorePartita = true;
                            }
                        }
                        else if (this.stateGame.getInt("giocatore_di_turno").intValue() == 1) {

                            if (cardGameBottomPlayerList.size() > (i / 2)) {

                                CardRecord cardGameBottomPlayer = cardGameBottomPlayerList.get(i / 2);

                                AppLog.log("StateGameManager ripristinoPartita cardGameBottomPlayer seed: " + PlayerPosition.getSuitName(cardGameBottomPlayer.getSuit()) + " symbol: " + cardGameBottomPlayer.getValue() + " presaMultipla: " + cardGameBottomPlayer.getIndex());
                                selectCard(cardGameBottomPlayer.getSuit(), cardGameBottomPlayer.getValue(), cardGameBottomPlayer.getIndex());
                            } else {
                                AppLog.log("StateGameManager ripristinoPartita resetGame bottom");
                                erroreRistrorePartita = true;
                            }
                        } else {
                            AppLog.log("StateGameManager ripristinoPartita resetGame other");
                            erroreRistrorePartita = true;
                        }
                    }

                    // The reset marks the game as over, so the caller finds no running deal after
                    // a failed restore.
                    if (erroreRistrorePartita) {
                        AppLog.log("StateGameManager ripristinoPartita resetGame");
                        this.stateGame.reset();
                        return;
                    }
                }

                // After the last play, one more advanceTurn takes the final pile sweep and returns
                // right after it.
                if (this.stateGame.getInt("progressivo_carta") == 36) {
                    this.advanceTurn(true, false);
                } else if (this.stateGame.getFlag("inizio_partita_multiplayer") && !this.stateGame.isGameOver()) {
                    // In an unfinished multiplayer deal, hasOpponentCardMessage is called when
                    // seat 0 is to move, and multiplayer is then switched on with the value chosen
                    // above.
                    if (this.stateGame.getInt("giocatore_di_turno").intValue() == 0) {
                        AppLog.log("StateGameManager ripristinoPartita ultimoMessaggioCartaGiocataAvversarioRicevuto");
                        GoogleGameManager.getInstance().hasOpponentCardMessage();
                    }

                    GoogleGameManager.getInstance().setMultiplayerActive(ripristinoMultiplayer);
                }
            }
        } catch (Exception ex) {
            Log.d("ScopaConAccuso", "Exception StateGameManager ripristinoPartita");
            this.stateGame.reset();
        }
    }

    /**
     * Loads the five saved JSON strings into the state and rebuilds the deal. A null string
     * becomes empty, which each load method skips, so that part keeps its current values; keys
     * absent from a string also keep theirs, since the loads only put. Multiplayer is turned off
     * before restoreMatch, so startMultiplayerDeal re-deals from
     * seed_carte_multiplayer_ripristino.
     */
    public void restoreGameState(String topRecords, String bottomRecords, String strings, String flags, String ints) {
        if (this.stateGame == null)
            return;

        try {
            this.stateGame.loadTopRecords((topRecords == null) ? "" : topRecords);
            this.stateGame.loadBottomRecords((bottomRecords == null) ? "" : bottomRecords);
            this.stateGame.loadStrings((strings == null) ? "" : strings);
            this.stateGame.loadFlags((flags == null) ? "" : flags);
            this.stateGame.loadInts((ints == null) ? "" : ints);
        } catch (Exception ex) {
            // A value of the wrong JSON type throws ClassCastException out of a load method; it
            // lands here, the loads after it are skipped, and the restore still runs.
            Log.d("ScopaConAccuso", "Errore StateGameManager ripristinoStatoDiGioco: " + ex.getMessage());
        }
        this.setMultiplayer(false);
        this.restoreMatch();
    }

    /**
     * Only cards still in play get a new initialPoints from the resolver; captured cards keep
     * their last value, and points, which primiera uses, is never changed here.
     */
    public void updateCardValues(GameCard[] cards) {
        CardValueResolver cardValueStrategy = CardValueResolver.getInstance();

        for (byte i = 0; i < cards.length; i++) {
            GameCard card = cards[i];
            if (card != null && card.isInPlay()) {
                card.setInitialPoints(cardValueStrategy.resolveCardValue(card));
            }
        }
    }

    /**
     * Stores a card's value, suit and capture index under the matta keys and sets
     * accusa_topplayer_multiplayer, which advanceTurn waits for before seat 0 may announce an
     * accuso in multiplayer.
     */
    public void setWildCardValue(byte cardSymbol, byte cardSuit, byte cardIndex, boolean accuso) {
        getStateGame().putInt("symbol_card_valore_matta_multiplayer", new Integer((int) cardSymbol));
        getStateGame().putInt("seed_card_valore_matta_multiplayer", new Integer((int) cardSuit));
        getStateGame().putInt("presa_multipla_card_valore_matta_multiplayer", new Integer((int) cardIndex));
        getStateGame().putFlag("accusa_topplayer_multiplayer", accuso);
    }

    public void setCanPlay(boolean canPlay) {
        this.canPlay = canPlay;
    }

    /**
     * Turning multiplayer on resets the state and marks a multiplayer start; turning it off only
     * clears the field.
     */
    public void setMultiplayer(boolean multiplayer) {
        this.multiplayer = multiplayer;
        if (multiplayer) {
            this.stateGame.reset();
            this.multiplayerReset = false;
            this.stateGame.putFlag("inizio_partita_multiplayer", true);
        }
    }

    public void setRematch(boolean rivincitaPartitaMultiplayer) {
        this.stateGame.putFlag("rivincita_partita_multiplayer", rivincitaPartitaMultiplayer);
    }

    /**
     * Must hold a decimal long, since startMultiplayerDeal parses it with new Long.
     */
    public void setMultiplayerSeed(String seed) {
        this.stateGame.putString("seed_carte_multiplayer", seed);
    }

    public void setGameState(int gameState) {
        try {
            this.getStateGame().putInt("stato_del_gioco", gameState);
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception StateGameManager setStateGame");
        }
    }

    public void setGameStatePerPlayer(int playerGameState) {
        this.stateGame.putInt("stato_del_gioco_per_giocatore", playerGameState);
    }

    /**
     * Deals all 40 cards from a seeded Random, redrawing with the seed plus one while the opening
     * pile breaks a rule: more than two tens, or more than one ace when either ace rule is on. The
     * same seed and dealer always give the same deal, which restoreMatch relies on. Each card gets
     * owner and holder (its seat, or 2 for the pile), a group and slot, and is put back in play
     * with no trick or scopa.
     */
    public final void assignCardsFromSeed(long seed) {
        AppLog.log("StateGameManager assegnazioneCartePredefinita inizio");

        Long currentSeed = seed;
        GameCard[] cards = stateGame.getCards();

        while (true) {
            // A fresh index list for each attempt, so a rejected attempt leaves nothing behind for
            // the next one.
            List<Byte> cardIndexes = new ArrayList<Byte>(40);

            for (byte i = 0; i < 40; i++) {
                cardIndexes.add(i);
            }

            // Generatore di numeri randomici di una lista ordinata
            Random random = new Random(currentSeed);

            // The seed of every attempt is stored, so after the loop the store holds the accepted
            // one: if 1000 is rejected and 1001 accepted, 1001 is kept. Multiplayer deals write
            // both multiplayer keys, others seed_carte.
            if (stateGame.getFlag("inizio_partita_multiplayer")) {
                this.stateGame.putString("seed_carte_multiplayer_ripristino", currentSeed.toString());
                stateGame.putString("seed_carte_multiplayer", currentSeed.toString());
            } else
                this.stateGame.putString("seed_carte", currentSeed.toString());

            // progressivoCarte counts the dealer's cards in the current group and counterBanco the
            // other seat's; progressivoCartaMongolfiera only numbers the pile cards.
            byte player = 2;

            byte ultimaMano = stateGame.getInt("giocatore_mazziere").byteValue();
            int counterDieci = 0;
            int counterSbarazzino = 0;
            byte progressivoCarte = 0;
            byte progressivoCartaMongolfiera = -1;
            byte counterGroup = 1;
            byte counterBanco = 0;
            for (byte i = 0; i < 40; i++) {
                // randomIndex is a position in the shrinking list of undealt cards; the later
                // remove(randomIndex) widens the byte to int, so Java picks remove by position and
                // that entry leaves the list.
                byte randomIndex = (byte) random.nextInt(cardIndexes.size());
                GameCard card = cards[cardIndexes.get(randomIndex)];

                if (i == 0 || i == 1 || i == 2 || i == 3)
                    player = 2; // le prime quattro carte vanno sul banco
                else {
                    // From the fifth card on, seats are taken in nextPosition order, starting with
                    // the seat after the dealer.
                    if (player == 2) player = ultimaMano;
                    player = PlayerPosition.nextPosition(player);
                }

                // A rejected attempt stops at the offending card; the cards already touched are
                // rewritten by the next attempt, which deals all 40 again.
                if (player == 2 && card.getValue() == 10) {
                    counterDieci++;
                    if (counterDieci > 2) {
                        // nuovo seed e nuova distribuzione
                        currentSeed = currentSeed + 1;
                        break;
                    }
                }

                if (player == 2 && card.getValue() == 1 &&
                        (stateGame.getFlag("op_asso_piglia_tutto") ||
                                stateGame.getFlag("op_sbarazzino"))) {
                    counterSbarazzino++;
                    if (counterSbarazzino > 1) {
                        // nuovo seed e nuova distribuzione
                        currentSeed = currentSeed + 1;
                        break;
                    }
                }

                // Holder starts equal to owner; playCard and takeTrick later change holder while
                // owner stays the dealt seat.
                card.setHolder(player);
                card.setOwner(player);
                card.setTrickNumber((byte) 0);
                card.setInPlay(true);
                card.setScopa(false);

                // Stack di nuove carte
                card.setGroup(counterGroup);
                // Posizione del giocatore nello stack
                if (player == 2) {
                    // The four pile cards take group 1 with slots 1 to 4; placeCard ignores them
                    // anyway, since their holder is 2.
                    progressivoCartaMongolfiera = i;
                    progressivoCartaMongolfiera++;

                    card.setPositionInGroup(progressivoCartaMongolfiera);
                } else {
                    if (player == ultimaMano) {
                        progressivoCarte++;
                        card.setPositionInGroup(progressivoCarte);
                    } else {
                        counterBanco++;
                        card.setPositionInGroup(counterBanco);
                    }
                }

                // ciclo di distribuzione
                cardIndexes.remove(randomIndex);

                // Six seat cards close a group; with the seats alternating each gets three, so the
                // 36 seat cards fill groups 1 to 6.
                if (((progressivoCarte) + (counterBanco)) == 6) {
                    // Nuovo stack di carte
                    counterGroup++;
                    progressivoCarte = 0;
                    counterBanco = 0;
                }
            }

            // Troppi dieci o assi sul banco: si ridistribuisce
            if (!(counterDieci > 2)
                    && !((stateGame.getFlag("op_asso_piglia_tutto") ||
                    stateGame.getFlag("op_sbarazzino")) &&
                    counterSbarazzino > 1)) {
                break;
            }
        }
    }

    /**
     * The millisecond clock is the seed, which assignCardsFromSeed stores so the deal can be
     * rebuilt later.
     */
    public final void assignRandomCards() {
        this.assignCardsFromSeed(System.currentTimeMillis());
    }

    /**
     * Closes a deal. On every call it rebuilds the per-seat card lists used for display; only
     * while score_calcolato is false does it add this deal's points to score_score_user and
     * score_score_android and decide score_end_game. Holder 1 counts for the user, any other
     * holder for the opponent. In multiplayer, the first call of a deal also moves the deal on and
     * looks for a master.
     */
    public void calculateScore() {
        try {
            // partita multiplayer
            if (stateGame.getFlag("inizio_partita_multiplayer") && !stateGame.getFlag("score_calcolato")) {
                // Imposto il mazziere
                stateGame.putInt("giocatore_mazziere", new Integer(PlayerPosition.nextPosition(stateGame.getInt("giocatore_mazziere").byteValue())));
                // look for the first master
                byte j = stateGame.getInt("giocatore_mazziere").byteValue();
                // The dealer first moves to the next seat; then the seats after it are tried in
                // order until an online participant is found or the search wraps back to the new
                // dealer. A non-null result becomes posizione_master even when that last one is
                // offline.
                GoogleGameManager.Participant participant;

                do {
                    j = PlayerPosition.nextPosition(j);
                    participant = GoogleGameManager.getInstance().getParticipantForTablePosition(j);
                } while ((participant == null || !participant.isOnline()) &&
                        (j != stateGame.getInt("giocatore_mazziere").byteValue()));

                if (participant != null)
                    stateGame.putInt("posizione_master", (int) participant.getPositionRoom());

                stateGame.incrementSmazzate();

                if ((CustomApplication.getMainActivity() != null) &&
                        (CustomApplication.getMainActivity().getApplication() != null)) {
                    ((CustomApplication) CustomApplication.getMainActivity().getApplication()).startNextSmazzataTimer();
                }
            }

            playerCards.clear();
            opponentCards.clear();
            playerDenari.clear();
            opponentDenari.clear();
            playerPrimieraCards.clear();
            opponentPrimieraCards.clear();
            // 4 best cards
            playerBestCards.clear();
            opponentBestCards.clear();
            // Slot order is fixed: 0 for suit 100, 1 for suit 115, 2 for suit 99, 3 for suit 98,
            // matching the switch cases below.
            for (byte i = 0; i < 4; i++) {
                playerBestCards.add(null);
                opponentBestCards.add(null);
            }

            GameCard[] cards = stateGame.getCards();

            byte cardsCount = (byte) cards.length;
            byte primieraDenariUser = 0;
            byte primieraSpadeUser = 0;
            byte primieraCoppeUser = 0;
            byte primieraBastoniUser = 0;
            int scorePlayerCards = 0;
            int scoreOpponentCards = 0;
            int scorePlayerDenari = 0;
            int scoreOpponentDenari = 0;
            byte primieraDenariAndroid = 0;
            byte primieraSpadeAndroid = 0;
            byte primieraCoppeAndroid = 0;
            byte primieraBastoniAndroid = 0;
            int scoreSetteBelloUser = 0;
            int scoreSetteBelloAndroid = 0;
            int scoreDeciBelloUser = 0;
            int scoreDeciBelloAndroid = 0;

            for (byte k = 0; k < cardsCount; k++) {
                GameCard card = cards[k];
                // Holder 1 is the user; holder 0, and any card not taken by seat 1, counts for the
                // opponent.
                if (card.getHolder() == 1) {
                    scorePlayerCards++;
                    playerCards.add(card);

                    if (card.getSuit() == 100) {
                        scorePlayerDenari++;
                        playerDenari.add(card);

                        // Value 7 of suit 100 gives the sette bello point; value 10 of that suit
                        // counts only with op_rebello.
                        if (card.getValue() == 7) {
                            scoreSetteBelloUser = 1;
                        } else if (card.getValue() == 10 && (stateGame.getFlag("op_rebello"))) {
                            scoreDeciBelloUser = 1;
                        }
                    }

                    // Each suit keeps the card with the highest points; on a tie the card seen
                    // first stays.
                    switch (card.getSuit()) {
                        case 98:
                            if (primieraBastoniUser < card.getPoints()) {
                                primieraBastoniUser = card.getPoints();
                                playerBestCards.set(3, card);
                            }
                            break;
                        case 99:
                            if (primieraCoppeUser < card.getPoints()) {
                                primieraCoppeUser = card.getPoints();
                                playerBestCards.set(2, card);
                            }
                            break;
                        case 100:
                            if (primieraDenariUser < card.getPoints()) {
                                primieraDenariUser = card.getPoints();
                                playerBestCards.set(0, card);
                            }
                            break;
                        case 115:
                            if (primieraSpadeUser < card.getPoints()) {
                                primieraSpadeUser = card.getPoints();
                                playerBestCards.set(1, card);
                            }
                            break;
                    }

                    if (card.isScopa()) {
                        playerPrimieraCards.add(card);
                    }

                } else {
                    scoreOpponentCards++;
                    opponentCards.add(card);

                    if (card.getSuit() == 100) {
                        scoreOpponentDenari++;
                        opponentDenari.add(card);

                        if (card.getValue() == 7) {
                            scoreSetteBelloAndroid = 1;
                        } else if (card.getValue() == 10 && (stateGame.getFlag("op_rebello"))) {
                            scoreDeciBelloAndroid = 1;
                        }
                    }

                    switch (card.getSuit()) {
                        case 98:
                            if (primieraBastoniAndroid < card.getPoints()) {
                                primieraBastoniAndroid = card.getPoints();
                                opponentBestCards.set(3, card);
                            }
                            break;
                        case 99:
                            if (primieraCoppeAndroid < card.getPoints()) {
                                primieraCoppeAndroid = card.getPoints();
                                opponentBestCards.set(2, card);
                            }
                            break;
                        case 100:
                            if (primieraDenariAndroid < card.getPoints()) {
                                primieraDenariAndroid = card.getPoints();
                                opponentBestCards.set(0, card);
                            }
                            break;
                        case 115:
                            if (primieraSpadeAndroid < card.getPoints()) {
                                primieraSpadeAndroid = card.getPoints();
                                opponentBestCards.set(1, card);
                            }
                            break;
                    }

                    if (card.isScopa()) {
                        opponentPrimieraCards.add(card);
                    }
                }
            }

            // The lists are sorted and kept on every call; when score_calcolato is already set,
            // the early return below only stops the points from being added again.
            Collections.sort(playerCards, cardComparator);
            Collections.sort(opponentCards, cardComparator);
            Collections.sort(playerDenari, scoreComparator);
            Collections.sort(opponentDenari, scoreComparator);
            Collections.sort(playerPrimieraCards, cardComparator);
            Collections.sort(opponentPrimieraCards, cardComparator);

            // Score already calculated
            if (stateGame.getFlag("score_calcolato")) return;

            // Primiera: somma dei punti delle migliori carte di ogni seme
            primieraDenariUser = (primieraDenariUser > 0 && primieraSpadeUser > 0 && primieraCoppeUser > 0 && primieraBastoniUser > 0) ? (byte) (primieraDenariUser + primieraSpadeUser + primieraCoppeUser + primieraBastoniUser) : 0;
            primieraDenariAndroid = (primieraDenariAndroid > 0 && primieraSpadeAndroid > 0 && primieraCoppeAndroid > 0 && primieraBastoniAndroid > 0) ? (byte) (primieraDenariAndroid + primieraSpadeAndroid + primieraCoppeAndroid + primieraBastoniAndroid) : 0;

            boolean primieraWonUser = false;
            boolean primieraWonAndroid = false;

            // A seat missing any suit has primiera 0, so a seat holding all four wins it. Example:
            // best points 10, 8, 8 and 6 sum to 32 against 0. Equal totals, 0 against 0 included,
            // give the point to nobody.
            if (primieraDenariUser == primieraDenariAndroid) {
                primieraWonUser = false;
                primieraWonAndroid = false;
            } else if (primieraDenariUser > primieraDenariAndroid) {
                primieraWonUser = true;
                primieraWonAndroid = false;
            } else {
                primieraWonUser = false;
                primieraWonAndroid = true;
            }

            // Napola
            byte napolaUser = 0;
            byte napolaAndroid = 0;
            // With op_napola off both napola values stay 0.
            if (stateGame.getFlag("op_napola")) {
                napolaUser = countNapola(playerDenari);
                napolaAndroid = countNapola(opponentDenari);
            }

            byte counterAndroid = 0;
            byte counterUser = 0;

            // More than 20 of the 40 cards and more than 5 of the 10 cards of suit 100 each give
            // one point; 20 cards or 5 of suit 100 is a tie and scores nothing.
            if (scoreOpponentCards > 20) {
                counterAndroid++;
            }

            if (scoreOpponentDenari > 5) {
                counterAndroid++;
            }

            if (scoreDeciBelloAndroid == 1) {
                counterAndroid++;
            }

            if (scoreSetteBelloAndroid == 1) {
                counterAndroid++;
            }

            if (primieraWonAndroid) {
                counterAndroid++;
            }

            // The scope count already includes the accuso points added by advanceTurn.
            counterAndroid = (byte) (counterAndroid + stateGame.getInt("scope_avversario"));

            counterAndroid = (byte) (counterAndroid + napolaAndroid);

            if (scorePlayerCards > 20) {
                counterUser++;
            }

            if (scorePlayerDenari > 5) {
                counterUser++;
            }

            if (scoreDeciBelloUser == 1) {
                counterUser++;
            }

            if (scoreSetteBelloUser == 1) {
                counterUser++;
            }

            if (primieraWonUser) {
                counterUser++;
            }

            counterUser = (byte) (counterUser + stateGame.getInt("scope_utente"));

            counterUser = (byte) (counterUser + napolaUser);

            // The breakdown is stored for the score screen; score_subscore_* keep the totals from
            // before this deal.
            stateGame.putFlag("score_cards_user", scorePlayerCards > 20);
            stateGame.putFlag("score_cards_android", scoreOpponentCards > 20);
            stateGame.putFlag("score_denier_user", scorePlayerDenari > 5);
            stateGame.putFlag("score_denier_android", scoreOpponentDenari > 5);
            stateGame.putFlag("score_seven_beautiful_user", scoreSetteBelloUser != 0);
            stateGame.putFlag("score_seven_beautiful_android", scoreSetteBelloAndroid != 0);
            stateGame.putFlag("score_ten_beautiful_user", scoreDeciBelloUser != 0);
            stateGame.putFlag("score_ten_beautiful_android", scoreDeciBelloAndroid != 0);
            stateGame.putFlag("score_primiera_user", primieraWonUser);
            stateGame.putFlag("score_primiera_android", primieraWonAndroid);
            stateGame.putInt("score_brooms_user", stateGame.getInt("scope_utente"));
            stateGame.putInt("score_brooms_android", stateGame.getInt("scope_avversario"));
            stateGame.putInt("score_napola_user", (int) napolaUser);
            stateGame.putInt("score_napola_android", (int) napolaAndroid);
            stateGame.putInt("score_subscore_user", stateGame.getInt("score_score_user"));
            stateGame.putInt("score_subscore_android", stateGame.getInt("score_score_android"));
            stateGame.putInt("score_ultimamano_user", (int) counterUser);
            stateGame.putInt("score_ultimamano_android", (int) counterAndroid);

            int playerScore = 0;
            int opponentScore = 0;

            // One seat taking all ten cards of suit 100 ends the match at once: its total becomes
            // op_punteggio_fine_partita and the other total is set to 0, ignoring every other
            // point. Example with limit 21: user 15, opponent 18 becomes 21 to 0.
            if (playerDenari.size() == 10 && opponentDenari.size() == 0) {
                playerScore = this.stateGame.getInt("op_punteggio_fine_partita");
            } else if (playerDenari.size() == 0 && opponentDenari.size() == 10) {
                opponentScore = this.stateGame.getInt("op_punteggio_fine_partita");
            } else {
                playerScore = stateGame.getInt("score_score_user").intValue() + counterUser;
                opponentScore = stateGame.getInt("score_score_android").intValue() + counterAndroid;
            }

            stateGame.putInt("score_score_user", playerScore);
            stateGame.putInt("score_score_android", opponentScore);

            // The match ends when a total reaches the limit and the totals differ; equal totals at
            // or above it play on. With 21: 23 to 19 ends, 22 to 22 does not.
            if ((playerScore >= stateGame.getInt("op_punteggio_fine_partita").intValue()) || (opponentScore >= stateGame.getInt("op_punteggio_fine_partita").intValue())) {
                if (playerScore > opponentScore)
                    stateGame.putFlag("score_end_game", true);
                else if (playerScore < opponentScore)
                    stateGame.putFlag("score_end_game", true);
                else
                    // pareggiamo a quota (playerScore = opponentScore)
                    stateGame.putFlag("score_end_game", false);
            } else {
                stateGame.putFlag("score_end_game", false);
            }

            // impostato a true a fine smazzata o sbancata
            stateGame.putFlag("score_calcolato", true);
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception StateGameManager calculateScore");
            ex.printStackTrace();
        }
    }

    /**
     * Puts every in-play card on its holder's live table or on the pile, and builds tables by
     * owner only to find accuso rows. For each row 1 to 6 that scores, the row's cards are marked
     * selected and appended to bottomPlayerCards or topPlayerCards, rows split by null: rows 2 and
     * 5 give [a, b, c, null, d, e, f]. Live tables are not cleared here; startNewDeal and
     * startMultiplayerDeal clear them first.
     */
    public final void refreshTables() {
        GameCard[] cards = stateGame.getCards();

        CardTable bottomPlayerNewTable = new CardTable((byte) 0);
        CardTable topPlayerNewTable = new CardTable((byte) 1);

        for (byte i = 0; i < cards.length; ++i) {
            CardTable cardPlayerTable = null;
            GameCard card = cards[i];

            if (card.isInPlay()) {
                switch (card.getHolder()) {
                    case 1:
                        cardPlayerTable = this.topTable;
                        break;
                    case 0:
                        cardPlayerTable = this.bottomTable;
                        break;
                    default:
                        // Any other holder, which the deal only sets to 2, means the card lies on
                        // the pile; addCard skips a card already there.
                        this.pile.addCard(card);
                }

                if (cardPlayerTable != null) cardPlayerTable.placeCard(card);
            }

            // Owner tables ignore holder, but placeCard still skips holder 2, so a card its owner
            // played onto the pile is left out.
            switch (card.getOwner()) {
                case 1:
                    topPlayerNewTable.placeCard(card);
                    break;
                case 0:
                    bottomPlayerNewTable.placeCard(card);
                    break;
            }
        }

        bottomPlayerCards.clear();
        topPlayerCards.clear();

        // righe con accuso, separate da null
        for (byte j = 1; j < 7; j++) {
            // setRowSelected flags the GameCard objects themselves, which the live tables hold
            // too; advanceTurn reads that flag back through topTable.
            if (bottomPlayerNewTable.scoreRow(j) > 0) {
                bottomPlayerNewTable.setRowSelected(j, true);
                if (bottomPlayerCards.size() > 0) {
                    bottomPlayerCards.add(null);
                }
                // A row scores above 0 only when all three cells are filled, so no null enters the
                // list except as a separator.
                for (byte i = 0; i < 3; i++) {
                    bottomPlayerCards.add(bottomPlayerNewTable.getRow(j)[i]);
                }
            } else {
                bottomPlayerNewTable.setRowSelected(j, false);
            }
            if (topPlayerNewTable.scoreRow(j) > 0) {
                topPlayerNewTable.setRowSelected(j, true);
                if (topPlayerCards.size() > 0) {
                    topPlayerCards.add(null);
                }
                for (byte i = 0; i < 3; i++) {
                    topPlayerCards.add(topPlayerNewTable.getRow(j)[i]);
                }
            } else {
                topPlayerNewTable.setRowSelected(j, false);
            }
        }
    }

    public List<GameCard> getBottomPlayerCards() {
        return bottomPlayerCards;
    }

    public List<GameCard> getTopPlayerCards() {
        return topPlayerCards;
    }

    public CardPile getPile() {
        return pile;
    }

    public List<GameCard> getOpponentCards() {
        return opponentCards;
    }

    public List<GameCard> getOpponentDenari() {
        return opponentDenari;
    }

    public List<GameCard> getPlayerDenari() {
        return playerDenari;
    }

    public List<GameCard> getPlayerCards() {
        return playerCards;
    }

    /**
     * Tag 0 gives bottomTable; every other tag gives topTable.
     */
    public CardTable getTable(byte tag) {
        return (tag == 0) ? bottomTable : topTable;
    }

    public List<GameCard> getOpponentBestCards() {
        return opponentBestCards;
    }

    public List<GameCard> getPlayerBestCards() {
        return playerBestCards;
    }

    public List<GameCard> getOpponentPrimieraCards() {
        return opponentPrimieraCards;
    }

    public List<GameCard> getPlayerPrimieraCards() {
        return playerPrimieraCards;
    }

    public StateGame getStateGame() {
        return this.stateGame;
    }

    public boolean isCanPlay() {
        return canPlay;
    }

    public boolean isMultiplayer() {
        return multiplayer;
    }

    public boolean isRematch() {
        return this.stateGame.getFlag("rivincita_partita_multiplayer");
    }

    /**
     * Resolves one play by card's owner: it works out capture options, picks one, moves the
     * captured cards, counts a scopa, records the play and passes the turn. With several options
     * and presaMultipla outside them, it stops after filling the TurnState, leaving
     * progressivo_carta and the cards untouched; for the last card, progressivo 35 before the
     * play, option 0 is taken instead. Exceptions are logged and swallowed.
     */
    public synchronized void playCard(GameCard card, int presaMultipla, CardTable cardGamePlayer) {
        try {
            this.setCanPlay(false);
            AppLog.log("StateGameManager managerCardGameToPlay inizio");
            TurnState turn = this.stateGame.getTurn();

            turn.setCard(card);

            AppLog.log("StateGameManager managerCardGameToPlay carta: " + card.getValue() + PlayerPosition.getSuitName(card.getSuit()));

            boolean assoPigliaTutto = this.stateGame.getFlag("op_asso_piglia_tutto");
            boolean sbarazzino = this.stateGame.getFlag("op_sbarazzino");

            // l'asso prende tutte le carte del banco
            if ((assoPigliaTutto || sbarazzino) && (card.getValue() == 1) && (this.pile.size() > 0) && !this.pile.containsValue((byte) 1)) {
                // With either ace rule, an ace played on a pile without aces gets a single option,
                // the whole pile; when the pile holds an ace, normal combinations apply.
                List<List<GameCard>> combinazioni = new ArrayList<List<GameCard>>(1);
                List<GameCard> combinazione = new ArrayList<GameCard>(this.pile.size());
                for (byte i = 0; i < this.pile.size(); i++) {
                    combinazione.add(this.pile.getCard(i));
                }
                combinazioni.add(combinazione);
                turn.setCaptureOptions(combinazioni);
                AppLog.log("StateGameManager managerCardGameToPlay 1");
            } else {
                AppLog.log("StateGameManager managerCardGameToPlay 2");
                turn.setCaptureOptions(this.pile.findCombinations(card));
            }

            if ((turn.getCaptureOptions() == null) || (turn.getCaptureOptions().size() == 0)) {
                turn.setSelectedCapture(-1);

                AppLog.log("StateGameManager managerCardGameToPlay 3");
            } else if ((turn.getCaptureOptions() != null) && (turn.getCaptureOptions().size() > 1)) {
                // Example: with two options, presaMultipla 1 takes option 1, while 5 or -1 falls
                // through to the last-card check.
                if ((presaMultipla < turn.getCaptureOptions().size()) && (presaMultipla >= 0)) {
                    turn.setSelectedCapture(presaMultipla);
                } else if (this.stateGame.getInt("progressivo_carta") == 35) {
                    turn.setSelectedCapture(0);
                } else {
                    turn.setSelectedCapture(-1);
                }
                AppLog.log("StateGameManager managerCardGameToPlay 4");
            } else if ((turn.getCaptureOptions() != null) && (turn.getCaptureOptions().size() == 1)) {
                AppLog.log("StateGameManager managerCardGameToPlay 5");
                turn.setSelectedCapture(0);
            }

            // The owner, not giocatore_di_turno, becomes the current player, so the turn state
            // always names the seat the card was dealt to.
            turn.setCurrentPlayer(card.getOwner());
            AppLog.log("StateGameManager managerCardGameToPlay 6");

            // 2 o più possibili combinazioni senza scelta
            if ((turn.getCaptureOptions() != null) && (turn.getCaptureOptions().size() > 1) && (turn.getSelectedCapture() < 0))
                return;

            // Reached only when a capture is chosen or none exists.
            AppLog.log("StateGameManager managerCardGameToPlay 7");

            // Counted only once the play goes ahead; the scopa and deal checks below read the new
            // value, so 36 means this was the last card.
            this.stateGame.putInt("progressivo_carta", this.stateGame.getInt("progressivo_carta") + 1);

            // ho almeno una presa
            if ((turn.getCaptureOptions() != null) && (turn.getCaptureOptions().size() > 0)) {
                // ultimo_gioc_presa_carte_banco decides who takes the leftover pile in takeTrick.
                this.stateGame.putInt("ultimo_gioc_presa_carte_banco", (int) card.getOwner());
                this.stateGame.putInt("progressivo_prese", this.stateGame.getInt("progressivo_prese") + 1);

                card.setHolder(card.getOwner());
                card.setInPlay(false);
                card.setTrickNumber(this.stateGame.getInt("progressivo_prese").byteValue());

                // The pile total is read before the captured cards leave, for the ace check of the
                // scopa rule.
                int n = 0;
                if (pile != null) {
                    n = pile.getTotal();
                }

                AppLog.log("StateGameManager managerCardGameToPlay carta: " + card.getValue() + PlayerPosition.getSuitName(card.getSuit()));
                AppLog.log("StateGameManager managerCardGameToPlay sumCardInTheBoard: " + n);
                AppLog.log("StateGameManager managerCardGameToPlay presa size: " + turn.getCaptureOptions().size());

                for (byte j = 0; j < turn.getCaptureOptions().get(turn.getSelectedCapture()).size(); j++) {
                    GameCard pileGameCard = turn.getCaptureOptions().get(turn.getSelectedCapture()).get(j);
                    this.pile.removeCard(pileGameCard);
                    pileGameCard.setHolder(card.getOwner());
                    pileGameCard.setInPlay(false);
                    pileGameCard.setTrickNumber(this.stateGame.getInt("progressivo_prese").byteValue());
                }

                // scopa: non vale all'ultima carta, né con l'asso piglia tutto se il banco non era un solo asso
                if ((this.pile.size() == 0)
                        && !(this.stateGame.getInt("progressivo_carta") == 36)
                        && !((card.getValue() == 1) && (n != 1) && (assoPigliaTutto))) {
                    // Example: with op_asso_piglia_tutto, an ace clearing a pile of 3 and 4 (total
                    // 7) makes no scopa; the exception does not apply when the pile total was 1 or
                    // when only op_sbarazzino is on.
                    if (card.getOwner() == 0) {
                        this.stateGame.putInt("scope_avversario", this.stateGame.getInt("scope_avversario") + 1);
                    }
                    else {
                        this.stateGame.putInt("scope_utente", this.stateGame.getInt("scope_utente") + 1);
                    }

                    card.setScopa(true);
                    turn.setScopaMade(true);
                }
            } else {
                AppLog.log("StateGameManager managerCardGameToPlay 8");

                // No capture: the card joins the pile as holder 2 and stays in play.
                card.setHolder((byte) 2);
                card.setInPlay(true);
                this.pile.addCard(card);
            }
            // progressive is the count after this play and index keeps presaMultipla, so a replay
            // takes the same capture option.
            CardRecord cardRecord = new CardRecord();
            cardRecord.setValue(card.getValue());
            cardRecord.setSuit(card.getSuit());
            cardRecord.setProgressive(this.stateGame.getInt("progressivo_carta").byteValue());
            cardRecord.setIndex((byte) presaMultipla);

            boolean isInserita = false;

            // Seat 1's plays are appended to bottomRecords; seat 0's go to topRecords unless a
            // record for the same suit and value is already there.
            if (card.getOwner() == 1) {
                this.stateGame.getBottomRecords().add(cardRecord);
            } else if (card.getOwner() == 0) {
                for (byte k = 0; k < this.stateGame.getTopRecords().size(); k++) {
                    CardRecord listedRecord = this.stateGame.getTopRecords().get(k);
                    if (listedRecord != null && ((listedRecord.getSuit() == cardRecord.getSuit()) && (listedRecord.getValue() == cardRecord.getValue()))) {
                        isInserita = true;
                        break;
                    }
                }
                if (!isInserita) this.stateGame.getTopRecords().add(cardRecord);
            }

            // Emptying the slot is what makes scoreRow return 0 for this row from now on.
            cardGamePlayer.removeCard(card);

            // The turn passes to the seat after the card's owner.
            this.stateGame.putInt("giocatore_di_turno", (int) PlayerPosition.nextPosition(card.getOwner()));

            this.eventListener.sendTurnState(turn);
            GameEventListener.getInstance().notifyUpdate();

            // After the 6th, 12th and so on up to the 30th card a new hand is requested; at 36
            // getCardsToDeal returns 0.
            if (this.stateGame.getCardsToDeal() != 0) {
                this.eventListener.requestNewHand();
            }

            this.updateCardValues(this.stateGame.getCards());
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception StateGameManager managerCardGameToPlay");
        }
    }

    /**
     * Plays seat 1's card, found on topTable by suit and value, with the given capture choice; an
     * unknown card does nothing. The turn is reset first because playCard overwrites only some of
     * its fields.
     */
    public synchronized void selectCard(byte seme, byte simbolo, int presaMultipla) {
        try {
            this.stateGame.getTurn().reset();
            this.stateGame.getTurn().setCurrentPlayer(this.stateGame.getInt("giocatore_di_turno").byteValue());

            GameCard cardGame = this.topTable.findCard(seme, simbolo);
            AppLog.log("StateGameManager managerCardSelected carta: " + simbolo + PlayerPosition.getSuitName(seme));
            AppLog.log("StateGameManager managerCardSelected cardGame != null? " + (cardGame != null));
            if (cardGame != null)
                this.playCard(cardGame, presaMultipla, this.topTable);
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception StateGameManager managerCardSelected");
        }
    }

    /**
     * Plays seat 0's card from bottomTable. In multiplayer it first clears
     * accusa_topplayer_multiplayer, and when the card is not found it calls deleteMe(false)
     * instead of playing.
     */
    public synchronized void selectTopPlayerCard(byte seme, byte simbolo, int presaMultipla) {
        try {
            AppLog.log("StateGameManager managerCardSelectedTopPlayer");
            if (this.isMultiplayer()) {
                stateGame.putFlag("accusa_topplayer_multiplayer", false);
            }
            GameCard cardGame = this.bottomTable.findCard(seme, simbolo);
            AppLog.log("StateGameManager managerCardSelectedTopPlayer cardGame != null: " + (cardGame != null));
            AppLog.log("StateGameManager managerCardSelectedTopPlayer isMultiplayer()? " + this.isMultiplayer());
            if (cardGame != null) {
                this.stateGame.getTurn().reset();
                this.stateGame.getTurn().setCurrentPlayer(this.stateGame.getInt("giocatore_di_turno").byteValue());
                this.playCard(cardGame, presaMultipla, this.bottomTable);
            } else if (isMultiplayer()) {
                GoogleGameManager.getInstance().deleteMe(false);
            }
        } catch (Exception ex) {
            Log.e("ScopaConAccuso", "Exception StateGameManager managerCardSelectedTopPlayer");
        }
    }

    /**
     * Ends a deal's play: every card left on the pile goes to the last capturing seat under a new
     * trick number, and the turn is sent as one capture with no played card, by holder 2. An empty
     * pile still sends a capture with an empty list.
     */
    public final void takeTrick() {
        this.stateGame.getTurn().reset();
        this.stateGame.getTurn().setCurrentPlayer((byte) 2);
        this.stateGame.putInt("progressivo_prese", this.stateGame.getInt("progressivo_prese") + 1);
        GameCard card = null;
        List<GameCard> combinazioni = new ArrayList<GameCard>(this.pile.size() == 0 ? 1 : this.pile.size());

        // Read once before the loop; every leftover card goes to this seat.
        byte ultimoGiocatorePrendeCarteBanco = this.stateGame.getInt("ultimo_gioc_presa_carte_banco").byteValue();
        for (byte j = 0; j < this.pile.size(); j++) {
            card = this.pile.getCard(j);
            card.setHolder(ultimoGiocatorePrendeCarteBanco);
            card.setInPlay(false);
            card.setTrickNumber(this.stateGame.getInt("progressivo_prese").byteValue());
            combinazioni.add(card);
        }

        // Cleared after the loop, because the loop walks the pile by index through getCard.
        this.pile.getCards().clear();
        List<List<GameCard>> list = new ArrayList<List<GameCard>>(1);
        list.add(combinazioni);

        TurnState turn = this.stateGame.getTurn();
        turn.setCard(null);
        turn.setCaptureOptions(list);
        turn.setSelectedCapture(0);
        turn.setCurrentPlayer((byte) 2);

        this.eventListener.sendTurnState(turn);
    }

    /**
     * The cards face up on the table in the order added, with total as the sum of their values and
     * values holding those values in a parallel list. The CombinationFinder gets this pile and
     * works out capture options from it.
     */
    public static class CardPile {
        public static CardPile instance;

        public int total = 0;
        public List<GameCard> cards = new ArrayList<GameCard>();
        public List<Byte> values = new ArrayList<Byte>();
        /**
         * Built with this pile, so the finder always works on the live pile.
         */
        public CombinationFinder combinator = new CombinationFinder(this);

        public CardPile() {
            this.total = 0;
        }

        public static synchronized CardPile getInstance() {
            if (instance == null) {
                instance = new CardPile();
            }
            return instance;
        }

        /**
         * Cards match on suit and value, so a card already on the pile is not added twice; a new
         * card is marked holder 2 and its value added to total and values.
         */
        public void addCard(GameCard cardGame) {
            if (!cards.contains(cardGame)) {
                this.total += cardGame.getValue();
                cardGame.setHolder((byte) 2);
                this.cards.add(cardGame);
                this.values.add(cardGame.getValue());
            }
        }

        /**
         * The byte index widens to int for List.get.
         */
        public GameCard getCard(byte index) {
            return this.cards.get(index);
        }

        public List<GameCard> getCards() {
            return this.cards;
        }

        public int getTotal() {
            return this.total;
        }

        public List<List<GameCard>> findCombinations(GameCard cardGame) {
            return this.combinator.findCombinations(cardGame);
        }

        /**
         * Walks the pile by index; an empty pile returns false.
         */
        public boolean containsValue(byte value) {
            for (byte i = 0; i < this.size(); i++) {
                if (this.getCard(i).getValue() == value) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returned as a byte; a pile of at most 40 cards fits.
         */
        public byte size() {
            return (byte) cards.size();
        }

        /**
         * Removes the first equal card, and only then takes its value off total, floored at 0, and
         * removes one matching entry from values. Byte.valueOf makes Java pick remove(Object), so
         * a value is removed, not an index.
         */
        public void removeCard(GameCard cardGame) {
            if (this.cards.remove(cardGame)) {
                this.total -= cardGame.getValue();
                if (this.total < 0)
                    this.total = 0;
                this.values.remove(Byte.valueOf(cardGame.getValue()));
            }
        }

        public void clear() {
            this.cards.clear();
            this.values.clear();
            this.total = 0;
        }
    }

    /**
     * One of the 40 cards. owner is the seat it was dealt to (2 for the opening pile), holder who
     * has it now, and inPlay whether it is still in a hand or on the pile. group and
     * positionInGroup are its row and slot from 1 on the owner's table, and trickNumber the
     * capture it went into.
     */
    public static class GameCard {

        public byte owner;
        public byte holder;
        public byte trickNumber;
        public boolean scopa;
        public boolean inPlay = false;
        public byte suit;
        public byte value;
        /**
         * points is set once at construction and is what primiera compares; initialPoints starts
         * equal and is overwritten by updateCardValues.
         */
        public byte points;
        public byte initialPoints;
        public byte group;
        public byte positionInGroup;
        public boolean selected;

        public GameCard(byte seme, byte faccia, byte punti) {
            this.suit = seme;
            this.value = faccia;
            this.points = punti;
            this.initialPoints = punti;
            this.group = 0;
            this.positionInGroup = 0;
            this.selected = false;
        }

        public static boolean isCardInPlay(GameCard card) {
            return card.inPlay;
        }

        public byte getPositionInGroup() {
            return positionInGroup;
        }

        public byte getHolder() {
            return holder;
        }

        public byte getOwner() {
            return owner;
        }

        public byte getPoints() {
            return this.points;
        }

        /**
         * Cards match on suit and value only; CardPile.addCard and removeCard depend on this.
         */
        @Override
        public boolean equals(Object obj) {
            GameCard cardGame = (GameCard) obj;
            if (cardGame == null)
                return false;
            return (cardGame.getSuit() == getSuit() && cardGame.getValue() == getValue());
        }

        public byte getTrickNumber() {
            return trickNumber;
        }

        public byte getSuit() {
            return this.suit;
        }

        public byte getValue() {
            return this.value;
        }

        public byte getGroup() {
            return group;
        }

        public byte getInitialPoints() {
            return this.initialPoints;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean isInPlay() {
            return this.inPlay;
        }

        public boolean isScopa() {
            return this.scopa;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setInPlay(boolean inPlay) {
            this.inPlay = inPlay;
        }

        public void setPositionInGroup(byte positionInGroup) {
            this.positionInGroup = positionInGroup;
        }

        public void setHolder(byte holder) {
            this.holder = holder;
        }

        public void setOwner(byte owner) {
            this.owner = owner;
        }

        public void setTrickNumber(byte trickNumber) {
            this.trickNumber = trickNumber;
        }

        public void setScopa(boolean scopa) {
            this.scopa = scopa;
        }

        public void setGroup(byte group) {
            this.group = group;
        }

        public void setInitialPoints(byte value) {
            this.initialPoints = value;
        }
    }

    /**
     * A saved play: suit, value, progressive (progressivo_carta after the play) and index (the
     * capture option chosen).
     */
    public static class CardRecord {
        public byte suit;
        public byte value;
        public byte progressive;
        public byte index;

        /**
         * Reads keys "0" to "3" as suit, value, progressive and index, the format toString writes;
         * blank input or bad JSON gives null.
         */
        public static CardRecord fromJson(String item) {
            if (item == null || item.trim().equals(""))
                return null;
            try {
                JSONObject map = new JSONObject(item);
                CardRecord cardRecord = new CardRecord();
                cardRecord.setSuit((byte) map.getInt("0"));
                cardRecord.setValue((byte) map.getInt("1"));
                cardRecord.setProgressive((byte) map.getInt("2"));
                cardRecord.setIndex((byte) map.getInt("3"));
                return cardRecord;
            } catch (JSONException e) {
                return null;
            }
        }

        public byte getIndex() {
            return index;
        }

        public byte getProgressive() {
            return progressive;
        }

        public byte getSuit() {
            return suit;
        }

        public byte getValue() {
            return value;
        }

        public void setIndex(byte index) {
            this.index = index;
        }

        public void setProgressive(byte progressive) {
            this.progressive = progressive;
        }

        public void setSuit(byte suit) {
            this.suit = suit;
        }

        public void setValue(byte value) {
            this.value = value;
        }

        /**
         * Writes the four fields under keys "0" to "3", which fromJson and the record save methods
         * depend on; a JSONException gives an empty string.
         */
        @Override
        public String toString() {
            try {
                JSONObject map = new JSONObject();
                map.put("0", suit);
                map.put("1", value);
                map.put("2", progressive);
                map.put("3", index);
                return map.toString();
            } catch (JSONException e) {
                return "";
            }
        }
    }

    /**
     * What one step of play produced, sent to the listener: the card, the capture options and
     * chosen index (-1 for none), the seat (2 for a pile sweep), scopa, accuso points and the
     * reveal flag. StateGame keeps the single instance as its turn.
     */
    public static class TurnState {
        public static TurnState instance;

        public GameCard card;
        public List<List<GameCard>> captureOptions = new ArrayList<>();
        public int selectedCapture = -1;
        public byte currentPlayer = 2;
        public boolean scopaMade = false;
        /**
         * Above 0 between two advanceTurn calls, it means an accuso was announced and that seat's
         * play is still due.
         */
        public int accusoPoints = 0;
        public boolean cardsRevealed = false;

        public static synchronized TurnState getInstance() {
            if (instance == null) {
                instance = new TurnState();
            }
            return instance;
        }

        public GameCard getCard() {
            return card;
        }

        public byte getCurrentPlayer() {
            return currentPlayer;
        }

        public int getAccusoPoints() {
            return accusoPoints;
        }

        public int getSelectedCapture() {
            return selectedCapture;
        }

        public List<List<GameCard>> getCaptureOptions() {
            return captureOptions;
        }

        public boolean isScopaMade() {
            return scopaMade;
        }

        public boolean isCardsRevealed() {
            return cardsRevealed;
        }

        /**
         * captureOptions.clear() empties the list object last given to setCaptureOptions rather
         * than making a new one, so a consumer still holding that list sees it emptied.
         */
        public void reset() {
            card = null;
            captureOptions.clear();
            selectedCapture = -1;
            currentPlayer = 2;
            scopaMade = false;
            accusoPoints = 0;
            cardsRevealed = false;
        }

        public void setCard(GameCard card) {
            this.card = card;
        }

        public void setCurrentPlayer(byte currentPlayer) {
            this.currentPlayer = currentPlayer;
        }

        public void setAccusoPoints(int accusoPoints) {
            this.accusoPoints = accusoPoints;
        }

        public void setScopaMade(boolean scopaMade) {
            this.scopaMade = scopaMade;
        }

        public void setSelectedCapture(int selectedCapture) {
            this.selectedCapture = selectedCapture;
        }

        public void setCaptureOptions(List<List<GameCard>> captureOptions) {
            this.captureOptions = captureOptions;
        }

        public void setCardsRevealed(boolean cardsRevealed) {
            this.cardsRevealed = cardsRevealed;
        }
    }

    /**
     * One seat's six rows of three cells, indexed by group minus 1 and positionInGroup minus 1;
     * player is the seat tag given at construction.
     */
    public class CardTable {
        public byte player;
        public GameCard[][] cells;

        public CardTable(byte tag) {
            this.player = tag;
            this.cells = new GameCard[6][3];
            this.clearCells();
        }

        /**
         * Only a seat card with group 1 to 6 and slot 1 to 3 is placed; pile cards and
         * out-of-range cards are silently skipped, and a card already in that cell is overwritten.
         */
        public void placeCard(GameCard cardGame) {
            if (cells == null)
                return;
            if (cardGame == null)
                return;
            if (cardGame.getHolder() == 2)
                return;
            if ((cardGame.getGroup() <= 0) || (cardGame.getGroup() > 6))
                return;
            if ((cardGame.getPositionInGroup() <= 0) || (cardGame.getPositionInGroup() > 3))
                return;
            if (cells.length != 6)
                return;
            if (cells[cardGame.getGroup() - 1].length != 3)
                return;

            this.cells[cardGame.getGroup() - 1][cardGame.getPositionInGroup() - 1] = cardGame;
        }

        /**
         * Rows are numbered from 1; 0 or anything above 6 is ignored.
         */
        public void setRowSelected(int rowIndex, boolean selected) {
            if ((rowIndex <= 0) || (rowIndex > 6))
                return;
            for (byte i = 0; i < this.cells[rowIndex - 1].length; i++) {
                GameCard cardGame = this.cells[rowIndex - 1][i];
                if (cardGame != null)
                    cardGame.setSelected(selected);
            }
        }

        /**
         * Scores a full row as an accuso: 7 for three equal values, 3 for a pair summing under 10,
         * 2 for three different values summing under 10, and 0 otherwise or when any cell is
         * empty. Examples: 10, 10, 10 gives 7; 2, 2, 5 gives 3; 1, 2, 3 gives 2; 4, 4, 5 (13) and
         * 5, 6, 7 give 0.
         */
        public int scoreRow(int rowIndex) {
            if ((rowIndex <= 0) || (rowIndex > 6))
                return 0;

            byte points = 0;
            GameCard cardGame;

            for (byte i = 0; i < this.cells[rowIndex - 1].length; i++) {
                cardGame = this.cells[rowIndex - 1][i];
                if (cardGame == null) return 0;
                points += cardGame.getValue();
            }

            // tris con 7
            if ((this.cells[rowIndex - 1][0].getValue() == this.cells[rowIndex - 1][1].getValue()) &&
                    (this.cells[rowIndex - 1][0].getValue() == this.cells[rowIndex - 1][2].getValue()))
                return 7;

            // carte tutte diverse oppure somma da 10 in su
            if (((this.cells[rowIndex - 1][0].getValue() != this.cells[rowIndex - 1][1].getValue()) &&
                    (this.cells[rowIndex - 1][0].getValue() != this.cells[rowIndex - 1][2].getValue()) &&
                    (this.cells[rowIndex - 1][1].getValue() != this.cells[rowIndex - 1][2].getValue())) ||
                    (points >= 10))
                return (points < 10) ? 2 : 0;

            // coppia con somma inferiore a 10
            return 3;
        }

        /**
         * Applies the same accuso rules as scoreRow to any three cards; a null array, a length
         * other than three or a null card gives 0. Example: 3, 3, 3 gives 7, 2, 2, 5 gives 3, 4,
         * 4, 5 gives 0.
         */
        public int scoreCards(GameCard[] cardGames) {
            if (cardGames == null)
                return 0;
            if (cardGames.length != 3)
                return 0;

            byte points = 0;
            GameCard cardGame;

            for (byte i = 0; i < cardGames.length; i++) {
                cardGame = cardGames[i];
                if (cardGame == null) return 0;
                points += cardGame.getValue();
            }

            // tris con 7
            if ((cardGames[0].getValue() == cardGames[1].getValue()) &&
                    (cardGames[0].getValue() == cardGames[2].getValue()))
                return 7;
            // coppia con somma inferiore a 10
            if (((cardGames[0].getValue() == cardGames[1].getValue()) ||
                    (cardGames[0].getValue() == cardGames[2].getValue()) ||
                    (cardGames[1].getValue() == cardGames[2].getValue())) &&
                    (points < 10))
                return 3;
            // carte diverse con somma inferiore a 10
            else if (points < 10)
                return 2;

            return 0;
        }

        /**
         * Scans rows and slots in order and returns the first card with that suit and value, or
         * null.
         */
        public GameCard findCard(byte suit, byte symbol) {
            if (this.cells == null)
                return null;

            for (byte i = 0; i < this.cells.length; i++) {
                for (byte j = 0; j < this.cells[i].length; j++) {
                    GameCard cardGame = this.cells[i][j];
                    if ((cardGame != null) && ((cardGame.getSuit() == suit) && (cardGame.getValue() == symbol)))
                        return cardGame;
                }
            }

            return null;
        }

        /**
         * Returns the table's own row array, so writes through it change the table; null outside
         * rows 1 to 6.
         */
        public GameCard[] getRow(byte rowIndex) {
            if ((rowIndex <= 0) || (rowIndex > this.cells.length))
                return null;

            return this.cells[rowIndex - 1];
        }

        public byte getPlayer() {
            return this.player;
        }

        /**
         * Empties the cell given by the card's group and slot without checking which card sits
         * there.
         */
        public void removeCard(GameCard cardGame) {
            if (cells == null)
                return;
            if (cardGame == null)
                return;
            if ((cardGame.getGroup() <= 0) || (cardGame.getGroup() > 6))
                return;
            if ((cardGame.getPositionInGroup() <= 0) || (cardGame.getPositionInGroup() > 3))
                return;
            if (cells.length != 6)
                return;
            if (cells[cardGame.getGroup() - 1].length != 3)
                return;

            this.cells[cardGame.getGroup() - 1][cardGame.getPositionInGroup() - 1] = null;
        }

        public void clearCells() {
            for (byte i = 0; i < this.cells.length; i++) {
                for (byte j = 0; j < 3; j++) {
                    this.cells[i][j] = null;
                }
            }
        }
    }

    public static class Sentinel {
    }

    /**
     * Store for one game: string-keyed maps of ints, flags and strings, the saved plays of each
     * side, the 40 cards and the turn. Missing keys read as 0, false or an empty string, so
     * reading a key never adds it.
     */
    public static class StateGame {
        public static StateGame instance;
        public JoinStorage storage = new JoinStorage();
        public final Map<String, Integer> ints = new HashMap<>();
        public final Map<String, Boolean> flags = new HashMap<>();
        public final Map<String, String> strings = new HashMap<>();
        public List<CardRecord> bottomRecords = new ArrayList<>(20);
        public List<CardRecord> topRecords = new ArrayList<>(20);
        public final GameCard[] cards = new GameCard[40];
        public final TurnState turn = TurnState.getInstance();
        public final Sentinel sentinel = new Sentinel();

        /**
         * Cards are stored by suit block of ten, with suits in the order 100, 98, 99, 115: card
         * (suit block i, value j) sits at index (i - 1) * 10 + j - 1, so suit 98 value 7 is index
         * 16.
         */
        public StateGame() {
            byte seme = 100;
            for (byte i = 1; i <= 4; i++) {
                switch (i) {
                    case 1:
                        seme = 100;
                        break;
                    case 2:
                        seme = 98;
                        break;
                    case 3:
                        seme = 99;
                        break;
                    case 4:
                        seme = 115;
                        break;
                }
                for (byte j = 1; j <= 10; j++) {
                    cards[(i - 1) * 10 + j - 1] = new GameCard(seme, j, CardValueTable.getValue(j));
                }
            }

            // Seat 0 is the dealer until a deal sets another; reset then marks the game as over.
            this.putInt("giocatore_mazziere", 0);

            this.reset();
        }

        public static synchronized StateGame getInstance() {
            if (instance == null) {
                instance = new StateGame();
            }
            return instance;
        }

        public void putString(String key, String value) {
            this.strings.put(key, value);
        }

        public void setLastTurnOpenCards() {
            this.putFlag("carte_scoperte_ultimo_turno", true);
        }

        public void setGameStatePerPlayer(int playerGameState) {
            this.putInt("stato_del_gioco_per_giocatore", playerGameState);
        }

        /**
         * Writes every flag into one JSON object; loadFlags reads this form back.
         */
        public String toJsonFlags() {
            try {
                JSONObject map = new JSONObject();
                for (String name : this.flags.keySet())
                    map.put(name, this.flags.get(name));
                return map.toString();
            } catch (JSONException e) {
                return "";
            }
        }

        /**
         * Keys each record by its progressive, so two records with the same progressive keep only
         * the last one written.
         */
        public String toJsonBottomRecords() {
            try {
                JSONObject list = new JSONObject();
                for (byte i = 0; i < this.bottomRecords.size(); i++) {
                    CardRecord cardRecord = this.bottomRecords.get(i);
                    list.put(String.valueOf(cardRecord.getProgressive()), cardRecord.toString());
                }
                return list.toString();
            } catch (JSONException e) {
                return "";
            }
        }

        public String toJsonTopRecords() {
            try {
                JSONObject list = new JSONObject();
                for (byte i = 0; i < this.topRecords.size(); i++) {
                    CardRecord cardRecord = this.topRecords.get(i);
                    list.put(String.valueOf(cardRecord.getProgressive()), cardRecord.toString());
                }
                return list.toString();
            } catch (JSONException e) {
                return "";
            }
        }

        public String toJsonInts() {
            try {
                JSONObject map = new JSONObject();
                for (String name : this.ints.keySet()) {
                    map.put(name, this.ints.get(name));
                }
                return map.toString();
            } catch (JSONException e) {
                return "";
            }
        }

        public String toJsonStrings() {
            try {
                JSONObject map = new JSONObject();
                for (String name : this.strings.keySet())
                    map.put(name, this.strings.get(name).toString());
                return map.toString();
            } catch (JSONException e) {
                return "";
            }
        }

        public void incrementSmazzate() {
            try {
                this.putInt("contatore_smazzate_multiplayer", this.getInt("contatore_smazzate_multiplayer") + 1);
            } catch (Exception ex) {
                Log.e("ScopaConAccuso", "Exception StateGameManager StateGame updateContatoreSmazzata");
            }
        }

        public void setStatisticsUpdated() {
            try {
                this.putFlag("update_data_statistics_leaderboard_end_game", true);
            } catch (Exception ex) {
                Log.e("ScopaConAccuso", "Exception StateGameManager StateGame updateDataStatisticsLeaderboardEndGame");
            }
        }

        public void setStoricoLivelloPunti(String message) {
            try {
                this.putString("storico_livello_punti_guadagnati", message);
            } catch (Exception ex) {
                Log.e("ScopaConAccuso", "Exception StateGameManager StateGame updateLivelloPuntiGuadagnati");
            }
        }

        public void clearMultiplayerStart() {
            this.putFlag("inizio_partita_multiplayer", false);
        }

        public void resetMultiplayer() {
            CardGameManager.getInstance().setMultiplayer(false);
        }

        /**
         * A missing flag reads as false.
         */
        public Boolean getFlag(String key) {
            return this.flags.containsKey(key) ? this.flags.get(key) : false;
        }

        public GameCard[] getCards() {
            return this.cards;
        }

        public List<CardRecord> getBottomRecords() {
            return this.bottomRecords;
        }

        public List<CardRecord> getTopRecords() {
            return this.topRecords;
        }

        public TurnState getTurn() {
            return this.turn;
        }

        /**
         * Cards to hand out at this point: 10 at the start (four for the pile and three per seat),
         * 6 after every sixth play up to 30, otherwise 0. Examples: progressivo 0 gives 10, 12
         * gives 6, 13 gives 0, 36 gives 0.
         */
        public int getCardsToDeal() {
            int progressivoCarta = this.getInt("progressivo_carta");

            AppLog.log("StateGameManager getCarteDelMazzoDaDistribuire progressivoCarta: " + progressivoCarta);

            return ((progressivoCarta == 0)
                    ? 10
                    : ((progressivoCarta > 0) && (progressivoCarta < 36) && (progressivoCarta % 6 == 0)) ? 6 : 0);
        }

        /**
         * A missing int reads as 0.
         */
        public Integer getInt(String key) {
            return this.ints.containsKey(key) ? this.ints.get(key) : 0;
        }

        public String getString(String key) {
            return this.strings.containsKey(key) ? this.strings.get(key) : "";
        }

        /**
         * The turn is progressivo_carta divided by 6, rounded up, with negatives treated as 0: 0
         * gives 0, 1 to 6 give 1, 7 gives 2, 36 gives 6.
         */
        public int getTurnNumber() {
            int progressivoCarta = this.getInt("progressivo_carta");

            if (progressivoCarta < 0) progressivoCarta = 0;

            return ((progressivoCarta / 6) + ((progressivoCarta % 6 == 0) ? 0 : 1));
        }

        /**
         * True exactly in the state reset leaves: game marked over with both totals 0.
         */
        public boolean isStartOfMatch() {
            return this.getFlag("score_end_game")
                    && (this.getInt("score_score_user") == 0)
                    && (this.getInt("score_score_android") == 0);
        }

        /**
         * reset sets score_end_game, so a state that has never started a match also reads as over.
         */
        public boolean isGameOver() {
            return this.getFlag("score_end_game");
        }

        /**
         * True only before the first play of a deal, with progressivo 0 and all 40 cards in play.
         */
        public boolean isDeckFull() {
            if (this.getInt("progressivo_carta") != 0)
                return false;
            for (byte i = 0; i < this.cards.length; i++) {
                if (!GameCard.isCardInPlay(this.cards[i]))
                    return false;
            }
            return true;
        }

        /**
         * A finished match counts as empty; otherwise empty means no card is in play.
         */
        public boolean isDeckEmpty() {
            if (this.isGameOver())
                return true;
            for (byte i = 0; i < this.cards.length; i++) {
                if (GameCard.isCardInPlay(this.cards[i]))
                    return false;
            }
            return true;
        }

        /**
         * Merges flags from a JSON object; blank input is skipped, a parse error loads nothing,
         * and keys already present but absent from the input keep their values. A non-boolean
         * value throws ClassCastException, which is not caught here.
         */
        public void loadFlags(String item) {
            if (item == null || item.trim().equals(""))
                return;
            try {
                JSONObject map = new JSONObject(item);
                for (Iterator it = map.keys(); it.hasNext(); ) {
                    String name = (String) it.next();
                    boolean value = (Boolean) map.get(name);
                    this.flags.put(name, value);
                }
            } catch (JSONException | NumberFormatException ex) {
            }
        }

        /**
         * The list is cleared only when there is input to load. JSONObject does not promise key
         * order, so the records are sorted with storage afterwards; an entry fromJson cannot read
         * is added as null.
         */
        public void loadBottomRecords(String item) {
            if (item == null || item.trim().equals(""))
                return;
            this.bottomRecords.clear();
            // Recupero info carte della smazzata in corso
            try {
                JSONObject list = new JSONObject(item);
                for (Iterator it = list.keys(); it.hasNext(); ) {
                    String name = (String) it.next();
                    String cardRecord = (String) list.get(name);
                    this.bottomRecords.add(CardRecord.fromJson(cardRecord));
                }
                Collections.sort(this.bottomRecords, this.storage);
            } catch (JSONException | NumberFormatException ex) {
            }
        }

        public void loadTopRecords(String item) {
            if (item == null || item.trim().equals(""))
                return;
            this.topRecords.clear();
            // Recupero info carte della smazzata in corso
            try {
                JSONObject list = new JSONObject(item);
                for (Iterator it = list.keys(); it.hasNext(); ) {
                    String name = (String) it.next();
                    String cardRecord = (String) list.get(name);
                    this.topRecords.add(CardRecord.fromJson(cardRecord));
                }
                Collections.sort(this.topRecords, this.storage);
            } catch (JSONException | NumberFormatException ex) {
            }
        }

        /**
         * A value org.json does not parse as Integer, such as a long or a decimal, throws
         * ClassCastException, which is not caught here.
         */
        public void loadInts(String item) {
            if (item == null || item.trim().equals(""))
                return;
            try {
                JSONObject map = new JSONObject(item);
                for (Iterator it = map.keys(); it.hasNext(); ) {
                    String name = (String) it.next();
                    this.ints.put(name, (Integer) map.get(name));
                }
            } catch (JSONException | NumberFormatException ex) {
            }
        }

        public void loadStrings(String item) {
            if (item == null || item.trim().equals(""))
                return;
            try {
                JSONObject map = new JSONObject(item);
                for (Iterator it = map.keys(); it.hasNext(); ) {
                    String name = (String) it.next();
                    String value = (String) map.get(name);
                    this.strings.put(name, value);
                }
            } catch (JSONException | NumberFormatException ex) {
            }
        }

        /**
         * Removes the daily and general statistics ints, which then read as 0.
         */
        public void clearDailyStats() {
            this.ints.remove("stat_today_day_of_month_reference");
            this.ints.remove("stat_today_month_reference");
            this.ints.remove("stat_today_year_reference");

            this.ints.remove("stat_today_match");
            this.ints.remove("stat_today_match_winner");
            this.ints.remove("stat_today_match_lose");
            this.ints.remove("stat_today_match_win_percent");
            this.ints.remove("stat_today_match_lose_percent");
            this.ints.remove("stat_today_serie_corrente");
            this.ints.remove("stat_today_max_serie_positiva");
            this.ints.remove("stat_today_max_serie_negativa");

            this.ints.remove("stat_general_match");
            this.ints.remove("stat_general_match_winner");
            this.ints.remove("stat_general_match_lose");
            this.ints.remove("stat_general_match_win_percent");
            this.ints.remove("stat_general_match_lose_percent");
            this.ints.remove("stat_general_serie_corrente");
            this.ints.remove("stat_general_max_serie_positiva");
            this.ints.remove("stat_general_max_serie_negativa");
        }

        /**
         * Marks the match as over with both totals and progressivo_carta at 0, clears the
         * multiplayer start and both record lists; the dealer, the options and every other key
         * stay.
         */
        public void reset() {
            this.putFlag("score_end_game", true);
            this.putInt("score_score_user", 0);
            this.putInt("score_score_android", 0);
            this.putInt("progressivo_carta", 0);
            this.putFlag("inizio_partita_multiplayer", false);

            this.bottomRecords.clear();
            this.topRecords.clear();
        }

        public void resetSmazzate() {
            this.putInt("contatore_smazzate_multiplayer", 0);
        }

        public void putFlag(String key, Boolean value) {
            this.flags.put(key, value);
        }

        public void putInt(String key, Integer value) {
            this.ints.put(key, value);
        }
    }
}
