/*
 * Accepts client logins for a server framework. login refuses callers until allComponentsLoaded
 * has been called, and while access is disabled. It checks the caller's host and pass phrase
 * against the profile, then creates and records a ClientInstance with the next ID. Logoff and
 * lease expiry remove the instance through clientDied; shutdown stops every lease timer, unexports
 * each client and then this object. The client list, the ID counter and both flags are guarded by
 * this object's lock.
 */
package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.ProfileDictionary;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The login of a ServerFramework: the object that discovery hands to clients. Each login that
 * passes authentication gets its own ClientInstance.
 */
public class Login extends JCoreUnicastRemoteObject implements LoginIF
{
    private ServerFramework m_fw;
    private Vector          m_clients = new Vector();      // the ClientInstances logged in
    /**
     * One runner shared by every ClientInstance; it is stopped only in shutdown.
     */
    private GCRunner        m_gcRunner = new GCRunner();
    /**
     * Pre-incremented under the lock, so the first login gets ID 1, the second 2, and no two
     * logins share one.
     */
    private long            m_nextID = 0;
    /**
     * Starts false, so every login is refused until the framework calls allComponentsLoaded.
     */
    private boolean         m_componentsLoaded = false;
    private boolean         m_accessDisabled = false;

    public Login(ServerFramework fw) throws RemoteException
    {
        super(ServiceManager.getSuggestedRemotePort());
        m_fw = fw;
    }

    public FrameworkIF login(int lease, byte[] passPhrase) throws RemoteException
    {
        String clientHost;
        try {
            // Host of the RMI caller; a direct call from within this JVM throws
            // ServerNotActiveException and is treated as coming from the local host.
            clientHost = RemoteServer.getClientHost();
        } catch (ServerNotActiveException e) {
            clientHost = JCoreFramework.getLocalHostName();
        }
        synchronized (this) {
            if (!m_componentsLoaded || m_accessDisabled) {
                m_fw.log(5, "Login refused, server locked: " + clientHost);
                throw new JCoreLoginException(JCoreLoginException.SERVER_LOCKED);
            }
        }
        // Runs outside the lock, so reading the clients file or resolving a host name does not
        // block other synchronized calls.
        if (!authenticate(clientHost, passPhrase)) {
            m_fw.log(5, "Login refused, unauthorized: " + clientHost);
            throw new JCoreLoginException(JCoreLoginException.UNAUTHORIZED);
        }
        ClientInstance client;
        synchronized (this) {
            client = new ClientInstance(this, ++m_nextID, lease, clientHost, m_gcRunner, m_fw.getComponentMgr());
            m_clients.addElement(client);
        }
        return client;
    }

    public ServiceDescriptor getServerProperties() throws RemoteException
    {
        return m_fw.getServiceDescriptor();
    }

    public AdminIF getAdminInterface()
    {
        return m_fw.getAdminInterface();
    }

    public synchronized void allComponentsLoaded()
    {
        m_componentsLoaded = true;
    }

    /**
     * Locks logins out.
     * @return the number of clients still logged in
     */
    public synchronized int disableClientAccess(boolean bMasterLock)
    {
        m_accessDisabled = true;
        // Clients already logged in stay connected; only new logins are refused.
        return m_clients.size();
    }

    public synchronized void enableClientAccess()
    {
        m_accessDisabled = false;
    }

    public synchronized int getNumCurrentClients()
    {
        return m_clients.size();
    }

    /**
     * @return the number of clients whose host the admin does not take for local
     */
    public synchronized int getNumCurrentRemoteClients(JCoreAdmin admin)
    {
        int n = 0;
        for (Enumeration e = m_clients.elements(); e.hasMoreElements(); ) {
            if (!admin.isLocalCaller(((ClientInstance)e.nextElement()).getClientIP()))
                n++;
        }
        return n;
    }

    void logOff(ClientInstance client) throws RemoteException
    {
        // The client leaves the list before the logoff event is posted, so a listener calling
        // getNumCurrentClients no longer counts it.
        clientDied(client);
        // No event is posted when no EVENT_SERVER component is loaded.
        LocalEventServer evSvr = (LocalEventServer)m_fw.getComponentMgr().getInterface("EVENT_SERVER");
        if (evSvr != null)
            evSvr.postEvent(new SEvent("Framework", 8L, client));
    }

    synchronized void clientDied(ClientInstance client)
    {
        m_clients.removeElement(client);
    }

    public void shutdown()
    {
        // The lease timers are stopped before this lock is taken: a timer that fires holds its
        // own lock while it calls clientDied.
        Object[] clients = m_clients.toArray();
        for (int i = 0; i < clients.length; i++)
            ((ClientInstance)clients[i]).stopLeaseTimer();
        synchronized (this) {
            // A concurrent logOff blocks on this lock inside clientDied, and the lease timers are
            // already stopped, so the list cannot change during this walk.
            for (Enumeration e = m_clients.elements(); e.hasMoreElements(); ) {
                try {
                    // The true flag unexports even while calls are in progress; a client that is
                    // already unexported is ignored.
                    unexportObject((ClientInstance)e.nextElement(), true);
                } catch (java.rmi.NoSuchObjectException ex) { }
            }
            m_clients.removeAllElements();
            m_gcRunner.stop();
            try {
                unexportObject(this, true);
            } catch (java.rmi.NoSuchObjectException ex) { }
        }
    }

    /*
     * AUTHENTICATION and AUTHORIZED_CLIENTS come from the profile the server was started with.
     * The clients file is read at each login, so an edit takes effect at once.
     */
    private boolean authenticate(String clientHost, byte[] passPhrase)
    {
        ProfileDictionary profile = m_fw.getProfile();
        // With no AUTHENTICATION entry the default AUTH_NONE admits every caller without reading
        // any file.
        int auth = profile.getIntValue(ServiceDescriptor.AUTHENTICATION, ServiceDescriptor.AUTH_NONE);
        if (auth == ServiceDescriptor.AUTH_NONE)
            return true;
        String fileName = profile.getStringValue("AUTHORIZED_CLIENTS");
        ProfileDictionary clients;
        try {
            clients = new ProfileDictionary(fileName == null ? "" : fileName);
        } catch (FileNotFoundException e) {
            // A clients file that cannot be found refuses every authenticated login.
            m_fw.log(5, "Login:: no authorized clients file: " + fileName);
            return false;
        }
        // The host is looked up first as given, then by the name it resolves to; for example, a
        // caller seen as an IP address still matches an entry keyed by its host name.
        String password = clients.getStringValue(clientHost);
        if (password == null) {
            try {
                password = clients.getStringValue(InetAddress.getByName(clientHost).getHostName());
            } catch (java.net.UnknownHostException e) { }
        }
        if (password == null)
            return false;
        // AUTH_IPONLY needs only a listed host; any other mode also needs a matching pass phrase.
        if (auth == ServiceDescriptor.AUTH_IPONLY)
            return true;
        // The stored password is digested with the same function the client uses and the digests
        // are compared byte by byte; a null pass phrase fails.
        return passPhrase != null
            && Arrays.equals(passPhrase, Negotiator.createEncryptedPassPhrase(password));
    }
}
