/*
 * Maps keys, held strongly, to values held only through weak references, so a value can be garbage
 * collected while its key stays until the next cleanup. The inherited HashMap stores WeakReference
 * objects as its values, and the overridden reads unwrap them with get(). Each overridden
 * operation first calls clean, which drains the shared reference queue and removes the mappings
 * whose values were collected. entrySet and values return new collections holding strong
 * references, while keySet returns the underlying key view.
 */
package com.hp.jcore.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WeakReferenceHashMap extends HashMap {
    /**
     * Every reference made by put is registered here and is enqueued after its value is collected,
     * which lets clean find stale mappings.
     */
    private ReferenceQueue queue;
    
    /**
     * entrySet builds one of these for each live mapping; setValue changes only this object and
     * never writes back to the map.
     */
    private class ValueEntry implements Map.Entry {
        /*
         * Entries inserted into the set 
         * returned by entrySet have a strong
         * reference to the key and value.  So if
         * you hold on to this set, you will 
         * prohibit the objects from being GC'd.
         */
        
        private Object myKey;
        private Object myValue;

        public ValueEntry(Object key, Object val) { 
            myKey=key;
            myValue=val;
        }
        public boolean equals(Object o) { 
            if(o instanceof Map.Entry) {
                Map.Entry other = (Map.Entry)o;
                return 
                    (myKey==null ? other.getKey()==null : myKey.equals(other.getKey())) &&
                    (myValue==null ? other.getValue()==null : myValue.equals(other.getValue()))
                    ;
            } else {
                return false;
            }
        }
        public Object getKey() { return myKey; }
        public Object getValue() { return myValue; }
        /**
         * Uses the same XOR of key and value hashes as Map.Entry, so it agrees with equals against
         * other entry types.
         */
        public int hashCode() { return (myKey==null ? 0 : myKey.hashCode()) ^ (myValue==null ? 0 : myValue.hashCode()); }
        public Object setValue(Object value) {
            Object oldValue = myValue;
            myValue = value;
            return oldValue;
        }
        public String toString() { 
            return myKey.toString()+"="+myValue.toString();
        }
    }

    public WeakReferenceHashMap() {
        super();
        queue = new ReferenceQueue();
    }

    public WeakReferenceHashMap(int initialCapacity) {
        super(initialCapacity);
        queue = new ReferenceQueue();
    }

    public WeakReferenceHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        queue = new ReferenceQueue();
    }

    /**
     * The queue must exist before putAll runs, because put calls clean, which polls it.
     */
    public WeakReferenceHashMap(Map t) {
        super();
        queue = new ReferenceQueue();
        putAll(t);
    }


    private void clean() {
        Object ref;
        for(ref = queue.poll(); null!=ref; ref=queue.poll()) {
            // WeakReference does not override equals, so this removes by identity, and each put
            // creates a new reference, so only that one mapping goes; if the value for key "a" is
            // collected, its reference arrives here and "a" leaves the map.
            super.values().remove(ref); // drop the entry whose referent was collected
        }
    }

    public Object clone() {
        clean();
        // The copy goes through put, so each live value is wrapped in a fresh reference on the new
        // map's own queue.
        return new WeakReferenceHashMap(this); 
    }

    public boolean containsKey(Object key) {
        clean();
        boolean found = false;
        Object curKey;
        // A linear scan over the keys, testing identity first and then equals, rather than a hash
        // lookup.
        Iterator i=keySet().iterator();
        while(!found && i.hasNext()) {
            curKey = i.next();
            if(curKey==key) { 
                found = true; 
            } else {
                if(curKey.equals(key)) { 
                    found = true; 
                }
            }
        }
        return found;
    }

    public boolean containsValue(Object value) {
        clean();
        boolean found = false;
        Object curValue;
        Iterator i=super.values().iterator();
        while(!found && i.hasNext()) {
            // A reference that has been cleared but not yet enqueued yields null and never
            // matches.
            curValue = ((WeakReference)i.next()).get();
            if(null!=curValue && curValue.equals(value)) {
                found = true;
            }
        }
        return found;
    }

    public Set entrySet() {
        clean();

        Set es = new HashSet();
        Entry e;
        Object key;
        Object value;
        for(Iterator i=super.entrySet().iterator(); i.hasNext(); ) {
            e=(Entry)i.next();
            key = e.getKey();
            value = ((WeakReference)e.getValue()).get();
            if(null!=value) { // if swept already, don't try to return it
                es.add(new ValueEntry(key,value));
            }
        }
        return es; // a snapshot of the current state, not a view
    }

    public Object get(Object key) {
        clean();
        Reference ref = (Reference)super.get(key);
        if(null==ref) { 
            return null; 
        } else {
            return ref.get();
        }
    }

    public boolean isEmpty() {
        clean();
        return super.isEmpty();
    }

    public Set keySet() {
        clean();
        return super.keySet();
    }

    /**
     * Both a null key and a null value are rejected. The result is the old reference's referent,
     * which is null when there was no mapping or the old value was already collected.
     */
    public Object put(Object key, Object value) throws NullPointerException {
        clean();
        if(null==key || null==value) {
            throw new NullPointerException();
        } else {
            Reference ret = (Reference)(super.put(key, new WeakReference(value,queue)));
            if(null==ret) {
                return null;
            } else {
                return ret.get();
            }
        }
    }

    public void putAll(Map t) {
        clean();
        Object curKey;
        for(Iterator i=t.keySet().iterator(); i.hasNext(); ) {
            curKey=i.next();
            // Each value is wrapped in a new weak reference by put, so null keys or values in t
            // throw NullPointerException.
            put(curKey, t.get(curKey));
        }
    }
    
    public Object remove(Object key) {
        clean();
        Reference ret = (Reference)super.remove(key);
        if(null==ret) {
            return null;
        } else {
            return ret.get();
        }
    }

    public int size() {
        clean();
        return super.size();
    }

    public Collection values() {
        clean();
        Iterator i = super.values().iterator();
        ArrayList l = new ArrayList();
        Reference tmp;
        while(i.hasNext()) {
            tmp=(Reference)i.next();
            if(null!=tmp) {
                // The list may hold null for a value that was cleared but not yet enqueued when
                // clean ran.
                l.add(tmp.get());
            }
        }
        return l;
    }
}
