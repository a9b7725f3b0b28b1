// Stand-in for the Firebase Realtime Database DatabaseReference: one node of the in-memory database, by path.
package unnamed;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, null, 0);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(join(this.path, path));
    }

    /** A child under a new unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public String getKey() {
        return key();
    }

    /** Writes the value (Long, Integer, Double, String, Boolean or a map of them); null removes the node. */
    public void setValue(Object value) {
        FirebaseDatabase.getInstance().set(path, value);
    }

    public void removeValue() {
        setValue(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        FirebaseDatabase.getInstance().transaction(this, handler);
    }
}
