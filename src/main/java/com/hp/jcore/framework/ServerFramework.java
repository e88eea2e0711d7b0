package com.hp.jcore.framework;

import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class can be used to start up and configure a JCore server.
 */
public class ServerFramework extends JCoreFramework {
	
    /**
	 * Constructor for ServerFramework
	 * @param sd ServiceDescriptor that describes the service instance created.
	 * @param waitForExit if true then this constructor starts the server framework, but does
	 *        not return until the server has been told to terminate.
     *
	 * @exception IOException     on error reading the component db
	 * @exception DBParseException on error parsing property
	 */
	public ServerFramework(ServiceDescriptor sd, boolean waitForExit) throws IOException, DBParseException {
		super(sd);
		// m_sd is built from sd and receives every later property change, but the component db
		// name at line 56 is still read from sd. A COMPONENT_DB entry in the persistent file
		// therefore never changes which db is loaded.
		m_sd = new ServiceDescriptor(sd);
		removeNonTargetProperties(m_sd);

		try {
			// A missing persistent-property file is normal: m_ppp stays null until
			// addPersistentPublicProperty creates one. Any other IOException from reading it
			// propagates out of the constructor.
			m_ppp = new ProfileDictionary(PERSISTENT_PROPERTY_FILE);
		} catch (java.io.FileNotFoundException e) {
			log(5, "ServerFramework:: No persistent properties file.");
			m_ppp = null;
		}

		if (m_ppp != null) {
			// Persistent values are merged after removeNonTargetProperties, so they are not
			// filtered and they override same-named keys from sd. Keys whose value is null are
			// skipped.
			for (Enumeration e = m_ppp.keys(); e.hasMoreElements(); ) {
				String key = (String)e.nextElement();
				String value = m_ppp.getStringValue(key);
				if (value != null) {
					log(5,
						"ServerFramework:: Adding property to service descriptor: "+key+"="+value);
					m_sd.setStringValue(key, value);
				}
			}
		}

		log(5, "ServerFramework:: Getting ServiceManager...");
        ServiceManager sm = ServiceManager.getInstance();

		log(5, "ServerFramework:: Getting name of component db...");
		String dbName = sd.getStringValue(SVRCOMP_DB);
		if (dbName == null) {
			log(4,
				"ServerFramework::constructor missing " + SVRCOMP_DB + " property");
			throw new IOException("missing " + SVRCOMP_DB + " property");
		}

		m_dbFile = new File(dbName);
		m_compDB = new PropertyDB(m_dbFile);
		m_CompMgr = new ServerComponentMgr(this, m_compDB);

		try {
			log(5, "ServerFramework:: Creating Login object...");
			m_login = new Login(this);
			log(5, "ServerFramework:: Creating JCoreAdmin object...");
			m_admin = new JCoreAdmin(this);
			log(5, "ServerFramework:: Loading Components...");
			// Components are loaded and started, and the login is told so, before registerService.
			// A service that discovery can find therefore already has its components running.
			m_CompMgr.loadComponents(null, new ClientFrameworkMonitorAdapter());
			log(5, "ServerFramework:: Starting Components...");
			m_CompMgr.startComponents();
			// Tell the login object that all components are loaded
			m_login.allComponentsLoaded();
			// Register with the ServiceManager so clients can discover this service
			if (!sm.registerService(m_login)){			
				// A failed registration exits the JVM with status 2. A RemoteException during
				// startup exits with status 1.
				System.err.println("ServerFramework:: Unable to register service. Exiting (2).");
				log(1, "Unable to register service. Exiting (2).");
				System.exit(2);
			}
			log(5, "ServerFramework:: Saving component db...");
			saveComponentDB();

			log(8, getServiceDescriptor().getServiceName()+" Server Framework ready...");
			if (waitForExit) {
				log(5, "ServerFramework:: Waiting for terminate...");
				// Blocks the constructor until terminate(int) notifies this object, which only
				// happens if the terminate listeners agree.
				waitForTerminate();
			}
		} catch (RemoteException re) {
			re.printStackTrace();
			System.err.println("ServerFramework:: " + "RemoteException while starting. Exiting (1).");
			logStackTrace(re);
			log(1, "RemoteException starting ServerFramework. Exiting (1).");
			System.exit(1);
		}
    }

	/**
	 * Asks the admin object whether the given caller is local.
	 * @param serverHost the caller's host.
	 * @return true if the caller is local.
	 */
	public boolean isLocalCaller(String serverHost){
		return m_admin.isLocalCaller(serverHost);
	}
	
	/**
	 * Return the number of this instance's clients
	 */
	 public int getNumCurrentClients(){
	 	return m_login.getNumCurrentClients();
	 }
	 
	 /**
	 * Return the number of this instance's remote clients
	 */
	 public int getNumCurrentRemoteClients(){
	 	return m_login.getNumCurrentRemoteClients(m_admin);
	 }


    /** 
     * Rereads the component database and has the component manager process it.  <p>
     * This might be used if the user has manually edited the
     * server configuration to cause the loader to start using 
     * changes.
     */
    public void processDB ()
    {
	try {
	    m_compDB = new PropertyDB (m_dbFile);
	    m_CompMgr.processDB(m_compDB);
	}
	catch (Exception e) { e.printStackTrace(); }
    }

    /** 
     * Rereads the component database and has the component manager process
     * its server components.  <p>
     * This might be used if the user has manually edited the
     * server configuration to cause the loader to start using 
     * changes.
     */
    public void reloadServerComponentsDB ()
    {
	try {
	    m_compDB = new PropertyDB (m_dbFile);
	    m_CompMgr.processServerDB(m_compDB);
	}
	catch (Exception e) { e.printStackTrace(); }
    }

	/**
	 * Returns the current service descriptor for the service managed by this ServerFramework instance
	 * @return Service descriptor that describes the running framework.
	 */
	public ServiceDescriptor getServiceDescriptor(){
		return  m_sd;
	}

	/**
	 * In a running framework add a key/value pair to the public properties
	 * @param key Name of property being sent
	 * @param value String value associated with property.
	 */
	public void addPublicProperty(String key, String value){
		m_sd.setStringValue(key,value);
	}
	/**
	 * In a running framework, add a key/value pair to the public properties
	 * and store it in the persistent properties file.
	 * @param key Name of property being sent
	 * @param value String value associated with property.
	 */
	public void addPersistentPublicProperty(String key, String value)
		throws RemoteException {
		// The first persistent property creates an empty dictionary when no file existed at
		// startup.
		if (m_ppp == null)
			m_ppp = new ProfileDictionary();

		m_ppp.setStringValue(key, value);

		// A failed store is ignored. The property still goes into m_sd, so it is public for this
		// run but may be missing after a restart.
		try {
			m_ppp.store(PERSISTENT_PROPERTY_FILE);
		} catch (java.io.IOException ie) { }

		addPublicProperty(key, value);
	}
	/**
	 * In a running framework, removes a key/value pair from the public properties
	 * This 'un-defines' a property that previously existed.
	 * @param key the name of the property that must be undefined.
	 */
	public void removePersistentPublicProperty(String key)
		throws RemoteException {
		// The key is removed from m_sd even when there is no persistent dictionary.
		m_sd.removeKey(key);

		if (m_ppp == null)
			return;

		m_ppp.removeKey(key);

		try {
			m_ppp.store(PERSISTENT_PROPERTY_FILE);
		} catch (java.io.IOException ie) { }
	}

	/**
	* Returns the admin object of this server.
	* @return JCoreAdmin object that handles administration activity for the server process.
    */
     public AdminIF getAdminInterface() {
     	return m_admin;
     }

	/**
	 * Returns a component mgr used to store component information for this ServerFramework.
	 */
	public ServerComponentMgr getComponentMgr(){
		return m_CompMgr;
	}

    /**
     * Disable client logins.
     */ 
    public int disableClientAccess (boolean bMasterLock)
    {
	return m_login.disableClientAccess (bMasterLock);
    }

    /**
     * Enable client logins.
     */ 
    public void enableClientAccess ()
    {
	m_login.enableClientAccess();
    } 
    /**
     * Save the state of the component database.
     * This is needed since our component
     * database is in server memory and will only be flushed
     * to file when we want it to be.  (On server shutdown, and with
     * this method.)
     */
    public void saveComponentDB () throws java.io.IOException
    {
	if (m_compDB != null) {
	    // The db is written only when it reports changes. After terminate(int) has cleared
	    // m_compDB, this does nothing.
	    if (m_compDB.isDirty(true))
		m_compDB.store(true);
	}
    }

	/**
	 * The mode code goes to the terminate listeners: restart uses 1 and a plain terminate uses 0.
	 */
	public void restartFramework(){
		terminate(1);
	}
	/**
	 * Shutdown the services in the framework.
	 */
	public synchronized void terminate(){
		terminate(0);
	}

	public void waitForTerminate(){
        synchronized (this) {
			try {
				// terminate(int) sets m_terminated and notifies. Both calls hold this object's
				// monitor, so a terminate that came first is not missed.
				while (!m_terminated)
					this.wait();
			}
			catch (Exception e) { System.err.println(e); }				
		}
		// Nap to allow the rest of the callbacks to complete.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e){
			// not much to do but press on to the finishing up i guess.
		}
	}
	
	/**
	 * @return the folder of the component db: clients get files from inside it only.
	 */
	File getComponentDBFolder(){
		return m_dbFile.getAbsoluteFile().getParentFile();
	}

	boolean loadComponent(ComponentInfo ci){
		return m_CompMgr.loadComponentOnDemand(ci);
	}
	
	boolean unloadComponent(ComponentInfo ci){
		return m_CompMgr.unloadComponentOnDemand(ci);
	}
	
	/**
	 * Shuts down the framework if the terminate listeners agree.
	 */
	public synchronized void terminate(int modeCode){
		// modeCode gets sent to listeners so that they know what sort of shutdown is happening.
		if ( callTerminateListeners(modeCode)){
			// Deregistration comes first, so discovery stops returning this login before its
			// components and the login shut down.
			ServiceManager sm = ServiceManager.getInstance();
			sm.removeService(m_login);
			m_CompMgr.shutdown();
			m_login.shutdown();
			// Wakes the thread in waitForTerminate. That thread then sleeps one second before
			// returning, letting remaining callbacks finish.
			m_terminated = true;
			notify();
			try {
				saveComponentDB();
			} catch (java.io.IOException e) { } // ignore
			// Cleared after the final save, so later saveComponentDB calls do nothing.
			m_compDB = null;
			m_dbFile = null;
		}
	}


 	/**
	 * Empty monitor passed to the component manager when components
	 * are loaded to this instance of the ServerFramework.
	 */
	class ClientFrameworkMonitorAdapter implements ClientFrameworkMonitor {
		public void foundMatchingService(){}
		public void loginComplete(int success){}
		public void outOfDateComponents(Vector v){}
		public void componentDownloaded(ComponentInfo ci, boolean completed){}
		public void componentsUpToDate(Vector v){}
		public void componentLoaded(ComponentInfo ci, boolean completed){}
		public void componentStarted(ComponentInfo ci, boolean completed){}
		public void componentShutdown(ComponentInfo ci){}
	} // ClientFrameworkMonitorAdapter
	


	private Login m_login;
	private JCoreAdmin m_admin;
	private ServerComponentMgr m_CompMgr;
	private Process m_registry;
	private PropertyDB m_compDB;
	private File m_dbFile;
	private boolean m_terminated;

	private ServiceDescriptor m_sd;
	private ProfileDictionary m_ppp;
	
	private static final String SVRCOMP_DB = "COMPONENT_DB";
	private static final String SERVICE_NAME = "SERVICE_NAME";
	private static final String DEF_SERVICE = "JCoreServer";
	private static final String VERBOSE = "VERBOSE";

	private static final String PERSISTENT_PROPERTY_FILE = "PerProp.txt";

}// class
