/*
 * Exercises KeyValueArrayMap as an insertion-ordered map with access by position, null keys and
 * values, entry-set iteration and cloning.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class KeyValueArrayMapTest {

    @Test
    public void keepsInsertionOrderWithPositionalAccess() {
        KeyValueArrayMap map = KeyValueArrayMap.create();
        for (int i = 0; i < 20; i++) {
            map.put("k" + i, i);
        }
        // Putting an existing key returns its old value, 10, and keeps the key where it was.
        assertEquals(10, map.put("k10", 100));
        map.remove("k0");
        // After k0 is removed, position 0 holds k1. Removing it leaves 18 keys starting at k2, and
        // k10 moves from index 10 to 8.
        map.removeAt(0);

        assertEquals(18, map.size());
        assertEquals("k2", map.keyAt(0));
        assertEquals(100, map.valueAt(8));
        assertEquals(8, map.indexOf("k10"));
        assertEquals(-1, map.indexOf("k1"));
        assertNull(map.get("k0"));
        assertTrue(map.containsValue(19));
        List<Object> keys = new ArrayList<>();
        for (Object entry : map.entrySet()) {
            keys.add(((Map.Entry) entry).getKey());
        }
        assertEquals("k2", keys.get(0));
        assertEquals("k19", keys.get(17));
    }

    @Test
    public void entriesCompareNullSafelyAndIteratorRemoves() {
        KeyValueArrayMap map = KeyValueArrayMap.create();
        map.put("a", null);
        map.put(null, "b");
        Iterator it = map.entrySet().iterator();
        Map.Entry first = (Map.Entry) it.next();
        // Entry equality compares the null value without throwing.
        assertTrue(first.equals(new AbstractMap.SimpleEntry<>("a", null)));
        assertFalse(first.equals(new AbstractMap.SimpleEntry<>("a", "x")));
        assertEquals("b", map.get(null));
        // Removes the entry last returned, "a", so the null key moves to position 0.
        it.remove();
        assertEquals(1, map.size());
        assertEquals(null, map.keyAt(0));
    }

    @Test
    public void cloneCopiesStructureOnly() {
        KeyValueArrayMap map = KeyValueArrayMap.create();
        map.put("a", 1);
        KeyValueArrayMap copy = map.clone();
        copy.put("b", 2);
        // Setting a value in the copy leaves the original's "a" at 1.
        copy.setValueAt(0, 5);
        assertEquals(1, map.size());
        assertEquals(1, map.get("a"));
        assertEquals(5, copy.get("a"));
    }
}
