/*
 * Wraps UnicastRemoteObject so framework remote objects are exported on a chosen port. The
 * no-argument constructor exports on the port ServiceManager suggests instead of an anonymous one;
 * the other constructors and the static methods pass their arguments straight to the matching
 * UnicastRemoteObject calls.
 */
package com.hp.jcore.framework;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

public class JCoreUnicastRemoteObject extends UnicastRemoteObject
{
    /**
     * Fixed serial version so serialized instances stay compatible across builds.
     */
    final static long serialVersionUID = 7303977766421509258L;

    public JCoreUnicastRemoteObject()
        throws RemoteException
    {
        // Exporting happens in this super call, so a subclass is already reachable over RMI before
        // its own constructor body runs.
        super(ServiceManager.getSuggestedRemotePort());
    }

    public JCoreUnicastRemoteObject(int port)
        throws RemoteException
    {
        super(port);
    }

    public JCoreUnicastRemoteObject(int port,
                                    RMIClientSocketFactory csf,
                                    RMIServerSocketFactory ssf)
        throws RemoteException
    {
        super(port, csf, ssf);
    }

    public static Remote exportObject(Remote obj, int port)
        throws RemoteException
    {
        return UnicastRemoteObject.exportObject(obj, port);
    }

    public static Remote exportObject(Remote obj,
                                      int port,
                                      RMIClientSocketFactory csf,
                                      RMIServerSocketFactory ssf)
        throws RemoteException
    {
        return UnicastRemoteObject.exportObject(obj, port, csf, ssf);
    }

    public static boolean unexportObject(Remote obj, boolean force)
        throws NoSuchObjectException
    {
        return UnicastRemoteObject.unexportObject(obj, force);
    }

}
