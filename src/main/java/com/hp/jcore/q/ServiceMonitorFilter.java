package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;

/**
 * The callback of a continuous discovery: serviceFound as services appear, serviceVanished as
 * they go.
 */
public interface ServiceMonitorFilter extends ServiceDiscoveryFilter
{
    public void serviceVanished(ServiceDescriptor sd);
}
