package com.hp.jcore.logger;

import com.hp.jcore.framework.ClientComponentMgr;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;

import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

// The two-parameter constructor creates a local logger service that does not communicate
// with the server. Tracers obtained from it write logging information through their loggers.

/**
 * This class is a factory for the full Logger objects.
 *  
 */
public class LocalLoggerService {

    /**
     * Loggers are keyed by their type string, so there is at most one logger per type.
     */
    private Hashtable m_loggers;
    private RemoteLoggerServiceIF m_remLogger;
    private LoggerDB m_pdb;
    private long m_clientID;
    private String m_clientIP;
    private boolean m_bVerbose;

    public LocalLoggerService(PropertyDB pdb, boolean bVerbose) {
    	// A local-only service has no remote logger and uses client ID -1.
    	this(pdb, null, -1, bVerbose);
    }

    public LocalLoggerService(PropertyDB pdb, RemoteLoggerServiceIF rLogger, long clientID, boolean bVerbose) {
    	m_bVerbose = bVerbose;
		
        m_loggers = new Hashtable();
        m_remLogger = rLogger;
        m_pdb = new LoggerDB(pdb);
        m_clientID = clientID;
        
		// Look up the local host name once
		java.net.InetAddress ia = null;
		try {
			ia = JCoreFramework.getLocalHost();
			m_clientIP = ia.getHostName();
		} catch (UnknownHostException uhe) {
			m_clientIP = "UnknownHost";
		}
    }

    public LoggerDB getLoggerPDB() {
        return m_pdb;
    }
	
	public String getLocalHostIP() {
		return m_clientIP;
	}
	
	public long getClientID() {
		return m_clientID;
	}
    
	/**
	 * Returns true if the debug mode of the service is enabled
	 * @return boolean
	 */
	public boolean isVerbose()
	{
		return m_bVerbose;
	}

    /**
     * Acquire a logger with low level interface, i.e neither category nor severity is specified.
     * @return The logger object.
     */
    public Logger getLowLevelLogger(String propertyKey, String loggerName) {
        // A null name yields a null logger rather than an exception.
        if (loggerName == null)
            return null;

        Logger tempLogger;

        tempLogger = (Logger) m_loggers.get(loggerName);

        // For a name that already has a logger, the existing logger is returned and the property
        // key is ignored.
        if (tempLogger == null) {
            tempLogger = new Logger(loggerName, propertyKey, this, m_remLogger);

            if ( m_bVerbose )
            	System.err.println("Created new logger: Name=" + tempLogger.getName() );
            m_loggers.put(loggerName, tempLogger);
        }
        return tempLogger;
    }

    /**
     * The key is the logger name used when the logger was created. Null or unknown keys are
     * ignored.
     */
    public void closeLogger(String name) {
        if (name == null)
            return;

        Logger tempLogger;

        tempLogger = (Logger) m_loggers.get(name);

        if (tempLogger != null)
        {
			tempLogger = (Logger) m_loggers.remove(name);
			tempLogger.shutdown();
        }
    }

    public static LocalLoggerService getLocalLoggerService(ComponentMgr cMgr) {
        LocalLoggerService lLoggerService = null;

        // A client manager exposes the service under the client component name, and any other
        // manager under the server name.
        if (cMgr instanceof ClientComponentMgr)
            lLoggerService = (LocalLoggerService) cMgr.getInterface(ClientLoggerService.NAME);
        else
            // Running in the server
            lLoggerService = (LocalLoggerService) cMgr.getInterface(ServerLoggerService.NAME);
        return lLoggerService;
    }

	/**
	 * Get access to a Tracer. The tracer is an object Client Layer code can use to write
	 * logging information.
	 * 
	 * 	cat is the category name of the logging.
	 * 	lType is the logging type used to acquire a logger.
	 * 	lName is the logging identification.
	 */
    public Tracer getTracer(String cat, String lType, String lName) {
        Logger theLogger;
        theLogger = getLowLevelLogger(lType, lName);
        return new Tracer(m_pdb, lType, theLogger, cat, this, m_clientID, m_clientIP);
    }

    /**
     * Each existing logger reloads from the new database, and loggers created later receive it
     * too.
     */
    public void updateProperties(PropertyDB pdb) {

        m_pdb = new LoggerDB(pdb);

        Enumeration e = m_loggers.elements();
        while (e.hasMoreElements()) {
            Logger tlog = (Logger) e.nextElement();
            tlog.reloadProperties(m_pdb);
        }
    }

    /**
     * The logger map is dropped after this. Later lookups, closes, updates or serverBroken calls
     * would throw a NullPointerException, so call this last.
     */
    public void shutdown() {
        Enumeration e = m_loggers.elements();
        while (e.hasMoreElements()) {
            Logger tlog = (Logger) e.nextElement();
            tlog.shutdown();
        }
        m_loggers = null;
    }

    public void serverBroken() {
        // Only the first call notifies the loggers, because the remote reference is cleared.
        // Loggers created afterwards get a null remote logger.
        if (m_remLogger != null) {
            m_remLogger = null;
            Enumeration e = m_loggers.elements();
            while (e.hasMoreElements()) {
                Logger tlog = (Logger) e.nextElement();
                tlog.serverBroken();
            }
        }
    }

    public Hashtable getLoggers() {
        return m_loggers;
    }
}
