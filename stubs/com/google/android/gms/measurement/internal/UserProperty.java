// Stand-in for the measurement library's user property: a name, its value and when it was set.
package com.google.android.gms.measurement.internal;

public final class UserProperty {
    public final String name;
    public final Object value;
    public final long timestamp;

    public UserProperty(String name, Object value, long timestamp) {
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
    }
}
