// Stand-in for the Play Games LeaderboardScoreBuffer: the scores of a leaderboard, best first.
package unnamed;

import java.util.Iterator;
import java.util.List;

public class LeaderboardScoreBuffer implements Iterable<LeaderboardScore> {
    private final List<LeaderboardScore> scores;

    LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        this.scores = scores;
    }

    public int getCount() {
        return scores.size();
    }

    public LeaderboardScore get(int index) {
        return scores.get(index);
    }

    @Override
    public Iterator<LeaderboardScore> iterator() {
        return scores.iterator();
    }
}
