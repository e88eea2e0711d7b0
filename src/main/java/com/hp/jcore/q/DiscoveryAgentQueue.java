/*
 * Runs discovery jobs one at a time on a single daemon thread: addDiscoveryJob posts each job to
 * the queue and run takes it and calls discover, so a blocking discovery delays every later job.
 */
package com.hp.jcore.q;

import com.hp.jcore.util.ObjectQueue;

/** Class which delivers discovery jobs in another thread */
public class DiscoveryAgentQueue implements Runnable {

    public DiscoveryAgentQueue() {
        Thread thd = new Thread(this, "DiscoAgentQueue");
        thd.setDaemon(true);
        thd.start();
    }

    public void addDiscoveryJob(DiscoveryAgentIF daif) {
        m_q.postObject(daif);
    }

    public void run() {
        while (true) {
            DiscoveryAgentIF daif = (DiscoveryAgentIF)m_q.waitForObject();
            daif.discover();
            daif = null;
        }
    }

    private ObjectQueue m_q = new ObjectQueue();
}
