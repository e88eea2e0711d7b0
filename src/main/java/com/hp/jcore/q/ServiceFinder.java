package com.hp.jcore.q;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.ObjectQueue;
import com.hp.jcore.util.PropertyDB;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.util.Vector;

/**
 * A class that implements the multicast request/reply mechanism to identify service providers
 * of particular known services.
 * <P>
 * Discovery channels can be either discreet (a single lookup that waits for replies) or
 * continuous. Continuous discovery channels are like regular discovery channels, except
 * that they will continue their service polling until they are explicitly turned off.
 * <P>
 * This class opens up a datagram port and listens (using a different thread) for replies
 * and adds them to an underlying queue of replies, which matches them to the waiting
 * channel. The default port is OS assigned, although this can be changed via the
 * appropriate key in the config parameters.
 * <P>
 * This class implements the MulticastDiscoveryPacketSender interface, which means that
 * its sendPacket() methods can be called from the MulticastDiscoveryAgent queue.
 * <P>
 * Besides multicast discovery, RMI discovery and unicast discovery can be
 * enabled/disabled via properties.
 */

public class ServiceFinder
        implements MulticastDiscoveryPacketSender, java.lang.Runnable {
    /**
     * A constructor for the class, without a logger.
     */
    public ServiceFinder(MulticastTransceiver v, PropertyDB props) {
        this(v, props, null);
    }

    /**
     * Another constructor that also takes a logger.
     */
    public ServiceFinder(MulticastTransceiver v, PropertyDB props, Tracer logger) {
        m_config = props;
        m_bVerbose = m_config.getBoolean("FINDER", "VERBOSE", false);
        m_port = m_config.getInteger("FINDER", "PORT", 0);

        m_log = logger;
        trace(4, "Creating ServiceFinder");

        m_xceiver = v;

        NUM_CHANNELS = m_config.getInteger("FINDER", "NUM_CHANNELS", NUM_CHANNELS);

        m_channels = new ServiceDiscoveryEntry[NUM_CHANNELS];
        for (int i = 0; i < NUM_CHANNELS; i++)
            m_channels[i] = null;

        m_idx = 0;

        m_pktQ = new ReceivedPacketQueue();

        try {
            try {
                InetAddress addr = JCoreFramework.getLocalHost();
                m_ds = new DatagramSocket(m_port, addr);
            } catch (UnknownHostException e) {
                // Falls back to binding on all local addresses when the local host cannot be
                // resolved.
                stackTrace(5, "", e);

                // Open a datagram to listen for replies
                m_ds = new DatagramSocket(m_port);
            }

            // With PORT 0 the OS picks the port, so the real one is read back. It is sent in
            // discovery packets as the reply address.
            m_port = m_ds.getLocalPort();

            trace(4, "ServiceFinder::ctor Listening on unicast socket port=" + m_port);
        } catch (SocketException e) {
            m_ds = null;
            // -1 makes run() return at once, so no receive loop starts without a socket.
            m_port = -1;

            stackTrace(5, "", e);
        }

        // Optionally, enable the support for RMI
        // service discovery.
        if (m_config.getBoolean("FINDER.RMI_AGENT", "ENABLED", false)) {
            // RMI discovery is off unless configured, and its port defaults to 2715.
            m_rmiPort = m_config.getInteger("FINDER.RMI_AGENT", "PORT", 2715);
            m_rmiQ = new DiscoveryAgentQueue();
            trace(4,
                    "ServiceFinder::ctor creating RMI DiscoveryAgent queue on port:" + m_rmiPort);
        }

        // Unicast discovery is on unless disabled, and its agents start from port 2715 by default.
        if (m_config.getBoolean("FINDER.UNICAST_AGENT", "ENABLED", true)) {
            m_unicastStartPort = m_config.getInteger("FINDER.UNICAST_AGENT", "PORT", 2715);
            m_unicastQ = new DiscoveryAgentQueue();
            trace(4,
                    "ServiceFinder::ctor creating UnicastDiscoveryAgent queue starting on port:" + m_unicastStartPort);
        }

        // Now, start the thread
        Thread t = new Thread(this, "ServiceFinder");
        // Daemon threads so an open finder does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Try to discover ALL services of a certain type out there.
     * Timeout and hop count are as usual.
     *
     * This is implemented by using a filter that accepts ALL service advertisements,
     * up to the specified number of services.
     *
     * This method will not return until the requested information has been received,
     * or timeout has been reached (which does not generate an exception)
     */
    public Vector discoverAllServices(ServiceDescriptor sd, int maxServices, long timeout, int hops) {
        return discoverFilteredServices(sd, new AllServicesFilter(), maxServices, timeout, hops);
    }

    /**
     * Try to discover the services of a certain type out there that pass the given filter.
     * Timeout and hop count are as usual.
     *
     * This method will not return until the requested information has been received,
     * or timeout has been reached (which does not generate an exception).
     * Returns null if no channel is available.
     */
    public Vector discoverFilteredServices(ServiceDescriptor sd,
                                          ServiceDiscoveryFilter filter,
                                          int maxServices,
                                          long timeout,
                                          int hops) {
        int idx = findOpenChannel();

        if (idx >= 0) {
            // Do the actual discovery

            // First, create the ServiceDiscoveryEntry for this job
            DiscreetServiceDiscoveryEntry dse =
                    new DiscreetServiceDiscoveryEntry(filter, maxServices);
            // The entry is stored before any agent starts so that replies on this channel already
            // find a receiver.
            m_channels[idx] = dse;

            // Create a DiscoveryAgent for the multicast job
            MulticastDiscoveryAgent mda = new MulticastDiscoveryAgent(sd, this, idx, timeout, hops);
            m_mcastQ.addDiscoveryJob(mda);

            // Optionally, if special agents are enabled, create those too...
            RMIDiscoveryAgent rda = null;
            if (m_rmiQ != null) {
                trace(5, "ServiceFinder.discoverFilteredServices: creating RMIDiscoveryAgent on port=" + m_rmiPort);

                // The RMI agent reports into dse directly rather than through the packet queue.
                rda = new RMIDiscoveryAgent(sd, dse, m_rmiPort, idx, m_log);
                m_rmiQ.addDiscoveryJob(rda);
            }

            UnicastDiscoveryAgent uda = null;
            if (m_unicastQ != null) {
                // m_port tells unicast responders where to reply, so their replies come through
                // this object's socket and queue.
                uda = new UnicastDiscoveryAgent(sd, m_unicastStartPort, m_port, idx, m_log);
                m_unicastQ.addDiscoveryJob(uda);
            }

            // Now, wait for the services
            dse.waitForServices(timeout);

            // Shutdown the special agents
            if (uda != null)
                uda.stopDiscovery();
            // Shutdown the multicast agent
            if (mda != null)
                mda.stopDiscovery();
            if (rda != null)
                rda.stopDiscovery();

            // Release the channel we were using
            m_channels[idx] = null;

            // Clearing the channel first means replies arriving after the wait no longer reach
            // dse.
            return dse.getFoundServices();
        } else {
            Exception e = new Exception("Stack Dump");
            System.err.println("ServiceFinder.discoverFilteredServices: No channels available. Can't lookup service for " + sd.toString());
            e.printStackTrace();

            stackTrace(1, "ServiceFinder.discoverFilteredServices: No channels available. Can't lookup service for " + sd.toString() +
                    "\nHere's the current stack:\n", e);
            // Callers must handle null here, unlike the empty result of a timed-out lookup.
            return null;
        }
    }

    /**
     * The run method for this Runnable
     */
    public void run() {
        Thread t = Thread.currentThread();
        // Raised priority helps the socket be drained ahead of the worker threads.
        t.setPriority(t.getPriority() + 1);

        if (m_port <= 0)
            return;

        // One 10000-byte buffer is reused for every receive.
        byte[] buff = new byte[10000];                   // Data buffer

        while (true) {
            // Create a recieve datagram
            DatagramPacket dp = new DatagramPacket(buff, buff.length);

            try {
                // Wait for a reply
                m_ds.receive(dp);

                // Demultiplex response packets here
                try {
                    QPacket p = new QPacket(dp.getData(), dp.getAddress());

                    // Put the packet on the queue...

                    // We wont let the queue blow up -- if we get too many packets,
                    // we will create a new queue to handle stuff and quietly
                    // deactivate this queue.
                    if (m_pktQ.isCongested()) {
                        m_pktQ.deactivate();
                        m_pktQ = new ReceivedPacketQueue();
                    }

                    // Post the packet to the queue
                    m_pktQ.postPacket(p);

                    if (m_bVerbose)
                        trace(8, "ServiceFinder::run Received response packet from=" + p.getSender().getHostAddress());
                } catch (QPacketException e) {
                    stackTrace(5, "ServiceFinder::run Bad Response packet: Sender=" + dp.getAddress().getHostAddress(), e);
                }
            } catch (java.io.IOException e) {
                // I/O errors are logged and the loop keeps listening.
                stackTrace(5, "", e);
            } catch (Error err) {
                // An Error is printed but does not end the receive thread.
                err.printStackTrace();
            }
        }
    }

    /***
     * Start performing a continuous discovery, and call the specified filter when
     * a service appears. The descriptor is used to identify the service. The return
     * value is the channel that can be used to stop discovery, or -1 if no channel
     * is available.
     */
    public int startContinuousDiscovery(ServiceDescriptor sd,
                                        ServiceMonitorFilter smf,
                                        long discoveryLife) {
        int chan = findOpenChannel();

        if (chan >= 0) {
            // Get our sub properties
            PropertyDB subProps = m_config.getSubkeyDB("CONTINUOUS_SERVICE_DISCOVERY");

            ContinuousServiceDiscoveryEntry csd =
                    new ContinuousServiceDiscoveryEntry(sd, smf, chan, this, discoveryLife, subProps);
            m_channels[chan] = csd;

            // First, we wan't to track discovery confirmations
            m_xceiver.addMulticastPacketListener(csd);

            // Then, the discovery loop should start!
            csd.discover();
        }

        // -1 when every channel is busy, and stopContinuousDiscovery ignores that value.
        return chan;
    }

    /***
     * Stop a continuous discovery's process
     */
    public void stopContinuousDiscovery(int chan) {
        // Don't accept negative numbers
        if (chan >= 0) {
            // chan must be a live channel returned by startContinuousDiscovery, since the slot is
            // cast to ContinuousServiceDiscoveryEntry.
            ContinuousServiceDiscoveryEntry csd = (ContinuousServiceDiscoveryEntry) m_channels[chan];

            // Don't pay attention anymore!
            m_xceiver.removeMulticastPacketListener(csd);

            // Then, the discovery loop should stop!
            csd.stop();

            m_channels[chan] = null;
        }
    }

    /**
     * Sends a Discovery query (via multicast) for any services of the given
     * type, on the given channel.
     */
    public void sendPacket(int channel, ServiceDescriptor sd) {
        // m_port goes into the query so responders send replies back to this finder's socket.
        m_xceiver.sendDiscoveryPacket(m_port, channel, sd);
    }

    /**
     * Sends a Discovery query (via multicast) for any services of the given
     * type, on the given channel, with the given maximum backoff.
     */
    public void sendPacket(int channel, ServiceDescriptor sd, long maxBackoff) {
        m_xceiver.sendDiscoveryPacket(m_port, channel, sd, maxBackoff);
    }

    /**
     * A filter that accepts every service found.
     */
    class AllServicesFilter implements ServiceDiscoveryFilter {
        public boolean serviceFound(ServiceDescriptor sd, Remote svc) {
            // Accepts everything, so only maxServices limits how many services are collected.
            return true;
        }
    }

    /**
     * Locally used trace methods
     */
    private void trace(int level, String trace) {
        // The logger is optional, so every trace goes through these null checks.
        if (m_log != null)
            m_log.trace(level, trace);
    }

    private void stackTrace(int level, String trace, Exception e) {
        if (m_log != null)
            m_log.stackTrace(level, trace, e);
    }

    private ServiceDiscoveryEntry[] m_channels;      // The channels this object is using
    /**
     * Next slot findOpenChannel tries first.
     */
    private int m_idx;                       // The channel index
    private DatagramSocket m_ds;              // The Socket used to get info.
    private int m_port;
    private MulticastTransceiver m_xceiver; // The multicast listener framework

    private DiscoveryAgentQueue m_mcastQ = new DiscoveryAgentQueue();
    // A queue used for RMI based discovery
    private DiscoveryAgentQueue m_rmiQ = null;
    private int m_rmiPort;
    // A queue used for Unicast discovery
    private DiscoveryAgentQueue m_unicastQ = null;
    private int m_unicastStartPort;

    private Tracer m_log;
    private ReceivedPacketQueue m_pktQ;
    private boolean m_bVerbose;
    private PropertyDB m_config;

    /**
     * A class that encapsulates a queue to process the discovered packets as they roll in.
     */
    private class ReceivedPacketQueue
            implements Runnable {
        public ReceivedPacketQueue() {
            m_bActive = true;

            m_q = new ObjectQueue(60);

            Thread t = new Thread(this, "FinderPacketQueue");
            t.setDaemon(true);
            t.start();
        }

        /***
         * Returns <true> if the queue is congested and will need to be replaced.
         */
        public boolean isCongested() {
            // Threshold 50 sits below the ObjectQueue capacity of 60, so replacement happens
            // before the queue fills.
            return (m_q.getSize() > 50);
        }

        /***
         * Deactivate this queue, but don't block.
         */
        public void deactivate() {
            trace(5, "ServiceFinder::ReceivedPacketQueue::deactivate Queue being deactivated with " + m_q.getSize() + " packets waiting");
            m_bActive = false;
            m_q.postObject(null);
        }

        public void postPacket(QPacket p) {
            m_q.postObject(p);
        }

        /**
         * The run method for the thread
         * <p>
         * This method will pull discovery packets off of the queue and match them up with the
         * correct waiting channel.  If it gets a null object and the queue has been
         * deactivated, it will stop running.
         * <P>
         * Only Discovery Reply packets are sent to the discovery code.
         */
        public void run() {
            boolean bDone = false;

            while (!bDone) {
                QPacket p = (QPacket) m_q.waitForObject();

                if (p != null) {
                    // Packet type 2 is a discovery reply
                    if (p.getPacketType() == QPacket.TYPE_RESPONSE) {
                        ServiceDescriptor pktSd = p.getServiceDescriptor();
                        int channel = p.getChannelIndex();

                        // The channel index comes from the network, so it is bounds-checked before
                        // indexing.
                        if (channel >= 0 && channel < m_channels.length) {
                            ServiceDiscoveryEntry sde = m_channels[channel];

                            // A null slot means the lookup already finished and released the
                            // channel, so late replies are dropped.
                            if (sde != null)
                                sde.acceptService(pktSd, p);
                        }
                    }
                } else
                    bDone = !m_bActive;
            }
        }

        private volatile ObjectQueue m_q;

        private volatile boolean m_bActive = true;
    }

    /**
     * Round-robin scan starting at m_idx, synchronized so concurrent callers never get the same
     * free index. It returns -1 after one full lap finds no null slot. The slot is filled by the
     * caller, not here. Advancing m_idx past the result means the next caller starts at the
     * following slot.
     */
    private synchronized int findOpenChannel() {
        int startIdx = m_idx;
        boolean bFound = false;

        while (!bFound) {
            if (m_channels[m_idx] == null)
                bFound = true;
            else {
                m_idx++;
                if (m_idx == m_channels.length) m_idx = 0;

                if (m_idx == startIdx)
                    return -1;
            }
        }

        // The current idx is free, return it and advance
        int retVal = m_idx;

        // Wraps at this finder's channel count, e.g. with 100 channels, returning 99 leaves m_idx at 0.
        m_idx++;
        if (m_idx == m_channels.length) m_idx = 0;

        return retVal;
    }

    /**
     * Defaults to the system property or 100. Each constructor replaces it with the FINDER
     * NUM_CHANNELS config value, and that value sizes its m_channels, whose length bounds the
     * wrap in findOpenChannel.
     */
    private static int NUM_CHANNELS = Integer.getInteger("com.hp.jcore.q.ServiceFinder.NUM_CHANNELS", 100).intValue();
}
