package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * EventDispatcher receives an SEvent object that has been "posted" to it,
 * queues it, and dispatches it on its own thread to all registered listeners
 * for the event's category.</p>
 */
public class EventDispatcher implements Runnable
{
	/**
	 * Constructs a new EventDispatcher.</p>
	 *
	 * @param threadName   A unique name for the Thread object that will be created.
	 */
	public EventDispatcher(String threadName)
	{
		// With null info and mgr, the ListenerLists created here read no configuration values.
		this(null, null, threadName);
	}

	/**
	 * Constructs a new EventDispatcher.</p>
	 *
	 * @param info         The ComponentInfo for the EventServer this EventDispatcher
	 *                     resides on. This may be null.
	 * @param mgr          The ComponentMgr for the EventServer this EventDispatcher
	 *                     resides on. This may be null.
	 * @param threadName   A unique name for the Thread object that will be created.
	 */
	public EventDispatcher(ComponentInfo info, ComponentMgr mgr, String threadName)
	{
		m_info = info;
		m_mgr = mgr;
		m_queue = new EventQueue();
		m_categories = new Hashtable();
		m_t = new Thread(this);
		// Daemon, so a dispatcher thread that is still running does not keep the JVM from exiting.
		m_t.setDaemon(true);
		m_t.setName(threadName);
		// The thread starts before the constructor returns. run() relies only on m_queue and
		// m_categories, and both are assigned above.
		m_t.start();
	}

	/**
	 * Posts an event to this EventDispatcher object for dispatching.</p>
	 *
	 * @param event  The event to be passed to the queue.
	 */
	public void postEvent(SEvent event)
	{
		m_queue.postEvent(event);
	}

	/**
	 * Retrieves a reference to the EventQueue contained by this EventDispatcher.</p>
	 *
	 * @return Returns the EventQueue.
	 */
	public EventQueue getEventQueue()
	{
		return m_queue;
	}

	/**
	 * Returns the number of local listeners for the specified category.</p>
	 *
	 * @param category The category.
	 * @return The number of local listeners for the specified category.
	 */
	public int getNumLocalListeners(String category)
	{
		// An unknown category returns 0, and an empty list is stored for it as a side effect.
		return getListenerList(category).getNumLocalListeners();
	}

	/**
	 * Adds a local event listener to this EventDispatcher object.</p>
	 *
	 * @param category  The category of event for this listener.
	 * @param lel       The local listener to be added.
	 */
	public void addLocalListener(String category, LocalEventListener lel)
	{
		getListenerList(category).addLocalListener(lel);
	}

	/**
	 * Adds a remote event listener to this EventDispatcher object.</p>
	 *
	 * @param clientID  The clientID that the listener runs on.
	 * @param category  The category of event for this listener.
	 * @param rel       The remote listener to be added.
	 */
	public void addRemoteListener(long clientID, String category, RemoteEventListenerIF rel)
	{
		getListenerList(category).addRemoteListener(clientID, rel);
	}

	/**
	 * Subscribes a connectionless listener to this EventDispatcher object.</p>
	 *
	 * @param category     The category of listener.
	 * @param subscriber   A String uniquely identifying the subscriber.
	 * @param mask         The IDs of the events the subscriber wants, as a bit mask.
	 * @param sd           A ServiceDescriptor contains the information to reconnect with
	 *                     the client side subscriber.
	 * @return             Always true.
	 */
	boolean subscribe(String category, String subscriber, long mask, ServiceDescriptor sd)
	{
		// The subscriber file is rewritten only when the list reports a change, but the caller
		// always gets true.
		if ( getListenerList(category).subscribe(subscriber, mask, sd) )
			storeSubscriberList();
		return true;
	}

	/**
	 * Removes a local event listener from this EventDispatcher object.</p>
	 *
	 * @param category  The category of event for this listener.
	 * @param lel       The local listener to be removed.
	 */
	public void removeLocalListener(String category, LocalEventListener lel)
	{
		getListenerList(category).removeLocalListener(lel);
	}

	/**
	 * Removes a remote event listener from this EventDispatcher object.</p>
	 *
	 * @param category  The category of event for this listener.
	 * @param rel       The remote listener to be removed.
	 */
	public void removeRemoteListener(String category, RemoteEventListenerIF rel)
	{
		getListenerList(category).removeRemoteListener(rel);
	}

	/**
	 * Removes all remote listeners that correspond to the
	 * given clientID from the event dispatcher.</p>
	 *
	 * @param clientID  The clientID for which to remove all remote listeners.
	 */
	public void removeAllRemoteListenersForClient(long clientID)
	{
		// Each ListenerList snapshots its own vectors, so categories are cleared one at a time.
		Enumeration e = m_categories.elements();
		while (e.hasMoreElements())
		{
			ListenerList ll = (ListenerList)e.nextElement();
			ll.removeAllRemoteListenersForClient(clientID);
		}
	}

	/**
	 * De-registers a subscriber from the list of connectionless listeners.</p>
	 *
	 * @param category     The category of listener.
	 * @param subscriber   A String uniquely identifying the subscriber.
	 * @param mask         The IDs of the events the subscriber wants, as a bit mask.
	 * @param sd           A ServiceDescriptor contains the information to reconnect with
	 *                     the subscriber.
	 */
	void unsubscribe(String category, String subscriber, long mask, ServiceDescriptor sd)
	{
		// As with subscribe, the file is written only when the list reports a change.
		if ( getListenerList(category).unsubscribe(subscriber, mask, sd) )
			storeSubscriberList();
	}

	/**
	 * Runs the EventQueue to dispatch events.</p>
	 *
	 * @see EventServer
	 */
	public void run()
	{
		// The flag is checked only after waitForEvent returns. Shutdown therefore takes effect at
		// the next loop pass, not while the thread is inside the queue call.
		while (!m_isShutdown)
		{
			try	{
				SEvent event = null;
				event = m_queue.waitForEvent();
				if (event != null)
				{
					String category = event.getCategory();
					// get is used rather than getListenerList so that dispatching never creates
					// entries. Events for a category with no list are dropped.
					ListenerList ll = (ListenerList)m_categories.get(category);
					if (ll != null)
						ll.dispatchEvent(event);
				}
				else
					System.err.println("EventDispatcher thread: A null event was received.");
			} catch (Exception e)
			{
				// Both Exceptions and Errors are caught, so one failed dispatch does not end the
				// dispatcher thread.
				e.printStackTrace();
			} catch (Error e)
			{
				e.printStackTrace();
			}
		}
	} /* run */

	/**
	 * volatile so that a shutdown() call from another thread is seen by the run() loop.
	 */
	private volatile boolean       m_isShutdown = false;
	public void shutdown()
	{
		m_isShutdown = true;
	}

	public void setSubscribersFilename(String fName)
	{
		// A relative name resolves against the working directory, both when storing and when
		// loading.
		m_subsFilename = fName;
	}

	public void setEventServerMonitor(String category, EventServerMonitorIF monitor)
	{
		getListenerList(category).setEventServerMonitor(monitor);
	}

	public void removeEventServerMonitor(String category)
	{
		getListenerList(category).removeEventServerMonitor();
	}

	// Storage for properties
	private ComponentInfo        m_info       = null;
	private ComponentMgr         m_mgr        = null;
    private EventQueue           m_queue;
	private Hashtable            m_categories;
	private Thread               m_t;
	private static final String  KEY_REGISTERED_SERVERS = "SUBSCRIBERS";

	private String               m_subsFilename = "Subscribers.prp";

    /**
	 * Returns the ListenerList for the given category.  If none exists,
	 * a new one is created and returned.
	 */
	private synchronized ListenerList getListenerList(String category)
	{
		// Lists are created lazily with this dispatcher's info and mgr, so every category gets the
		// same configuration. Synchronized, so two first listeners of a category share one list.
		ListenerList ll = (ListenerList)m_categories.get(category);
		if (ll == null)
		{
			ll = new ListenerList(m_info, m_mgr);
			m_categories.put(category, ll);
		}
		return ll;
	}

	private void storeSubscriberList()
	{
		// Rebuilds the whole file from every category under the SUBSCRIBERS key. IOExceptions are
		// discarded without any report.
		PropertyDB db = makeDB(KEY_REGISTERED_SERVERS);
		File f = new File(m_subsFilename);
		try { db.store(f, true); } catch (IOException ioe) { }
	}

	public void loadSubscriberList()
	{
		File f = new File(m_subsFilename);
		// If the file is missing or cannot be read, the current lists are left unchanged.
		if (f.exists())
		{
			try {
				PropertyDB db = new PropertyDB(f);
				loadDB(db);
			}
			catch (IOException ioe) {}
		}
	}

	/**
	 * Takes all the subscriber information in its categories
	 * and create a PropertyDB
	 */
	PropertyDB makeDB(String key)
	{
		// A category whose list returns null has nothing to persist and is left out of the file.
		PropertyDB db = new PropertyDB(key);
		Enumeration e = m_categories.keys();
		while (e.hasMoreElements())
		{
			String category = (String)e.nextElement();
			ListenerList ll = (ListenerList)m_categories.get(category);
			PropertyDB sublist = ll.makeDB(category);
			if (sublist != null)
				db.addSubkey(sublist);
		}
		return db;
	}
	
	/**
	 * From the give db, loads the subscriber/listener information
	 * to each category.
	 */
	void loadDB(PropertyDB db)
	{
		// Each subkey name is a category. An unseen category gets a new list, and that list's
		// loadDB replaces its servers.
		Enumeration e = db.getSubkeys(null).elements();
		while (e.hasMoreElements())
		{
			String category = (String)e.nextElement();
			PropertyDB sublist = db.getSubkeyDB(category);
			ListenerList ll = getListenerList(category);
			ll.loadDB(sublist);
		}
	} /* loadDB */

}
