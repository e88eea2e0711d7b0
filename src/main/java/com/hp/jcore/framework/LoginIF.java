package com.hp.jcore.framework;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote face a server registers for discovery; clients log in through it.
 */
public interface LoginIF extends Remote
{
    /**
     * @param lease the client's lease in milliseconds
     * @param passPhrase the encrypted pass phrase (see Negotiator)
     * @return the client's own FrameworkIF
     */
    public FrameworkIF login(int lease, byte[] passPhrase) throws RemoteException;

    public ServiceDescriptor getServerProperties() throws RemoteException;
}
