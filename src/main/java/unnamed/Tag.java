/*
 * Immutable wrapper around one long tag number. Two instances are equal only when both are exactly
 * Tag and hold the same number.
 */
package unnamed;

public final class Tag {
    private final long tagNumber;

    public Tag(long tagNumber) {
        this.tagNumber = tagNumber;
    }

    public long getTagNumber() {
        return tagNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Tag.class != o.getClass()) return false;

        Tag tag = (Tag) o;

        return tagNumber == tag.tagNumber;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits onto the low 32 bits. For 0x100000001 this gives 0x100000000,
        // which the int cast turns into 0.
        return (int) (tagNumber ^ (tagNumber >>> 32));
    }

    @Override
    public String toString() {
        return "Tag{" +
                "tagNumber=" + tagNumber +
                '}';
    }
}
