package com.hp.jcore.logger;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A reflector on the server that writes a client's entries to the server's log.
 */
public interface RemoteLoggerIF extends Remote
{
    public void log(LogEntry le) throws RemoteException;
}
