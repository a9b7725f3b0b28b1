// Stand-in for the Google library's callback base that SummaryListener specialises.
package unnamed;

public interface ProtocolBase {
    interface ProtocolCallback {
    }
}
