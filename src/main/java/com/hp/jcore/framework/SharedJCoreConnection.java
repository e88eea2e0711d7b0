package com.hp.jcore.framework;

import com.hp.jcore.util.AgeoutListener;
import com.hp.jcore.util.AgingHashtable;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.jcore.util.WeakReferenceHashMap;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Shares one ClientFramework per ServiceDescriptor among callers and keeps a reference count. A
 * connection moves between three caches: the active cache, a lazy logout cache that delays logout
 * after the last release, and an abandoned cache for logon attempts still under way.
 */
public class SharedJCoreConnection
{
	public static SharedJCoreConnection createConnection( ServiceDescriptor sd,
		long lConnectTimeout )
	{
		return createConnection( sd, null, lConnectTimeout );
	}

	/**
	 * Looks in the active cache, then the lazy logout cache, then the abandoned cache, and only
	 * then builds a new connection. A connection returned from the abandoned cache or a new
	 * attempt with a status other than LOGIN_SUCCESS carries no added reference.
	 */
	public static SharedJCoreConnection createConnection( ServiceDescriptor sd,
		LoginIF loginIF, long lConnectTimeout )
	{
		boolean goBrokenCleanup = false;
		// Registers both ageout listeners on the first call only.
		synchronized ( s_cache ) {
			if ( s_ageListener == null ) {
				s_ageListener = new AbandonedCacheListener();
				s_abandonedCache.addAgeoutListener( s_ageListener );

				// Lazy Logout Cache Listener in place to call logout when aged out
				LazyLogoutCacheListener lazyListener =
					new LazyLogoutCacheListener();
				s_lazyLogoutCache.addAgeoutListener( lazyListener );
			}
		}

		// A LoginIF given without a descriptor is cached under its server's descriptor.
		if ( sd == null && loginIF != null ) {
			try {
				sd = loginIF.getServerProperties();
			} catch ( java.rmi.RemoteException re ) { }
		}

		SharedJCoreConnection sjc = null;
		synchronized ( s_cache ) {
			sjc = (SharedJCoreConnection)s_cache.get( sd );
			if ( sjc != null ) {
				sjc.incrementRefCount();
				addToDebugList( sjc );
				if ( sjc.isOkay() == true ) {
					return sjc;
				} else {
					s_cache.remove( sd );
					goBrokenCleanup = true;
				}
			}
		}

		// The removed framework is torn down outside the s_cache lock, and sjc still refers to it
		// here.
		if ( goBrokenCleanup ) {
			sjc.m_cf.shutdown();
			sjc.m_cf.abortLogin();
			sjc.m_cf.stopTimer();
		}

		// Not in active cache check the lazy logout cache
		sjc = (SharedJCoreConnection)s_lazyLogoutCache.remove( sd );
		// A connection waiting for lazy logout is reused only while it is still okay. Taking it
		// out of the lazy cache means its pending logout never runs.
		if ( sjc != null && sjc.isOkay() ) {
			s_cache.put( sd, sjc );
			sjc.incrementRefCount();
			return sjc;
		}

		// Not in active cache check the abandoned cache
		sjc = (SharedJCoreConnection)s_abandonedCache.get( sd );
		if ( sjc != null ) {
			int stat = sjc.getStatus();
			if ( stat == ClientFramework.LOGIN_SUCCESS ) {
				sjc.setConnectionStatus( stat );
				sjc.incrementRefCount();
				s_cache.put( sd, sjc );
				s_abandonedCache.remove( sd );
				addToDebugList( sjc );
				return sjc;
			} else if ( stat == ClientFramework.LOGIN_INPROCESS ) {
				// Do not start a new attempt we already have one underway
				// Let's check if the one underway has reached its
				// waiting age. If so we have to assume it isn't comming back.
				if ( sjc.m_attemptsAge < 4 ) {
					// Waits again on the attempt already under way instead of starting another
					// one. An entry first stored with age 1 is waited on three more times before
					// the else branch gives it up.
					stat = sjc.waitForConnection( lConnectTimeout );
					if ( stat == ClientFramework.LOGIN_TIMEOUT_EXPIRED ) {
						sjc.setConnectionStatus( stat );
						sjc.m_attemptsAge++;
						addToDebugList( sjc );
						return sjc;
					}
					if ( stat == ClientFramework.LOGIN_SUCCESS ) {
						sjc.m_attemptsAge = 0;
						sjc.setConnectionStatus( stat );
						sjc.incrementRefCount();
						s_cache.put( sd, sjc );
						s_abandonedCache.remove( sd );
						addToDebugList( sjc );
						return sjc;
					}
					// Any other result ends the attempt. The entry leaves the abandoned cache and
					// is returned with that status and no reference.
					s_abandonedCache.remove( sd );
					sjc.setConnectionStatus( stat );
					addToDebugList( sjc );
					return sjc;
				} else {
					// We have been waiting too long. The upper level
					// gave up (timed out) a long time ago. If the
					// connection happens for this one now, we will
					// immediately flush the cache and hopefully
					// rediscover the broadcast etc.

					s_abandonedCache.remove( sd );
					// No return follows this branch. Execution falls through and builds a fresh
					// connection after the ServiceManager cache is flushed.
					sjc.setConnectionStatus( ClientFramework.LOGIN_TIMEOUT_EXPIRED );
					ClientFramework cf = sjc.getClientFramework();
					if ( cf != null ) {
						cf.abortLogin();
					}
					ServiceManager.getInstance().flushCache();
				}
			} else {
				// The connection is in some other state; drop it from the
				// abandoned cache and report that state.
				s_abandonedCache.remove( sd );
				sjc.setConnectionStatus( stat );
				addToDebugList( sjc );
				return sjc;
			}
		}

		// Ok new connection it includes a ClientFramework
		if ( loginIF != null ) {
			sjc = new SharedJCoreConnection( loginIF );
		} else {
			sjc = new SharedJCoreConnection( sd );
		}

		ConnectionBrokenListener cbl = new ConnectionBrokenListener( sjc );
		sjc.m_cf.addServerBrokenListener( cbl );

		// Waits up to lConnectTimeout for logon. When sd is null, the cache key comes from the
		// framework's target after the wait.
		int stat = sjc.waitForConnection( lConnectTimeout );
		if ( sd == null ) {
			sd = sjc.m_cf.getTargetServiceDescriptor();
		}
		sjc.m_sd = sd;

		if ( stat == ClientFramework.LOGIN_TIMEOUT_EXPIRED ) {
			// Age 1 counts this first wait. The abandoned cache ages the entry out after 300000 ms
			// unless a later call claims it.
			sjc.m_attemptsAge = 1;
			sjc.setConnectionStatus( stat );
			s_abandonedCache.put( sd, sjc );
			addToDebugList( sjc );
			return sjc;
		}
		if ( stat == ClientFramework.LOGIN_SUCCESS ) {
			sjc.setConnectionStatus( stat );
			sjc.incrementRefCount();
			s_cache.put( sd, sjc );
			addToDebugList( sjc );
			return sjc;
		}

		sjc.setConnectionStatus( stat );
		addToDebugList( sjc );
		return sjc;
	}

	public static void addToDebugList( SharedJCoreConnection sjc )
	{
		synchronized ( connections ) {
			connections.put( String.valueOf( sjc.m_ID ), sjc );
		}
	}

	/**
	 * Closes only connections waiting in the lazy logout cache and then empties it. Active and
	 * abandoned connections are left alone.
	 */
	public static void closeConnections()
	{
		Enumeration e = s_lazyLogoutCache.keys();
		while ( e.hasMoreElements() ) {
			ServiceDescriptor sd = (ServiceDescriptor)e.nextElement();
			SharedJCoreConnection sjc = (SharedJCoreConnection)s_lazyLogoutCache.get( sd );
			// Logged off as the lazy cache's ageout listener does it.
			if ( sjc != null ) {
				new LazyLogoutCacheListener().ageoutObject( sd, sjc );
			}
		}
		s_lazyLogoutCache.clear();
	}

	public static WeakReferenceHashMap getAllConnections()
	{
		return connections;
	}

	public String toString()
	{
		String Svr = null;
		if ( m_cf == null ) {
			Svr = super.toString() + "-ClientFramework is null";
		} else {
			ServiceDescriptor sd = m_cf.getTargetServiceDescriptor();
			if ( sd == null ) {
				Svr = super.toString() + "-TargetServiceDescriptor is null";
			} else {
				Svr = sd.getServerHost();
			}
		}

		String cache = "{";
		if ( s_lazyLogoutCache.contains( this ) ) {
			cache += " Lazy";
		}
		if ( s_abandonedCache.contains( this ) ) {
			cache += " Abandoned";
		}
		if ( s_cache.contains( this ) ) {
			cache += " Normal";
		}
		cache += "}";

		String debug = "host=" + Svr + " cache=" + cache + " refcount=" +
			m_refCount + " status=" + getConnectionStatus();
		return debug;
	}

	public static String getDebug()
	{
		String ret = "";
		synchronized ( connections ) {
			Collection col = connections.values();
			Iterator i = col.iterator();
			while ( i.hasNext() ) {
				SharedJCoreConnection sjc = (SharedJCoreConnection)i.next();
				ret += sjc.toString() + "\n";
			}
		}
		return ret;
	}

	public boolean isConnected()
	{
		return ( m_status == ClientFramework.LOGIN_SUCCESS );
	}

	public int getConnectionStatus()
	{
		return m_status;
	}

	public AdminIF getAdminInterface()
	{
		if ( m_cf != null ) {
			return m_cf.getAdminInterface();
		}
		return null;
	}

	public ClientComponentMgr getComponentMgr()
	{
		if ( m_cf != null ) {
			return m_cf.getComponentMgr();
		}
		return null;
	}

	public FrameworkIF getServerFrameworkIF()
	{
		if ( m_cf != null ) {
			return m_cf.getServerFrameworkIF();
		}
		return null;
	}

	public ClientFramework getClientFramework()
	{
		return m_cf;
	}

	/**
	 * Releases one reference. At zero or below, the connection leaves the active cache. If it is
	 * still logged on, it waits s_lazyShutdown ms in the lazy logout cache before shutdown, and
	 * createConnection can reclaim it during that time.
	 */
	public void shutdown()
	{
		decrementRefCount();
		synchronized ( s_cache ) {
			if ( m_refCount <= 0 ) {
				// The key it was cached with: a framework made from a LoginIF has no target.
				ServiceDescriptor sd = m_sd;
				if ( sd != null ) {
					s_cache.remove( sd );
					if ( getStatus() == ClientFramework.LOGIN_SUCCESS ) {
						s_lazyLogoutCache.put( sd, this, s_lazyShutdown );
					}
				}
			}
		}
		setConnectionStatus( getStatus() );
	}

	public void waitForTerminate()
	{
		if ( m_cf != null ) {
			m_cf.waitForTerminate();
		}
	}

	/**
	 * Read by shutdown each time it queues a connection for lazy logout.
	 */
	public static void setLazyShutdownTime( long lLazy )
	{
		synchronized ( s_lazyLogoutCache ) {
			s_lazyShutdown = lLazy;
		}
	}

	/**
	 * Shuts down a logged-on framework or aborts an attempt still at LOGIN_INPROCESS. Other
	 * states need no teardown.
	 */
	public boolean ageoutAbandonedConnection()
	{
		if ( m_cf != null ) {
			int stat = getStatus();
			if ( stat == ClientFramework.LOGIN_SUCCESS ) {
				m_cf.shutdown();
			} else if ( stat == ClientFramework.LOGIN_INPROCESS ) {
				m_cf.abortLogin();
			}
		}
		return true;
	}

	/**
	 * Every connection starts at LOGIN_INPROCESS with no references. createConnection adds the
	 * reference once logon reaches LOGIN_SUCCESS.
	 */
	protected SharedJCoreConnection( LoginIF loginIF )
	{
		synchronized ( s_cache ) {
			m_ID = s_conID;
			s_conID++;
		}
		ProfileDictionary pd = new ProfileDictionary();
		pd.setBooleanValue( "NO_UPDATE", true );
		pd.setIntValue( "LEASE_LENGTH", 40000 );
		pd.setIntValue( "NETWORK_DELAY", 25000 );
		m_cf = new ClientFramework( pd, loginIF );
		m_status = ClientFramework.LOGIN_INPROCESS;
		m_attemptsAge = 0;
		m_refCount = 0;
	}

	protected SharedJCoreConnection( ServiceDescriptor sd )
	{
		synchronized ( s_cache ) {
			m_ID = s_conID;
			s_conID++;
		}
		ProfileDictionary pd = new ProfileDictionary();
		pd.setBooleanValue( "NO_UPDATE", true );
		pd.setIntValue( "LEASE_LENGTH", 40000 );
		pd.setIntValue( "NETWORK_DELAY", 25000 );
		m_cf = new ClientFramework( pd, sd );
		m_status = ClientFramework.LOGIN_INPROCESS;
		m_attemptsAge = 0;
		m_refCount = 0;
	}

	protected void incrementRefCount()
	{
		synchronized ( s_cache ) {
			m_refCount++;
		}
	}

	protected void decrementRefCount()
	{
		synchronized ( s_cache ) {
			m_refCount--;
		}
	}

	protected int waitForConnection( long lTimeout )
	{
		return m_cf.waitForLogon( lTimeout );
	}

	protected void setConnectionStatus( int stat )
	{
		m_status = stat;
	}

	protected int getStatus()
	{
		return m_cf.getLogonStatus();
	}

	boolean isOkay()
	{
		//true if connection is in a state that is viewed as good
		//(in a successful connection or only down for a short while)
		if ( getClientFramework().isShutdown() ) {
			return false;
		}
		if ( ( getStatus() == ClientFramework.LOGIN_SUCCESS ) ||
			( getStatus() == ClientFramework.LOGIN_INPROCESS ) ) {
			return true;
		}
		return false;
	}

	private static WeakReferenceHashMap connections = new WeakReferenceHashMap();
	private boolean m_bConnected;
	private int m_status;
	private ClientFramework m_cf;
	private ServiceDescriptor m_sd;
	private int m_refCount;
	private long m_ID;
	private int m_attemptsAge = 0;
	private static final long LAZY_SHUTDOWN = 60000L;
	private static Hashtable s_cache = new Hashtable();
	private static AgingHashtable s_abandonedCache =
		new AgingHashtable( 300000L );
	private static AgingHashtable s_lazyLogoutCache =
		new AgingHashtable( LAZY_SHUTDOWN );
	private static AgeoutListener s_ageListener = null;
	private static long s_lazyShutdown = LAZY_SHUTDOWN;
	private static long s_conID = 0;

	/**
	 * Shuts the framework down and removes the first entry found under its descriptor, checking
	 * the active, lazy and abandoned caches in that order.
	 */
	private void cleanUpBrokenServer()
	{
		ServiceDescriptor sdBroken = m_cf.getTargetServiceDescriptor();
		if ( sdBroken == null ) {
			System.err.println(
				"Had a broken connection with a NULL serviceDescriptor!!!" );
			return;
		}
		m_cf.shutdown();
		SharedJCoreConnection cfFound = null;
		synchronized ( s_cache ) {
			cfFound = (SharedJCoreConnection)s_cache.get( sdBroken );
			if ( cfFound != null ) {
				s_cache.remove( sdBroken );
				return;
			}
		}

		cfFound = (SharedJCoreConnection)s_lazyLogoutCache.get( sdBroken );
		if ( cfFound != null ) {
			s_lazyLogoutCache.remove( sdBroken );
			return;
		}
		cfFound = (SharedJCoreConnection)s_abandonedCache.get( sdBroken );
		if ( cfFound != null ) {
			s_abandonedCache.remove( sdBroken );
			return;
		}
	}

	private static class ConnectionBrokenListener implements ServerBrokenListenerIF
	{
		public ConnectionBrokenListener( SharedJCoreConnection sjc )
		{
			m_sjc = sjc;
		}

		public void serverBroken( ClientFramework cf )
		{
			m_sjc.cleanUpBrokenServer();
		}

		private SharedJCoreConnection m_sjc;
	}

	/**
	 * Shuts a framework down only if it is still logged on when its lazy period ends.
	 */
	private static class LazyLogoutCacheListener implements AgeoutListener
	{
		public boolean ageoutObject( Object oKey, Object oValue )
		{
			SharedJCoreConnection sjc = (SharedJCoreConnection)oValue;
			ClientFramework cf = sjc.getClientFramework();
			if ( ( cf != null ) &&
				( sjc.getStatus() == ClientFramework.LOGIN_SUCCESS ) ) {
				cf.shutdown();
			}
			return true;
		}
	}
}
