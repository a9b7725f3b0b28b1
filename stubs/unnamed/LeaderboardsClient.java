// Stand-in for the Play Games LeaderboardsClient: keeps the best submitted score per leaderboard id for the process.
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    private static final Map<String, Long> bestScores = new HashMap<>();

    /** The leaderboard results: the scores of a leaderboard. */
    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }

    public static LeaderboardsClient getClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }

    private static Long bestScore(String leaderboardId) {
        synchronized (bestScores) {
            return bestScores.get(leaderboardId);
        }
    }

    /** The top scores: here only the local player's, when it has one. */
    public Task<AnnotatedData> loadTopScores(String leaderboardId, int timeSpan, int collection, int maxResults) {
        List<LeaderboardScore> scores = new ArrayList<>();
        Long best = bestScore(leaderboardId);
        if (best != null && maxResults > 0) {
            scores.add(new LeaderboardScore(best));
        }
        return Tasks.forResult(new AnnotatedData(new LeaderboardScores(new LeaderboardScoreBuffer(scores)), null));
    }

    /** The local player's score, or data holding null when nothing was submitted. */
    public Task<AnnotatedData> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        Long best = bestScore(leaderboardId);
        return Tasks.forResult(new AnnotatedData(best == null ? null : new LeaderboardScore(best), null));
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (bestScores) {
            bestScores.merge(leaderboardId, score, Math::max);
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    /** The friends list, which is empty here, with the profile it belongs to. */
    public Task<AnnotatedData> loadFriends(int pageSize, boolean forceReload) {
        return Tasks.forResult(new AnnotatedData(new ArrayList<Player>(), new PlayerProfile()));
    }
}
