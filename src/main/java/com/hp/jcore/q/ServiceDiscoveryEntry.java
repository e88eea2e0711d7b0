package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;

/**
 * Takes the services that answer a discovery on its channel.
 */
public interface ServiceDiscoveryEntry
{
    public void acceptService(ServiceDescriptor sd, QPacket p);
}
