/*
 * Runs a repeating multicast discovery for one service descriptor and reports matching
 * announcements to a monitor filter. discover starts a MultiTimer whose CSDEntryListener sends
 * clusters of packets, first at a fast rate and then at the full interval. Found and vanished
 * events from acceptService and packetReceived are wrapped as ServiceObjects and posted to an
 * ObjectQueue. A daemon thread running run passes them to the filter, so the filter is called from
 * that thread and not from the threads that report the events. stop ends both the timer and the
 * queue thread.
 */
package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.MultiTimer;
import com.hp.jcore.util.ObjectQueue;
import com.hp.jcore.util.PropertyDB;
import com.hp.jcore.util.TimerListener;

import java.net.InetAddress;
import java.util.EventObject;
import java.util.Vector;

/** 
 * QDiscoveryClient keeps a list of ServiceDiscoveryEntries.  
 * One of these created when discoveryStart is called.
 * The other is created when discover is called.
 * 
 * Implements the actual discovery loop (sending multicast packets 
 * and listening for an answer.
 * 
 * Also provides a callback for when a metaservice is found.
 */
public class ContinuousServiceDiscoveryEntry implements ServiceDiscoveryEntry, 
                                                        MCastPacketListener,
                                                        Runnable {

    /**
     * Starts a daemon consumer for the current m_objQ. run reads the queue reference once, so each
     * thread stays bound to the queue that existed when it started.
     */
    private void createQueueThread() {
        Thread thd = new Thread(this, "ContinuousDiscoveryEntry");
        thd.setDaemon(true);
        thd.start();
    }

    public ContinuousServiceDiscoveryEntry(ServiceDescriptor sd, 
                                           ServiceMonitorFilter smf, 
                                           int channelIndex,
                                           MulticastDiscoveryPacketSender dps, 
                                           long interval,
                                           PropertyDB props) {
        // With no property database a new one under the continuous-discovery name is used, and the
        // defaults below apply unless it supplies values.
        if (props == null)
            props = new PropertyDB(NAME_CONTINUOUS_SERVICE_DISCOVERY);

        m_packetsPerCluster = props.getInteger(null, 
                                               NAME_PACKETS_PER_SEND_CLUSTER,
                                               DEFAULT_PACKETS_PER_SEND_CLUSTER);

        m_delayBetweenClusterPackets = props.getLong(null,
                                                     NAME_DELAY_BETWEEN_CLUSTER_PACKETS, 
                                                     DEFAULT_DELAY_BETWEEN_CLUSTER_PACKETS);
        m_firstFrequencyDivisor = props.getInteger(null,
                                                   NAME_FIRST_FREQUENCY_DIVISOR,
                                                   DEFAULT_FIRST_FREQUENCY_DIVISOR);


        m_sd = sd;
        m_filter = smf;
        m_channelIndex = channelIndex;
        m_dps = dps;
        m_interval = interval;
        // The fast phase lasts divisor + 1 firings at interval / divisor, overwriting the field's
        // initial 1. With divisor 3 and interval 30000 ms, four firings come 10000 ms apart before
        // the switch to 30000 ms.
        m_initCount = m_firstFrequencyDivisor + 1;
        m_initInterval = m_interval / m_firstFrequencyDivisor;

        // The backoff sent with every packet is the fast interval capped at 5000 ms: 10000 becomes
        // 5000, while 9000 / 3 gives 3000.
        m_maxBackoff = m_initInterval;
        if (m_maxBackoff > 5000)
            m_maxBackoff = 5000;

        m_timer = null;
        // The queue and its thread exist from construction, so events can be posted before
        // discover runs.
        m_objQ = new ObjectQueue();
        createQueueThread();
    }

    class CSDEntryListener implements TimerListener {
        public void timerFired(EventObject ev) {
            // Sleeps only between packets: the default of 2 gives send, 500 ms pause, send. A
            // count of 1 or less still sends the one packet after the loop.
            for (int i = 0; i < m_packetsPerCluster-1; i++) {
                m_dps.sendPacket(m_channelIndex, m_sd, m_maxBackoff);
                try {
                    Thread.sleep(m_delayBetweenClusterPackets);
                } catch(InterruptedException ie) {}
            }
            m_dps.sendPacket(m_channelIndex, m_sd, m_maxBackoff);
            // Change interval to longer stable interval if
            // we have sent first several packets out.
            if (m_initCount > 0) {
                m_initCount--;
                // On the last fast firing the fast timer is replaced by one at m_interval using
                // this same listener. m_initCount then stays 0, so this block is skipped from then
                // on.
                if (m_initCount == 0) {
                    m_timer.stop();
                    m_timer = new MultiTimer(m_interval, this, "JCore.frameworkTimer");
                }
            }
        }
    }

    /**
     * Besides starting the timer, it sends two packets at once, m_delayBetweenClusterPackets
     * apart, so the caller blocks for that delay. It always returns null; results come only
     * through the filter.
     */
    public Vector discover() {
        m_timer = new MultiTimer(m_initInterval, new CSDEntryListener(), "JCore.frameworkTimer");
        m_dps.sendPacket(m_channelIndex, m_sd, m_maxBackoff);
        try {
            Thread.sleep(m_delayBetweenClusterPackets);
        } catch(InterruptedException ie) {}
        m_dps.sendPacket(m_channelIndex, m_sd, m_maxBackoff);
        return null;
    }

    /** Called when a discovery answer is received for this <code>ServiceDescriptor</code>.
     * If it passes the filter, the callback will fire. 
     * @param serviceDesc The <code>ServiceDescriptor</code> which was found
     * @param p The <code>QPacket</code> that was received as a response
     */
    public void acceptService(ServiceDescriptor serviceDesc, 
                              QPacket p) {
        // No check here; the descriptor match and the filter are applied later on the queue thread
        // in run.
        postServiceObject(new ServiceObject(serviceDesc, SERVICE_FOUND));
    }

    /**
     * The null posted to the queue makes run leave its loop. m_timer is set by discover, so this
     * expects discover to have run.
     */
    public void stop() {
        m_timer.stop();
        m_timer = null;
        m_objQ.postObject(null);
    }

    public void packetReceived(QPacket p, 
                               InetAddress ia) {
        // Other packet types are ignored. A channel index equal to QPacket.REASON_START is
        // reported as found, any other value as vanished.
        if (p.getPacketType() == QPacket.TYPE_ANNOUNCE) {
            ServiceDescriptor sd = p.getServiceDescriptor();
            int id;
            if (p.getChannelIndex() == QPacket.REASON_START) 
                id = SERVICE_FOUND;
            else
                id = SERVICE_VANISHED;
            postServiceObject(new ServiceObject(sd, id));
        }
    }

    /**
     * Only events whose descriptor contains this entry's descriptor reach the filter, and
     * serviceFound gets a null interface. A filter exception is printed and the loop continues.
     */
    public void run() {
        boolean isStopped = false;
        ObjectQueue q = m_objQ;
        while (! isStopped) {
            ServiceObject obj = (ServiceObject)q.waitForObject();
            if (obj == null) {
                isStopped = true;
            } else {
                try {
                    if (obj.m_sd.contains(m_sd)) {
                        if (obj.m_id == SERVICE_FOUND) {
                            m_filter.serviceFound(obj.m_sd, null);
                        } else {
                            m_filter.serviceVanished(obj.m_sd);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("ContinuousServiceDiscoveryEntry::run Exception during callback (recovered).\n" + e);
                }
            }
        }
    }

    /**
     * Synchronized so the size check, swap and post act as one step. With more than 50 events
     * waiting, the old queue gets a null that stops its thread when taken, and a new queue and
     * thread receive this and later events.
     */
    protected synchronized void postServiceObject(ServiceObject obj) {
        if (m_objQ.getSize() > 50) {
            m_objQ.postObject(null);
            m_objQ = new ObjectQueue();
            createQueueThread();
        }
        m_objQ.postObject(obj);
    }

    private ServiceDescriptor m_sd;
    private ServiceMonitorFilter m_filter;
    private int m_channelIndex;
    private MulticastDiscoveryPacketSender m_dps;
    private long m_interval;
    private int m_initCount = 1; // force one round w/ 1/nth freq.
    private long m_initInterval;
    private long m_maxBackoff;
    /**
     * Volatile because timerFired replaces it on the timer thread while stop reads it on another.
     */
    private volatile MultiTimer m_timer;

    // Sends a cluster of packets every interval(instead of just one packet).
    // The packetsPerSendCluster is the number of packets in each cluster.
    // The delayBetweenClusterPackets is the amount of time between each packet in a cluster.
    private int m_packetsPerCluster;
    private long m_delayBetweenClusterPackets;
    private int m_firstFrequencyDivisor;
    /**
     * Volatile because postServiceObject swaps it while other threads post to it.
     */
    private volatile ObjectQueue m_objQ;

    /**
     * run treats any code other than SERVICE_FOUND as vanished.
     */
    private static final int SERVICE_FOUND = 1;
    private static final int SERVICE_VANISHED = 2;

    public static final String NAME_CONTINUOUS_SERVICE_DISCOVERY       = "CONTINUOUS_SERVICE_DISCOVERY";
    public static final String NAME_PACKETS_PER_SEND_CLUSTER           = "PACKETS_PER_SEND_CLUSTER";
    public static final String NAME_DELAY_BETWEEN_CLUSTER_PACKETS      = "DELAY_BETWEEN_CLUSTER_PACKETS";
    public static final String NAME_FIRST_FREQUENCY_DIVISOR            = "FIRST_FREQUENCY_DIVISOR";
    
    /**
     * Defaults: two packets per cluster, 500 ms apart, and a fast phase at one third of the
     * interval.
     */
    private static final int DEFAULT_PACKETS_PER_SEND_CLUSTER       = 2;
    private static final long DEFAULT_DELAY_BETWEEN_CLUSTER_PACKETS = 500;
    private static final int DEFAULT_FIRST_FREQUENCY_DIVISOR        = 3;

    class ServiceObject {
        public ServiceDescriptor m_sd;
        public int m_id;
        public ServiceObject(ServiceDescriptor sd, 
                             int id) {
            m_sd = sd;
            m_id = id;
        }
    }
}
