/*
 * Builds the logging component: it reads the logger property file, creates the local logger
 * service and, unless disabled, the RMI remote logger service on top of it. An inner listener on
 * the event server's "Framework" channel releases a client's remote reflectors when a client event
 * arrives. shutdown undoes this in reverse: it detaches the listener, releases every remaining
 * reflector, then shuts down the local service.
 */
package com.hp.jcore.logger;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientInstance;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.ServerComponent;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public class ServerLoggerService extends ServerComponent {

	//	constants
	public static final String NAME				= "TRACING_SERVER_COMPONENT";
	private static final String LOGGERS			= "Loggers.prp";
	private static final String LOGGERFILE		= "LOGGER_FILE";
		
	//	logger stuff
	private RemoteLoggerService m_remote;
	private LocalLoggerService	m_local;
	
	//	event server resources
	private LocalEventServer	m_evSvr;
	/**
	 * Kept so that shutdown can remove the same listener instance it registered.
	 */
	private FrameworkAdapter	m_FAdapter;
	
	//---------------------------------------------------------------------------------------------
	//	inner classes
	//---------------------------------------------------------------------------------------------
	
	class FrameworkAdapter extends LocalEventListener {
		public FrameworkAdapter(long mask) {
			super(mask);
		}
		/**
		 * The mask 24 given in initialize is the sum of 16 and 8, the two event IDs handled here;
		 * any other ID is ignored.
		 */
		public void processEvent(SEvent event) {
			long eventID	= event.getID();
			long cID		= -1;
			ClientInstance	ci;
			
			// Client events (IDs 16 and 8) carry the client instance as payload
			if (eventID == 16L || eventID == 8L) {
				ci = (ClientInstance)event.getPayload();
				try {
					cID = ci.getClientID();
					// m_remote is null when the remote service is disabled or its constructor
					// failed, so there are no reflectors to release.
					if (m_remote != null) {
						m_remote.releaseClientResources(cID);
					}
				}
				catch (RemoteException re) {
					// When the client ID cannot be read, nothing is released and the message below
					// reports -1.
					cID = -1;
				}
				
				System.out.println("Remove all remote loggers for client: " + cID);
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------
	//	operations
	//---------------------------------------------------------------------------------------------
	
	//
	//	component interface
	//
	public String getName() {
		return NAME;
	}
	
	public Object getInterface() {
		//  returns reference to local interface
		return m_local;
	}

	public Remote getServerInterface() {
		//  returns reference to remote interface
		return  m_remote;
	}
	
	public void initialize(ComponentInfo info, ComponentMgr mgr) {
		super.initialize(info, mgr);
		
		//  Read Java Property file.
		PropertyDB loggerProperties = null;
		// Falls back to "Loggers.prp" when the component info has no LOGGER_FILE entry.
		String lpfname = info.getString(null, LOGGERFILE, LOGGERS);
		File propFile = new File(lpfname);
		
		try {
			loggerProperties = new PropertyDB(propFile);
		}
		catch(IOException ioe) {
			// An unreadable file does not stop startup; an empty default property database is used
			// instead.
			loggerProperties = new PropertyDB(LOGGERS);
		}

		m_local		= new LocalLoggerService(loggerProperties, mgr.isVerbose());
		//
		//	create the remote logger service only if it is not disabled.
		//
		if (info.getBoolean(null, "DisableRemoteLoggerService", false) == false) {
			try {
				// The file name is passed on so reloadProperties rereads the same file later.
				m_remote= new RemoteLoggerService(m_local, lpfname, mgr.isVerbose());
			}
			catch (java.rmi.RemoteException re) {
				System.out.println(re);	// Server constructor raised exception
				// Startup continues with local logging only, and getServerInterface then returns
				// null.
				m_remote= null;
			}
		}

		//	make resources & associations
		m_evSvr			= (LocalEventServer)mgr.getInterface("EVENT_SERVER");
		m_FAdapter		= new FrameworkAdapter(24L);
		
		// The listener is registered only when an event server exists; shutdown makes the same
		// check before removing it.
		if (m_evSvr != null) {
			m_evSvr.addListener("Framework", m_FAdapter);
		}
	}
	
	public void shutdown() {
		//		remove association
		if (m_evSvr != null) {
			m_evSvr.removeListener("Framework", m_FAdapter);
		}
		
		//
		//	shut down remote service, if instantiated
		//
		if (m_remote != null) {
			// This runs before m_local.shutdown(), so each reflector's release entry is logged
			// before the local logger service shuts down.
			m_remote.releaseAllClientResources();
		}
		
		//
		//	shut down local logger
		//
		m_local.shutdown();
		
		super.shutdown();
	}
}
