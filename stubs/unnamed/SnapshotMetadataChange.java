// Stand-in for the Play Games SnapshotMetadataChange: the description of a save, which the stand-in does not keep.
package unnamed;

public class SnapshotMetadataChange {

    public static class Builder {

        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
