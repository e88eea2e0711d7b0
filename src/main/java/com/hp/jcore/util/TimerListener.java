package com.hp.jcore.util;

import java.util.EventObject;

/**
 * Called by a Timer or MultiTimer when it fires.
 */
public interface TimerListener
{
    public void timerFired(EventObject ev);
}
