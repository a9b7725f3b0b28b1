/*
 * Checks that NetworkConnectionInfo values are equal by network type and mobile subtype, whether
 * they come from the builder or the constructor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NetworkConnectionInfoTest {

    @Test
    public void builderMakesValuesThatCompareByTypeAndSubtype() {
        NetworkInfo lte = new NetworkConnectionInfo.NetworkConnectionInfoBuilder()
                .setNetworkType(NetworkInfo.NetworkType.MOBILE)
                .setMobileSubtype(NetworkInfo.MobileSubtype.LTE)
                .build();
        NetworkInfo same = new NetworkConnectionInfo(NetworkInfo.NetworkType.MOBILE, NetworkInfo.MobileSubtype.LTE);
        // Without setMobileSubtype the subtype stays null, and equality and toString treat that
        // null like any other value.
        NetworkInfo wifi = new NetworkConnectionInfo.NetworkConnectionInfoBuilder()
                .setNetworkType(NetworkInfo.NetworkType.WIFI)
                .build();

        assertEquals(same, lte);
        assertEquals(same.hashCode(), lte.hashCode());
        assertNotEquals(lte, wifi);
        assertNull(wifi.getMobileSubtype());
        assertEquals(new NetworkConnectionInfo(NetworkInfo.NetworkType.WIFI, null), wifi);
        assertEquals("NetworkConnectionInfo{networkType=WIFI, mobileSubtype=null}", wifi.toString());
    }
}
