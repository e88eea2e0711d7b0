package com.hp.jcore.util;

/**
 * Work for a ThreadPool that can be told to stop.
 */
public interface Abortable extends Runnable
{
    public void abort();
}
