package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.ServiceDescriptor;

import java.rmi.RemoteException;

/**
 * LocalEventServer is the object that provides functions for 
 * local RemoteEventListener registration, event management and event
 * delivery.  It enables the posting (sending) of events to listeners that 
 * also reside on the local client.</p>
 */
public class LocalEventServer
{
	/**
	 * Constructs a LocalEventServer object.</p>
	 *
	 * @param rServer  The remote interface to an EventServer. This may be null.
	 */
	public LocalEventServer(long clientID, RemoteEventServerIF rServer, EventDispatcher dispatcher, long frameworkID)
	{
		// With a remote server, "server" listeners go through the proxy. When rServer is null they
		// fall back to this dispatcher. m_sd is null here, so the connectionless methods always
		// throw.
		m_rServer = rServer;
		if (m_rServer != null)
			m_proxy = new ServerEventProxy(clientID, m_rServer, frameworkID);
		else
			m_proxy = null;
		m_dispatcher = dispatcher;
		m_sd = null;
	}

	/**
	 * Constructs a LocalEventServer object without a remote event server.</p>
	 *
	 * @param dispatcher  The event dispatcher for local components.
	 * @param sd          The ServiceDescriptor used for connectionless notifications.
	 */
	public LocalEventServer(EventDispatcher dispatcher, ServiceDescriptor sd)
	{
		// A non-null sd is what enables the subscription methods below. The fallback in
		// ClientEventServer passes null.
		m_rServer = null;
		m_proxy = null;
		m_dispatcher = dispatcher;
		m_sd = sd;
	}

	/**
	 * Adds a listener to this LocalEventServer object.</p>
	 *
	 * @param category   The category of event for this listener.
	 * @param lel        The local listener to be added.
	 */
	public void addListener(String category, LocalEventListener lel)
	{
		m_dispatcher.addLocalListener(category, lel);
	}

	/**
	 * Adds a listener to the server event dispatcher.</p>
	 *
	 * @param category   The category of event for this listener.
	 * @param lel        The local listener to be added.
	 */
	public void addServerListener(String category, LocalEventListener lel)
	{
		if (m_proxy != null)
			m_proxy.addListener(category, lel);
		else
			m_dispatcher.addLocalListener(category, lel);
	}

	/**
	 * Removes a listener from this local event dispatcher.</p>
	 *
	 * @param category   The category of event for this listener.
	 * @param lel        The listener to be removed.
	 */
	public void removeListener(String category, LocalEventListener lel)
	{
		m_dispatcher.removeLocalListener(category, lel);
	}

	/**
	 * Removes a listener from the server event dispatcher.</p>
	 *
	 * @param category   The category of event for this listener.
	 * @param lel        The listener to be removed.
	 */
	public void removeServerListener(String category, LocalEventListener lel)
	{
		if (m_proxy != null)
			m_proxy.removeListener(category, lel);
		else
			m_dispatcher.removeLocalListener(category, lel);
	}

	/**
	 * Removes all remote listeners from the server event dispatcher
	 * for the given client.
	 *
	 * @param clientID      The clientID of the listeners to be removed.
	 */
	public void removeAllRemoteListenersForClient(long clientID)
	{
		// With a proxy present this does nothing; remote listeners are removed only through the
		// local dispatcher.
		if (m_proxy == null)
			m_dispatcher.removeAllRemoteListenersForClient(clientID);
	}

	/**
	 * Posts an event to this LocalEventServer object for dispatching to
	 * local listeners.</p>
	 *
	 * @param event  The event to be passed.
	 */
	public void postEvent(SEvent event)
	{
		m_dispatcher.postEvent(event);
	}

	/**
	 * Posts an event to this LocalEventServer's server component.</p>
	 *
	 * @param event  The event to be passed.
	 */
	public void postServerEvent(SEvent event)
	{
		// A RemoteException is printed and the event is dropped. It is not re-posted locally.
		if (m_rServer != null)
		{
			try 
			{
				m_rServer.postEvent(event);
			}
			catch (RemoteException re)
			{
				System.out.println(re);
			}
		}
		else
			m_dispatcher.postEvent(event);
	}

	/**
	 * Subscribes to the remote event server with the remote listener interface
	 * of this component.</p>
	 *
	 * @param category   Category of the remote listener.
	 * @param subscriber   Name of the subscriber.
	 * @param mask         The IDs of the events wanted, as a bit mask.
	 * @param framework    The ClientFramework.
	 * @return supported or not.
	 * @exception UnsupportedOperationException When subscriber is registered
	 * on a remote event server.
	 */
	public boolean subscribeToRemoteServer(String category, String subscriber, long mask, ClientFramework framework)
			throws UnsupportedOperationException
	{
		// Allowed only on an instance built without a remote server and with a ServiceDescriptor.
		if (m_rServer != null || m_sd == null)
			throw new UnsupportedOperationException("Subscribing for connectionless events is only allowed on a ServerEventServer");

		RemoteEventServerIF res = (RemoteEventServerIF)framework.getComponentMgr().getServerInterface("EVENT_SERVER");
		boolean supported = true;
		// If no EVENT_SERVER interface is found, nothing is sent and true is returned. A
		// RemoteException returns false.
		if (res != null)	{
			try	{
				supported = res.subscribe(category, subscriber, mask, m_sd);
			} catch (RemoteException e)	{
				supported = false;
			}
		}
		return supported;
	}

	/**
	 * Remove this component's remote listener interface from the remote event
	 * server.</p>
	 *
	 * @param category   Category of the remote listener.
	 * @param subscriber   Name of the subscriber.
	 * @param mask         The IDs of the events wanted, as a bit mask.
	 * @param framework    The ClientFramework.
	 * @exception UnsupportedOperationException When subscriber is registered
	 * on a remote event server.
	 */
	public void unsubscribeFromRemoteServer(String category, String subscriber, long mask, ClientFramework framework)
			throws UnsupportedOperationException
	{
		if (m_rServer != null || m_sd == null)
			throw new UnsupportedOperationException("Unsubscribing for connectionless events is only allowed on a ServerEventServer");

		RemoteEventServerIF res = (RemoteEventServerIF)framework.getComponentMgr().getServerInterface("EVENT_SERVER");
		if (res != null)	{
			try	{
				// Failures are discarded, so the caller cannot tell whether the unsubscribe
				// reached the server.
				res.unsubscribe(category, subscriber, mask, m_sd);
			} catch (RemoteException e)	{}
		}
	}

	/**
	 * Registers a connectionless listener within this LocalEventServer
	 * without knowing beforehand whether this function can be invoked.</p>
	 *
	 * @param subscriber   A String uniquely identifying the subscriber.
	 * @param category     The category of listener.
	 * @param mask         The IDs of the events wanted, as a bit mask.
	 * @param sd           The ServiceDescriptor of the subscriber.
	 * @exception UnsupportedOperationException When used under an EventServer.
	 */
	public void addConnectionlessSubscription(String category, String subscriber, long mask, ServiceDescriptor sd)
			throws UnsupportedOperationException
	{
		// Uses the same guard as subscribeToRemoteServer.
		if (m_rServer != null || m_sd == null)
			throw new UnsupportedOperationException("Only allowed on a ServerEventServer");
		m_dispatcher.subscribe(category, subscriber, mask, sd);
	}

	/**
	 * Removes a connectionless listener from this LocalEventServer.</p>
	 *
	 * @param subscriber   A String uniquely identifying the subscriber.
	 * @param category     Category of the listener.
	 * @param mask         The IDs of the events wanted, as a bit mask.
	 * @param sd           The ServiceDescriptor for the subscriber.
	 * @exception UnsupportedOperationException When used under an EventServer.
	 */
	public void removeConnectionlessSubscription(String category, String subscriber, long mask, ServiceDescriptor sd)
			throws UnsupportedOperationException
	{
		if (m_rServer != null || m_sd == null)
			throw new UnsupportedOperationException("Only allowed on a ServerEventServer");
		m_dispatcher.unsubscribe(category, subscriber, mask, sd);
	}

	/**
	 * Sets the EventServerMonitor for the given category.  If there is
	 * already one set, it is replaced.
	 *
	 * @param category The category.
	 * @param monitor The monitor.
	 */
	public void setEventServerMonitor(String category, EventServerMonitorIF monitor)
	{
		// m_dispatcher is null after shutdown(). From then on, monitors reach only the proxy.
		if (m_dispatcher != null)
			m_dispatcher.setEventServerMonitor(category, monitor);
		if (m_proxy != null)
			m_proxy.setEventServerMonitor(category, monitor);
	}

	/**
	 * Removes the EventServerMonitor for the given category.
	 *
	 * @param category The category.
	 */
	public void removeEventServerMonitor(String category)
	{
		if (m_dispatcher != null)
			m_dispatcher.removeEventServerMonitor(category);
		if (m_proxy != null)
			m_proxy.removeEventServerMonitor(category);
	}

	/**
	 * Perform shutting down routines.</p>
	 */
	public void shutdown()
	{
		// The proxy is stopped before the dispatcher. Once m_dispatcher is nulled, the add, remove
		// and post methods must not be called again.
		if (m_proxy != null)
			m_proxy.shutdown();
		if (m_dispatcher != null)
			m_dispatcher.shutdown();
		m_dispatcher = null;
	}

	// This is the event dispatcher for local components.
	private EventDispatcher        m_dispatcher;

	// Remote event server interface for delegation
	private RemoteEventServerIF    m_rServer;

    // Proxy for the remote event server
	private ServerEventProxy       m_proxy;

	// Used to identify the client to the server for connectionless notifications;
	private ServiceDescriptor      m_sd;
}
