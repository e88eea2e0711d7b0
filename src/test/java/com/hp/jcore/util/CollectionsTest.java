/*
 * Tests AgingHashtable's age-out with a veto listener, per-entry lifetimes and entries copied from
 * a map. It also tests WeakReferenceHashMap's loss of collected values and its keeping of the Map
 * contracts.
 */
package com.hp.jcore.util;

import static com.hp.jcore.TestSupport.await;
import static org.junit.Assert.*;

import org.junit.Test;

public class CollectionsTest
{
    @Test
    public void agingHashtableAgesOutUnusedEntriesUnlessVetoed() throws Exception
    {
        // The default age is 300, while "long" is given its own age of 60000. contains and
        // containsValue both search the values.
        AgingHashtable t = new AgingHashtable(300);
        t.put("old", "value");
        t.put("kept", "precious");
        t.put("long", "lived", 60000);
        assertTrue(t.contains("value") && t.containsValue("precious"));
        assertFalse(t.containsValue("nothing"));
        // The listener returns false only for "kept", which vetoes its removal, while "old" may
        // age out.
        t.addAgeoutListener((key, value) -> !"kept".equals(key));
        assertTrue(await(3000, () -> !t.containsKey("old")));
        assertEquals("precious", t.get("kept"));
        assertEquals("lived", t.get("long"));
        assertEquals("precious", t.remove("kept"));
        assertNull(t.get("kept"));
    }

    @Test
    public void entriesOfAGivenMapLiveTheAgeoutTime() throws Exception
    {
        // Entries taken from a given map must last the 3000 age time and still be there after 1 s.
        AgingHashtable t = new AgingHashtable(3000, java.util.Map.of("m", "M"));
        Thread.sleep(1000);
        assertEquals("M", t.get("m"));
    }

    @Test
    public void weakReferenceHashMapDropsCollectedValues() throws Exception
    {
        WeakReferenceHashMap m = new WeakReferenceHashMap();
        // new String creates a distinct object that this local variable holds strongly. The Object
        // stored under "b" has no other reference.
        String strong = new String("strong");
        m.put("a", strong);
        m.put("b", new Object());
        assertSame(strong, m.get("a"));
        assertTrue(m.containsValue("strong"));
        // Garbage collection is requested on every poll until "b" disappears. "a" must survive
        // with the same object, leaving size 1.
        assertTrue(await(10000, () -> { System.gc(); return !m.containsKey("b"); }));
        assertNull(m.get("b"));
        assertEquals(1, m.size());
        assertSame(strong, m.get("a"));
    }

    @Test
    public void weakReferenceHashMapKeepsTheMapAndEntryContracts()
    {
        WeakReferenceHashMap m = new WeakReferenceHashMap();
        String value = new String("v");
        m.put("k", value);
        java.util.HashMap plain = new java.util.HashMap();
        plain.put("k", "v");
        // The hash must equal that of a HashMap with the same mapping, and stay the same across
        // calls.
        assertEquals(plain.hashCode(), m.hashCode());
        assertEquals(m.hashCode(), m.hashCode());
        // Entries must compare equal to a plain entry with the same key and value.
        assertTrue(m.entrySet().contains(new java.util.AbstractMap.SimpleEntry("k", "v")));
    }
}
