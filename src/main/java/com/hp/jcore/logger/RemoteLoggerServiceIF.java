/*
 * Remote logger service on which a client, identified by its ID, creates and releases named
 * reflectors that write to the server's log. It can also release all of one client's resources,
 * every client's resources, or reload its properties.
 */
package com.hp.jcore.logger;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote face of the server's logger service.
 */
public interface RemoteLoggerServiceIF extends Remote
{
    public RemoteLoggerIF createReflector(long clientID, String propertyKey, String loggerName) throws RemoteException;

    public void releaseReflector(long clientID, String loggerName) throws RemoteException;

    public void releaseClientResources(long clientID) throws RemoteException;

    public void releaseAllClientResources() throws RemoteException;

    public void reloadProperties() throws RemoteException;
}
