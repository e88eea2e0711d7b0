package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ClientComponent;
import com.hp.jcore.framework.ClientComponentMgr;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;

/**
 * ClientEventServer is the ClientComponent that provides functions for
 * local event management and event service provision for remote clients.
 * It enables the posting (sending) of events to listeners that also reside
 * on the local client.</p>
 */
public class ClientEventServer extends ClientComponent
{
	public static final String NAME = "CLIENT_EVENT_SERVER";

	public String getName()
	{
		return NAME;
	}

	public Object getInterface()
	{
		return m_localServer;
	}

	/**
	 * If the manager is not a ClientComponentMgr, the failed cast is caught. The component still
	 * loads, but it falls back to a purely local event server.
	 */
	public void initialize(ComponentInfo info, ComponentMgr mgr)
	{
		super.initialize(info, mgr);
		ClientComponentMgr cmgr = null;
		boolean usingEventServer = true;
		try	{
			cmgr = (ClientComponentMgr)mgr;
		} catch (ClassCastException ce)	{
			if (mgr.isVerbose())
				System.err.println("You are trying to load " + NAME + " as a server component! Client features disabled!");
			usingEventServer = false;
		}
		// The framework ID names the dispatcher thread and is also passed to the server as its
		// frameworkID.
		long clientId = mgr.getFramework().getFrameworkID();
		// create a unique dispatcher thread name
		// use the framework ID, which should always be unique!
		// append it so that it is easily locatable in debug output.
		String threadName = "EventDispatcher" + clientId;
		EventDispatcher dispatcher = new EventDispatcher(threadName);
		RemoteEventServerIF rServer = (RemoteEventServerIF)mgr.getServerInterface("EVENT_SERVER");
		// Only the client path is given the remote EVENT_SERVER interface. The fallback has no
		// remote server and no ServiceDescriptor, so it dispatches locally only.
		if (usingEventServer)
			m_localServer = new LocalEventServer(cmgr.getClientID(), rServer, dispatcher, clientId);
		else
			m_localServer = new LocalEventServer(dispatcher, null);
	}

	/**
	 * Requires initialize() to have run first, because m_localServer is only assigned there.
	 */
	public void shutdown()
	{
		m_localServer.shutdown();
		super.shutdown();
	}

	private LocalEventServer m_localServer;
}
