// Stand-in for Volley's VolleyError: a failed request, with the server's response when there was one.
package unnamed;

public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    VolleyError(String message, NetworkResponse networkResponse) {
        super(message);
        this.networkResponse = networkResponse;
    }
}
