package unnamed;

import it.dt.scopaconaccuso.ui.R;

/**
 * The string resources holding the ids of the two leaderboards: the score one and the leader one.
 */
public class LeaderboardIds {
    private static LeaderboardIds instance;

    public static synchronized LeaderboardIds getInstance() {
        if (instance == null) {
            instance = new LeaderboardIds();
        }
        return instance;
    }

    public int getScoreLeaderboardId() {
        return R.string.leaderboard_score;
    }

    public int getLeaderLeaderboardId() {
        return R.string.leaderboard_leader;
    }
}
