// Stand-in for the new node value that a committed Firebase Realtime Database transaction writes.
package unnamed;

public class ProtocolPayload {
    final Object value;

    ProtocolPayload(Object value) {
        this.value = value;
    }
}
