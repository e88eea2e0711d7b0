package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.PropertyDB;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * ListenerList contains all listeners for a particular category 
 * of events.  This class is used by EventDispatcher to keep track
 * of registered listeners.
 */
public class ListenerList
{
	/**
	 * Constructs an empty ListenerList.</p>
	 */
	public ListenerList()
	{
		// With no ComponentInfo, neither the dispatch time limit nor the removal flag is read.
		this(null, null);
	}

	/**
	 * Constructs an empty ListenerList.</p>
	 *
	 * @param info   The ComponentInfo for this ClientComponent.
	 * @param mgr    The ComponentMgr for this ClientComponent.
	 */
	public ListenerList(ComponentInfo info, ComponentMgr mgr)
	{
		m_info = info;
		m_mgr = mgr;

		// MAX_DISPATCH_TIME is static. Only the first list built with info while the value is
		// still 0 reads it, with a default of 5000 ms. All lists then share that value, and a
		// value of 0 or less turns off the slow-listener warnings.
		if (m_info != null && MAX_DISPATCH_TIME == 0)
			MAX_DISPATCH_TIME = m_info.getLong(null, "MAX_DISPATCH_TIME", 5000L);
		// Also static: every list built with info overwrites this flag for all lists.
		if (m_info != null)
			m_removeRemoteListenerOnRemoteException = m_info.getBoolean(null, "REMOVE_REMOTE_LISTENERS_ON_REMOTE_EXCEPTION", false);
		m_local = new Vector();
		m_remote = new Vector();
		m_remoteIDs = new Vector();
		m_servers = new Vector();
	}

	/**
	 * Adds a local event listener to this ListenerList object.</p>
	 *
	 * @param lel  The local listener to be added.
	 */
	public synchronized void addLocalListener(LocalEventListener lel)
	{
		if (lel == null)
			throw new IllegalArgumentException("Argument \"LocalEventListener\" is null.");

		// Duplicates are allowed. A listener added twice receives each event twice, and each
		// remove call drops only one of the copies.
		m_local.addElement(lel);

		if (m_monitor != null)
			m_monitor.localListenerAdded();
	}

	/**
	 * Removes a local event listener from this ListenerList object.</p>
	 *
	 * @param lel  The local listener to be removed.
	 */
	public synchronized void removeLocalListener(LocalEventListener lel)
	{
		if (lel == null)
			throw new IllegalArgumentException("Argument \"LocalEventListener\" is null.");

		m_local.removeElement(lel);

		// The monitor is notified even when lel was not present.
		if (m_monitor != null)
			m_monitor.localListenerRemoved();
	}

	/**
	 * Adds a remote event listener to this ListenerList object.</p>
	 *
	 * @param clientID  The clientID that the listener resides on.
	 * @param rel       The remote listener to be added.
	 */
	public synchronized void addRemoteListener(long clientID, RemoteEventListenerIF rel)
	{
		if (rel == null)
			throw new IllegalArgumentException("Argument \"RemoteEventListenerIF\" is null.");

		// m_remote and m_remoteIDs are parallel. Index i in one matches index i in the other, so
		// every add and remove must change both.
		m_remote.addElement(rel);
		m_remoteIDs.addElement(new Long(clientID));

		if (m_monitor != null)
			m_monitor.remoteListenerAdded(clientID);
	}

	/**
	 * Removes a remote event listener from this ListenerList object.</p>
	 *
	 * @param rel The remote listener to be removed.
	 */
	public synchronized void removeRemoteListener(RemoteEventListenerIF rel)
	{
		if (rel == null)
			throw new IllegalArgumentException("Argument \"RemoteEventListenerIF\" is null.");

		// Remove from m_remoteIDs if in here
		int idx = m_remote.indexOf(rel);
		if (m_remote.removeElement(rel))
		{
			if (idx >= 0)
				m_remoteIDs.removeElementAt(idx);
		}

		if (m_monitor != null)
			m_monitor.remoteListenerRemoved();
	}

	/**
	 * Dispatches an event to all listeners in this ListenerList.</p>
	 *
	 * @param event   The event to be dispatched.
	 */
	public void dispatchEvent(SEvent event)
	{
		Vector vLocal;
		Vector vRemote;

		// Local vectors are volatile...
		// Get a static copy of the local and remote Vectors
		synchronized(this)
		{
			// Dispatch runs on these snapshots, outside the lock. Listeners can then be added or
			// removed during dispatch, including by removeRemoteListener below, without disturbing
			// the loops.
			vLocal = (Vector)m_local.clone();
			vRemote = (Vector)m_remote.clone();
		}

		// Dispatch local listeners is first priority
		long eventID = event.getID();

		//
		// Local listeners
		//
		// Run through all local listeners, passing this local
		// event directly to them.
		//
		int size = vLocal.size();

		if (m_monitor != null)
			m_monitor.eventDispatchLocal(event, size);


		Enumeration e = vLocal.elements();
		while (e.hasMoreElements())
		{
			LocalEventListener lel = (LocalEventListener)e.nextElement();
			// Local listeners see only events whose ID passes their mask. Remote listeners below
			// get every event in the category.
			if (lel.maskEvent(eventID))
			{
				long startTime = System.currentTimeMillis();
				// Failures are caught per listener, so one failing listener does not stop delivery
				// to the rest.
				try
				{
					lel.processEvent(event);
				}
				catch (Exception ex)
				{
					System.err.println("ListenerList::dispatchEvent Exception in event listener:" + ex);
					ex.printStackTrace();
				}
				catch (Error err)
				{
					System.err.println("ListenerList::dispatchEvent Error in event listener:" + err);
					err.printStackTrace();
				}
				long overTime = System.currentTimeMillis() - startTime;
				// This is only a warning, and the listener is not interrupted. With the 5000 ms
				// default, a call taking 6200 ms is logged.
				if (MAX_DISPATCH_TIME > 0 && overTime > MAX_DISPATCH_TIME)
				{
					System.err.println("ListenerList::dispatchEvent LOCAL" + "This LocalEventListener took excessive time in processEvent():\n\tclassname=" + lel.getClass().getName() + "\n\tevent=" + event.toString());
				}
			}
		}

		//
		// Remote listeners
		//
		// Run through all remote listeners, passing this event
		// to each of them in turn.  Remote listeners
		// could take several seconds to dispatch.
		//
		size = vRemote.size();
		if (m_monitor != null)
			m_monitor.eventDispatchRemote(event, size);

		e = vRemote.elements();
		while (e.hasMoreElements())
		{
			RemoteEventListenerIF rel = (RemoteEventListenerIF)e.nextElement();
			long startTime = System.currentTimeMillis();
			try
			{
				rel.processEvent(event);
			}
			catch(RemoteException re)
			{
				System.err.println("ListenerList::dispatchEvent RemoteException dispatching to remote listener.");
				re.printStackTrace();
				System.err.println("\tEvent=" + event.toString());
				if (m_removeRemoteListenerOnRemoteException)
				{
					System.err.println("ListenerList::dispatchEvent Removing remote listener: " + rel.toString());
					// Removal changes only the live vectors. This dispatch continues over the
					// snapshot, and later events skip the removed listener.
					removeRemoteListener(rel);
				}
 			}
			catch (Exception ex) {
				System.err.println("ListenerList::dispatchEvent Exception in event listener:" + ex);
				ex.printStackTrace();
			}
			catch (Error err) {
				System.err.println("ListenerList::dispatchEvent Error in event listener:" + err);
				err.printStackTrace();
			}
			long overTime = System.currentTimeMillis() - startTime;
			if (MAX_DISPATCH_TIME > 0 && overTime > MAX_DISPATCH_TIME)
			{
				System.err.println("ListenerList::dispatchEvent REMOTE\n" + "This RemoteEventListener took excessive time in processEvent():\n\tclassname=" + rel.getClass().getName() + "\n\tevent=" + event.toString());
			}
		} /* while */

		/**********************************************
		 * Connectionless Event Management
		 **********************************************/
		size = m_servers.size();
		if (m_monitor != null)
			m_monitor.eventDispatchConnectionless(event, size);
		Enumeration eServer = m_servers.elements();
		while (eServer.hasMoreElements())
		{
			RegisteredServer rs = (RegisteredServer)eServer.nextElement();
			long startTime = System.currentTimeMillis();
			rs.sendEvent(event);
			long overTime = System.currentTimeMillis() - startTime;
			if (MAX_DISPATCH_TIME > 0 && overTime > MAX_DISPATCH_TIME)
			{
				System.err.println("ListenerList::dispatchEvent SUBSCRIPTION\n" + "This RegisteredServer took excessive time in sendEvent():\n\tserver/service=" + rs.getServiceDescriptor().getServerHost() + "\n\tevent=" + event.toString());
			}
		} /* while eServer */
	} /* dispatchEvent */

	/**
	 * Remove all remote listeners that correspond to clients
	 * of the specified clientID.</p>
	 *
	 * @param clientID   The clientID for which to remove listeners
	 *                   for.
	 */
	public void removeAllRemoteListenersForClient(long clientID)
	{
		// The monitor is notified before any listener is removed.
		if (m_monitor != null)
			m_monitor.clientListenersRemoved(clientID);

		// Remote vectors are volatile...
		// Get a static copy of the local and remote Vectors
		Vector vRemote;
		Vector vID;
		synchronized(this)
		{
			// Both vectors are copied under one lock so that their indexes still pair up.
			vRemote = (Vector)m_remote.clone();
			vID = (Vector)m_remoteIDs.clone();
		}
		int size = vID.size();
		for (int i=0; i<size; i++)
		{
			Long id = (Long)vID.elementAt(i);
			if (id.longValue() == clientID)
				removeRemoteListener((RemoteEventListenerIF)vRemote.elementAt(i));
		}
	} /* removeAllRemoteListenersForClient */

	public int getNumLocalListeners()
	{
		return m_local.size();
	}

	/**
	 * Returns true when a new server entry is created. If a server with the same service name and
	 * host already exists, the subscription is added to it and its result returned.
	 */
	boolean subscribe(String subscriber, long mask, ServiceDescriptor sd)
	{
		if (m_monitor != null)
			m_monitor.subscriberAdded(subscriber, mask);

		RegisteredServer rs = findServer(sd);
		if (rs != null)
		{
			return rs.subscribe(subscriber, mask);
		}
		rs = new RegisteredServer(m_info, m_mgr, sd);
		rs.subscribe(subscriber, mask);
		m_servers.addElement(rs);
		return true;
	}

	boolean unsubscribe(String subscriber, long mask, ServiceDescriptor sd)
	{
		if (m_monitor != null)
			m_monitor.subscriberRemoved(subscriber, mask);

		RegisteredServer rs = findServer(sd);
		if (rs != null)
		{
			return rs.unsubscribe(subscriber, mask);
		}
		// No server matches this descriptor, so nothing changes.
		return false;
	}

	/**
	 * Entries are numbered with a count that advances only for non-null results, so the numbers
	 * stay dense. For example, with three servers where the second returns null, the entries get 0
	 * and 1. Returns null when there are none.
	 */
	public PropertyDB makeDB(String category)
	{
		PropertyDB db = new PropertyDB(category);
		Enumeration e = m_servers.elements();
		int count = 0;
		while (e.hasMoreElements())
		{
			RegisteredServer rs = (RegisteredServer)e.nextElement();
			PropertyDB subdb = rs.makeDB(count);
			if (subdb != null)
			{
				count++;
				db.addSubkey(subdb);
			}
		}
		if (count > 0)
			return db;
		return null;
	}

	public void loadDB(PropertyDB db)
	{
		// Replaces all servers. This reads SERVER0 through SERVER(n-1), where n is the subkey
		// count, so the numbering must be dense as makeDB produces it.
		m_servers = new Vector();
		int size = db.getSubkeys(null).size();
		int i;
		for (i = 0; i < size; i++)
		{
			RegisteredServer rs = new RegisteredServer(m_info, m_mgr, db.getSubkeyDB("SERVER"+i));
			m_servers.addElement(rs);
		}
	}

	public void setEventServerMonitor(EventServerMonitorIF monitor)
	{
		m_monitor = monitor;
	}

	public void removeEventServerMonitor()
	{
		m_monitor = null;
	}

	// Storage for properties
	private ComponentInfo       m_info = null;
	private ComponentMgr        m_mgr = null;
	private Vector              m_local;     // LocalEventListeners
	private Vector              m_remote;    // RemoteEventListeners
	private Vector              m_remoteIDs; // Long ClientIDs for remote listeners removal
	private Vector              m_servers;

	private EventServerMonitorIF m_monitor = null;

	private static long MAX_DISPATCH_TIME = 0;
	private static boolean m_removeRemoteListenerOnRemoteException = false;

	/**
	 * For connectionless listeners registration:
	 * lookup matched server via given service descriptor.
	 * If not found, return null.
	 */
	private RegisteredServer findServer(ServiceDescriptor sd)
	{
		Enumeration e = m_servers.elements();
		while (e.hasMoreElements())
		{
			RegisteredServer rs = (RegisteredServer)e.nextElement();
			ServiceDescriptor _sd = rs.getServiceDescriptor();
			if (_sd.getServiceName().equals(sd.getServiceName()) &&
				_sd.isSameHost(sd))
			{
				return rs;
			}
		}
		return null;
	}
}  /* ListenerList */
