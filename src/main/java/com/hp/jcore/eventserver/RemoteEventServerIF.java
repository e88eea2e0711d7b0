package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ServiceDescriptor;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote face of a server's event server.
 */
public interface RemoteEventServerIF extends Remote
{
    public void addListener(long clientId, String category, RemoteEventListenerIF listener) throws RemoteException;

    public void removeListener(String category, RemoteEventListenerIF listener) throws RemoteException;

    public void postEvent(SEvent ev) throws RemoteException;

    /**
     * Forwards the category's events whose ID passes the mask to the subscriber's server.
     */
    public boolean subscribe(String category, String subscriber, long mask, ServiceDescriptor sd) throws RemoteException;

    public void unsubscribe(String category, String subscriber, long mask, ServiceDescriptor sd) throws RemoteException;
}
