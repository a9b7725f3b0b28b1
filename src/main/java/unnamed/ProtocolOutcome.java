package unnamed;

/**
 * Builds ProtocolResult values; results can only be created through the factory methods below.
 */
public abstract class ProtocolOutcome {

    /**
     * Definisce i possibili esiti dell'invocazione di {@link ProtocolOutcome.ProtocolHandler#process(ProtocolData)}.
     */
    public static class ProtocolResult {
        private boolean success;
        private ProtocolPayload payload;

        private ProtocolResult(boolean success, ProtocolPayload payload) {
            this.success = success;
            this.payload = payload;
        }

        public ProtocolPayload getPayload() {
            return payload;
        }

        public boolean isSuccess() {
            return success;
        }


    }

    public interface ProtocolHandler {

        ProtocolResult process(ProtocolData cursore);

        void send(DatabaseError error, boolean committed, DataSnapshot currentPos);
    }

    /**
     * A failed result, whose payload is always null.
     */
    public static ProtocolResult empty() {
        return new ProtocolResult(false, null);
    }

    /**
     * A successful result carrying the payload of data; a null data throws.
     */
    public static ProtocolResult fromMessage(ProtocolData data) {
        return new ProtocolResult(true, data.getPayload());
    }
}
