// Stand-in for the Firebase Realtime Database MutableData: the node's value as a transaction sees and changes it.
package unnamed;

public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return FirebaseDatabase.convert(value, type);
    }

    public void setValue(Object value) {
        this.value = FirebaseDatabase.normalize(value);
    }

    /** The value a committed transaction writes. */
    public Node getNode() {
        return new Node(value);
    }

    @Override
    public String toString() {
        return "MutableData { value = " + value + " }";
    }
}
