// Stand-in for Volley's JsonObjectRequest with a body (a POST): its body, headers and callbacks; RequestQueue sends it.
package unnamed;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class JsonObjectRequest {
    final JSONObject body;
    final Response.Listener<JSONObject> successListener;
    final Response.ErrorListener failureListener;

    /** The url is the service's own; the stand-in posts to the address its setting gives instead. */
    public JsonObjectRequest(String url, JSONObject body, Response.Listener<JSONObject> successListener,
                           Response.ErrorListener failureListener) {
        this.body = body;
        this.successListener = successListener;
        this.failureListener = failureListener;
    }

    public Map<String, String> getHeaders() {
        return new HashMap<>();
    }
}
