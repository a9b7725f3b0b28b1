/*
 * A map backed by one flat Object array that holds each key at an even offset and its value right
 * after it, in insertion order and with no hashing. Lookups scan linearly with equals, and put
 * appends when the key is new. Removal shifts later pairs down, so entries always stay packed in
 * the first size pairs. The entry set, its iterator and its entries are live, index-based views
 * over that array.
 */
package unnamed;

import com.google.android.gms.common.internal.Objects;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class KeyValueArrayMap extends AbstractMap implements Cloneable {

    /**
     * Number of entries; the used slots run from 0 to size*2-1, and table.length counts slots, two
     * per entry.
     */
    public int size;
    // Keys at even indices, each value at the following odd index.
    public Object[] table;

    public KeyValueArrayMap() {
        super();
    }

    public static KeyValueArrayMap create() {
        return new KeyValueArrayMap();
    }

    @Override
    public KeyValueArrayMap clone() {
        try {
            // super.clone copies size and the array reference. The copy below gives the clone its
            // own array, while the keys and values themselves stay shared.
            KeyValueArrayMap clonedElement = (KeyValueArrayMap) super.clone();

            if (this.table != null) {
                int length = this.table.length;
                clonedElement.table = new Object[length];
                System.arraycopy(this.table, 0, clonedElement.table, 0, length);
            }

            return clonedElement;

        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * next returns an entry for the current index. remove deletes the entry last returned and
     * steps nextIndex back, because later entries shift down and the next one now sits at that
     * index. lastRemoved blocks a second remove unless next is called in between.
     */
    public final class ArrayIterator implements Iterator {
        @Override
        public Map.Entry next() {
            if (nextIndex == size) {
                throw new NoSuchElementException();
            }

            lastRemoved = false;
            return new ArrayEntry(nextIndex++);
        }

        @Override
        public boolean hasNext() {
            return nextIndex < size;
        }

        @Override
        public void remove() {
            int i = nextIndex - 1;

            if (lastRemoved || i < 0) {
                throw new IllegalArgumentException();
            }

            removeAt(i);

            nextIndex--;
            lastRemoved = true;
        }

        public int nextIndex;
        public boolean lastRemoved;
    }

    /**
     * Reads and writes through the map at a fixed index, so after earlier entries are removed it
     * refers to whichever entry has moved into that index.
     */
    public final class ArrayEntry implements Map.Entry {

        public ArrayEntry(int index) {
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof Map.Entry)) {
                return false;
            }

            Map.Entry entry = (Map.Entry) o;
            return (Objects.equal(getKey(), entry.getKey())
                && Objects.equal(getValue(), entry.getValue()));
        }

        @Override
        public Object setValue(Object value) {
            return setValueAt(index, value);
        }

        @Override
        public Object getValue() {
            return valueAt(index);
        }

        @Override
        public Object getKey() {
            return keyAt(index);
        }

        /**
         * XOR of the key hash and the value hash, with null counted as 0. This is the form
         * Map.Entry requires, so these entries compare consistently with other maps.
         */
        @Override
        public int hashCode() {
            Object key = getKey();
            Object value = getValue();
            int hash1 = 0;
            int hash2 = 0;

            if (key != null) {
                hash1 = key.hashCode();
            }
            if (value != null) {
                hash2 = value.hashCode();
            }

            return hash1 ^ hash2;
        }

        public int index;
    }

    public final class EntrySet extends AbstractSet {
        @Override
        public Iterator iterator() {
            return new ArrayIterator();
        }

        @Override
        public int size() {
            return KeyValueArrayMap.this.size;
        }
    }

    /**
     * minCapacity counts entries and is doubled into slots. Growth is 1.5 times the slot count
     * plus one, rounded up to even, or the requested size if that is larger. For example, 8 slots
     * with 5 entries needed requires 10; 8/2*3+1 = 13, rounded up to 14.
     */
    public final void ensureCapacity(int minCapacity) {
        if (minCapacity < 0) {
            throw new IndexOutOfBoundsException();
        }

        int capacity = this.table == null ? 0 : this.table.length;
        int newCapacity;

        if ((minCapacity <<= 1) > capacity) {
            newCapacity = capacity / 2 * 3 + 1;
            if (newCapacity % 2 != 0) {
                newCapacity += 1;
            }

            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }

            allocate(newCapacity);
        }
    }

    @Override
    public void clear() {
        size = 0;
        // With the array dropped, ensureCapacity grows from zero on the next put.
        table = null;
    }

    @Override
    public final boolean containsKey(Object key) {
        return -2 != indexOfKey(key);
    }

    @Override
    public final boolean containsValue(Object value) {
        int mapSize = this.size << 1;
        Object[] t = this.table;

        for (int index = 1; index < mapSize; index += 2) {
            Object value1 = t[index];
            if (value == null ? value1 == null : value.equals(value1)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final Set entrySet() {
        return new EntrySet();
    }

    @Override
    public final Object get(Object key) {
        // An absent key gives offset -2, so -1 reaches getRaw and returns null, the same result as
        // a key mapped to null.
        return getRaw(indexOfKey(key) + 1);
    }

    @Override
    public final Object put(Object key, Object value) {
        int index = indexOf(key);
        // indexOf gives -1 for a new key, so the pair goes into the entry slot at size, which
        // appends it.
        return putAt(index != -1 ? index : size, key, value);
    }

    @Override
    public final Object remove(Object key) {
        // A missing key gives -2, which fails the range check in removeOffset and returns null.
        return removeOffset(indexOfKey(key));
    }

    @Override
    public final int size() {
        return size;
    }

    public final void setPair(int index, Object key, Object value) {
        Object[] t = table;
        t[index] = key;
        t[index + 1] = value;
    }

    // Returns the array offset of the key, or -2 if it is absent.
    public final int indexOfKey(Object key) {
        int mapSize = size << 1;
        Object[] t = table;

        for (int index = 0; index < mapSize; index += 2) {
            Object key1 = t[index];

            if (key == null ? key1 == null : key.equals(key1)) {
                return index;
            }
        }

        return -2;
    }

    // Returns the entry index of the key, or -1 if it is absent.
    public final int indexOf(Object key) {
        // Shifting -2 right by one gives -1, and an even offset gives its entry index.
        return indexOfKey(key) >> 1;
    }

    public final Object keyAt(int index) {
        return index >= 0 && index < size
                ? table[index << 1] : null;
    }

    /**
     * Takes an array offset, not an entry index; removeAt does the conversion.
     */
    public final Object removeOffset(int index) {
        int i = size << 1;
        if (index >= 0 && index < i) {
            Object value = getRaw(index + 1);
            Object[] t = table;

            // Counts the slots after the removed pair. With size 3 (6 slots) and offset 2, d = 2,
            // so slots 4 and 5 move to 2 and 3.
            int d = i - index - 2;
            if (d != 0) {
                System.arraycopy(t, index + 2, t, index, d);
            }

            size--;
            // Clears the last pair, which is now a duplicate, so the array keeps no stale
            // references.
            setPair(i - 2, null, null);

            return value;
        }
        return null;
    }

    /**
     * Unlike valueAt, this throws for an index outside 0 to size-1.
     */
    public final Object setValueAt(int index, Object value) {
        int size = this.size;

        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        int offset = (index << 1) + 1;
        Object oldValue = getRaw(offset);
        table[offset] = value;
        return oldValue;
    }

    public final Object putAt(int index, Object key, Object value) {
        if (index < 0) {
            throw new IndexOutOfBoundsException();
        }

        // An index beyond size grows size to index+1 and leaves null pairs in between. put only
        // passes indices up to size.
        int newSize = index + 1;
        ensureCapacity(newSize);

        int offset = index << 1;
        Object returnVal = getRaw(offset + 1);
        setPair(offset, key, value);

        if (newSize > size) {
            size = newSize;
        }

        return returnVal;
    }

    public final Object valueAt(int index) {
        return index < 0 || index >= size
                ? null : getRaw((index << 1) + 1);
    }

    /**
     * With no entries it allocates a fresh array without copying; otherwise it copies the size*2
     * used slots into an array of the new length.
     */
    public final void allocate(int newLength) {
        if (newLength == 0) {
            table = null;
            return;
        }

        int size = this.size;
        Object[] oldTable = this.table;

        if (size == 0 || newLength != oldTable.length) {
            this.table = new Object[newLength];

            if (size != 0) {
                System.arraycopy(oldTable, 0, this.table, 0, size << 1);
            }
        }
    }

    public final Object removeAt(int index) {
        return removeOffset(index << 1);
    }

    /**
     * A negative offset returns null, which lets get pass an absent key's -1 straight through.
     */
    public final Object getRaw(int index) {
        return index < 0 ? null : table[index];
    }
}
