/*
 * Completion callback for the unsubscribe task. It writes one log line, keeps no state and ignores
 * the manager it is given.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

// Logs the end of GoogleGameManager.unsubscribeFromTopic
public class TopicSubscribeCompleteListener implements OnCompleteListener<Void> {

    public TopicSubscribeCompleteListener(GoogleGameManager manager) {
    }

    @Override
    public void onComplete(Task<Void> task) {
        AppLog.log("GoogleGameManager unsubscribeFromTopic onComplete");
    }
}
