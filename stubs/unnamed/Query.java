// Stand-in for the Firebase Realtime Database Query: a path of the in-memory database, optionally ordered and filtered.
package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final String path;
    private final String orderBy;
    private final Double start;
    private final int limit;

    Query(String path, String orderBy, Double start, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.limit = limit;
    }

    /** Fires now with the current value, then on every change at or under this path, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(path, listener);
    }

    public Query orderByChild(String child) {
        return new Query(path, child, start, limit);
    }

    public Query startAt(double value) {
        return new Query(path, orderBy, value, limit);
    }

    public Query limitToFirst(int count) {
        return new Query(path, orderBy, start, count);
    }

    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** The query's view of a node's value: its children ordered by the child value, from start, at most limit. */
    Object result(Object value) {
        if (orderBy == null && start == null && limit == 0) {
            return value;
        }
        if (!(value instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
            Object ordered = orderValue(child.getValue());
            if (start == null || rank(ordered) > 3 || rank(ordered) == 3 && ((Number) ordered).doubleValue() >= start) {
                children.add(Map.entry(child.getKey().toString(), child.getValue()));
            }
        }
        children.sort(Comparator.comparing((Map.Entry<String, Object> child) -> orderValue(child.getValue()), Query::compare)
                .thenComparing(Map.Entry::getKey));
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            if (limit > 0 && result.size() == limit) {
                break;
            }
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Object child) {
        for (String key : orderBy == null ? new String[0] : keys(orderBy)) {
            child = child instanceof Map ? ((Map<?, ?>) child).get(key) : null;
        }
        return orderBy == null ? null : child;
    }

    /** The database's order of values: absent, false, true, numbers, strings, then nodes. */
    private static int rank(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        return value == null ? 0 : value instanceof Number ? 3 : value instanceof String ? 4 : 5;
    }

    private static int compare(Object a, Object b) {
        if (rank(a) != rank(b)) {
            return rank(a) - rank(b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static String join(String path, String child) {
        StringBuilder joined = new StringBuilder(path);
        for (String key : child.split("/")) {
            if (!key.isEmpty()) {
                joined.append(joined.length() > 0 ? "/" : "").append(key);
            }
        }
        return joined.toString();
    }

    /** Whether a write at one path can change the value at the other (one holds the other). */
    static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }
}
