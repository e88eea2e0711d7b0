package com.hp.jcore.framework;

import com.hp.jcore.util.AgeoutListener;

/**
 *  An AbandonedCacheListener is a simple class that provides an
 *  implementation of the AgeoutListener interface that does the aging
 *  of cached SharedJCoreConnection objects.
 */
public class AbandonedCacheListener implements AgeoutListener {

    /**
     *  A simple implementation of the AgeoutListener interface that makes
     *  a call to the SharedJCoreConnection object's method that ages out an
     *  abandoned connection.
     *
     */
    public boolean ageoutObject(Object key, Object value) {
        // Every value in the cache must be a SharedJCoreConnection, or this throws
        // ClassCastException. The key is not used.
        return ((SharedJCoreConnection)value).ageoutAbandonedConnection();
    }
}
