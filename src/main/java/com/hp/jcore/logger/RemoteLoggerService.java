package com.hp.jcore.logger;

import com.hp.jcore.framework.ComponentStatusIF;
import com.hp.jcore.framework.JCoreUnicastRemoteObject;
import com.hp.jcore.framework.ServiceManager;
import com.hp.jcore.framework.StatusContainer;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Hands out one RemoteLogger reflector per createReflector call over the single
 * LocalLoggerService, and keeps every reflector in m_remLoggers so it can later be found and
 * released by client ID and name.
 */
public class RemoteLoggerService 
		extends JCoreUnicastRemoteObject
		implements RemoteLoggerServiceIF, ComponentStatusIF
{
	// Status Checker
	// Default values
	private long			m_statusTimeout = 30000;
	private StatusContainer m_runtimeStatus = null;
	
	// Remote Logger vector and Local Logger Service Component reference
	private Vector					m_remLoggers;
	private LocalLoggerService		m_localLogger;
	private String					m_lpfname;
	
	private boolean					m_bVerbose;
	
	// constants
	private static final String LOGGERS			= "Loggers";
	
	public RemoteLoggerService(LocalLoggerService thisLLS, String lpfname, boolean bVerbose)
			throws RemoteException
	{
		// The object is exported on the port suggested by ServiceManager, so a failed export
		// surfaces as the RemoteException this constructor declares.
		super(ServiceManager.getSuggestedRemotePort());
		
		// Place the reference to the one and only local logger service
		m_localLogger	= thisLLS;
			
		// Create the list of remote loggers
		m_remLoggers = new Vector();
		
		// Save new logger property filename and verbose indicator
		m_lpfname	= lpfname;
		m_bVerbose	= bVerbose;

		// The initial general status is 2. The detailed check in getComponentStatus passes only 5,
		// 6, 4 and 1 through unchanged; for 2 it checks the private members instead.
		m_runtimeStatus = new StatusContainer(
						2,
						0L,
						new String[] {"OK"});
	}
	
	
	/**
	 * Returns null when called outside an RMI call (ServerNotActiveException) or when the
	 * reflector cannot be exported. A null result is never added to m_remLoggers.
	 */
	public RemoteLoggerIF createReflector(long clientID, String propertyKey, String loggerName)
	{
		RemoteLogger	newReflector;
		Logger 			newLogger;
		String			clientIP;
		
		try {
			// Fetched client IP
			clientIP = RemoteServer.getClientHost();
			
			if (m_bVerbose) {
				System.err.println("Creating logging reflector for remote client: ID=" + clientID + 
								"  IP=" + clientIP + " PropertyKey=" + propertyKey);
			}
			
			// The "New client" entry is written before the reflector is built, so it appears even
			// when reflector creation then fails.
			newLogger = m_localLogger.getLowLevelLogger(propertyKey, loggerName);
			newLogger.log(new LogEntry("RemoteLogger", 2,
					"New client reflecting to this logger", clientID, clientIP));
			
			// Create new logging reflector
			newReflector = null;
			try {
				newReflector = new RemoteLogger(newLogger, clientID, clientIP);
			
				// Add new reflector to internal list of remote loggers
				m_remLoggers.addElement(newReflector);
			}
			catch (java.rmi.RemoteException remote) {
				newReflector = null;
			}
		}
		catch (ServerNotActiveException snae) {
			newReflector = null;
		}
		
		return newReflector;
	}
	
	
	/**
	 * Removes at most one reflector: the first whose client ID matches and whose name equals
	 * loggerName. Without a match nothing is logged or removed.
	 */
	public void releaseReflector (long clientID, String loggerName)
	{
		RemoteLogger reflector;
		boolean		 done;
		Enumeration  logEnum;

		// Prime the data
		done	= false;
		logEnum = ((Vector)m_remLoggers.clone()).elements();	// a snapshot: other threads remove too
		
		// Iterate over all remote loggers, until we find the requested one and remove it
		while (!done && logEnum.hasMoreElements()) {
			reflector = (RemoteLogger)logEnum.nextElement();
			
			if ((reflector.getClientID() == clientID) &&
				(reflector.getName().equals(loggerName))) {
				reflector.getLocalLogger().log(new LogEntry("RemoteLogger", 2,
						"Reflector shutting down", clientID, reflector.getClientIP()));
				// The loop ends right after this removal through done, so the enumeration is never
				// advanced over the changed Vector.
				m_remLoggers.removeElement(reflector);
				done = true;
			}
		}
	}
	
	
	/**
	 * Matches are collected into a separate Vector first, because releaseReflector removes from
	 * m_remLoggers and would disturb an enumeration still running over it. Each release restarts
	 * its own scan, so two reflectors with the same client and name are both removed.
	 */
	public void releaseClientResources(long clientID)
	{
		RemoteLogger	reflector;
		Vector			reflectors;
    	Enumeration  	logEnum;
    	
    	reflectors = new Vector();
    	
    	// Prime the data
		logEnum = ((Vector)m_remLoggers.clone()).elements();	// a snapshot: other threads remove too
		
		// Gather all loggers belonging to a certain client and place them in
		// a new Vector, then release each one by one.
		while (logEnum.hasMoreElements()) {
			reflector = (RemoteLogger)logEnum.nextElement();
			if (reflector.getClientID() == clientID) {
				reflectors.addElement(reflector);
			}
		}
		
		// Test if we found any reflectors
		if (reflectors.size() > 0) {
			logEnum = reflectors.elements();
			while (logEnum.hasMoreElements()) {
				reflector = (RemoteLogger)logEnum.nextElement();
				releaseReflector(clientID, reflector.getName());
			}
		}
	}
	
	
	/**
	 * Closes and removes all resources allocated to remote clients
	 */
	public void releaseAllClientResources()
	{
		// Works on a snapshot of m_remLoggers for the same reason as releaseClientResources. Each
		// reflector is released under its own client ID and name.
		RemoteLogger	reflector;
		Vector			reflectors;
    	Enumeration  	logEnum;
    	
    	reflectors = new Vector();
		logEnum = ((Vector)m_remLoggers.clone()).elements();	// a snapshot: other threads remove too
		while (logEnum.hasMoreElements()) {
			reflectors.addElement(logEnum.nextElement());
		}
	
		if (reflectors.size() > 0) {
			logEnum = reflectors.elements();
			while (logEnum.hasMoreElements()) {
				reflector = (RemoteLogger)logEnum.nextElement();
				releaseReflector(reflector.getClientID(), reflector.getName());
			}
		}
	}
	
	
	/**
	 * Re-reads the file named at construction. If it cannot be read, a PropertyDB built from the
	 * name "Loggers" is used. Either result replaces the local logger's properties.
	 */
	public void reloadProperties()
		throws RemoteException
	{
		PropertyDB 	lPropDB = null;
		File       	lPropFile;
		
		// Simply make a new Logger Properties Database and do a full update
		lPropFile = new File(m_lpfname);
		try {
			lPropDB = new PropertyDB(lPropFile);
		}
		catch(IOException ioe) {
			lPropDB = new PropertyDB(LOGGERS);
		}
			
		m_localLogger.updateProperties(lPropDB);
	}

	// ----------------------------------------------------------------------
	// Status checker interface
	// 
	public StatusContainer getComponentStatus(boolean detail)
		throws RemoteException
	{
		// Both branches return a new StatusContainer built from the chosen values, not
		// m_runtimeStatus itself.
		StatusContainer s;
		
		// Test if the caller asked for a full detailed status report
		if (detail) {
			if (m_runtimeStatus == null) {
				s = new StatusContainer(4,
						0L,
						new String[] {"Runtime status is null. This should never happen."});
			}
			else if (m_runtimeStatus.getGeneralStatus() == 5 ||
					 m_runtimeStatus.getGeneralStatus() == 6 ||
					 m_runtimeStatus.getGeneralStatus() == 4 ||
					 m_runtimeStatus.getGeneralStatus() == 1) {
				// Return status as is
				s = new StatusContainer(m_runtimeStatus.getGeneralStatus(),
						m_runtimeStatus.getDetailStatus(),
						m_runtimeStatus.getMessage());
			}
			else if (m_remLoggers == null || m_localLogger == null || m_lpfname == null) {
				// Reached only when the stored general status is none of 5, 6, 4 or 1.
				s = new StatusContainer(4,
						0L,
						new String[] {"Private members are null."});
			}
			else {
				// The necessary parts are not null; return OK.
				s = new StatusContainer(2,
						0L,
						new String[] {"OK"});
			}
		}
		else {
			// Without detail, the stored status is returned without any member check.
			s = new StatusContainer(m_runtimeStatus.getGeneralStatus(),
					m_runtimeStatus.getDetailStatus(),
					m_runtimeStatus.getMessage());
		}

		return s;
	}
	
	public long getSuggestedTimeout() throws RemoteException
	{
		return m_statusTimeout;
	}
}
