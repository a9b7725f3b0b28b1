// Stand-in for the Play Games SnapshotsClient: saved games by name, kept in memory for the life of the process.
package unnamed;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
    private static final Map<String, byte[]> saved = new HashMap<>();

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    /** Opens the saved game with its last committed bytes; a missing one is created empty when asked. */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        synchronized (saved) {
            byte[] bytes = saved.get(name);
            if (bytes == null && !createIfNotFound) {
                return Tasks.forException(new IOException("Salvataggio non trovato: " + name));
            }
            return Tasks.forResult(new DataOrConflict<>(new Snapshot(name, bytes == null ? new byte[0] : bytes)));
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        return open(name, createIfNotFound);
    }

    /** Closes an opened snapshot without keeping its contents. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    /** Keeps the snapshot's contents under its name. */
    public Task<Void> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        try {
            byte[] bytes = snapshot.getSnapshotContents().readFully();
            synchronized (saved) {
                saved.put(snapshot.getUniqueName(), bytes);
            }
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
