/*
 * The per-client remote session that a login returns. It hands out server component interfaces,
 * the client's ID and lease renewal. It gives the client component version, outdated-component
 * lists per group and component file downloads. It also gives the admin interface and logoff.
 */
package com.hp.jcore.framework;

import com.hp.jcore.util.PropertyDB;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * What a logged-in client calls on the server.
 */
public interface FrameworkIF extends Remote
{
    public Remote getServerInterface(String name) throws RemoteException;

    public Vector listServerInterfaces() throws RemoteException;

    public long getClientID() throws RemoteException;

    public boolean renewLease() throws RemoteException;

    public ComponentVersion getClientComponentsVersion() throws RemoteException;

    public Vector getOutdatedComponentList(PropertyDB clientDB, String group) throws RemoteException;

    public Vector getOutdatedComponentList(ComponentVersion version, String group) throws RemoteException;

    public byte[] getFile(String path, String fileName) throws RemoteException;

    public AdminIF getAdminInterface() throws RemoteException;

    public void logOff() throws RemoteException;
}
