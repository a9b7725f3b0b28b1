// Stand-in for the measurement library's connection to the measurement service: receives user-property updates.
package unnamed;

import com.google.android.gms.measurement.internal.AppMetadata;
import com.google.android.gms.measurement.internal.UserProperty;

public interface UserPropertyRecord {
    /** property is null when the property is to be cleared. */
    void setUserProperty(UserProperty property, AppMetadata appMetadata);
}
