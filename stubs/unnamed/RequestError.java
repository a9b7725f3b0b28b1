// Stand-in for Volley's VolleyError: a failed request, with the server's response when there was one.
package unnamed;

public class RequestError extends Exception {
    public final HttpResult networkResponse;

    RequestError(String message, HttpResult networkResponse) {
        super(message);
        this.networkResponse = networkResponse;
    }
}
