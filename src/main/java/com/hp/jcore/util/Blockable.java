package com.hp.jcore.util;

/**
 * Something a thread can wait on until it is signaled.
 * Results: 0 signaled, 1 timed out, 3 interrupted.
 */
public interface Blockable
{
    public int waitForSignal();

    public int waitForSignal(long timeout);
}
