// Stand-in for the Play Games SnapshotContents: the bytes of an open saved game.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    public synchronized byte[] readFully() throws IOException {
        return bytes.clone();
    }

    /** Replaces the contents. */
    public synchronized boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}
