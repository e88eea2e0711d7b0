package com.hp.jcore.util;

/**
 * A BaseMutex exposed through event-style methods. By default it is auto-reset and starts
 * unsignaled.
 */
public class MtxEvent extends BaseMutex implements Blockable
{
    public MtxEvent(boolean manualReset, boolean initiallySignaled)
    {
        super(manualReset, initiallySignaled);
    }

    public MtxEvent()
    {
        this(false, false);
    }

    /**
     * wait for signal without timeout
     */
    public int waitForSignal()
    {
        // Long.MAX_VALUE stands in for an unlimited wait.
        return waitForSignal(Long.MAX_VALUE);
    }

    /**
     * wait for signal with timeout
     * @param timeoutMillis timeout in milliseconds
     */
    public synchronized int waitForSignal(long timeoutMillis)
    {
        // important to the client to use synchronized method
        return super.waitForSignal(timeoutMillis);
    }

    /**
     * signal the event
     */
    public synchronized void signalEvent()
    {
        signal();
    }

    public synchronized void resetEvent()
    {
        reset();
    }

    /**
     * Signal the event, then reset it.
     */
    public synchronized void pulseEvent()
    {
        // Both calls run under this object's lock, so no other synchronized call on this event
        // sees the signaled state between them.
        signal();
        reset();
    }
}
