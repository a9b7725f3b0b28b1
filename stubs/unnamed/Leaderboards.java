// Stand-in for the Play Games leaderboard results (LeaderboardsClient.LeaderboardScores).
package unnamed;

public final class Leaderboards {

    private Leaderboards() {
    }

    public static class Scores {
        private final LeaderboardScoreBuffer buffer;

        Scores(LeaderboardScoreBuffer buffer) {
            this.buffer = buffer;
        }

        public LeaderboardScoreBuffer getBuffer() {
            return buffer;
        }
    }
}
