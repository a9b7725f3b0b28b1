// Stand-in for the measurement library's app metadata that goes with each user-property update.
package com.google.android.gms.measurement.internal;

public final class zzn {
    public final String appId;

    public zzn(String appId) {
        this.appId = appId;
    }
}
