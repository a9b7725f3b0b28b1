// Stand-in for a Volley-style JSON POST request: its body, headers and callbacks; RequestQueueProvider sends it.
package unnamed;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class JsonPostRequest {
    final JSONObject body;
    final ResponseCallbacks.SuccessListener<JSONObject> successListener;
    final ResponseCallbacks.FailureListener failureListener;

    /** The url is the service's own; the stand-in posts to the address its setting gives instead. */
    public JsonPostRequest(String url, JSONObject body, ResponseCallbacks.SuccessListener<JSONObject> successListener,
                           ResponseCallbacks.FailureListener failureListener) {
        this.body = body;
        this.successListener = successListener;
        this.failureListener = failureListener;
    }

    public Map<String, String> getHeaders() {
        return new HashMap<>();
    }
}
