/*
 * Callbacks for one event category: listeners added and removed, events dispatched to local,
 * remote and connectionless receivers with a count, and subscribers added or removed with their ID
 * mask.
 */
package com.hp.jcore.eventserver;

/**
 * Watches the listeners and dispatches of one category.
 */
public interface EventServerMonitorIF
{
    public void localListenerAdded();

    public void localListenerRemoved();

    public void remoteListenerAdded(long clientID);

    public void remoteListenerRemoved();

    public void clientListenersRemoved(long clientID);

    public void eventDispatchLocal(SEvent ev, int count);

    public void eventDispatchRemote(SEvent ev, int count);

    public void eventDispatchConnectionless(SEvent ev, int count);

    public void subscriberAdded(String subscriber, long mask);

    public void subscriberRemoved(String subscriber, long mask);
}
