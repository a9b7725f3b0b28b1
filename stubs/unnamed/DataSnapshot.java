// Stand-in for the Firebase Realtime Database DataSnapshot: a node's key and a copy of its value at one moment.
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The value: Long, Double, String, Boolean or a map of children; null when the node is absent. */
    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        return FirebaseDatabase.convert(value, type);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(child.getKey().toString(), child.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
