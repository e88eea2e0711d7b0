/*
 * Remote administration of a running server. It covers stopping it, reading its descriptor and
 * configuration, and editing persistent public properties. It also loads or unloads single
 * components and rereads the access list and the component databases.
 */
package com.hp.jcore.framework;

import com.hp.jcore.util.ProfileDictionary;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Administration of a running server.
 */
public interface AdminIF extends Remote
{
    public void terminate() throws RemoteException;

    public ServiceDescriptor getServerProperties() throws RemoteException;

    public void addPersistentPublicProperty(String name, String value) throws RemoteException;

    public void removePersistentPublicProperty(String name) throws RemoteException;

    public ProfileDictionary getServerConfigProperties() throws RemoteException;

    public boolean loadComponent(ComponentInfo ci) throws RemoteException;

    public boolean unloadComponent(ComponentInfo ci) throws RemoteException;

    public void reloadAccessList() throws RemoteException;

    public void reloadComponentDB() throws RemoteException;

    public void reloadServerComponentDB() throws RemoteException;
}
