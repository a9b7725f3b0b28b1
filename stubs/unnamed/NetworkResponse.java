// Stand-in for Volley's NetworkResponse: the status and body of an HTTP response.
package unnamed;

public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;

    NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
