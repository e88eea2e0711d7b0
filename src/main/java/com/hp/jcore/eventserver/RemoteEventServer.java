/*
 * Exposes an EventDispatcher over RMI: listener registration, event posting, subscribe and
 * unsubscribe are each passed straight to the dispatcher with the same arguments. It also reports
 * component health through getComponentStatus and returns a fixed 30000 from getSuggestedTimeout.
 */
package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ComponentStatusIF;
import com.hp.jcore.framework.JCoreUnicastRemoteObject;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.framework.ServiceManager;
import com.hp.jcore.framework.StatusContainer;

public class RemoteEventServer extends JCoreUnicastRemoteObject implements RemoteEventServerIF, ComponentStatusIF
{
	/**
	 * Constructor
	 * @exception java.rmi.RemoteException RMI problem
	 */
	public RemoteEventServer(EventDispatcher dispatcher) throws java.rmi.RemoteException 
	{
		super(ServiceManager.getSuggestedRemotePort());
		m_dispatcher = dispatcher;
		// Runtime status starts as general status 2 with message OK, the same values
		// getComponentStatus builds when every check passes.
		m_runtimeStatus = new StatusContainer(2, 0, new String [] {"OK"});
	} 
	
	public void addListener(long clientId, String category, RemoteEventListenerIF proxy) throws java.rmi.RemoteException
	{
	   m_dispatcher.addRemoteListener(clientId, category, proxy);
	}
	
	public void removeListener(String category, RemoteEventListenerIF proxy) throws java.rmi.RemoteException
	{
	   m_dispatcher.removeRemoteListener(category, proxy);
	}
	
	public void postEvent(SEvent ev) throws java.rmi.RemoteException
	{
	    m_dispatcher.postEvent(ev);
	} 
	
	public boolean subscribe(String category, String subscriber, long mask, ServiceDescriptor sd) throws java.rmi.RemoteException
	{
	   return m_dispatcher.subscribe(category, subscriber, mask, sd);
	} 
	
	public void unsubscribe(String category, String subscriber, long mask, ServiceDescriptor sd) throws java.rmi.RemoteException
	{
		m_dispatcher.unsubscribe(category, subscriber, mask, sd);
	} 
	
	
	/** 
	 * Get the event server health status.
	 * If includeDispatcher is true, also check that the event dispatcher is present.
	 */
	public StatusContainer getComponentStatus(boolean includeDispatcher) throws java.rmi.RemoteException
	{
		StatusContainer sc;
		// Without includeDispatcher, a new container holding the stored status's values is
		// returned.
		if (!includeDispatcher)
			sc = new StatusContainer(m_runtimeStatus.getGeneralStatus(), 
					                                 m_runtimeStatus.getDetailStatus(), 
					                                 m_runtimeStatus.getMessage());
		else
		{
			// A null runtime status is reported as general status 4 with an explanatory message.
			if ( m_runtimeStatus == null )
			{
				sc = new StatusContainer(4, 
																							 0,
																							 new String [] {"Runtime status is null. This should never happen."});
			}
			else if ( m_runtimeStatus.getGeneralStatus() == 5 || 
						m_runtimeStatus.getGeneralStatus() == 6 ||
						m_runtimeStatus.getGeneralStatus() == 4     ||
						m_runtimeStatus.getGeneralStatus() == 1 
					)
			{
				// General statuses 5, 6, 4 and 1 are passed through and take precedence over the
				// dispatcher check; any other stored status with a dispatcher present yields 2 and
				// OK.
				sc = new StatusContainer(m_runtimeStatus.getGeneralStatus(), 
						                                 m_runtimeStatus.getDetailStatus(), 
						                                 m_runtimeStatus.getMessage());
			}
		else if (m_dispatcher == null)
			sc = new StatusContainer(4, 0, new String [] {"EventDispatcher is null."});
		else
			sc = new StatusContainer(2, 0, new String [] {"OK"});
		}
		return sc;
	}
	
	public long getSuggestedTimeout() throws java.rmi.RemoteException
	{
	    return m_statusTimeout;
	}
	
	/**
	 * Value returned by getSuggestedTimeout; nothing here changes it.
	 */
	private long m_statusTimeout = 30000;
	private StatusContainer m_runtimeStatus;
	private EventDispatcher m_dispatcher;
}
