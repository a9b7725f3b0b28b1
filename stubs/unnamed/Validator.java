// Stand-in for the Google library's precondition checks.
package unnamed;

public final class Validator {
    private Validator() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
