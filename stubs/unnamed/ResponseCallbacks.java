// Stand-in for Volley's Response listeners.
package unnamed;

public final class ResponseCallbacks {

    private ResponseCallbacks() {
    }

    public interface SuccessListener<T> {

        void onResponse(T response);
    }

    public interface FailureListener {

        void onErrorResponse(RequestError error);
    }
}
