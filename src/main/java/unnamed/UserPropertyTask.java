/*
 * A Runnable that sends one user property update through a MeasurementService, or sends a clear
 * when clearValue is set. run fetches the service's UserPropertyRecord and logs and drops the
 * update if there is none. Otherwise it sends the update with the app metadata and then tells the
 * service that a request went out.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.internal.AppMetadata;
import com.google.android.gms.measurement.internal.UserProperty;

public final class UserPropertyTask implements Runnable {
    public final UserProperty userProperty;
    public final AppMetadata appMetadata;
    public final boolean clearValue;

    public UserPropertyTask(MeasurementService service, AppMetadata appMetadata, boolean clearValue, UserProperty userProperty) {
        this.appMetadata = appMetadata;
        this.clearValue = clearValue;
        this.userProperty = userProperty;
        this.service = service;
    }

    public final MeasurementService service;

    public final void run() {
        UserPropertyRecord record = MeasurementService.getUserPropertyRecord(this.service);
        if (record == null) {
            this.service.getLogs().logChannel().log("Discarding data. Failed to set user property");
            return;
        }
        // The record check runs first, so a missing record is logged and dropped even when
        // appMetadata is null.
        Preconditions.checkNotNull(appMetadata);
        this.service.sendUserProperty(record, clearValue ? null : userProperty, appMetadata);
        MeasurementService.onRequestSent(this.service);
    }
}
