/*
 * Sends unicast discovery requests straight to the host named in the target descriptor. discover
 * resolves that host and sends one request to each of ten consecutive ports from startPort,
 * mirroring the ten-port probing of the responder's unicast listener. Replies are not read here:
 * each request carries the caller's response port and channel index, so answers reach a listener
 * elsewhere. stopDiscovery may be called from another thread to cut the loop short.
 */
package com.hp.jcore.q;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.Tracer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UnicastDiscoveryAgent implements DiscoveryAgentIF {

  public UnicastDiscoveryAgent(ServiceDescriptor targetSD,
                               int startPort,
                               int responsePort,
                               int channelIndex,
                               Tracer  log) {
    m_sd = targetSD;
    m_startPort = startPort;
    m_responsePort = responsePort;
    m_channelIndex = channelIndex;
    m_log = log;

    m_bStop = false;

    if(m_log != null) m_log.trace(5,
                                  "UnicastDiscoveryAgent::ctor starting port="+m_startPort);
  }

  /**
   * With no server host in the descriptor, nothing is sent. For example, startPort 2715 probes
   * ports 2715 through 2724.
   */
  public void discover() {
    String serverHost = m_sd.getServerHost();
    if(serverHost == null) {
      return;
    }

    if(m_log != null) m_log.trace(5,
                                  "UnicastDiscoveryAgent::discover starting... "+
                                  "host="+serverHost+"  ChannelIndex="+m_channelIndex);

    InetAddress serverAddr = null;

    try {
      serverAddr = InetAddress.getByName(serverHost);
    }
    catch(UnknownHostException e) {
      if(m_log != null) m_log.stackTrace(5,
                                         "UnicastDiscoveryAgent::discover Exception: ",e);
      return;
    }

    for(int i=0; (!m_bStop) && (i < MAX_SOCKET_TRIES); i++) {
      sendDiscoveryRequest(serverAddr, m_startPort+i, m_responsePort, m_channelIndex,m_sd);
    }
  }

  public void stopDiscovery() {
    m_bStop = true;
    if(m_log != null) m_log.trace(5, "UnicastDiscoveryAgent::stopDiscovery");
  }

  /**
   * Each request uses a fresh socket on an ephemeral port, bound to the local host and falling
   * back to the wildcard address, and closes it once the send is done. A send failure is ignored,
   * and no reply is awaited.
   */
  private void sendDiscoveryRequest(InetAddress serverAddress,
                                    int port,
                                    int responsePort,
                                    int chanIndex,
                                    ServiceDescriptor targetSD) {
    DatagramSocket ds = null;
    try {
      try {
        InetAddress localHost = JCoreFramework.getLocalHost();
        ds = new DatagramSocket(0, localHost);
      }
      catch(UnknownHostException uhe) {
        if(m_log != null) m_log.stackTrace(5, "", uhe);
        ds = new DatagramSocket();
      }
    }
    catch(SocketException e) {
      if(m_log != null) m_log.stackTrace(5, "", e);
      return;
    }

    // Re-checks the stop flag after the socket is made, so a stop requested meanwhile sends
    // nothing more.
    if(m_bStop) {
      ds.close();
      return;
    }

    QPacket dPacket = new QPacket(responsePort, chanIndex, targetSD);
    byte buf[] = dPacket.getBytes();
    DatagramPacket outDP = new DatagramPacket(buf, buf.length, serverAddress, port);

    try {
      ds.send(outDP);
    }
    catch(IOException ioe) {
      // send failures are ignored
    }

    ds.close();
  }

  private ServiceDescriptor  m_sd;
  private int                     m_startPort;
  private int                     m_responsePort;
  private int                     m_channelIndex;

  private Tracer                  m_log;
  /**
   * Volatile so that a stop set on another thread is seen by the discover loop.
   */
  private volatile boolean        m_bStop;

  private final static int MAX_SOCKET_TRIES = 10;
}
