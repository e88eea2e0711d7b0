package com.hp.jcore.logger;

import com.hp.jcore.framework.JCoreUnicastRemoteObject;
import com.hp.jcore.framework.ServiceManager;

import java.rmi.RemoteException;

/**
 * RemoteLogger object is a server front end that receives remote messages for
 * a logger.  Everything gets passed directly to the local logger. <P>
 *
 * @see com.hp.jcore.logger.RemoteLoggerIF
 * @see com.hp.jcore.logger.Logger
 */

public class RemoteLogger extends JCoreUnicastRemoteObject implements RemoteLoggerIF
{
	private long m_clientID;
	private String m_clientIP;
	private Logger m_localLogger;

	/**
	 * Creates a remote logger that passes messages to the logger indicated.
	 */
	public RemoteLogger(Logger localLogger,long clientID,String clientIP) throws RemoteException
	{
		// The object is exported on the port the service manager suggests.
		super(ServiceManager.getSuggestedRemotePort());
		m_localLogger = localLogger;
		m_clientID = clientID;
		m_clientIP = clientIP;
	}

	/**
	 * The entry is passed on unchanged. The stored client ID and IP are not applied to it.
	 */
	public void log(LogEntry le)
	{
		// Without a local logger, incoming entries are dropped.
		if(m_localLogger!=null)
			m_localLogger.log(le);
	}

	public long getClientID()
	{
		return m_clientID;
	}

	public String getClientIP()
	{
		return m_clientIP;
	}

	/**
	 * Returns the local logger reflected to.
	 */
	public Logger getLocalLogger()
	{
		return m_localLogger;
	}

	/**
	 * Returns the name of the local logger.
	 */
	public String getName()
	{
		// Unlike log(), this requires a non-null local logger.
		return m_localLogger.getName();
	}

}
