// Stand-in for the measurement library's service holder: the current connection, the log and the sent requests.
package unnamed;

import com.google.android.gms.measurement.internal.AppMetadata;
import com.google.android.gms.measurement.internal.UserProperty;

public class MeasurementService {

    public interface LogChannel {
        void log(String message);
    }

    public static final class Logs {
        private final LogChannel channel = AppLog::log;

        public LogChannel logChannel() {
            return channel;
        }
    }

    private final Logs logs = new Logs();
    private UserPropertyRecord connection;
    private int requestsSent;

    public void setConnection(UserPropertyRecord connection) {
        this.connection = connection;
    }

    public static UserPropertyRecord getUserPropertyRecord(MeasurementService service) {
        return service.connection;
    }

    public Logs getLogs() {
        return logs;
    }

    public void sendUserProperty(UserPropertyRecord record, UserProperty property, AppMetadata appMetadata) {
        record.setUserProperty(property, appMetadata);
    }

    public static void onRequestSent(MeasurementService service) {
        service.requestsSent++;
    }

    public int getRequestsSent() {
        return requestsSent;
    }
}
