/*
 * Builds the client-side logging service and exposes it as this component's interface. initialize
 * reads the logger property file name from the component info and loads it into a PropertyDB. It
 * fetches the server's remote logger interface, hands both to a new LocalLoggerService, and
 * registers a listener for "Framework" events on the client event server. Each event that listener
 * receives tells the service the server connection is broken. shutdown unregisters the listener
 * before shutting the service down.
 */
package com.hp.jcore.logger;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientComponent;
import com.hp.jcore.framework.ClientComponentMgr;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;

public class ClientLoggerService extends ClientComponent {

	public static final String NAME = "TRACING_CLIENT_COMPONENT";

	private static final String LOGGERS = "Loggers.prp";
	private static final String LOGGERFILE = "LOGGER_FILE"; // Key used for storing the logger file in the component info

	private LocalLoggerService m_logService;
	private LocalEventServer m_evSvr;
	private FrameworkAdapter m_FAdapter;

	public String getName() {
		return NAME;
	}

	/**
	 * Returns null until initialize has run.
	 */
	public Object getInterface() {
		return m_logService;
	}

	public void initialize(ComponentInfo info, ComponentMgr compMgr) {
		super.initialize(info, compMgr);

		// Uses "Loggers.prp" when the component info has no LOGGER_FILE entry.
		String logDBfile = info.getString(null, LOGGERFILE, LOGGERS);

		File fStg = new File(logDBfile);
		PropertyDB pdb = null;
		try {
			pdb = new PropertyDB(fStg);
		} catch (IOException ioe) {
			// If the named file cannot be read, the PropertyDB is built from the default name
			// string instead.
			pdb = new PropertyDB(LOGGERS);
		}

		// The cast requires a ClientComponentMgr; any other manager type throws ClassCastException
		// here.
		ClientComponentMgr cCompMgr = (ClientComponentMgr) compMgr;
		RemoteLoggerServiceIF rLoggerSvc =
			(RemoteLoggerServiceIF) cCompMgr.getServerInterface(ServerLoggerService.NAME);

		m_logService =
			new LocalLoggerService(pdb, rLoggerSvc, cCompMgr.getClientID(), compMgr.isVerbose());

		m_evSvr = (LocalEventServer) compMgr.getInterface("CLIENT_EVENT_SERVER");
		m_FAdapter = new FrameworkAdapter(32L);

		// Listen for framework events so the logger service learns when the server connection breaks
		if (m_evSvr != null)
			m_evSvr.addListener("Framework", m_FAdapter);
	}

	public void shutdown() {
		if (m_evSvr != null)
			m_evSvr.removeListener("Framework", m_FAdapter);
		// m_logService is only set by initialize, so initialize must run before shutdown.
		m_logService.shutdown();
		super.shutdown();
	}

	private class FrameworkAdapter extends LocalEventListener {

		public FrameworkAdapter(long eventIDMask) {
			super(eventIDMask);
		}

		public void processEvent(SEvent event) {
			System.out.println("ClientLoggerService received " + event);
			// LocalLoggerService acts on this only while it still holds a remote logger, so
			// repeated events change nothing.
			m_logService.serverBroken();
		}
	}
}
