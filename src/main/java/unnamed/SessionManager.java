package unnamed;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The challengers ("sfidanti") met online, saved with the player's account (saved game "sfidanti"):
 * one challenger a line, "displayName;playerId;nickname;photo uri".
 */
public class SessionManager {
    private static SessionManager instance;
    private final List<String[]> sfidanti = new ArrayList<>();
    private boolean sessionActive = false;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    // True once the saved challengers have been loaded
    public boolean isSessionActive() {
        return sessionActive;
    }

    public synchronized void loadSfidanti(Context context, String data) {
        AppLog.log("SessionManager loadSfidanti: " + data);
        sfidanti.clear();
        for (String line : (data != null ? data : "").split("\n")) {
            String[] fields = line.split(";", -1);
            if (fields.length == 4 && !fields[0].equals("")) {
                sfidanti.add(fields);
            }
        }
        sessionActive = true;
    }

    // Records the opponent's player id and photo, from the player*Bis entry
    public synchronized void addOpponent(String playerId, Uri photo, String displayName) {
        String[] sfidante = find(displayName);
        if (sfidante != null) {
            sfidante[1] = playerId != null ? playerId : "";
            sfidante[3] = photo != null ? photo.toString() : "";
        }
    }

    // Records the opponent met in the room, from its player entry
    public synchronized void addOpponentName(String message, String name, String displayName) {
        AppLog.log("SessionManager sendNotification displayName: " + displayName + " message: " + message);
        String[] sfidante = find(displayName);
        if (sfidante != null) {
            sfidante[2] = name != null ? name : "";
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        // Disabled at sign-out: the signed-out player's challengers are forgotten
        if (!enabled) {
            sfidanti.clear();
            sessionActive = false;
        }
    }

    // The challenger with this display name, added when it is new
    private String[] find(String displayName) {
        if (displayName == null || displayName.equals("")) {
            return null;
        }
        for (String[] sfidante : sfidanti) {
            if (sfidante[0].equals(displayName)) {
                return sfidante;
            }
        }
        String[] sfidante = {displayName, "", "", ""};
        sfidanti.add(sfidante);
        return sfidante;
    }
}
