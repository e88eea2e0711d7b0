/*
 * Remote copy of java.io.InputStream's methods, so a caller in another JVM can read, skip, mark
 * and reset a stream held there, plus getReadBuffer, which returns a byte array.
 */
package com.hp.jcore.util;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote face of a RemoteInputStream.
 */
public interface RemoteInputStreamIF extends Remote
{
    public int available() throws RemoteException, IOException;

    public void close() throws RemoteException, IOException;

    public void mark(int readlimit) throws RemoteException;

    public boolean markSupported() throws RemoteException;

    public int read() throws RemoteException, IOException;

    /**
     * Through an RMI stub the buffer argument is serialized to the remote side, so this call does
     * not fill the caller's own array.
     */
    public int read(byte[] buffer) throws RemoteException, IOException;

    public int read(byte[] buffer, int start, int len) throws RemoteException, IOException;

    public byte[] getReadBuffer() throws RemoteException;

    public void reset() throws RemoteException, IOException;

    public long skip(long n) throws RemoteException, IOException;
}
