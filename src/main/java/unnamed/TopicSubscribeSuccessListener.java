/*
 * Success callback for the unsubscribe task. It logs one line and keeps no state, ignoring the
 * manager passed in.
 */
package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;

// Logs the success of GoogleGameManager.unsubscribeFromTopic
public class TopicSubscribeSuccessListener implements OnSuccessListener<Void> {

    public TopicSubscribeSuccessListener(GoogleGameManager manager) {
    }

    @Override
    public void onSuccess(Void unused) {
        AppLog.log("GoogleGameManager unsubscribeFromTopic onSuccess");
    }
}
