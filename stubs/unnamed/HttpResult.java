// Stand-in for Volley's NetworkResponse: the status and body of an HTTP response.
package unnamed;

public class HttpResult {
    public final int statusCode;
    public final byte[] data;

    HttpResult(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
