/*
 * Remote copy of java.io.OutputStream's write, flush and close, plus print and println of strings,
 * so a caller in another JVM can write to a stream held there.
 */
package com.hp.jcore.util;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote face of a RemoteOutputStream.
 */
public interface RemoteOutputStreamIF extends Remote
{
    public void close() throws RemoteException, IOException;

    public void flush() throws RemoteException, IOException;

    public void write(byte[] data) throws RemoteException, IOException;

    public void write(byte[] b, int off, int len) throws RemoteException, IOException;

    public void write(int b) throws RemoteException, IOException;

    public void print(String s) throws RemoteException;

    public void println(String s) throws RemoteException;
}
