// Stand-in for the Play Games Player: the signed-in account's player.
package com.google.android.gms.games;

import android.net.Uri;

/**
 * A plain class here, while in Play Games, Player is an interface.
 */
public class Player {
    private final String playerId;
    private final String displayName;
    private final String name;
    private final Uri iconImageUri;

    public Player(String playerId, String displayName, String name, Uri iconImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.name = name;
        this.iconImageUri = iconImageUri;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }
}
