/*
 * Runs UserPropertyTask directly against a MeasurementService whose connection is a lambda that
 * records each property it is given, and checks what reaches the connection and what the service's
 * request counter counts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.google.android.gms.measurement.internal.AppMetadata;
import com.google.android.gms.measurement.internal.UserProperty;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserPropertyTaskTest {

    @Test
    public void sendsThePropertyOrNullToClearItAndDropsItWithoutAConnection() {
        MeasurementService service = new MeasurementService();
        AppMetadata metadata = new AppMetadata("app");
        UserProperty property = new UserProperty("level", 3L, 1L);
        List<UserProperty> received = new ArrayList<>();

        // No connection is set yet, so the task sends nothing and the counter stays at zero.
        new UserPropertyTask(service, metadata, false, property).run();
        assertEquals(0, service.getRequestsSent());

        service.setConnection((p, m) -> received.add(p));
        new UserPropertyTask(service, metadata, false, property).run();
        // With the flag true the task passes null instead of the property, so the recorded list
        // holds the property and then null.
        new UserPropertyTask(service, metadata, true, property).run();

        assertEquals(2, received.size());
        assertSame(property, received.get(0));
        assertNull(received.get(1));
        assertEquals(2, service.getRequestsSent());
    }

    /**
     * Null metadata fails with NullPointerException even though a connection is set.
     */
    @Test(expected = NullPointerException.class)
    public void refusesMissingMetadata() {
        MeasurementService service = new MeasurementService();
        service.setConnection((p, m) -> { });
        new UserPropertyTask(service, null, false, new UserProperty("level", 3L, 1L)).run();
    }
}
