package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.PropertyDB;
import com.hp.jcore.util.Timer;
import com.hp.jcore.util.TimerListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventObject;
import java.util.Vector;

/**This class manages an individual client for one Server instance.
   There is a different ClientInstance for each remote client accessing the
   server.
   All interface methods implemented here enable access by clients.
*/
public class ClientInstance extends JCoreUnicastRemoteObject implements FrameworkIF
{
    private String                  m_IP;                   // Client's IP address
    private Login                   m_login;                // Deafult login instance, for session
    private int                     m_lease;                // Current Client lease
    private ServerComponentMgr      m_mgr;                  // Instance of Server Componentmanager
    private LocalEventServer        m_evSvr;                // Instance of event server
    private long                    m_id;                   // This client's ID
    private Timer                   m_timer;                // Timer for lease expiration
    private GCRunner                m_gcRunner;             // Garbage collection process


    /**Constructor for new ClientInstances.
       @param pLogin The login factory for this client
       @param pID   The ID for this client
       @param pLease The client's lease period, used for the lease expiration timer
       @param pIP    The client's IP address
       @param pGCRunner The object that performs the Garbage Collection on behalf of the client instances.
       @param pMgr    The ServerComponentMgr for this instance
    */
    public ClientInstance(Login pLogin,
                          long pID,
                          int pLease,
                          String pIP,
                          GCRunner pGCRunner,
                          ServerComponentMgr pMgr) throws RemoteException
    {
        super(ServiceManager.getSuggestedRemotePort());

        pMgr.log(5, "New ClientInstance created: ID="+pID+" IP="+pIP+" Lease="+pLease);
        m_IP=pIP;                       //IP name of the Client
        m_login=pLogin;                 //Client common login session data
        m_mgr=pMgr;                     //Pointer to top level ComponentMgr
        m_id=pID;                       //Current Client ID for this Client Instance
        m_lease=pLease;                 //Time client has to renew lease    
        m_evSvr=(LocalEventServer)m_mgr.getInterface("EVENT_SERVER");   //Event server     
        m_timer=new Timer(m_lease,                                      //start timer
                          new ClientTimerListener(this));               
	    m_gcRunner=pGCRunner;
    }
    

    /**Returns the interface with the specified name.
       Returns instance of requested remote RMI remote interface
       @param pIntfName Name of the interface to return
       @return Remote interface
    */
    public Remote getServerInterface(String pIntfName)throws RemoteException
    {
       return m_mgr.getServerInterface(pIntfName);
    }

    /**Returns the Vector of String interface names.
       This method simply returns the list of interfaces that the ClientInstance can provide to the current
       client instance.
       @return The Vector of String interface names
    */
    public Vector listServerInterfaces() throws RemoteException
    {
       return m_mgr.listServerInterfaces();
    }

    /**Returns the client ID.
       This method simply returns the current client ID.
       @return The ID for this client
    */
    public long getClientID() throws RemoteException
    {
       return m_id;
    }

    /**Returns the client IP.
       This method simply returns the client IP address.
       @return The IP for this client
    */
    public String getClientIP()
    {
       return m_IP;
    }


    /**Renews the client lease.
       This resets the lease expiration timer. If the client does not renew before the
       lease expires, the client is treated as dead and its remote listeners are removed.
    */                          
    public boolean renewLease() throws RemoteException
    {
        if (m_timer == null)            // logged off
            return false;
        m_timer.reset();
        return true;
    }

    /**Returns the version vector for the client components.
       This simply returns the components and their versions of the current
       configuration, as provided by the ServerComponentMgr.

       @return The component version vector specifying the configuration
    */
    public ComponentVersion getClientComponentsVersion()
    {
        return m_mgr.getClientComponentsVersion();
    }


    /**Finds and returns a vector of string component names.
       This particular method uses the PropertyDB provided by the client
       to determine the versions of its components.
       @param pClientComponentVersionInfo The PropertyDB returned by a client instance reflecting its current config.
       @param pGroup The active component group desired for the client.
       @return Vector of string names of components requiring updates in the active group
    */
    public Vector getOutdatedComponentList(PropertyDB pClientComponentVersionInfo, String pGroup)
    {
        return m_mgr.getOutdatedComponentList(pClientComponentVersionInfo, pGroup);
    }


    /**Finds and returns a vector of string component names.
       This particular method uses the client provided ComponentVersion
       that provides the configuration and an implicit version for the same.
       @param pClientComponentVersionInfo The ComponentVersion provided by a client instance reflecting its current config.
       @param pGroup The active component group desired for the client.
       @return Vector of string names of components requiring updates in the active group
    */
    public Vector getOutdatedComponentList(ComponentVersion pClientComponentVersionInfo, String pGroup)
    {
        return m_mgr.getOutdatedComponentList(pClientComponentVersionInfo, pGroup);
    }

    /**Returns content of client-requested file.
       This method returns the binary content of a file inside the folder of the server's component DB.
       @param pPath The path fragment of the file
       @param pFileName The name of the file to transfer
       @return byte array containing file content, or null if the file is outside that folder or cannot be read
    */
    public byte[] getFile(String pPath, String pFileName)
    {
        File f=new File(pPath, pFileName);
        FileInputStream fileIn;
        
        try
        {
            File folder=((ServerFramework)m_mgr.getFramework()).getComponentDBFolder();
            if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath()+File.separator))
                return null;
            fileIn=new FileInputStream(f);            
        }
        catch (IOException e)
        {
            return null;
        }
            
        BufferedInputStream buffin=new BufferedInputStream(fileIn);
        ByteArrayOutputStream byteout=new ByteArrayOutputStream();
        int tmp;
        try
        {
            tmp = buffin.read();    
            while(tmp != -1)
            {
                byteout.write(tmp);
                tmp = buffin.read();
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            try { buffin.close(); } catch (IOException e) { }
        }
        return byteout.toByteArray();
    }
    

    /**Returns an instance of the Admin interface.
       This Admin interface is used for further administration of this client instance, or previous/currently logged in instances.
       @return The Admin interface provided by the login instance.
    */
    public AdminIF getAdminInterface() throws RemoteException
    {
        return m_login.getAdminInterface();
    }


    /**Removes the client.
       This method stops the lease timer and logs the ClientInstance off.
    */
    public synchronized void logOff() throws RemoteException
    {
        m_mgr.log(3, "Client logging off. Client: "+m_id+" at "+m_IP);
        if (m_login == null)            // logged off already
            return;

	    if (m_timer != null) 
		{
            m_timer.reset();
		    m_timer.stop();
		}
		m_timer=null;
        m_login.logOff(this);
        m_login=null;

	    if ((Boolean.getBoolean("com.hp.jcore.framework.ClientInstance.gcOnLogOff")))
        {
		    // Request a GC when enabled by system property
		    m_gcRunner.postGCRequest(this);
        }
	}

    /**Stops the lease timer without logging off, for a server that shuts down.
    */
    synchronized void stopLeaseTimer()
    {
        if (m_timer != null)
            m_timer.stop();
    }

    /**This class implements TimerListener.
        It is instantiated in the constructor for each instance of ClientInstance.
    */
    class ClientTimerListener implements TimerListener
    {
        private ClientInstance m_client;
        public ClientTimerListener (ClientInstance pClient)
        {
            m_client=pClient;
        }

        public void timerFired(EventObject e)
        {
            m_evSvr.removeAllRemoteListenersForClient(m_id); //Removes the remote listeners, so client doesn't get told
            m_evSvr.postEvent(new SEvent("Framework", 16L, m_client));   //CLIENTDEAD event
            m_mgr.log(5, "Client "+m_id+" not responding. Removed all RemoteEventListeners for client. Posted CLIENTDEAD event.");
            m_login.clientDied(m_client);   //let login know this guy's dead
            m_client=null;
        }
    }
}
