package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;

import java.rmi.Remote;

/**
 * Decides whether a found service is kept.
 */
public interface ServiceDiscoveryFilter
{
    public boolean serviceFound(ServiceDescriptor sd, Remote svc);
}
