package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.MultiTimer;
import com.hp.jcore.util.PropertyDB;
import com.hp.jcore.util.TimerListener;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  The ClientComponentMgr is the component manager for the client
 *  side of JCore.
 */
public class ClientComponentMgr extends ComponentMgr {

    /**
     *  Constructor for the Client Component Manager.
     *
     */
    public ClientComponentMgr(FrameworkIF framework, ClientFramework alink, 
                              PropertyDB db) {
        super(alink, db, "CLIENT");
        r_server = framework;
        try {
            // The ID is fetched from the server once, at construction. If that remote call fails,
            // -1 stands for an unknown ID and is never fetched again.
            m_clientID = r_server.getClientID();
        }
        catch (RemoteException rex) {
            m_clientID = -1;
        }
        /*
         * This timer handles ageout periods for component 
         * references. 
         */
        m_ageoutTimer = new MultiTimer(TIMER_PERIOD,
                                       new AgeoutTimerListener(),
                                       JCoreFramework.TIMER_THREAD_NAME);
    }

    /**
     *  Returns the client ID.
     */
    public long getClientID() {
        return m_clientID;
    }

    /**
     *  Returns a handle to a component.
     *
     */
    public Remote getServerInterface(String name) {
        Remote result = null;
        
        //------------------------------------
        // Look for the reference in the cache
        //------------------------------------
        ComponentRef ref;
        // The explicit lock keeps lookups and removals consistent with the ageout timer, which
        // clones the map under the same lock.
        synchronized (m_refMap) {
            ref = (ComponentRef)m_refMap.get(name);
        }

        if (ref != null) {
            // Reference found
            if (ref.isGoodRef()) {
                // Each hit refreshes the entry's last-access time, so a reference in regular use
                // never ages out.
                return ref.getReference();
            }
            else {
                synchronized (m_refMap) {
                    m_refMap.remove(name);
                    ref = null;
                }
            }
        }

        //--------------------------------------
        // Not found or was stale, get the bits
        //--------------------------------------
        try {
            // The context class loader is switched to the jar loader before the remote call, so
            // classes needed for the returned object can be found there. It is not restored
            // afterwards.
            if (isJava2()) {
                Thread.currentThread().setContextClassLoader(
                    getJarLoader());
            }
            
            // Ask the server for the target
            result = r_server.getServerInterface(name);
        }
        catch (RemoteException rex) {
            result = null;
            
            // Only a missing class is logged. Any other remote failure just yields null, and
            // nothing is cached.
            if (rex.detail instanceof ClassNotFoundException) {
                String s = rex.detail.getMessage();
                log(8,
                    "ClientComponentMgr::getServerInterface " +
                    "ClassNotFoundException: " + s
                    );
            }

        }

        //------------------------------------
        // Put the thing in the cache
        //------------------------------------
        if (result != null) {
            ref = new ComponentRef(result);
            // Two threads missing on the same name may both fetch from the server. The later put
            // replaces the earlier entry.
            m_refMap.put(name, ref);
        }

        return result;
    }

    /**
     *  Returns a list of all of the components that can be returned
     *  by this component manager.
     *
     *  @return Vector List of components.
     */
    public Vector listServerInterfaces() {
        Vector vec = new Vector();
        try {
            vec = r_server.listServerInterfaces();
        }
        catch (RemoteException rex) {
            System.out.println(rex);
        }
        return vec;
    }

    /**
     *  Starts all known components. Also fires an init event to the
     *  client event server.
     *
     *  @param mon ClientFrameworkMonitor
     */
    public void startComponents(ClientFrameworkMonitor mon) {
        // The base class starts the components first, so the event is posted only after they run,
        // and only if an event server is registered.
        super.startComponents(mon);
        // Fire init event to the event server
        LocalEventServer leserv = (LocalEventServer)
            getInterface("CLIENT_EVENT_SERVER");
        if (leserv != null) {
            SEvent ev = new SEvent("Framework",
                                   1L,
                                   null);
            leserv.postEvent(ev);
        }
    }

    /**
     *  Shut down the client component manager.
     */
    public void shutdown() {
        super.shutdown();
        // Stop the timer before the map is dropped. After this m_refMap is null, so
        // getServerInterface and clearReferenceCache must not be called again.
        m_ageoutTimer.stop();
        m_refMap.clear();
        m_refMap = null;
        r_server = null;
        m_ageoutTimer = null;
    }

    void clearReferenceCache() {
        synchronized(m_refMap) {
            m_refMap.clear();
        }
    }

    //---------------------------------
    // Private variables and constants
    //---------------------------------

    /**
     *  Reference to the server's framework
     */
    private FrameworkIF r_server;
    
    /**
     *  ID value assigned by the server.
     */
    private long m_clientID;

    /**
     * By default the ageout check runs every 60000 ms and drops an entry idle longer than 600000
     * ms. Both can be overridden by system properties, which are read once at class load.
     */
    private static int TIMER_PERIOD = 60000;
    private static long AGEOUT_PERIOD = 600000;
    private Hashtable m_refMap = new Hashtable();
    private MultiTimer m_ageoutTimer;

    static {
        try {
            TIMER_PERIOD = Integer.getInteger(
                "com.hp.jcore.framework.ClientComponentMgr.TIMER_PERIOD", 
                TIMER_PERIOD).intValue();
            AGEOUT_PERIOD = Long.getLong(
                "com.hp.jcore.framework.ClientComponentMgr.AGEOUT_PERIOD",
                AGEOUT_PERIOD).longValue();
        }
        catch (NumberFormatException nfex) { }
    }

    //--------------------
    // Inner classes
    //--------------------
    /*
     *  Internal classes used to enforce interface recache timeout periods.
     */
    private class ComponentRef {
        private long m_lastAccess;
        private Remote m_robj;

        public ComponentRef(Remote robj) {
            m_robj = robj;
            m_lastAccess = System.currentTimeMillis();
        }

        public synchronized Remote getReference() {
            m_lastAccess = System.currentTimeMillis();
            return m_robj;
        }
        public synchronized boolean isAgedOut() {
            // The comparison is strictly greater. With the defaults, an entry last used at 0 ms is
            // dropped at the first tick after 600000 ms, so it lives 10 to 11 minutes idle.
            return (System.currentTimeMillis() - m_lastAccess) >
                AGEOUT_PERIOD;
        }
        public synchronized boolean isGoodRef() {
            return (m_robj != null);
        }
    }

    /*
     *  Internal class, used to destroy entries that have not been
     *  accessed recently.
     */
    private class AgeoutTimerListener implements TimerListener {
        public void timerFired(EventObject ev) {
            String keyVal;
            Hashtable ctable;
            
            // Clone the key set so we don't have concurrency issues
            synchronized (m_refMap) {
                // The checks run on the clone, so isAgedOut is never called while m_refMap is
                // locked.
                ctable = (Hashtable)m_refMap.clone();
            }
            Enumeration e = ctable.keys();
            while (e.hasMoreElements()) {
                keyVal = (String)e.nextElement();
                ComponentRef ref = (ComponentRef)ctable.get(keyVal);
                if (ref.isAgedOut()) {
                    synchronized(m_refMap) {
                        m_refMap.remove(keyVal);
                    }
                }
            }
        }
    }
    
}
