package com.hp.jcore.q;

/**
 * One way of finding services, run by a DiscoveryAgentQueue.
 */
public interface DiscoveryAgentIF
{
    public void discover();

    public void stopDiscovery();
}
