// Stand-in for the Google library's null-safe equality helper that KeyValueArrayMap uses.
package unnamed;

import java.util.Objects;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
