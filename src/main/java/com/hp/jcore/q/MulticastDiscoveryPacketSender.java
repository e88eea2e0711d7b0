package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;

/**
 * Sends the discovery request of a channel.
 */
public interface MulticastDiscoveryPacketSender
{
    public void sendPacket(int channel, ServiceDescriptor sd);

    public void sendPacket(int channel, ServiceDescriptor sd, long maxBackoff);
}
