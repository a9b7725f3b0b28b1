package unnamed;

/**
 * Builds Result values; results can only be created through the factory methods below.
 */
public abstract class Transaction {

    /**
     * Definisce i possibili esiti dell'invocazione di {@link Transaction.Handler#doTransaction(MutableData)}.
     */
    public static class Result {
        private boolean success;
        private Node data;

        private Result(boolean success, Node data) {
            this.success = success;
            this.data = data;
        }

        public Node getNode() {
            return data;
        }

        public boolean isSuccess() {
            return success;
        }


    }

    public interface Handler {

        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    /**
     * A failed result, whose node is always null.
     */
    public static Result abort() {
        return new Result(false, null);
    }

    /**
     * A successful result carrying the node of data; a null data throws.
     */
    public static Result success(MutableData data) {
        return new Result(true, data.getNode());
    }
}
