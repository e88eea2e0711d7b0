/*
 * Sends and receives Q announcement and discovery datagrams on one multicast group and port taken
 * from the property database. The constructor builds the socket through createNewMulticastSocket
 * and starts a daemon receive thread. run hands each parsed packet to ReceivedPacketQueue, whose
 * own thread calls the registered MCastPacketListeners through fireCallbacks. The send methods and
 * socket rebuilding share this object's monitor. A failed send or receive goes through
 * fixBadSocket, where the first thread to mark the socket bad rebuilds it and the others wait
 * until it is replaced.
 */
package com.hp.jcore.q;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.ObjectQueue;
import com.hp.jcore.util.PropertyDB;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

public class MulticastTransceiver implements Runnable {

    public MulticastTransceiver(PropertyDB props) {
        this(props, null);
    }
    
    public MulticastTransceiver(PropertyDB props, Tracer tracer) {
        m_callbacks = new Vector();
        m_log = tracer;
        if (tracer != null) {
            QPacket.setLogger(tracer);
        }
        // The packet queue and its delivery thread are created before the enabled check, so they
        // exist even when multicast is off.
        m_pktQ = new ReceivedPacketQueue();
        String group = props.getString(null, "MCAST_GROUP", "228.5.6.7");
        int port = props.getInteger(null, "MCAST_PORT", 2715);
        trace(4,
              "Creating MulticastTransceiver for group:" + group + " and port:" + port);
        m_soTTL = props.getInteger(null, 
                                   "MCAST_TTL", 
                                   15);
        m_soTimeout = props.getInteger(null, 
                                       "MCAST_TIMEOUT", 
                                       60000);
        m_bMcEnabled = props.getBoolean(null, "ENABLED", true);

        // When disabled the constructor stops here: no socket or receive thread is made, and every
        // send method returns before touching the socket.
        if (!m_bMcEnabled) {
            trace(1, "MulticastTransceiver::ctor multicast disabled by configuration");
            return;
        }

        // Looks at the first three characters of java.version. Every version but 1.0 and 1.1
        // counts as Java 2: "1.3.1", "17.0.15" and "9" do, "1.1.8" does not.
        String v = System.getProperty("java.version");
        char[] ca = new char[3];
        v.getChars(0,Math.min(3,v.length()),ca,0);
        m_bJava2 = !(ca[0] == '1' && ca[1] == '.' && ca[2] < '2');

        try {
            // If the local host cannot be resolved, m_ia stays null and the socket's interface is
            // left unset.
            m_ia = JCoreFramework.getLocalHost();
        } catch (UnknownHostException e) {
            trace(1, "MulticastTransceiver::ctor Exception getting localhost: " + e.toString());
        }
        m_port = port;

        try {
            m_group = InetAddress.getByName(group);
        } catch (UnknownHostException e) {
            stackTrace(1, 
                       "Exception in MulticastTransceiver. " +
                       "Unable to set m_group on InetAddress.getByName(" + group +"). ",
                       e);
            m_msocket = null;
            // With no group there is nothing to join: multicast stays off, as when disabled.
            m_bMcEnabled = false;
            return;
        }

        // m_isSocketBad starts true, so this builds the first socket. It retries until one is
        // made, so the constructor can block for as long as the network refuses.
        createNewMulticastSocket();
        if (m_msocket != null) {
            m_thread = new Thread(this, "MulticastTranseiver");
            m_thread.setDaemon(true);
            m_thread.start();
        } else {
            trace(5,
                  "MulticastTransceiver::ctor m_msocket is NULL!");
        }
    }

    /**
     * Uses the Vector's lock, which fireCallbacks holds while dispatching, so a change waits until
     * a dispatch in progress ends.
     */
    public void addMulticastPacketListener(MCastPacketListener mpl) {
        synchronized (m_callbacks) {
            m_callbacks.addElement(mpl);
        }
    }

    public void removeMulticastPacketListener(MCastPacketListener mpl) {
        synchronized(m_callbacks) {
            m_callbacks.removeElement(mpl);
        }
    }

    /**
     * Shares the monitor with the other sends and with socket rebuilding, so a send waits while a
     * socket is being replaced. After a SocketException the socket is rebuilt and the packet is
     * not resent; any other IOException is only logged.
     */
    public synchronized void sendAnnouncePacket(boolean add, 
                                                ServiceDescriptor sd) {
        if (!m_bMcEnabled)
            return;

        try {
            QPacket p = new QPacket(add, sd);
            byte[] packetArray = p.getBytes();
            DatagramPacket dp = 
                new DatagramPacket(packetArray, 
                                   packetArray.length,
                                   m_group,
                                   m_port);
            m_msocket.send(dp);
        } catch (SocketException e) {
            stackTrace(5,
                       "SocketException sending announcement packet. "
                       +"Creating new multicast socket. ", e);
            fixBadSocket();
        } catch (IOException e) {
            stackTrace(5,
                       "IOException sending announcement packet. "
                       +"Send failed. ", e);
        }
    }

    /**
     * Builds a discovery packet from the requesting port, channel index and descriptor and sends
     * it to the group, with errors handled as in sendAnnouncePacket.
     */
    public synchronized void sendDiscoveryPacket(int requestingPort, 
                                                 int channelIndex, 
                                                 ServiceDescriptor sd) { 
        if (!m_bMcEnabled)
            return;

        try {
            QPacket p = new QPacket(requestingPort, channelIndex, sd);
            byte[] packetArray = p.getBytes();
            DatagramPacket dp = 
                new DatagramPacket(packetArray, 
                                   packetArray.length,
                                   m_group,
                                   m_port);
            m_msocket.send(dp);
        } catch (SocketException e) {
            stackTrace(5, 
                       "SocketException sending discovery (3) packet. "
                       + "Creating new multicast socket. ", e);
            fixBadSocket();
        } catch (IOException e) {
            stackTrace(5,
                       "Exception sending discovery (3) packet. "
                       + "Send failed. ", e);
        }
     }
    /**
     * Same as the three-argument form except that maxBackoff goes into the packet.
     */
    public synchronized void sendDiscoveryPacket(int requestingPort, 
                                                 int channelIndex, 
                                                 ServiceDescriptor sd,
                                                 long maxBackoff) { 
        if (!m_bMcEnabled)
            return;

        try {
            QPacket p = new QPacket(requestingPort, channelIndex, sd, maxBackoff);
            byte[] packetArray = p.getBytes();
            DatagramPacket dp = 
                new DatagramPacket(packetArray, 
                                   packetArray.length,
                                   m_group,
                                   m_port);
            m_msocket.send(dp);
        } catch (SocketException e) {
            stackTrace(5,
                       "SocketException sending discovery (4) packet. "
                       + "Creating new multicast socket. ", e);
            fixBadSocket();
        } catch (IOException e) {
            stackTrace(5,
                       "Exception sending discovery (4) packet. "
                       + "Send failed. ", e);
        }
     }

    /**
     * Receive loop that never returns. The same buffer is reused for every receive, and each
     * packet is queued rather than dispatched here, so listener work does not delay the next
     * receive.
     */
    public void run() { 
        byte[] buff = new byte[MAX_INBUFFSIZE];

        while (true) {
            try {
                DatagramPacket inPacket = 
                    new DatagramPacket(buff, buff.length);
                m_msocket.receive(inPacket);
                InetAddress packetSource = inPacket.getAddress();
                QPacket packet = new QPacket(inPacket.getData(), packetSource);
                m_pktQ.postPacket(packet);
            } catch (QPacketException e) {
                stackTrace(5, "QPacketException receiving packet ", e);
            } catch (SocketException e) {
                stackTrace(5,
                           "SocketException receiving packet. "
                           + "Creating new multicast socket. ", e);
                fixBadSocket();
            } catch (InterruptedIOException e) {
                stackTrace(5,
                           "InterruptedIOException receiving packet. "
                           + "Creating new multicast socket. ", e);
                fixBadSocket();
            } catch (IOException e) {
                stackTrace(5, "IOException receiving packet ", e);
            } catch (Exception e) {
                stackTrace(5, "Exception receiving packet ", e);
            } catch (Error e) {
                trace(5,"Error receiving multicast packet. Err=" +e.toString() );
                e.printStackTrace();
            }
            
        }
    }

    /**
     * Test-and-set under the monitor: only the first caller after the socket was good gets true
     * and does the rebuild; later callers get false until it is replaced.
     */
    private synchronized boolean setSocketBadIfNotAlready() {
        if (!m_isSocketBad) {
            m_isSocketBad = true;
            return true;
        }
        return false;
    }

    /**
     * A caller that did not mark the socket bad waits on this object until
     * createNewMulticastSocket clears the flag and calls notifyAll. wait releases the monitor, so
     * this also works when called from a synchronized send.
     */
    private void fixBadSocket() {
        if (!setSocketBadIfNotAlready()) {
            synchronized(this) {
                while (m_isSocketBad) {
                    try {
                        wait();
                    } catch (IllegalMonitorStateException e) {
                    } catch (InterruptedException e) {}
                }
            }
        } else {
            createNewMulticastSocket();
        }
    }

    /**
     * Holds the monitor throughout, including the 10 s sleeps between attempts, so sends block
     * until a socket exists.
     */
    private synchronized void createNewMulticastSocket() {
        // Do not create new socket if the socket is not bad. Other threads are waiting
        // and should not be starved out.
        if (!m_isSocketBad)
            return;
        // The old socket leaves the group and is closed first; a failure to leave is only logged.
        if (m_msocket != null) {
            try {
                m_msocket.leaveGroup(m_group);
            } catch (IOException e) {
                stackTrace(5, 
                           "MulticastTransceiver::createNewMulticastSocket " +
                           "IOException leaving group. ", e);
            }
            m_msocket.close();
        }

        MulticastSocket ms = null;
        int sleepFor = 0;
        // Loops until a socket is created, configured and joined. The first attempt runs at once;
        // after any failure the next comes 10000 ms later, so two failed joins put the third
        // attempt about 20 s out.
        while (ms == null) {
            if (sleepFor != 0) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                }
                sleepFor = 0;
            }
            
            try {
                ms = new MulticastSocket(m_port);
                try {
                    // The interface is set only when the version check above passed and the
                    // local host is known.
                    if (m_bJava2 && m_ia != null) {
                        ms.setInterface(m_ia);
                        ms.getInterface();
                    }
                    ms.setTTL((byte)m_soTTL);
                    ms.setSoTimeout(m_soTimeout);
                    trace(1,
                          "MulticastTransceiver::createNewMulticastSocket. " +
                          "MulticastSocket detials:  " +
                          "local address=" + ms.getLocalAddress() +
                          " local port=" + ms.getLocalPort() +
                          " TTL=" + ms.getTTL() +
                          " timeout=" + ms.getSoTimeout());
                } catch (SocketException e) {
                    // A socket that cannot be configured is closed and discarded, and the null
                    // result leads to the 10 s wait before the next try.
                    stackTrace(5, 
                               "MulticastTransceiver::createNewMulticastSocket " +
                               "SocketException setting interface",
                               e);
                    ms.close();
                    ms = null;
                } catch (UnknownHostException e) {
                    stackTrace(5,
                               "MulticastTransceiver::createNewMulticastSocket " +
                               "setting interface",
                               e);
                    ms.close();
                    ms = null;
                }
            } catch (NoRouteToHostException e) {
                stackTrace(5,
                           "MulticastTransceiver::createNewMulticastSocket",
                           e);
                ms = null;
            } catch (UnknownHostException e) {
                stackTrace(5, 
                           "MulticastTransceiver::createNewMulticastSocket",
                           e);
                ms = null;
            } catch (IOException e) {
                stackTrace(5, 
                           "MulticastTransceiver::createNewMulticastSocket",
                           e);
                ms = null;
            }

            // A socket that cannot join the group is discarded the same way.
            if (ms != null) {
                try {
                    ms.joinGroup(m_group); 
                } catch (BindException e) {
                    stackTrace(5, "ServiceResponder::createNewMulticastSocket", e);
                    ms.close();
                    ms = null;
                    sleepFor = 1;
                } catch (NoRouteToHostException e) {
                    stackTrace(5, "ServiceResponder::createNewMulticastSocket", e);
                    ms.close();
                    ms = null;
                    sleepFor = 1;
                } catch (IOException e) {
                    stackTrace(5, "ServiceResponder::createNewMulticastSocket", e);
                    ms.close();
                    ms = null;
                    sleepFor = 1;
                }
            } else {
                sleepFor = 1;
            }
        }

        // Setting the socket, clearing the flag and notifyAll together release every thread
        // waiting in fixBadSocket.
        m_msocket = ms;
        m_isSocketBad = false;
        try {
            notifyAll();
        } catch (IllegalMonitorStateException e) { }
        trace(5,"MulticastTransceiver:: createNewMulticastSocket(): new MulticastSocket successfully created.");
    }

    /**
     * Cleared by the constructor for 1.0 and 1.1 runtimes; setInterface is then skipped.
     */
    private boolean m_bJava2 = true;
    private InetAddress m_group;
    private InetAddress m_ia;
    private int m_port;
    /**
     * Both are replaced by the constructor from MCAST_TTL and MCAST_TIMEOUT before the enabled
     * check.
     */
    private int m_soTTL = 15;
    private int m_soTimeout = 60000;

    /**
     * Volatile because the receive thread reads it outside the monitor while
     * createNewMulticastSocket replaces it.
     */
    private volatile MulticastSocket m_msocket;
    private Thread m_thread;
    private Vector m_callbacks;
    private boolean m_bMcEnabled;
    /**
     * Starts true so the first createNewMulticastSocket call builds a socket instead of returning
     * early.
     */
    private volatile boolean m_isSocketBad = true;
    private Object m_deadSocketLock;
    
    private Tracer m_log;

    private ReceivedPacketQueue m_pktQ = null;

    /**
     * Receive buffer size in bytes; DatagramPacket cuts longer datagrams to this size.
     */
    private static final int MAX_INBUFFSIZE = 10000;


    /**
     * Called from the packet queue thread with the Vector lock held. A listener's exception is
     * logged and the remaining listeners still get the packet.
     */
    private void fireCallbacks(QPacket p) {
        synchronized(m_callbacks) {
            for (int i = 0; i < m_callbacks.size(); i++) {
                MCastPacketListener mpl = 
                    (MCastPacketListener)m_callbacks.elementAt(i);
                try {
                    mpl.packetReceived(p, p.getSender());
                } catch (Exception e) {
                    stackTrace(5,
                               "MulticastTransceiver::fireCallbacks " +
                               "Exception in callback",
                               e);
                }
            }
        }
    }

    /**
     * Logging is skipped when no tracer was given.
     */
    private void trace(int level, String msg) {
        if (m_log != null) {
            m_log.trace(level, msg);
        }
    }

    private void stackTrace(int level, String msg, Exception e) {
        if (m_log != null) {
            m_log.stackTrace(level, msg, e);
        }
    }

    /** Class which delivers packets up in another queue ... responses
     * might be long to get back to discovery clients but want this queue
     * spanned off for robustness 
     */
    private class ReceivedPacketQueue implements Runnable {
        /**
         * Holds packets posted by the receive thread until this class's daemon thread passes them
         * to fireCallbacks.
         */
        private ObjectQueue m_q = new ObjectQueue();
        
        public ReceivedPacketQueue() {
            Thread thd = new Thread(this, "XCeiverPacketQueue");
            thd.setDaemon(true);
            thd.start();
        }
        
        public void postPacket(QPacket p) {
            m_q.postObject(p);
        }
        public void run() {
            while (true) {
                QPacket packet = (QPacket)m_q.waitForObject();
                // Null entries are skipped.
                if (packet != null)
                    fireCallbacks(packet);
            }
        }
    }       

}
