package com.hp.jcore.framework;

import com.hp.jcore.logger.Tracer;
import com.hp.jcore.q.MulticastTransceiver;
import com.hp.jcore.q.ServiceFinder;
import com.hp.jcore.q.ServiceMonitorFilter;
import com.hp.jcore.q.ServiceResponder;
import com.hp.jcore.util.AgeoutListener;
import com.hp.jcore.util.AgingHashtable;
import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * The ServiceManager allows a number of capabilities for finding
 * providers on the network and managing the services.  
 */
public class ServiceManager  {
	/**
	 * Singleton instance.
	 */
	public static ServiceManager getInstance(){
		// Created eagerly in the static block once CFGFILE has been chosen, so this never returns
		// null.
		return instance;
	}

	/**
	 * Initiates a continuous discovery operation and returns a notifier registration token.
	 * @param sd a ServiceDescriptor describing the desired provder
	 * @param lsm callback interface that is invoked as matching services are seen
	 * @param interval the time in milleseconds between discovery requests.
	 * @return the callback ID that can be used to stop discovery.
	 */
	public int startContinuousDiscovery(ServiceDescriptor sd, ServiceMonitorFilter lsm, long interval){
		return m_finder.startContinuousDiscovery(sd, lsm, interval);
	}
	/**
	 * Terminates a continuous discovery operation
	 * @param notifierToken the notifier token returned after calling startContinuousDiscovery
	 */
	public void stopContinuousDiscovery(int notifierToken ){
		m_finder.stopContinuousDiscovery(notifierToken);
	}
	

	/**
	 * Performs a single discovery operation on the specified ServiceDescriptor.
	 * @param sd the ServiceDescriptor defining the desired server instance<br>
	 * @param maxServices integer defining the maximum number of servers to find within one discovery session
	 * @param maxWait the time in milleseconds to wait for matching servers
	 * @return Vector of matching LoginIF
	 */
	public Vector findServiceMatches(ServiceDescriptor sd, int maxServices, long maxWait){
		return m_finder.discoverAllServices( sd, maxServices, maxWait, m_defTries);
	}


	/**
	 * Performs a lookup using the default timeout on the given service descriptor.
	 * @param serviceDescriptor the ServiceDescriptor defining the desired server instance<br>
	 * @param lookupCacheable 	true if the service can be looked up in the cache and if a new
	 *                    		record of the server should be stored in the cache. False always
	 *							get a fresh record.
	 * @return the LoginIF of the given service descriptor; throws if no match was found
	 */
	public LoginIF lookupService(ServiceDescriptor serviceDescriptor, boolean lookupCacheable)
		throws ServiceManagerException {
		return lookupService(serviceDescriptor, m_defTimeout,lookupCacheable);
	}
	/**
	 * Performs a lookup on the given service descriptor, returning the first match found.
	 * @param serviceDescriptor the service descriptor that is used to make the match
	 * @param timeout the time in milliseconds before giving up on a specific discovery attempt
	 * @param lookupCacheable 	true if the ServiceManager should use the cached servers and also
	 *                     		cache the one if it is discovered.
	 * @return a LoginIF or throws an exception indicating why a lookup could not be made
	 */
	public LoginIF lookupService(ServiceDescriptor serviceDescriptor, long timeout, boolean lookupCacheable)
		throws ServiceManagerException {
			LoginIF serviceResult = null;

			Vector services = null;

			// first see if we have it in internal cache
			if (m_bCacheEnabled){
				if (lookupCacheable){
					// The cache is keyed by the descriptor passed in. A non-cacheable lookup
					// evicts any entry, and its fresh result is cached again below, so a
					// later cacheable lookup sees it.
					serviceResult = (LoginIF) m_loginCache.get(serviceDescriptor);
					if (serviceResult != null){
						return serviceResult;
					}
				} else {
					// remove any previous
					m_loginCache.remove(serviceDescriptor);
				}
			}


			// no in our localCache, perform a lookup

			services = m_finder.discoverAllServices(serviceDescriptor, 1, timeout, m_defTries);

			// A null result means discovery itself failed (UNABLE), while an empty Vector means
			// nothing answered (NOT_BOUND). Only one match is requested.
			if (services != null) {
				if (services.size() > 0){
					serviceResult = (LoginIF)services.elementAt(0);
					// add to internal cache
					if (m_bCacheEnabled){
						m_loginCache.put(serviceDescriptor, serviceResult);
					}
				}else{ // no exception and still didn't find anything, service not present
					throw new ServiceManagerException("Service not bound", ServiceManagerException.NOT_BOUND);
				}
			}else{ // exceptioned before we could do a lookup
				throw new ServiceManagerException("Unable to perform service lookup", ServiceManagerException.UNABLE);
			}
			return serviceResult;
	}
 	/**
	 * Flushes the internal LoginIF cache of objects.
	 * Note that this has no effect if the cache is not enabled.
	 */
	public void flushCache(){
		// The cache is null when ENABLE_CACHE is false, so flushing is then a no-op.
		if (m_loginCache != null){
			m_loginCache.clear();
		}
	}

	/**
	 * Registers the login object's service with the responder so that
	 * discoveries can find it.
	 *
	 * @param   login          Remote obj we want to register.
	 * @return  true if sucessful, false otherwise
	 */
	public boolean registerService(LoginIF login) {
		 ServiceDescriptor sd = null;
		 try {
			 sd = login.getServerProperties();
		 } catch (RemoteException re){
			 return false;
		 }
		 // removeService fetches the descriptor again, so removal depends on getServerProperties
		 // still returning a matching descriptor then.
		 m_responder.registerService(sd, login);
		 return true;
	 }

	/**
	 * Removes the registration of the login object from the SerivceManager so that no
	 * further discoveries will see this instance of the login object.
	 *
	 * @param   login          Remote obj we must remove.
	 * @return  true if sucessful, false otherwise
	 */
	public boolean removeService(LoginIF login) {
		 trace(4, "ServiceManager::removeService removing service");
		 if (m_responder == null) return false;
		 ServiceDescriptor sd = null;
		 try {
			 sd = login.getServerProperties();
	    } catch (RemoteException re){
			 return false;
		 }
		m_responder.removeService(sd);
		return true;
    }



	/**
	 * Returns the default RMI port to be used by a server application to open up the "main" RMI service.
	 * @param	cfgdb 	optional db whose RMI_PORT value takes precedence over the configured default
	 */
	static public int getSuggestedRemotePort(PropertyDB cfgdb) {

	if (cfgdb != null) {
		 // A RMI_PORT value in cfgdb wins. Otherwise the configured default applies, which is 0
		 // when the config file does not set it.
		 return cfgdb.getInteger(null, NAM_ROOT_RMI_PORT,
															instance.m_suggestedRemotePort);

	}

	return instance.m_suggestedRemotePort;
	}
	static public int getSuggestedRemotePort(){
	return instance.m_suggestedRemotePort;
	}



	/**
	 * Singleton.
	 */
	protected ServiceManager() {
		File cfgfile;
		cfgfile = new File(CFGFILE);
		// A missing or unreadable config file gives an empty db, so every default applies. That
		// means a 10000 ms timeout, 3 tries, port 0, and the cache enabled with a 2000000 ms
		// (about 33 minutes) ageout.
		if (! cfgfile.exists()) {
	m_db = new PropertyDB(KEY_ROOT);
		}	else {
	try {
		m_db = new PropertyDB(cfgfile);
	} // if we can't read the config file, create empty db
	catch (DBParseException dpe) { m_db = new PropertyDB(KEY_ROOT); }
	catch (IOException ie) { m_db = new PropertyDB(KEY_ROOT); }
		}


		m_bVerbose =
	m_db.getBoolean(null, NAM_ROOT_VERBOSE, false);

		m_defTimeout =
	m_db.getLong(null, NAM_ROOT_MAXWAIT, 10000);

		m_defTries =
	m_db.getInteger(null, NAM_ROOT_DEFTRIES, 3);

		m_suggestedRemotePort =
	m_db.getInteger(null, NAM_ROOT_RMI_PORT, 0);

	// Without VERBOSE there is no tracer, and trace and stackTrace do nothing.
	if (m_bVerbose) {
		m_tracer = Tracer.makeExclusiveTracer(
	m_db.getString(null, NAM_ROOT_TRACER_NAME, KEY_ROOT),
	m_db.getString(null, NAM_ROOT_TRACER_KEY, "Tracer"),
	m_db.getString(null, NAM_ROOT_TRACER_CAT, KEY_ROOT),
	m_db.getSubkeyDB("Loggers"));
		} else {
	m_tracer = null;
		}


		m_bCacheEnabled = m_db.getBoolean(null, NAM_ROOT_ENABLECACHE, true);
		if (m_bCacheEnabled){
			m_loginCache = new AgingHashtable(m_db.getLong(null, NAM_ROOT_AGEOUTTIME, DEF_AGEOUTTIME));
			// The listener only logs and returns true for every entry; it is attached only in
			// verbose mode.
			if (m_bVerbose) m_loginCache.addAgeoutListener(new LoginAgeoutListener());
		}

		m_dbQ =
	m_db.getSubkeyDB(KEY_Q);
		// The QDISCOVERY subkey is created if absent. The transceiver, finder and responder all
		// read the same sub-db.
		if (m_dbQ == null) {
	m_dbQ = new PropertyDB(KEY_Q);
	m_db.addSubkey(m_dbQ);
		}
		m_xceiver = new MulticastTransceiver(m_dbQ, m_tracer);

		// Note: the following "static" variables would probably be
	// best as "instance" variables, especially
	// if we develop a need for multiple ServiceManager's in one JVM.

		finderCount += 1;
		// The finder and responder share a single transceiver.
		m_finder = new ServiceFinder(m_xceiver, m_dbQ, m_tracer);

		responderCount += 1;
		m_responder = new ServiceResponder(m_xceiver, m_dbQ, m_tracer);

		trace(4,"Service Manager created!");
  	}



	private void trace(int traceLevel, String s) {
		if (m_tracer != null)
	m_tracer.trace(traceLevel, s);
    }

	private void stackTrace (int traceLevel, String s, Exception e)
    {
		if (m_tracer != null)
	m_tracer.stackTrace(traceLevel, s, e);
    }

	private class LoginAgeoutListener implements AgeoutListener{
		public boolean ageoutObject(Object key, Object element){
			trace(10, "Aging out reference to: "+key.toString());
			return true;
		}
	} // class LoginAgeoutListener

	// ------------------------------------------------------------
	// class variables
	// ------------------------------------------------------------

	private static final String KEY_ROOT	= "ServiceManager";
	private static final String KEY_Q	= "QDISCOVERY";
	private static final String NAM_ROOT_MAXWAIT	= "DEFAULT_TIMEOUT";
	private static final String NAM_ROOT_DEFTRIES	= "DEFAULT_NUMTRIES";
	private static final String NAM_ROOT_VERBOSE	= "VERBOSE";
	private static final String NAM_ROOT_AGEOUTTIME = "AgeoutTime";
	private static final String NAM_ROOT_ENABLECACHE = "ENABLE_CACHE";
	private static final String NAM_ROOT_RMI_PORT = "RMI_PORT";

	private static final String NAM_ROOT_TRACER_NAME =	"TRACERNAME";
	private static final String NAM_ROOT_TRACER_KEY =	"TRACERKEY";
	private static final String NAM_ROOT_TRACER_CAT =	"TRACERCAT";

	/**
	 * Set from the system property com.hp.jcore.SMConfig, otherwise ServiceManagerCfg.prp,
	 * resolved against the working directory.
	 */
	private static String CFGFILE;
	static {
	String configFile = System.getProperty("com.hp.jcore.SMConfig");
	if (configFile != null){
		CFGFILE = configFile;
	} else {
		CFGFILE = "ServiceManagerCfg.prp";
	}
	// Must follow the CFGFILE assignment, because the constructor reads it. finderCount and
	// responderCount have no initializer, so the increments made here are not reset afterwards.
	instance = new ServiceManager();  // instantiate once
	}
	private static final long DEF_AGEOUTTIME =
		2000000L;



/*****************************************************************************
 ********************** DATAMEMBERS ********************************************
 ****************************************************************************/

	private MulticastTransceiver m_xceiver = null;
    // Rec'r for sending Q-packets
	private ServiceFinder m_finder = null;
    // used to find servers in DO lookups
	public static volatile int finderCount;
    // test instrumentation
	private ServiceResponder m_responder = null;
    // used to field Q requests on behalf of JCore servers
	public static volatile int responderCount;
	// test instrumentation
	private Tracer m_tracer = null;

	private int m_suggestedRemotePort = 0;

	private boolean m_bCacheEnabled;
	private PropertyDB m_db;
	private PropertyDB m_dbQ;
	private boolean m_bVerbose;
	private long m_defTimeout;
	private int  m_defTries;
	private AgingHashtable m_loginCache; // holds LoginIF

	private static final ServiceManager instance;

}  // class
