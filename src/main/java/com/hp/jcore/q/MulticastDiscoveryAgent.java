package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;

/** Class which is responsible for sending a discovery packet and waiting
 * for a response */
public class MulticastDiscoveryAgent implements DiscoveryAgentIF {

    public MulticastDiscoveryAgent(ServiceDescriptor sd,
                                   MulticastDiscoveryPacketSender mdps,
                                   int channelIndex,
                                   long timeout,
                                   int tries) {
        m_sd = sd;
        m_mdps = mdps;
        m_channelIndex = channelIndex;

        // Tries below 1 count as 1, so the division below never divides by zero.
        if (tries < 1)
            tries = 1;

        // want to divide timeout into portions.
        // i.e. if timeout is 3000, and tries is 3, we want 3 tries, 1sec apart
        // need some padding, so also subtract 0.5sec.  
        m_timeout = timeout / tries;
        m_tries = tries;
    }

    /** DISCOVERY IS BLOCKING.
     * Sends a discovery packet across the multicast network and listens for a response during
     * the time period.
     */
    public void discover() {
        long timeBetweenRetries = 500;
        // we want to wait for <timeout> ms at each try, so subtract the
        // timeBetweenRetries that we are sleeping and wait <result>
        m_timeout = m_timeout - timeBetweenRetries;
        // Each try sleeps 500 ms and then waits for the rest of its share. For example, a 1000 ms
        // share gives a 500 ms sleep and a 500 ms wait. A 300 ms share gives a 300 ms sleep and no
        // wait.
        if (m_timeout < 0) {
            timeBetweenRetries = timeBetweenRetries + m_timeout;
            m_timeout = 0;
        }

        // Each try sends a packet, sleeps, resends unless stopped, then waits. For example, 3
        // tries of 1000 ms take about 3000 ms in total.
        while (m_tries > 0) {
            m_mdps.sendPacket(m_channelIndex, m_sd);
            try {
                Thread.sleep(timeBetweenRetries);
                if (! m_done) {
                    // repeat the packet
                    m_mdps.sendPacket(m_channelIndex, m_sd);
                }
            } catch(InterruptedException e) {}
            if (! m_done) {
                // stopDiscovery's notify ends this wait early, and the m_done check right after it
                // returns.
                synchronized (this) {
                    try {
                        if (! m_done && m_timeout > 0)
                            wait(m_timeout);
                    } catch (InterruptedException e) { }
                }
            }
            if (m_done)
                return;
            m_tries--;
        }
    }

    /** Called to stop an ongoing discovery and remove it from the list
     */
    public void stopDiscovery() {
        // Sets the flag under the lock that discover() waits on, then wakes it.
        synchronized(this) {
            m_done = true;
            this.notify();
        }
    }

    private volatile boolean m_done = false;
    private ServiceDescriptor m_sd;
    private MulticastDiscoveryPacketSender m_mdps;
    private int m_channelIndex;
    private long m_timeout;
    private int m_tries;
}
