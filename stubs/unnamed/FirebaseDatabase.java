// Stand-in for the Firebase Realtime Database, the game's server: one in-memory tree shared by the whole process.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Nodes are maps of children (by key) or leaf values (Long, Double, String, Boolean); an empty node is absent.
 * Listener callbacks and transaction completions run on the main thread, as the real service delivers them.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long pushCount = (long) (Math.random() * (1L << 40));

    /** The server's initial data: the six variants' matchmaker nodes, no table open ("none"). */
    private Object root = normalize(Map.of("scopaP1ClassicaMMatchMaker", "none", "scopaP2NRMMatchMaker", "none",
            "scopaP3AssoMMatchmaker", "none", "scopaP4AssoNRMMatchmaker", "none",
            "scopaP5SbarazzinoMMatchmaker", "none", "scopaP6SbarazzinoNRMMatchmaker", "none"));
    private final List<Listening> listenings = new ArrayList<>();

    private static final class Listening {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Listening(Query query, ValueEventListener listener, Object last) {
            this.query = query;
            this.listener = listener;
            this.last = last;
        }
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Query.join("", path));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A new child key: 8 characters of the time, then 12 of a counter, so that keys sort in creation order. */
    static synchronized String pushKey() {
        return encode(System.currentTimeMillis(), 8) + encode(pushCount++, 12);
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value & 63));
            value >>>= 6;
        }
        return new String(chars);
    }

    /** A copy of the value at path, or null when the node is absent. */
    synchronized Object get(String path) {
        Object node = root;
        for (String key : Query.keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return normalize(node);
    }

    /** Writes value at path (null removes it), then tells the listeners whose value changed. */
    synchronized void set(String path, Object value) {
        root = with(root, Query.keys(path), 0, normalize(value));
        for (Listening listening : listenings) {
            if (!Query.related(listening.query.path, path)) {
                continue;
            }
            Object now = listening.query.result(get(listening.query.path));
            if (!Objects.equals(now, listening.last)) {
                listening.last = now;
                deliver(listening, now);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object with(Object node, String[] keys, int index, Object value) {
        if (index == keys.length) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>();
        Object child = with(map.get(keys[index]), keys, index + 1, value);
        if (child == null) {
            map.remove(keys[index]);
        } else {
            map.put(keys[index], child);
        }
        return map.isEmpty() ? null : map;
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean keep) {
        Object value = query.result(get(query.path));
        if (!keep) {
            post(() -> listener.onDataChange(new DataSnapshot(query.key(), value)));
            return;
        }
        Listening listening = new Listening(query, listener, value);
        listenings.add(listening);
        deliver(listening, value);
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        listenings.removeIf(listening -> listening.listener == listener && listening.query.path.equals(path));
    }

    private void deliver(Listening listening, Object value) {
        post(() -> {
            synchronized (this) {
                if (!listenings.contains(listening)) {
                    return;
                }
            }
            listening.listener.onDataChange(new DataSnapshot(listening.query.key(), value));
        });
    }

    /** Runs the handler on the current value and writes its result if the node has not changed meanwhile. */
    void transaction(DatabaseReference reference, Transaction.Handler handler) {
        post(() -> {
            for (int attempt = 0; attempt < 25; attempt++) {
                Object current = get(reference.path);
                Transaction.Result result = handler.doTransaction(new MutableData(current));
                if (!result.isSuccess()) {
                    post(() -> handler.onComplete(null, false, new DataSnapshot(reference.getKey(), current)));
                    return;
                }
                synchronized (this) {
                    if (Objects.equals(get(reference.path), current)) {
                        set(reference.path, result.getNode().value);
                        Object written = get(reference.path);
                        post(() -> handler.onComplete(null, true, new DataSnapshot(reference.getKey(), written)));
                        return;
                    }
                }
            }
            Object current = get(reference.path);
            post(() -> handler.onComplete(new DatabaseError("maxretries: troppe modifiche concorrenti"), false,
                    new DataSnapshot(reference.getKey(), current)));
        });
    }

    /** The stored form of a value: whole numbers as Long, other numbers as Double, maps copied without nulls. */
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        throw new IllegalArgumentException("Tipo non ammesso nel database: " + value.getClass().getName());
    }

    /** A stored value as type: numbers convert between Integer, Long and Double; anything else must already be one. */
    static <T> T convert(Object value, Class<T> type) {
        if (value instanceof Number && type == Integer.class) {
            return type.cast(((Number) value).intValue());
        }
        if (value instanceof Number && type == Long.class) {
            return type.cast(((Number) value).longValue());
        }
        if (value instanceof Number && type == Double.class) {
            return type.cast(((Number) value).doubleValue());
        }
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        throw new IllegalArgumentException("Impossibile convertire " + value.getClass().getSimpleName() + " in " + type.getSimpleName());
    }
}
