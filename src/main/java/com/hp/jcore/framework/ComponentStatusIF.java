/*
 * Lets a server component report its status, with or without detail, and a suggested timeout.
 */
package com.hp.jcore.framework;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The status a server component reports.
 */
public interface ComponentStatusIF extends Remote
{
    public StatusContainer getComponentStatus(boolean detail) throws RemoteException;

    public long getSuggestedTimeout() throws RemoteException;
}
