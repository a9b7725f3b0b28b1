/*
 * Failure callback for the unsubscribe task. It logs the exception's message and holds nothing,
 * ignoring the manager passed in.
 */
package unnamed;

import com.google.android.gms.tasks.OnFailureListener;

// Logs the failure of GoogleGameManager.unsubscribeFromTopic
public class TopicSubscribeFailureListener implements OnFailureListener {

    public TopicSubscribeFailureListener(GoogleGameManager manager) {
    }

    @Override
    public void onFailure(Exception exception) {
        AppLog.log("GoogleGameManager unsubscribeFromTopic onFailure: " + exception.getMessage());
    }
}
