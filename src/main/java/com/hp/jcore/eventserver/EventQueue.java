package com.hp.jcore.eventserver;

import com.hp.jcore.util.ObjectQueue;

/**
 * The events waiting for an EventDispatcher's thread, first in, first out.
 */
public class EventQueue
{
    private ObjectQueue m_queue = new ObjectQueue();

    public void postEvent(SEvent ev)
    {
        m_queue.postObject(ev);
    }

    /**
     * Blocks until an event is there.
     */
    public SEvent waitForEvent()
    {
        return (SEvent)m_queue.waitForObject();
    }
}
