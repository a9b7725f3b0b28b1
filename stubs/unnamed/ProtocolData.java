// Stand-in for the Firebase Realtime Database MutableData: the node's value as a transaction sees and changes it.
package unnamed;

public class ProtocolData {
    private Object value;

    ProtocolData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return GameConfig.convert(value, type);
    }

    public void setValue(Object value) {
        this.value = GameConfig.normalize(value);
    }

    /** The value a committed transaction writes. */
    public ProtocolPayload getPayload() {
        return new ProtocolPayload(value);
    }

    @Override
    public String toString() {
        return "MutableData { value = " + value + " }";
    }
}
