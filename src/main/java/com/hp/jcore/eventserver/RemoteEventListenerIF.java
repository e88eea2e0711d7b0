package com.hp.jcore.eventserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Receives the events that an event server sends to a client.
 */
public interface RemoteEventListenerIF extends Remote
{
    public void processEvent(SEvent ev) throws RemoteException;
}
