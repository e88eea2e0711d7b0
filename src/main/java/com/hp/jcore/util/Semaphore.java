package com.hp.jcore.util;

import java.util.Vector;

/**
 * Counting semaphore whose waiters are released in the order they queued.
 */
public class Semaphore {
    public Semaphore() {
        this(1);
    }
    public Semaphore(int aCount) {
        count = aCount;
    }
    public Semaphore(int aCount, int aMax) {
        count = aCount;
        max = aMax;
    }
    
    public int getCount() {
        return count;
    }

    /**
     * Zero means wait without limit. Returns P_SUCCESS, P_TIMEOUT or P_INTERRUPTED.
     */
    public int P(long waitMillis) {
        if(waitMillis == 0) {
            waitMillis = Long.MAX_VALUE;
        }
        MtxEvent mtxE = null;
        synchronized(this) {
            if(count > 0) {
                count--;
                return P_SUCCESS;
            } else {
                mtxE = new MtxEvent(true, false);
                lockQueue.addElement(mtxE);
            }
        }
        // Waits outside the lock so that V can run and signal this event.
        int waitResult = mtxE.waitForSignal(waitMillis);
        if(waitResult != P_SUCCESS) {
            // A waiter that gives up leaves the queue. If V already handed it the permit, the
            // permit goes on to the next waiter or back to the count.
            synchronized(this) {
                if(!lockQueue.removeElement(mtxE)) {
                    V();
                }
            }
        }
        if(waitResult == P_TIMEOUT) {
            return P_TIMEOUT;
        }
        if(waitResult == P_INTERRUPTED) {
            return P_INTERRUPTED;
        }
        return P_SUCCESS;
    }
    
    public int P() {
        return P(0);
    }
    
    /**
     * A queued waiter is woken first and takes the permit without counting it. max only caps the
     * count when nobody waits: with max 1 and count 1, V leaves count at 1.
     */
    public synchronized void V() {
        if(lockQueue.size() > 0) {
            MtxEvent mtxE = (MtxEvent)lockQueue.firstElement();
            lockQueue.remove(mtxE);
            mtxE.signalEvent();
        } else if (count < max) {
            count++;
        }
    }
    public static final int P_SUCCESS = 0;
    public static final int P_TIMEOUT = 1;
    public static final int P_INTERRUPTED = 3;
    private int count;
    private int max = Integer.MAX_VALUE;
    private Vector lockQueue = new Vector();
}
