// Stand-in for the measurement library's connection to the measurement service: receives user-property updates.
package unnamed;

import com.google.android.gms.measurement.internal.zzn;
import com.google.android.gms.measurement.internal.zznv;

public interface UserPropertyRecord {
    /** property is null when the property is to be cleared. */
    void setUserProperty(zznv property, zzn appMetadata);
}
