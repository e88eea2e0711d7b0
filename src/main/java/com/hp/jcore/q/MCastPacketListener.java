package com.hp.jcore.q;

import java.net.InetAddress;

/**
 * Told of every packet a MulticastTransceiver receives.
 */
public interface MCastPacketListener
{
    public void packetReceived(QPacket p, InetAddress from);
}
