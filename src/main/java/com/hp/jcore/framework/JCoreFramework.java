/*
 * Base for a framework instance: it builds the shared runtime state that concrete frameworks
 * extend, driven by a ProfileDictionary of settings. Static setup runs once per JVM, enabling an
 * optional debug log file and creating one jar class loader that every instance shares and fills
 * from a patches directory. Each constructor takes a unique numeric ID, stamps START_TIME into the
 * profile, detects whether the JVM is at least version 1.2, and only then sets the context class
 * loader and picks an optional custom socket factory class. Logging goes to the debug file and, in
 * verbose mode, to a tracer named after the instance ID, and terminate listeners are polled
 * through callTerminateListeners.
 */
package com.hp.jcore.framework;

import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.JarClassLoader;
import com.hp.jcore.util.ProfileDictionary;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public abstract class JCoreFramework
{
    /**
     * Debug logging is JVM-wide, switched on in the static block and read by every instance's log
     * call.
     */
    private static boolean          m_debug     = false;
    private static PrintWriter      m_debugLog  = null;
    /**
     * Makes the system properties be logged once per JVM, by the first framework constructed, not
     * once per instance.
     */
    private static boolean          m_logSysParams  = true;

    protected static final String   TIMER_THREAD_NAME = "JCore.frameworkTimer";

    private ProfileDictionary   m_profile;
    private boolean             m_bVerbose;
    private boolean             m_bJava2;
    private Vector              m_termListeners = new Vector();
    private Class               m_SocketFactory = null;
    private long                m_uniqueID;
    private Tracer              m_tracer = null;

    private static JarClassLoader  s_jarLoader;
    /**
     * Next framework ID to hand out; read and bumped only while holding the class lock.
     */
    private static long         s_maxID;
    private static final String FACTORY            = "SOCKETFACTORY";
    private static final String VERBOSE            = "VERBOSE";
    private static final String SVRCOMP_DB         = "COMPONENT_DB";

    private static final String LOGGER_PROPKEY    = "TRACING_PROPERTY_KEY";
    private static final String LOGGER_DBFILE     = "TRACING_DBFILE";
    private static final String JAVA_VERSION_2    = "1.2";

    static {
       // Debug mode is on if the system property is set or a file named JCoreDEBUG exists in the
       // working directory; if the log file cannot be opened, m_debug stays true but m_debugLog
       // stays null, so log skips the file.
       if (System.getProperty("com.hp.jcore.framework.DEBUG")!=null ||
           new File("JCoreDEBUG").exists())
       {
          try {
             m_debug = true;
             m_debugLog = new PrintWriter(new FileWriter("JCoreDebug.log"));
          } catch(Throwable t) {
             System.err.println("Unable to establish JCore debug logfile; got "+t);
          }
       }
       s_jarLoader = new JarClassLoader();
       s_maxID = 0;
    }

    public static InetAddress getLocalHost()
        throws UnknownHostException
    {
        // The java.rmi.server.hostname property, when set, wins over the address the JVM resolves
        // for itself, keeping this host identity consistent with the one RMI advertises.
        String hostName = System.getProperty("java.rmi.server.hostname");

        if(hostName!=null)
            return InetAddress.getByName(hostName);
        else
            return InetAddress.getLocalHost();
    }

    public static String getLocalHostName()
    {
        String hostName = System.getProperty("java.rmi.server.hostname");

        if(hostName!=null)
            return hostName;
        else
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch(UnknownHostException e) {
                // Falls back to the literal name when the local host cannot be resolved, so this
                // method never throws.
                return "localhost";
            }
    }

    public JCoreFramework(ProfileDictionary profile)
    {
        m_profile = profile;

        // The ID is read and incremented under the class lock so frameworks built on different
        // threads never share an ID; the first gets 0, the next 1.
        synchronized(JCoreFramework.class)  {
            m_uniqueID = s_maxID;
            s_maxID++;
        }

        m_profile.setStringValue("START_TIME", (new Date()).toString());
        String version = System.getProperty("java.version");
        char [] vb = new char[3];
        // Copies at most three characters; a shorter version such as "9" leaves the rest as '\0'
        // in vb.
        version.getChars(0,Math.min(3,version.length()),vb,0);
        // Only versions shaped "1.0" or "1.1" count as pre-Java 2: "1.8.0" gives vb[2]='8', so
        // true; "11.0.2" has vb[1]='1', not '.', so true; "1.1.8" gives false.
        m_bJava2 = !(vb[0]=='1' && vb[1]=='.' && vb[2]<'2');

        // Only the constructing thread gets the patch-aware loader as its context class loader.
        if(m_bJava2) Thread.currentThread().setContextClassLoader(s_jarLoader);

        File pdir = new File(m_profile.getStringValue("PATCHES_DIRECTORY", "patches"));

        if(pdir.exists()) {
            // The tracer is not created yet, so this and the next message reach only the debug
            // log, if enabled.
            log(1, "Patches directory exists. Reading class and jar files from "+pdir.getAbsolutePath());
            s_jarLoader.loadupAllClassFiles(pdir);
            s_jarLoader.loadupAllJarFiles(pdir);
        }
        else {
            log(1, "Patches directory DOES NOT exist.");
        }

        m_bVerbose = m_profile.getBooleanValue(VERBOSE, false);

        if(m_bVerbose)  {
            String logProp = m_profile.getStringValue(LOGGER_PROPKEY, "CoreServices.Main");
            String logDB   = m_profile.getStringValue(LOGGER_DBFILE, "Loggers.prp");
            // Tracer name carries the instance ID, e.g. "JCoreMain0" for the first framework, so
            // each instance gets its own tracer.
            m_tracer = Tracer.makeExclusiveTracer("JCoreMain"+m_uniqueID,
                                                  logProp, "Framework", logDB);
        }
        else {
            m_tracer = null;
        }

        synchronized(JCoreFramework.class)  {
            if(m_logSysParams)  {
                log(1, "System Properties:\n"+System.getProperties().toString());
                m_logSysParams = false;
            }
       }

        if(m_bJava2) {
            // The socket factory is chosen only on Java 2 or later; on older JVMs m_SocketFactory
            // keeps its null initial value.
            String factory = m_profile.getStringValue(FACTORY, "None");

            if(factory.equals("None")) {
                m_SocketFactory = null; //default socket factory
                log(8, "Default Sockets being used");
            }
            else {
                log(8, "Using Custom Sockets: "+factory);
                try {
                    // Loading can fail with an Exception, such as ClassNotFoundException, or with
                    // an Error, such as a linkage failure; both are caught below and fall back to
                    // the default sockets.
                    m_SocketFactory = Class.forName(factory);
                }
                catch(Exception e) {
                    log(8, "EXCEPTION loading custom socket factory: "+factory);
                    log(8, "EXCEPTION="+e);
                    log(8, "Default Sockets will be used");
                    m_SocketFactory = null;
                }
                catch(Error e) {
                    log(8, "ERROR loading custom socket factory: "+factory);
                    log(8, "ERROR="+e);
                    log(8, "Default Sockets will be used");
                    m_SocketFactory = null;
                }
            }
        }
    }

    /**
     * Logs a message at the given priority to the debug log, if enabled,
     * and to the tracer, if verbose tracing is on.
     */
    public void log(int priority, String msg)
    {
        if(m_debug && m_debugLog!=null)
        {
            // A marker line with the thread name precedes each message, and the writer is flushed
            // per message so the file stays current if the process dies.
            m_debugLog.println("#@!~ThreadName="+Thread.currentThread().getName());
            m_debugLog.println(msg);
            m_debugLog.flush();
        }
        if(m_tracer!=null)
            m_tracer.trace(priority, msg);
}

    public void logStackTrace(Throwable t)
    {
        // Stack traces go only to the tracer, at a fixed priority of 5, and are dropped when not
        // verbose.
        if(m_tracer!=null)
            m_tracer.stackTrace(5, "Throwable stacktrace:: ", t);
    }

    public ProfileDictionary getProfile()
    {
        return m_profile;
    }

    public abstract void restartFramework();

    public void addTerminateListener(TerminateListener listener)
    {
        m_termListeners.addElement(listener);
    }

    public void removeTerminateListener(TerminateListener listener)
    {
        m_termListeners.removeElement(listener);
    }

    /**
     * Strips the keys that are local to this framework (authentication, component DB, authorized
     * clients, verbosity, start time, tracer settings) from the given dictionary in place.
     */
    public void removeNonTargetProperties(ProfileDictionary profDict)
    {
        profDict.removeKey("AUTHENTICATION");
        profDict.removeKey(SVRCOMP_DB);
        profDict.removeKey("AUTHORIZED_CLIENTS");
        profDict.removeKey(VERBOSE);
        profDict.removeKey("START_TIME");
        profDict.removeKey(LOGGER_DBFILE);
        profDict.removeKey(LOGGER_PROPKEY);
    }

    protected boolean callTerminateListeners(int timeout)
    {
        // Every listener is asked even after one refuses; the result is true only if all agree,
        // and true when no listener is registered.
        Enumeration enm = m_termListeners.elements();
        boolean result = true;

        while(enm.hasMoreElements()) {
            TerminateListener listener = (TerminateListener) enm.nextElement();
            if(!listener.terminateRequested(timeout))
                result = false;
        }
        return result;
    }

    // accessors
    public Class getSocketFactory() {return m_SocketFactory;}
    public boolean isVerbose() {return m_bVerbose;}
    public boolean isJava2() {return m_bJava2;}
    public JarClassLoader getJarLoader() {return s_jarLoader;}
    public long getFrameworkID() {return m_uniqueID;}
}
