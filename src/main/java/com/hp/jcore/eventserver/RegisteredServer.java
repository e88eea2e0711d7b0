/*
 * Tracks which named clients on one remote host want which event ID bits, and forwards matching
 * events to that host's EVENT_SERVER component on a background thread. Per-client masks live in
 * m_subscribers and their OR lives in m_Mask. subscribe and unsubscribe update both, and sendEvent
 * tests an event's ID against m_Mask before queuing it on the DispatcherThread. That thread starts
 * on the first queued event, connects to the host for each event and posts it remotely, and ends
 * after its idle timer fires twice with no post in between. makeDB writes the table in the
 * PropertyDB layout that the second constructor reads.
 */
package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.framework.SharedJCoreConnection;
import com.hp.jcore.util.MultiTimer;
import com.hp.jcore.util.ObjectQueue;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.jcore.util.PropertyDB;
import com.hp.jcore.util.TimerListener;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;

public class RegisteredServer {
	
  // constructors
	public RegisteredServer(ComponentInfo cfg, ComponentMgr mgr, ServiceDescriptor sd) {
	   if ( cfg != null )   m_cfg = cfg;
	   else                 m_cfg = new PropertyDB("EventServerConfig");
	   m_mgr=mgr;
	   // Without a manager m_isJava2 stays false, which sends connect down the cached
	   // ClientFramework path.
	   if (m_mgr != null) m_isJava2 = m_mgr.isJava2();
	   m_debug = m_cfg.getBoolean(null, "DEBUG", false);
	   m_sd = sd;
	   m_Mask = 0;
	   m_subscribers = new Hashtable();
	   String host =  sd.getServerHost();
	   m_dispatcher = new DispatcherThread(host);
	}

	/**
	 * Rebuilds a server from a record made by makeDB: SERVICE and HOST fill the descriptor, and
	 * each subkey is a client whose MASK, default 0, is stored and ORed into m_Mask; for example,
	 * masks 0x3 and 0x4 leave m_Mask at 0x7.
	 */
	public RegisteredServer(ComponentInfo cfg, ComponentMgr mgr, PropertyDB db) {
	   if ( cfg != null )   m_cfg = cfg;
	   else                 m_cfg = new PropertyDB("EventServerConfig");
	   m_mgr=mgr;
	   if (m_mgr != null) m_isJava2 = m_mgr.isJava2();
	   m_debug = m_cfg.getBoolean(null, "DEBUG", false);
	   m_sd = new ServiceDescriptor();
	   String sn = db.getString(null, "SERVICE");
	   m_sd.setStringValue("SERVICE_NAME", sn);
	   String host = db.getString(null, "HOST");
	   m_sd.setStringValue("SERVER_HOST", host);
	   m_dispatcher = new DispatcherThread(host);
	   m_subscribers = new Hashtable();
	   m_Mask = 0;
	   for (Enumeration e = db.getSubkeys(null).elements(); e.hasMoreElements(); ) {
	   	  String snName = (String) e.nextElement();
		  PropertyDB subCfg = db.getSubkeyDB(snName);
		  long mask = subCfg.getLong(null, "MASK", 0);
		  m_subscribers.put(snName, new Long(mask));
		  m_Mask |= mask;
	   }
	}

	/*
	 * Not synchronized itself; callers must synchronize.
	 */
	boolean subscribe(String clientName, long mask) {
		// Returns true only when the client is new or gains a bit it lacked; the composite mask is
		// widened either way.
		boolean result = false;
		
		m_Mask |= mask;
		Long maskObj = (Long) m_subscribers.get(clientName);
		if (maskObj == null) {
		    Long maskLong = new Long(mask);
		    m_subscribers.put(clientName, maskLong);
			result = true;
		}
		else {
		  long maskVal = maskObj.longValue();
		  // Example: stored 0x3 and request 0x2 give 0x2 == 0x2, so false is returned; request 0x6
		  // gives 0x2 != 0x6, so 0x7 is stored and true is returned.
		  if ((maskVal & mask) != mask) {
		    maskVal |= mask;
		    Long newMaskObj = new Long(maskVal);
		    m_subscribers.put(clientName, newMaskObj);
			result = true;
		  }
		}
		return result;
	}
	
	/*
	 * Not synchronized itself; callers must synchronize.
	 */
	boolean unsubscribe(String clientName, long mask) {
		boolean result = false;
		final Long maskObj = (Long) m_subscribers.get(clientName);
		if (maskObj != null) {
			long maskVal = maskObj.longValue();
			// Keeps the bits that are not removed: stored 0x7 minus 0x3 leaves 0x4, while a result
			// of 0 drops the client.
			mask = maskVal & ~mask;
			if (mask == 0)
				m_subscribers.remove(clientName);
			else m_subscribers.put(clientName, new Long(mask));
			// Rebuilt from all remaining clients rather than by clearing bits, because another
			// client may still want the same bits.
			m_Mask = createCompositeMask();
			result = true;
		}
		return result;
	}
	
	long getCompositeMask() { return m_Mask; }
	ServiceDescriptor getServiceDescriptor() { return m_sd; }
	
	/**
	 * Returns 1 when queued, 0 when the composite mask is 0, and 2 when no ID bit matches it;
	 * m_Mask 0x5 with ID 0x2 gives 2.
	 */
	synchronized int sendEvent(SEvent ev) {
		int result = 0;
		if ((ev.getID() & m_Mask) != 0) {
			result = 1;
			// Posted once for the whole host, carrying this server's own descriptor, not once per
			// client.
			m_dispatcher.postEvent(this,ev,m_sd);
		}
		else { if (m_Mask == 0) result = 0; else result = 2; }
		return result;
	}
	
	/**
	 * Inverse of the PropertyDB constructor, naming the record SERVER plus snNum; returns null
	 * when the table is empty.
	 */
	public PropertyDB makeDB(int snNum) {
	   final PropertyDB db = new PropertyDB("SERVER" + snNum);
	   db.setString(null, "SERVICE", m_sd.getServiceName());
	   db.setString(null, "HOST", m_sd.getServerHost());
	   int count = 0;
	   for (Enumeration e = m_subscribers.keys(); e.hasMoreElements(); ) {
		 String snName = (String) e.nextElement();
		 Long maskLong = (Long) m_subscribers.get(snName);
		 long mask = maskLong.longValue();
		 PropertyDB subCfg = new PropertyDB(snName);
		 subCfg.setLong(null, "MASK", mask);
		 db.addSubkey(subCfg);
		 count++;
	   }
	   if (count == 0) return null;
	   else            return db;
	}

	//  private variables
	private PropertyDB m_cfg = null;
	private ComponentMgr m_mgr = null;
	private ServiceDescriptor m_sd;
	private long m_Mask;
	private Hashtable m_subscribers = null;
	private DispatcherThread m_dispatcher;
	private boolean m_isJava2 = false;
	
	//  private member functions
	private long createCompositeMask() {
		long result = 0;
		for (Enumeration e = m_subscribers.elements(); e.hasMoreElements(); ) {
			Long clientMaskObj = (Long) e.nextElement();
			result |= clientMaskObj.longValue();
		}
		return result;
	}

	private boolean m_debug = false;
	private void log(int severity, String msg) {
		System.out.println(msg);
	}

	/**
	 * Queue entry pairing an event with its target server and the descriptor it is sent with.
	 */
	static class EventPkg {
		public EventPkg(RegisteredServer rs, SEvent event, ServiceDescriptor from) {
			m_sd=from; m_event=event; m_rs=rs;
		}
		public RegisteredServer m_rs;
		public SEvent m_event;
		public ServiceDescriptor m_sd;
	}
	/**
	 * The run loop lasts only while the running thread is m_t, so setting m_t to null ends it;
	 * m_age counts the idle timer firings left before that happens.
	 */
	private class DispatcherThread implements Runnable, TimerListener {
		
		public DispatcherThread(String svr) {
		    m_name = svr;
			m_queue = new ObjectQueue();
			freeUpThreadResources();
		}
		
		public synchronized void postEvent(RegisteredServer rs, SEvent event,ServiceDescriptor sd) {
		   m_age=2;
		   m_queue.postObject(new EventPkg(rs,event,sd));
		   // start the dispatcher thread if it's not running
		   if (m_t == null) {
			  // A failed start resets m_t through freeUpThreadResources so the next post tries
			  // again; unchecked exceptions and errors are rethrown.
			  try {
				 // start the dispatcher thread.
				 m_t = new Thread(this);
				 m_t.setName("RegSvrDsptchr:" + m_name);
				 m_t.setDaemon(true);
				 m_t.start();
		         if (m_debug)
			       log(10, "RegisteredServer.postEvent: new dispatcher Thread:\n" +
				     	       "\t" + m_sd.getServerHost() + ":"+m_sd.getServiceName());
			  }
			  catch (RuntimeException e) { freeUpThreadResources(); throw e; }
			  catch (Exception e) { freeUpThreadResources(); }
			  catch (Error e) { freeUpThreadResources(); throw e; }
		   }
		}
		
		/**
		 * Also shuts down the cached ClientFramework, so a later worker logs on afresh; each
		 * release step skips fields that are null.
		 */
		private synchronized void freeUpThreadResources() {
			if (m_timer != null) m_timer.stop();
			m_timer=null;
			m_t = null;
			if (m_cf != null) { m_cf.shutdown(); m_cf=null; }
			if (m_debug)
			   log(10, "RegisteredServer$DispatchThread: releasing thread resources: \n" +
			     	       "\t" + m_sd.getServerHost() + ":"+m_sd.getServiceName());
		}
		
		public void run() {
			EventPkg pkg;
			ClientFramework f;
			RemoteEventServerIF rs;
			// The worker creates its own idle timer, with TIMER_LENGTH defaulting to 30000 ms and
			// timerFired as the listener.
			m_timer = new MultiTimer(m_cfg.getLong(null, "TIMER_LENGTH", 30000), this, "JCore.frameworkTimer");
			while (Thread.currentThread() == m_t) {
				try {
					pkg = (EventPkg) m_queue.waitForObjectI();
					// For a null entry, such as the one timerFired queues, clearing m_t while
					// m_age is 0 or below makes the while condition end the loop.
					if (pkg == null) {
					   synchronized (this) {    // a post in between keeps the thread
					      if (m_age <= 0)
						   freeUpThreadResources();
					   }
					   continue;
					}
					// A failed connection drops only this event; the loop moves on to the next
					// one.
					f = connect();
					if (f == null) {
						if (m_debug)
							log(10, "RegisteredServer$DispatchThread.run:"+
							     	" Failed connection, dropped event:"+
									" \n\tserver="   +  m_sd.getServerHost() + ":"+m_sd.getServiceName() + 
									"\n\tevent="    +  pkg.m_event.toString());
						continue;
					}
				    else {					   
						// A remote failure or a missing EVENT_SERVER interface drops the event
						// without retry.
						if ((rs = (RemoteEventServerIF)f.getComponentMgr().getServerInterface("EVENT_SERVER")) != null) {
							try { rs.postEvent(pkg.m_event); }
							catch (java.rmi.RemoteException e) {
								if (m_debug)
									log(10, "RegisteredServer$DispatchThread.run:"+
									" remote exception while posting, dropped event:"+
									" \n\tserver="   +  m_sd.getServerHost() + ":"+m_sd.getServiceName() + 
									"\n\texception=" + e.getMessage() + 
									"\n\tevent="    +  pkg.m_event.toString());
							}
						}
						else {
							if (m_debug)
								log(10, "RegisteredServer$DispatchThread.run:"+
								     	" null remote server, dropped event:"+
										" \n\tserver="   +  m_sd.getServerHost() + ":"+m_sd.getServiceName() + 
										"\n\tevent="    +  pkg.m_event.toString());
						}
						// Only a SharedJCoreConnection is closed here; a ClientFramework stays
						// cached between events.
						disconnect();
					}
				}
				catch (InterruptedException e) {
					freeUpThreadResources(); 
				}
				catch (Exception e) {
				if (m_debug)
					log(10, "RegisteredServer$DispatchThread.run:"+
					     	" exception while posting, dropped event:"+
							" \n\tserver="   +  m_sd.getServerHost() + ":"+m_sd.getServiceName() + 
							"\n\texception=" + e.getMessage());
				}
				catch (ThreadDeath e) { freeUpThreadResources(); throw e; }
				catch (Error e) {
					if (m_debug)
						log(10, "RegisteredServer$DispatchThread.run:"+
						     	" error while posting, dropped event:"+
								" \n\tserver="   +  m_sd.getServerHost() + ":"+m_sd.getServiceName() + 
								"\n\texception=" + e.getMessage());
				}
			}
		}

		/*
		 * This method must be called only by the DispatchThread
		 */
		private ClientFramework connect() {
			ClientFramework f=null;
			if (m_isJava2) {
			   // Here a new shared connection is made for each event, waiting up to LOGON_TIMEOUT
			   // (default 10000 ms), and disconnect closes it afterwards.
			   m_sjc = SharedJCoreConnection.createConnection(
			              m_sd, m_cfg.getLong(null, "LOGON_TIMEOUT",10000));
			   if (m_sjc.isConnected()) {
			      f=m_sjc.getClientFramework();
				  return f;
 			   }
 			   int result = m_sjc.getConnectionStatus();
 			   if (m_debug) {
	 			   log(10, "RegisteredServer$DispatchThread.run:"+
	 			    " FAILED SharedJCoreConnection:"+
	 				" \n\tserver="   +  m_sd.getServerHost() + ":"+m_sd.getServiceName() + 
	 				"\n\tconnectionStatus=" + result);
 			   }
			   return null;
			}
			// Otherwise one ClientFramework with NO_UPDATE set is logged on and reused until
			// freeUpThreadResources shuts it down; a failed logon returns null.
			if (m_cf == null) {
			   ProfileDictionary pd = new ProfileDictionary();
			   pd.setStringValue("NO_UPDATE", "true");
			   f = new ClientFramework(pd,m_sd);
			   int result = f.waitForLogon(m_cfg.getLong(null, "LOGON_TIMEOUT",10000));
			   if (result == ClientFramework.LOGIN_SUCCESS)
			      m_cf=f;
			   else {
				   if (m_debug) {
		 			   log(10, "RegisteredServer$DispatchThread.run:"+
		 			    " FAILED ClientFramework.waitForLogon():"+
		 				" \n\tserver="   +  m_sd.getServerHost() + ":"+
		 				       m_sd.getServiceName() + 
		 				"\n\tconnectionStatus=" + result);
				   }
			   	   m_cf=null;
			   	   f.abortLogin();    // a login that ends after the timeout is logged off
			   }
			   return m_cf;
			}
			else return m_cf;
		}
		
		/*
		 * This method must be called only by the DispatchThread
		 */
		private void disconnect() {
			if (m_isJava2 && (m_sjc != null)) {
			   m_sjc.shutdown();
			   m_sjc=null;
			}
		}

		/**
		 * After a post m_age is 2; one firing leaves 1, and the next leaves 0 and queues a null so
		 * the worker wakes and ends, unless a post comes first.
		 */
		public synchronized void timerFired(EventObject e) {
		   m_age--;
		   if (m_age <= 0)
		      if (m_t != null)
			     m_queue.postObject(null);//wake up dispatch thread so it can die
		}
		
		private ObjectQueue m_queue;
		private volatile Thread m_t;
		private volatile int m_age = 2;
		private String m_name;
		private SharedJCoreConnection m_sjc=null;
		private ClientFramework m_cf=null;
		private MultiTimer m_timer;
	}

}
