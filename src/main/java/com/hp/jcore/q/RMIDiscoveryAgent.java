/*
 * Looks up a service by name in the RMI registry on the descriptor's server host and the given
 * port. A remote that is found is wrapped in a response QPacket with this agent's channel index
 * and passed to the discovery entry, like a reply received from the network. Lookup failures are
 * only traced, discover does nothing when host or name is null, and stopDiscovery only traces.
 */
package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.Tracer;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/** Discover a service in the RMI registry.
*/
public class RMIDiscoveryAgent implements DiscoveryAgentIF
{
	public RMIDiscoveryAgent(ServiceDescriptor sd, ServiceDiscoveryEntry entry, int port, int index, Tracer log)
	{
		m_sd = sd;
		m_entry = entry;
		m_regPort = port;
		m_channelIndex = index;
		m_log = log;
		if (m_log != null)
		{
			m_log.trace(5, "Creating RMIDiscoveryAgent on port=" + m_regPort);
		}
	}

	public void discover()
	{
		String host = m_sd.getServerHost();
		String name = m_sd.getServiceName();

		if (host != null && name != null)
		{
			try
			{
				// getRegistry makes no network call, so an unreachable registry shows up as a
				// RemoteException from lookup.
				Registry registry = LocateRegistry.getRegistry(host, m_regPort);
				if (m_log != null)
				{
					m_log.trace(5, "RMIDiscoveryAgent::discover  found RMI registry on port:" + m_regPort);
				}

				try
				{
					Remote rem = registry.lookup(name);
					if (m_log != null)
					{
						m_log.trace(5, "RMIDiscoveryAgent::discover  found service on registry");
					}
					// Built from the live remote, so getServiceInterface returns it without going
					// through the stub thread.
					QPacket pkt = new QPacket(m_channelIndex, m_sd, rem);
					m_entry.acceptService(m_sd, pkt);
				}
				catch (NotBoundException e)
				{
					if (m_log != null) m_log.stackTrace (5, "", e);
				}
			}
			catch (RemoteException e)
			{
				if (m_log != null) m_log.stackTrace (5, "", e);
			}
		}
	}

	public void stopDiscovery()
	{
		if (m_log != null)
		{
			m_log.trace(5, "RMIDiscoveryAgent::stopDiscovery");
		}
	}

	private ServiceDescriptor m_sd;
	private ServiceDiscoveryEntry m_entry;
	private int m_regPort;
	private int m_channelIndex;
	private Tracer m_log;
}
