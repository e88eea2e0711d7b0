/*
 * Exposes administration of one server framework over RMI: it stops the framework, reads and edits
 * its public properties and profile, loads and unloads components, and reloads the component
 * databases, passing nearly every call straight to the ServerFramework given at construction.
 * Construction exports the object on the suggested remote port and fixes the host address that
 * terminate later checks remote callers against. A shutdown request is obeyed only from this
 * process or from a caller whose host string matches that address.
 */
package com.hp.jcore.framework;

import com.hp.jcore.util.ProfileDictionary;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.util.Vector;

public class JCoreAdmin
    extends    JCoreUnicastRemoteObject
    implements AdminIF
{
    /**
     * Host address returned by the service descriptor; may be null, in which case isLocalCaller
     * rejects every remote caller.
     */
    private InetAddress         m_hostAddress;
    private ServerFramework     m_fw;

    public JCoreAdmin(ServerFramework fw)
        throws RemoteException
    {
        super(ServiceManager.getSuggestedRemotePort());
        m_fw         = fw;
        ServiceDescriptor psd = m_fw.getServiceDescriptor();
        // Must run before any terminate call, since isLocalCaller compares callers against the
        // address stored here.
        m_hostAddress = psd.setLocalHost();
        psd.defineDefaultPublicProperties();
    }

    public void terminate()
        throws RemoteException
    {
        String client;
        try {
            // Outside a remote call this throws ServerNotActiveException, which is how a call from
            // within this process is told apart from an RMI client.
            client = RemoteServer.getClientHost();
        } catch(ServerNotActiveException e) {
            client = null;              // called in this process
        }

        String peerDescription = m_fw.getServiceDescriptor().getServiceName();
        m_fw.log(3, peerDescription +" received terminate from "+(client == null ? "this process" : client));

        if(client!=null && !isLocalCaller(client))  {
            m_fw.log(4, "Invalid shutdown client: "
                     +"host="+m_hostAddress
                     +" client="+client);
            m_fw.log(8, "Ignoring shutdown request.");
        }
        else
            m_fw.terminate();
    }

    public ServiceDescriptor getServerProperties()
        throws RemoteException
    {
        return m_fw.getServiceDescriptor();
    }

    public void addPersistentPublicProperty(String name, String value)
        throws RemoteException
    {
        m_fw.addPersistentPublicProperty(name, value);
    }

    public void removePersistentPublicProperty(String name)
        throws RemoteException
    {
        m_fw.removePersistentPublicProperty(name);
    }

    public ProfileDictionary getServerConfigProperties()
        throws RemoteException
    {
        return m_fw.getProfile();
    }

    public boolean loadComponent(ComponentInfo ci)
        throws RemoteException
    {
        return m_fw.loadComponent(ci);
    }

    public boolean unloadComponent(ComponentInfo ci)
        throws RemoteException
    {
        return m_fw.unloadComponent(ci);
    }

    public void reloadAccessList() throws RemoteException
    {
    }

    public void reloadComponentDB() throws RemoteException
    {
        m_fw.processDB();
    }

    public void reloadServerComponentDB() throws RemoteException
    {
        // Client access is turned off for the whole swap: components are unloaded, the server
        // component database is reread, then components are loaded and started again before access
        // is restored, so clients never see a half-loaded set.
        m_fw.disableClientAccess(true);
        ServerComponentMgr smgr = m_fw.getComponentMgr();
        smgr.unloadComponents();
        m_fw.reloadServerComponentsDB();
        // A no-op monitor is passed because this reload runs without a client to report progress
        // to.
        smgr.loadComponents(null, new CFMonitorAdapter());
        smgr.startComponents();
        m_fw.enableClientAccess();
    }

    // With no known host address, no caller is taken for local.
    public boolean isLocalCaller(String client)
    {
        // The caller string must equal the textual IP address or the host name exactly; no name
        // resolution is done here.
        return m_hostAddress!=null
            && (client.equals(m_hostAddress.getHostAddress())
                || client.equals(m_hostAddress.getHostName()));
    }

    ////////////////////////////////////////////////////////////////
    // ** CFMonitorAdapter **
    ////////////////////////////////////////////////////////////////
    class CFMonitorAdapter implements ClientFrameworkMonitor
    {
        public void foundMatchingService() {}
        public void loginComplete(int auth) {}
        public void outOfDateComponents(Vector miniDBs) {}
        public void componentDownloaded(ComponentInfo ci, boolean success) {}
        public void componentsUpToDate(Vector ciVec) {}
        public void componentLoaded(ComponentInfo ci, boolean status) {}
        public void componentStarted(ComponentInfo ci, boolean status) {}
        public void componentShutdown(ComponentInfo ci) {}
    }

}
