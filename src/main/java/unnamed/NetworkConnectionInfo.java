/*
 * An immutable value that pairs a network type with a mobile subtype, either of which may be null.
 * equals compares against any NetworkInfo through its getters, not only against this class.
 * hashCode mixes both fields so that equal objects hash alike. NetworkConnectionInfoBuilder
 * collects the two values through chained setters, and build creates the instance.
 */
package unnamed;

public final class NetworkConnectionInfo extends NetworkInfo {
    public final NetworkType networkType;
    public final MobileSubtype mobileSubtype;

    @Override
    public NetworkInfo.MobileSubtype getMobileSubtype() {
        return mobileSubtype;
    }

    @Override
    public NetworkInfo.NetworkType getNetworkType() {
        return networkType;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof NetworkInfo) {
            NetworkInfo networkInfo = (NetworkInfo) o;
            // Null-safe comparison: two nulls match, and a null against a non-null value fails.
            if (networkType == null ? networkInfo.getNetworkType() == null : networkType.equals(networkInfo.getNetworkType())) {
                if (mobileSubtype == null ? networkInfo.getMobileSubtype() == null : mobileSubtype.equals(networkInfo.getMobileSubtype())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public int hashCode() {
        int i = 0;
        // Null fields count as 0. The result is (typeHash ^ 1000003) * 1000003, then XORed with
        // the subtype's hash.
        int hashCode = ((networkType == null ? 0 : networkType.hashCode()) ^ 1000003) * 1000003;
        if (mobileSubtype != null) {
            i = mobileSubtype.hashCode();
        }
        return hashCode ^ i;
    }

    public String toString() {
        return "NetworkConnectionInfo{networkType=" + networkType + ", mobileSubtype=" + mobileSubtype + "}";
    }

    public NetworkConnectionInfo(NetworkInfo.NetworkType networkType, MobileSubtype mobileSubtype) {
        this.networkType = networkType;
        this.mobileSubtype = mobileSubtype;
    }

    /**
     * Unset fields stay null, and each build call returns a new instance from the current values.
     */
    public static final class NetworkConnectionInfoBuilder extends Builder {
        public NetworkType networkType;
        public MobileSubtype mobileSubtype;

        @Override
        public Builder setMobileSubtype(MobileSubtype mobileSubtype) {
            this.mobileSubtype = mobileSubtype;
            return this;
        }

        @Override
        public Builder setNetworkType(NetworkType networkType) {
            this.networkType = networkType;
            return this;
        }

        @Override
        public NetworkInfo build() {
            return new NetworkConnectionInfo(this.networkType, this.mobileSubtype);
        }
    }
}
