// Stand-in for the measurement library's app metadata that goes with each user-property update.
package com.google.android.gms.measurement.internal;

public final class AppMetadata {
    public final String appId;

    public AppMetadata(String appId) {
        this.appId = appId;
    }
}
