// Stand-in for the Google data-transport library's network description that NetworkConnectionInfo implements.
package unnamed;

public abstract class NetworkInfo {

    /** The connection's type, with the code of android.net.ConnectivityManager's TYPE_* constant. */
    public enum NetworkType {
        MOBILE(0), WIFI(1), MOBILE_MMS(2), MOBILE_SUPL(3), MOBILE_DUN(4), MOBILE_HIPRI(5), WIMAX(6), BLUETOOTH(7),
        DUMMY(8), ETHERNET(9), VPN(17), NONE(-1);

        private final int value;

        NetworkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The mobile network's kind, with the code of android.telephony.TelephonyManager's NETWORK_TYPE_* constant. */
    public enum MobileSubtype {
        UNKNOWN_MOBILE_SUBTYPE(0), GPRS(1), EDGE(2), UMTS(3), CDMA(4), HSDPA(8), HSPA(10), LTE(13), NR(20),
        COMBINED(100);

        private final int value;

        MobileSubtype(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public abstract NetworkType getNetworkType();

    public abstract MobileSubtype getMobileSubtype();

    public abstract static class Builder {
        public abstract Builder setNetworkType(NetworkType networkType);

        public abstract Builder setMobileSubtype(MobileSubtype mobileSubtype);

        public abstract NetworkInfo build();
    }
}
