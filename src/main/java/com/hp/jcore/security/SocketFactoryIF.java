package com.hp.jcore.security;

import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Makes the sockets RMI uses: createSocket(String host, int port) and
 * createServerSocket(int port).
 */
public interface SocketFactoryIF extends RMIClientSocketFactory, RMIServerSocketFactory
{
}
