// Stand-in for the Play Games LeaderboardScore.
package unnamed;

public class LeaderboardScore {
    private final long scoreValue;

    LeaderboardScore(long scoreValue) {
        this.scoreValue = scoreValue;
    }

    public long getScoreValue() {
        return scoreValue;
    }
}
