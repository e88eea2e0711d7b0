package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.JarClassLoader;
import com.hp.jcore.util.MultiTimer;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.jcore.util.PropertyDB;
import com.hp.jcore.util.TimerListener;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

/**
 * This class is the primary class on the client side of JCore.
 * It logs into the server, opens the component DB and locates and 
 * loads the components that belong to the configured component group.
 *
 * @see        ClientFrameworkMonitor
 *             ClientComponentMgr
 */
public class ClientFramework extends JCoreFramework 
    implements java.lang.Runnable {

    /**
     *  Constant indicates successful login to the server.
     */
    public static final int LOGIN_SUCCESS = 0;

    /**
     *  Constant indicates that the service or host was NOT BOUND
     *  in the RMI registry or lookup service.
     */
    public static final int LOGIN_NOT_BOUND = 1;

    /**
     *  Constant indicates login was denied by the server.
     */
    public static final int LOGIN_REFUSED = 2;

    /**
     *  Constant indicates login was denied because 
     *  the server was temporarily locked.
     */
    public static final int LOGIN_SERVER_LOCKED = 3;

    /**
     *  Constant indicates login was denied because
     *  the host was unknown.
     */
    public static final int LOGIN_UNKNOWN_HOST = 4;

    /**
     *  Constant indicates login was denied because
     *  no target was specified.
     */
    public static final int LOGIN_NO_TARGET = 5;

    /**
     *  Constant indicates login was denied by a Registry or
     *  network exception.
     */
    public static final int LOGIN_EXCEPTION = 6;

    /**
     *  Constant indicates that waiting for login was interrupted.
     */
    public static final int LOGIN_INTERRUPTED = 7;

    /**
     *  Constant indicates that no Registry or lookup services can 
     *  be found.
     */
    public static final int LOGIN_NO_REGISTRY = 8;

    /**
     *  Constant indicates that the login to the server was logged off.
     */
    public static final int LOGIN_LOGGED_OFF = 9;
    
    /**
     *  Constant indicates that the application must be restarted
     *  in order to complete logon.
     */
    public static final int LOGIN_MUSTRESTART = 10;
    
    /**
     *  Constant indicates that the waitForLogon request timed out.
     */
    public static final int LOGIN_TIMEOUT_EXPIRED = 11;

    /**
     *  Constant indicates that login has neither succeeded nor
     *  failed yet.
     */
    public static final int LOGIN_INPROCESS = 12;

    /**
     *  Conversion table for getLoginResultMsg
     */
    private static final String[] loginMsgs = {
        "SUCCESS",
        "NOT BOUND IN REGISTRY",
        "REFUSED AUTHENTICATION",
        "SERVER TEMPORARILY LOCKED",
        "UNKNOWN HOST",
        "NO TARGET SPECIFIED",
        "NETWORK FAILURE OR NO RMI REGISTRY",
        "WAIT INTERRUPTED",
        "NO LOOKUP SERVICES FOUND",
        "LOGGED OFF",
        "APPLICATION MUST RESTART",
        "TIMEOUT EXPIRED",
        "LOGIN IN PROCESS"
    };

    /**
     *  Number of login reason constants
     */
    private static final int NUM_LOGINMSGS = 13;

    /**
     *  Constructor. Attempts to connect to the specified 
     *  server.
     */
    public ClientFramework(ProfileDictionary profile,
                           ServiceDescriptor desc,
                           LoginIF loginObject,
                           ClientFrameworkMonitor mon) {
        super(profile);
        
        // A null monitor is replaced by a no-op adapter, so later callbacks need no null checks.
        if (mon == null) {
            m_monitor = new ClientFrameworkMonitorAdapter();
        }
        else {
            m_monitor = mon;
        }

        // No target specified yet
        if ( ((desc == null) && (loginObject == null)) ) {
            // With neither a descriptor nor a login object, no login thread starts. This result is
            // final, and waitForLogon returns it at once.
            m_loginResult = LOGIN_NO_TARGET;
            return;
        }

        // This is set before the thread starts, so waitForLogon blocks until run publishes a
        // result.
        m_loginResult = LOGIN_INPROCESS;

        // Determine the amount of time we expect for a one way
        // network communication delay.
        int netDelay = profile.getIntValue(NET_DELAY, -1);
        // A missing property and an explicit -1 both fall back to 5000 ms.
        if (netDelay == -1) {
            netDelay = DEF_NETWORK_PROPAGATION;
        }

        // Determine the length of the lease with the server
        int leaseLength = profile.getIntValue(LEASE_LENGTH, -1);
        if (leaseLength == -1) {
            // Default to 15 seconds
            m_lease = 15000;
        }
        else {
            m_lease = leaseLength;
        }

        // Determine the lease renewal period interval. See if we can
        // make it a little less than our lease interval. If we cannot
        // adjust for the network delay without pushing the lease interval
        // to a negative value, then simply divide the lease-length by two.
        m_leaseTimer = m_lease - netDelay;
        // Example: the default 15000 ms lease with a 5000 ms delay renews every 10000 ms. A 5000
        // ms lease with the same delay gives 0, which is at most 4, so renewal falls back to half
        // the lease, 2500 ms.
        if (m_leaseTimer <= 4) {
            // Can't make net-delay work...
            m_leaseTimer = m_lease / 2;
        }
        
        //---------------------------------------------------
        // Create the connector, and connect to the server
        //---------------------------------------------------
        m_target = desc;
        if (m_target != null) {
            removeNonTargetProperties(m_target);
        }
        m_cmgr = null;
        m_rLogin = loginObject;
        // The login runs on a daemon thread, so the constructor returns before login finishes and
        // the thread never keeps the JVM alive. Callers learn the outcome through getLogonStatus
        // or waitForLogon.
        Thread thrd = new Thread(this);
        thrd.setDaemon(true);
        thrd.setName("JCoreClientFramework" + getFrameworkID());
        thrd.start();
    }

    /**
     *  Constructor
     */
    public ClientFramework(ProfileDictionary profile,
                           ServiceDescriptor desc) {
        this(profile, desc, null, null);
    }

    /**
     *  Constructor
     */
    public ClientFramework(ProfileDictionary profile,
                           ServiceDescriptor desc,
                           ClientFrameworkMonitor mon) {
        this(profile, desc, null, mon);
    }

    /**
     *  Constructor
     */
    public ClientFramework(ProfileDictionary profile,
                           LoginIF loginObject) {
        this(profile, null, loginObject, null);
    }

    /**
     *  Constructor
     */
    public ClientFramework(ProfileDictionary profile,
                           LoginIF loginObject,
                           ClientFrameworkMonitor mon) {
        this(profile, null, loginObject, mon);
    }

    /**
     * Gets the service descriptor for the target of this framework
     *
     * @return  ServiceDescriptor
     */
    public ServiceDescriptor getTargetServiceDescriptor() {
        return m_target;
    }

    /**
     *  Returns the current login status.
     *
     *  @return  int   login success or failure status.
     *
     */
    public synchronized int getLogonStatus() {
        return m_loginResult;
    }

    /**
     *  Wait for the login to complete for the max value specified in the
     *  parameter.
     *
     * @param  time_to_wait Maximum number of milliseconds to wait
     * @return Reason for logon.
     */
    public synchronized int waitForLogon(long time_to_wait) {

        // wait releases this object's lock, so setLoggedOn can publish the result and call
        // notifyAll. A timeout of -1 waits with no limit, and so does 0 through wait(0). Any other
        // negative value makes wait throw IllegalArgumentException.
        if (m_loginResult == LOGIN_INPROCESS) {
            try {
                if (time_to_wait == DEF_WAITFORLOGON_TIMEOUT) {
                    wait();
                }
                else {
                    wait(time_to_wait);
                    // The timeout only ends this wait. The login itself continues on its own
                    // thread.
                    if (m_loginResult == LOGIN_INPROCESS) {
                        return LOGIN_TIMEOUT_EXPIRED; 
                    }
                }
                return m_loginResult;
            }
            catch (InterruptedException iex) {
                // An interrupt returns LOGIN_INTERRUPTED without changing the stored login result.
                return LOGIN_INTERRUPTED;
            }
        }
        
        return m_loginResult;
    }
    
    /**
     * Should be called after getLogonStatus returns LOGIN_INPROCESS 
     *
     * @return  int  the login status
     */
    public synchronized int waitForLogon() {
        return waitForLogon(DEF_WAITFORLOGON_TIMEOUT);
    }

    /**
     *  Translates a Framework
     *  constant into an information message.
     *
     *  @return String
     */
    public static String getLoginResultMsg(int val) {
        // The table is indexed by the LOGIN_* value, so constants 0 through 12 must stay in the
        // same order as loginMsgs, and NUM_LOGINMSGS must equal its length.
        if (val >= 0 && val < NUM_LOGINMSGS) {
            return loginMsgs[val];
        }
        else {
            return "UNKNOWN STATE";
        }
    }

    /**
     *  Block the calling thread (indefinitely) until the login
     *  completes. If the user is successfully logged in, then
     *  this method blocks until the ClientFramework is shut down.
     *
     *  @return  boolean  false if there is a problem during log-in
     */
    public synchronized boolean waitForTerminate() {
        // After a successful login, the second wait ends at the notifyAll in setLoggedOn, which
        // the private shutdown calls for a logoff or a restart.
        if (waitForLogon() == LOGIN_SUCCESS) {
            try {
                wait();
                // Now we are shutting down
                return true;
            }
            catch (InterruptedException iex) {
                return false;
            }
        }
        else {
            return false;
        }
    }
    
    /*
     *  This is the workhorse method in the ClientFramework class.
     *  The conversation with the server occurs during this method.
     *
     *  @see #loginToServer()
     */
    public void run() {
        ServiceManager sm;
        boolean restartReqd = false;
        PropertyDB compDB = null;
        int login_status = LOGIN_INPROCESS;
        int svMgrErrorCode;

        // Get the service manager, there should only be one.
        sm = ServiceManager.getInstance();

        // Look up the login service for the ServiceDescriptor
        if (m_rLogin == null) {
            try {
                // The service is looked up from the target descriptor only when no login object
                // was supplied.
                m_rLogin = sm.lookupService(m_target, true);
                
            } catch (ServiceManagerException smex) {
                // The service manager's failure code is stored as the login result unchanged, and
                // waiting threads are woken.
                svMgrErrorCode = smex.getFailureCode();
                log(8,
                    "ClientFramework::run Exception during lookupService: " 
                    + smex);
                // This failed
                setLoggedOn(svMgrErrorCode);
                
                return;

            }
            // The monitor hears of a found service only on this lookup path, never when a login
            // object was supplied.
            m_monitor.foundMatchingService();
            login_status = loginToServer(m_rLogin);

            // Retry the lookup if the login failed
            if (login_status == LOGIN_EXCEPTION) {
                // LOGIN_EXCEPTION triggers exactly one more lookup, with the flag false, and one
                // more login. The result of that second attempt is final.
                try {
                    m_rLogin = sm.lookupService(m_target, false);
                } catch (ServiceManagerException smex2) {
                    svMgrErrorCode = smex2.getFailureCode();
                    log(8,
                        "ClientFramework::run Exception during lookupService: " 
                        + smex2);
                    // This failed
                    setLoggedOn(svMgrErrorCode);
                    
                    return;

                }
                
                login_status = loginToServer(m_rLogin);
            }
        }
        else {
            login_status = loginToServer(m_rLogin);
        }
        
        // An abort seen after the login attempt stops the lease timer and returns before any
        // components load. A successful login is logged off again, and the waiters are woken.
        if(m_aborted) {
            if(m_timer != null) m_timer.stop();
            m_timer = null;
            if (login_status == LOGIN_SUCCESS) {
                try {
                    r_server.logOff();
                } catch (RemoteException rex) { }
                login_status = LOGIN_LOGGED_OFF;
            }
            setLoggedOn(login_status);
            return;
        }
        // Do the following if the login is successful
        if (login_status == LOGIN_SUCCESS) {
            // The monitor hears of the login before the component DB is read or any component is
            // loaded.
            m_monitor.loginComplete(login_status);
            
            //---------------------------------
            // Create/Load the local component
            // database
            //---------------------------------
            File f;
            String dbName = null;
            
            // Load the local component DB
            dbName = getProfile().getStringValue(COMP_DB);
            // A missing, unreadable or unparsable DB only leaves compDB null. The component
            // manager is still created with it.
            if (dbName != null) {
                try {
                    f = new File(dbName);
                    compDB = new PropertyDB(f);
                }
                catch (DBParseException dex) {
                    compDB = null;
                    log(8,
                        "ClientFramework::run invalid " +
                        COMP_DB + " property.");
                }
                catch (IOException ioex) {
                    compDB = null;
                    log(8,
                        "ClientFramework::run IOException " +
                        "loading components DB: \"" +
                        dbName + "\"");
                }
            }
            else {
                log(8,
                    "ClientFramework::run missing " +
                    COMP_DB + " property.");
            }
        
            //------------------------------
            // Now for the components
            //------------------------------
            m_cmgr = new ClientComponentMgr(r_server, this, compDB);
            
            // Receive all new components
            String groupName = getProfile().getStringValue(COMPONENT_GROUP);
            // With NO_UPDATE set, nothing is downloaded and the monitor gets an empty out-of-date
            // list.
            if (!getProfile().getBooleanValue(NO_UPDATE, false)) {
                restartReqd =
                    m_cmgr.updateLocalComponents(r_server, groupName, 
                                                 m_monitor);
            }
            else {
                m_monitor.outOfDateComponents(new Vector());
            }
            // When the update demands a restart, nothing is loaded or started, and the restart
            // branch below shuts the framework down.
            if (!restartReqd) {
                m_cmgr.loadComponents(groupName, m_monitor);
                // Start all components
                m_cmgr.startComponents(m_monitor);
            }

            // If the component database has changed store it to disk.
            if ((compDB != null) && compDB.isDirty(true) && 
                compDB.isFile()) {
                // Only a changed, file-backed DB is written back, and this also happens in the
                // restart case.
                try {
                    // Store the file
                    compDB.store(true);
                } catch (IOException ioex) {
                    log(8, "ClientFramework::run " +
                        "IOException storing component DB: " + 
                        ioex.toString());
                }
            }
        }
        
        //---------------------------------
        // Make sure we clean up and inform
        // all the event listeners
        //---------------------------------
        if (restartReqd) {
            // If we have everything we need, then allow the client to
            // restart. Otherwise just denote that we have not connected
            // successfully.
            
            if (login_status == LOGIN_SUCCESS) {
                // This is stored directly, without notify, so the private shutdown sees
                // LOGIN_SUCCESS and tears the session down. Its setLoggedOn then publishes
                // LOGIN_MUSTRESTART and wakes the waiters.
                m_loginResult = login_status;
                log(8,
                    "Shutting down ClientFramework due to a restart request.");
                shutdown(1,
                         LOGIN_MUSTRESTART);
            }
            else {
                // A restart request without a successful login is reported as the plain login
                // result.
                setLoggedOn(login_status);
            }
        } 
        else {
            setLoggedOn(login_status);
        }



        // An abort arriving after the result was published still stops the lease timer and the
        // component manager. The server is not logged off here.
        if (m_aborted) {
            if (m_timer != null) m_timer.stop();
            m_timer = null;
            if (m_cmgr != null) m_cmgr.shutdown();
            m_cmgr = null;
            return;
        }

    }

    /**
     * Direct the framework to terminate and restart.
     */
    public void restartFramework() {
        // This differs from shutdown() only in the termType 1 passed to the terminate listeners
        // and the LOGIN_MUSTRESTART status that results.
        shutdown(1,
                 LOGIN_MUSTRESTART);
    }

    /**
     * Shuts down the client, informing everyone who is listening.
     * Normally, the client and everything on it will continue to
     * execute after this request shuts down the connection to the
     * server. Call it "Dynamic Client Disconnect" if you want.
     */
    public void shutdown() {
        shutdown(0,
                    LOGIN_LOGGED_OFF);
    }

    /**
     *  Returns an interface to the Server's administration interface.
     */
    public AdminIF getAdminInterface() {
        AdminIF result = null;
        if (r_server != null) {
            try {
                result = r_server.getAdminInterface();
            }
            catch (RemoteException rex) {
            }
        }
        return result;
    }

    /**
     *  Returns a pointer to the client component manager.
     *
     *  @return ClientComponentMgr
     */
    public ClientComponentMgr getComponentMgr() {
        return m_cmgr;
    }

    /**
     *  Determines if the current ClientFramework is terminating.
     *
     *  @return boolean
     */
    public boolean isShutdown() {
        return m_shutdown;
    }

    /**
     *  Returns the remote interface for the framework.
     *
     *  @return FrameworkIF
     */
    public FrameworkIF getServerFrameworkIF() {
        return r_server;
    }

    public void finalize() {
        // Only a session still marked successful is logged off. Any other state has nothing to
        // release.
        if (m_loginResult == LOGIN_SUCCESS) {
            // Shutdown the server if this has not already been done.
            // This must be a logoff and not a shutdown in case someone
            // needs to remain alive on the client connected to the 
            // current server (or one running at the target of a restart
            // request). Hopefully the finalize call is a last recourse
            // which means there will be no timer anyways.
            shutdown(0,
                        LOGIN_LOGGED_OFF);
        }
    }

    /**
     * Adds a ServerBrokenListener to the vector of listeners.
     *
     * @param   listener ServerBrokenListenerIF
     */
    public void addServerBrokenListener(ServerBrokenListenerIF listener) {
        m_brokenListeners.addElement(listener);
    }

    /**
     * Removes a ServerBrokenListener from the vector of listeners.
     *
     * @param   listener ServerBrokenListenerIF
     */
    public void removeServerBrokenListener(ServerBrokenListenerIF listener) {
        m_brokenListeners.removeElement(listener);
    }

    /**
     * Abort the login process. Must be called on an alternate
     * thread from the thread on which this framework was created.
     */
    public synchronized void abortLogin() {
        // This only sets a flag. run checks it after the login call returns, so a login already in
        // progress is not interrupted.
        m_aborted = true;
    }

    //-------------------
    // Private Methods
    //-------------------
    
    /*
     * Calls the terminate listeners and, if they allow it, logs off
     * the server and releases the timer and component manager.
     */
    private void shutdown(int termType, int logoffReason) {
        // The framework is marked as shutting down even when a terminate listener stops the
        // shutdown.
        m_shutdown = true;
        if (callTerminateListeners(termType)) {
            if (m_loginResult == ClientFramework.LOGIN_SUCCESS) {
                try {
                    // A RemoteException from these calls skips the rest of them, but the state
                    // below is still cleared. An abort may have cleared the timer and manager.
                    if (m_timer != null) m_timer.stop();
                    if (m_cmgr != null) m_cmgr.shutdown();
                    r_server.logOff();
                } catch (RemoteException rex) {
                } catch (NullPointerException npex) {}
                m_cmgr = null;
                // Publishes the logoff reason and wakes threads in waitForLogon and
                // waitForTerminate.
                setLoggedOn(logoffReason);
                m_timer = null;
                r_server = null;
                
                // Force garbage collection if the user has set the
                // appropriate property
                if (Boolean.getBoolean(
                        "com.hp.jcore.framework.ClientFramework.gcOnShutdown"
                        )) {
                    // Runs only when the gcOnShutdown system property is set to true.
                    System.gc();
                }
            }
        }
        else {
            log(8,
                "Terminate Listeners called: result=stop");
        }
    }
    
    /*
     *  After the login is complete, this method is used to notify 
     *  any waiting threads that the login is complete. This method is
     *  required to set the state variables and notify any threads
     *  that are waiting for the login to complete before continuing
     *  processing.
     */
    private synchronized void setLoggedOn(int state) {
        // This must stay synchronized: notifyAll needs this object's monitor, the same one held by
        // the wait calls in waitForLogon and waitForTerminate.
        m_loginResult = state;
        notifyAll();
    }
    
    /*
     *  This method does the server login. This method will log in
     *  to the service given by the login object.
     *
     *  @see FrameworkIF
     */
    private int loginToServer(LoginIF loginobj) {
        int result;
        try {
            // Negotiate our communication settings
            Negotiator negotiate = new Negotiator(this);
            byte[] encryptedPhrase;
            // See if we have been provided with a clear text password
            String password = null;
            password = getProfile().getStringValue(PASSWORD);
            // A PASSWORD profile value takes precedence over the Negotiator's pass phrase.
            if (password != null) {
                // Encrypt passwords so that they are not stored in
                // memory in clear text
                encryptedPhrase = Negotiator.createEncryptedPassPhrase(
                    password);
            }
            else {
                encryptedPhrase = negotiate.getPassPhrase();
            }
            r_server = loginobj.login(m_lease, encryptedPhrase);

            // A null interface from login means the server refused the login.
            if (r_server != null) {
                log(8,
                    "Client successfully logged in to the server.");
                // The lease renewal timer exists only after a successful login, and fires every
                // m_leaseTimer ms.
                m_timer = new MultiTimer(m_leaseTimer, 
                                         new LeaseTimerListener(),
                                         TIMER_THREAD_NAME);
                result = LOGIN_SUCCESS;
            }
            else {
                result = LOGIN_REFUSED;
            }
        }
        catch (RemoteException rex) {
            // The likeliest problems here are:
            //   1.   No RMI registry running
            //   2.   Server not bound
            //   3.   RMI not accessible to client
            //   4.   Network error
            r_server = null;
            // This is the default for any remote failure, and it is the only code for which run
            // retries the lookup.
            result = LOGIN_EXCEPTION;
            if (isVerbose()) {
                rex.printStackTrace();
            }

            if (rex.detail instanceof JCoreLoginException) {
                JCoreLoginException jcle = 
                    (JCoreLoginException)rex.detail;
                // SERVER_LOCKED maps to LOGIN_SERVER_LOCKED and UNAUTHORIZED to LOGIN_REFUSED.
                // Any other code stays LOGIN_EXCEPTION.
                if (jcle.getFailureCode() == JCoreLoginException.SERVER_LOCKED) {
                    result = LOGIN_SERVER_LOCKED;
                    log(8,
                        "Client login was refused because the server is locked.");
                }
                else if (jcle.getFailureCode() == JCoreLoginException.UNAUTHORIZED) {
                    result = LOGIN_REFUSED;
                    log(8,
                        "Client login was refused by the server.");
                }            
            }
        }
        return result;
    }

    /*
     *  Method stops the LeaseTimer.
     */
    void stopTimer() {
        try {
            if (m_timer != null)
                m_timer.stop();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
 
    //--------------------------
    // Inner classes
    //--------------------------
    
    /*
     *  Internal class used to monitor lease renewal for the client
     *  connected to the server.
     *
     *  @see com.hp.jcore.util.TimerListener
     */
    class LeaseTimerListener implements TimerListener {
        public void timerFired(EventObject ev) {
            try {
                // A failed renewal is treated as a lost server. Cached component references are
                // cleared, a framework event goes to the local event server, broken listeners are
                // called and the lease timer stops. The login result itself is not changed.
                r_server.renewLease();
            }
            catch (RemoteException rex) {
                m_shutdown = true;
                if (m_cmgr != null) {
                    m_cmgr.clearReferenceCache();
                }
                String h = "";
                if (m_target != null) {
                    h = m_target.getServerHost();
                    log(8, "Server broken. Client=" + h);
                } else{
                    log(7,
                        "Server broken. Client target is NULL");
                }
                // Talk to the Event Server
                if (m_cmgr != null) {
                    LocalEventServer leserv = (LocalEventServer)m_cmgr.
                        getInterface("CLIENT_EVENT_SERVER");
                    if (leserv != null) {
                        SEvent ev2 = new SEvent("Framework",
                                                32L,
                                                null);
                        leserv.postEvent(ev2);
                    }
                }
                callServerBrokenListeners();
                if (m_timer != null) m_timer.stop();
            }
        }
    }

    /*
     *  Method calls when the server is broken.
     *
     *  @see ServerBrokenListenerIF
     */
    private void callServerBrokenListeners() {
        Enumeration e = m_brokenListeners.elements();
        ServerBrokenListenerIF listener;
        while (e.hasMoreElements()) {
            listener = (ServerBrokenListenerIF)e.nextElement();
            // Null entries in the listener list are skipped.
            if (listener != null) {
                listener.serverBroken(this);
            }
        }            
    }

    /**
     *  This internal class is used if no ClientFrameworkMonitor is
     *  supplied when the ClientFramework is instantiated.
     */
    class ClientFrameworkMonitorAdapter
        implements ClientFrameworkMonitor {
        
        public void foundMatchingService() {}
        public void loginComplete(int status) {}
        public void outOfDateComponents(Vector v) {}
        public void componentDownloaded(ComponentInfo c, boolean b) {}
        public void componentsUpToDate(Vector v) {}
        public void componentLoaded(ComponentInfo c, boolean b) {}
        public void componentStarted(ComponentInfo c, boolean b) {}
        public void componentShutdown(ComponentInfo c) {}
    }

    //---------------------
    // Private variables
    //---------------------
    private boolean m_shutdown = false;
    private FrameworkIF r_server;    // server interface
    private ClientFrameworkMonitor m_monitor;
    private MultiTimer m_timer = null;
    private int m_lease;           // Lease length in milliseconds
    private int m_leaseTimer;      // Renewal in milliseconds
    private ServiceDescriptor m_target;
    private ClientComponentMgr m_cmgr;
    /**
     * Volatile because it is also read outside the lock, in shutdown, run and finalize. It holds
     * LOGIN_LOGGED_OFF until the constructor sets it.
     */
    private volatile int m_loginResult = LOGIN_LOGGED_OFF;
    private LoginIF m_rLogin = null;

    private JarClassLoader m_jarLoader;

    /*
     *  The vector of listeners who want to know if the server we 
     *  are talking to crashed.
     *
     *  @see ServerBrokenListenerIF
     *  @see java.util.EventListener
     */
    private Vector m_brokenListeners = new Vector();

    /**
     *  True if the login process has been abandoned.
     */
    private volatile boolean m_aborted = false;

    private static boolean s_bSecurityMgr = false;

    //-------------------
    // Constants
    //-------------------

    // Component DB property name
    private static final String COMP_DB = "COMPONENT_DB";
    private static final String NO_UPDATE = "NO_UPDATE";
    // Component group name
    private static final String COMPONENT_GROUP = "COMPONENT_GROUP";

    // Network propagation delta
    private static final String NET_DELAY = "NETWORK_DELAY";
    private static final String LEASE_LENGTH = "LEASE_LENGTH";
    private static final String PASSWORD = "PASSWORD";
    // 5 seconds default
    private static final int DEF_NETWORK_PROPAGATION = 5000;
    // Login wait timeout meaning wait indefinitely
    private static final long DEF_WAITFORLOGON_TIMEOUT = -1L;

    private static final int TIMER_DIVISOR = 10;

}
