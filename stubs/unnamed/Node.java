// Stand-in for the Firebase Realtime Database Node: the new node value that a committed transaction writes.
package unnamed;

public class Node {
    final Object value;

    Node(Object value) {
        this.value = value;
    }
}
