// Stand-in for Volley's RequestQueue: POSTs each request's JSON and headers to the address of the system property
// scopaconaccuso.notifications.url on a background thread (no address, no sending: the request fails at once).
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RequestQueue {
    private static final String URL_PROPERTY = "scopaconaccuso.notifications.url";
    private static final RequestQueue instance = new RequestQueue();

    public static RequestQueue get(Context context) {
        return instance;
    }

    /** Sends the request; its listeners are called on the main thread. */
    public void add(JsonObjectRequest request) {
        // Unlike Volley, which sends each request to its own URL with its own method, this stub
        // ignores both and always POSTs to the address in this system property.
        String address = System.getProperty(URL_PROPERTY);
        if (address == null || address.isEmpty()) {
            fail(request, new VolleyError("Nessun indirizzo per le notifiche (" + URL_PROPERTY + ")", null));
            return;
        }
        new Thread(() -> send(address, request)).start();
    }

    private void send(String address, JsonObjectRequest request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] data = in == null ? new byte[0] : in.readAllBytes();
            connection.disconnect();
            if (status / 100 != 2) {
                fail(request, new VolleyError("HTTP " + status, new NetworkResponse(status, data)));
                return;
            }
            // An empty body is read here as an empty JSON object, whereas Volley's
            // JsonObjectRequest fails with a parse error on it.
            JSONObject response = new JSONObject(data.length == 0 ? "{}" : new String(data, StandardCharsets.UTF_8));
            new Handler(Looper.getMainLooper()).post(() -> request.successListener.onResponse(response));
        } catch (Exception e) {
            fail(request, new VolleyError(e.toString(), null));
        }
    }

    private void fail(JsonObjectRequest request, VolleyError error) {
        new Handler(Looper.getMainLooper()).post(() -> request.failureListener.onErrorResponse(error));
    }
}
