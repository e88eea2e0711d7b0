/*
 * Answers service discovery requests for services registered in this process. registerService
 * stores a descriptor/remote pair, announces it through the multicast transceiver and, when
 * enabled, binds it in an RMI registry; removeService undoes all three. Discovery packets arrive
 * from the transceiver (this class is its listener) or from the unicast listener thread in run(),
 * and packetReceived replies for the first registered service whose descriptor contains the
 * requested one. Each reply waits a random backoff: short waits are slept out on the receiving
 * thread, and longer ones go into a time-ordered queue drained by a DelayedSender daemon thread.
 * All replies go out through one shared socket under the object lock.
 */
package com.hp.jcore.q;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.PropertyDB;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class ServiceResponder implements MCastPacketListener, Runnable  {

  public ServiceResponder(MulticastTransceiver xceiver,
                          PropertyDB pDB) {
    this(xceiver, pDB, null);
  }

  /**
   * Registers as a listener before any socket exists. Binds the reply socket to the configured
   * RESPONDER port, where 0 picks any free port, on the local host address, and falls back to the
   * wildcard address if the host is unknown. If creating the socket fails, m_ds stays null and
   * every later reply is dropped. The delayed-sender thread starts here, and the unicast listener
   * thread starts only when that agent is enabled.
   */
  public ServiceResponder(MulticastTransceiver xceiver,
                          PropertyDB pDB,
                          Tracer     log) {

    m_log = log;
    trace(4, "Creating ServiceResponder");

    m_xceiver = xceiver;
    m_xceiver.addMulticastPacketListener(this);

    // Defaults: the RMI registry is off and uses port 2715, and the unicast listener is on and
    // starts at port 2715.
    m_bRegistry = pDB.getBoolean("RESPONDER.RMI_AGENT", "ENABLED", false);
    m_regPort = pDB.getInteger("RESPONDER.RMI_AGENT", "PORT", 2715);

    m_bUnicast = pDB.getBoolean("RESPONDER.UNICAST_AGENT", "ENABLED", true);
    m_ucPort = pDB.getInteger("RESPONDER.UNICAST_AGENT", "PORT", 2715);

    int port = pDB.getInteger("RESPONDER", "PORT", 0);

    try {
      try {
        m_cfgIntface = JCoreFramework.getLocalHost();
        m_ds = new DatagramSocket(port, m_cfgIntface);
      }
      catch(UnknownHostException uhe) {
        stackTrace(5, "", uhe);
        m_ds = new DatagramSocket(port);
      }
      m_ds.setSoTimeout(5000);
    }
    catch(SocketException e) {
      m_ds = null;
      stackTrace(5, "ServiceResponder::ctor SocketException packet not sent.", e);
    }

    m_delayedSender = new DelayedSender();

    if(m_bUnicast) {
      Thread uDiscoveryThread = new Thread(this,"UnicastResponder");
      uDiscoveryThread.setDaemon(true);
      uDiscoveryThread.start();
    }
  }


  /**
   * Duplicates are not checked, so the same descriptor can be stored twice. The announcement and
   * the registry bind happen under the object lock, so a reply send waits for them.
   */
  public synchronized void registerService(ServiceDescriptor sd,
                                           Remote            si) {
    trace(4, "ServiceResponder::registerService SD="+sd);
    SDRemotePair pair = new SDRemotePair(sd,si);
    m_services.addElement(pair);

    m_xceiver.sendAnnouncePacket(true,sd);

    if(m_bRegistry) {
      registerRMI(sd,si);
    }
  }

  /**
   * Matches by equals, so only the first matching entry is removed. An unknown descriptor does
   * nothing and sends no withdrawal announcement.
   */
  public synchronized void removeService(ServiceDescriptor sd) {
    SDRemotePair pair = findService(sd);

    if(pair != null) {
      m_services.removeElement(pair);
      m_xceiver.sendAnnouncePacket(false,sd);
      if(m_bRegistry) {
        removeFromRegistry(pair.m_sd,pair.m_si);
      }
    }
  }

  /**
   * This is called when a new QPacket is received from the
   * MulticastTransceiver or the unicast listener.
   */
  public void packetReceived(QPacket packet, InetAddress fromMcAddress) {

    // packet type 1 is a discovery request
    if (packet.getPacketType() == QPacket.TYPE_DISCOVERY) {
      // Packet types other than discovery are ignored.
      ServiceDescriptor sd = packet.getServiceDescriptor();
      if(m_log != null) trace(10,
                              "ServiceResponder::ReceivedPacketQueue::run received DISCOVERY packet from: "
                              +packet.getSender().getHostAddress()+"  SD="+sd);

      // The reply goes to the given address but to the port the requester named inside the packet,
      // not to the datagram's source port.
      int    iPort        = packet.getRequestingPort();
      int    chanIndex    = packet.getChannelIndex();

      SDRemotePair pair = null;
      // Only the lookup holds the lock; the backoff sleep in queueUpResponse then runs without
      // blocking register or remove calls.
      synchronized(this) {
        pair = findMatchingService(sd);
      }

      if(pair != null) {
        queueUpResponse(fromMcAddress, iPort, chanIndex, pair.m_sd, pair.m_si,packet.getMaxBackoff());
        trace(10, "ServiceResponder::ReceivedPacketQueue::run queued up RESPONSE packet");
      }
    }
  }


  /**
   * This is called in its own thread when it is established to listen
   * for unicast discovery packets.
   */
  public void run() {
    // Tries up to MAX_SOCKET_TRIES consecutive ports. For example, if 2715 and 2716 are busy, the
    // listener binds 2717, and m_ucPort keeps the port actually bound.
    DatagramSocket ds = null;

    boolean bUnicastSocketCreated = false;
    int cnt = 0;
    while(!bUnicastSocketCreated && cnt < MAX_SOCKET_TRIES) {
      try {
        if(m_cfgIntface != null) {
          ds = new DatagramSocket(m_ucPort, m_cfgIntface);
        }
        else {
          ds = new DatagramSocket(m_ucPort);
        }
        if(m_log != null) trace(5, "ServiceResponder::run Unicast listening on port="+m_ucPort);
        bUnicastSocketCreated = true;
      }
      catch(SocketException e) {
        stackTrace(5, "ServiceResponder::run creating DatagramSocket", e);
      }
      if(!bUnicastSocketCreated) {
        m_ucPort++;
        cnt++;
      }
    }

    // If all ten ports fail, the thread ends and unicast discovery stays off for this responder.
    if(!bUnicastSocketCreated) {
      trace(5, "ServiceResponder::run unable to obtain port for UnicastDiscovery listener. \n"+
            "\tUnicastDiscovery disabled.");
      return;
    }

    // One buffer is reused for every receive, and QPacket gets the whole array, not only the
    // received length.
    byte buf[] = new byte[MAX_INBUFFSIZE];
    DatagramPacket inDP = null;
    while(true) {
      inDP = new DatagramPacket(buf,buf.length);

      try {
        ds.receive(inDP);
        // Per-packet failures, including Errors, are caught so that one bad datagram never ends
        // the receive loop. A failed receive is logged and the loop continues.
        try {
          QPacket packet = new QPacket(inDP.getData(),inDP.getAddress());
          packetReceived(packet,inDP.getAddress());
        }
        catch(QPacketException e) {
          stackTrace(5, "Received bad packet from:"+inDP.getAddress().getHostAddress(), e);
        }
        catch(Exception xx) {
          stackTrace(5, "", xx);
        }
        catch(Error xx) {
          trace(5, "Error during Unicast packet receive. Error="+xx.toString());
          xx.printStackTrace();
        }
      }
      catch(IOException e) {
        stackTrace(5, "", e);
      }
    }

  }

  private Vector                    m_services = new Vector();
  private MulticastTransceiver      m_xceiver;
  private Tracer                    m_log;
  private boolean                   m_bRegistry = false;
  private Registry                  m_registry = null;
  private int                       m_regPort = 0;
  private int                       m_ucPort = 0;
  private boolean                   m_bUnicast = false;
  private DatagramSocket            m_ds = null;
  private DelayedSender             m_delayedSender = null;
  /**
   * Counts replies queued and reply send attempts; a send attempt counts even when no socket
   * exists.
   */
  private int                       m_queuedCount = 0;
  private int                       m_sentCount = 0;
  private InetAddress               m_cfgIntface = null;

  // Tunable
  static final private int MAX_SOCKET_TRIES = 10;
  static final private int CLEANOUT_INTERVAL = 100;
  static final private int MAX_INBUFFSIZE   = 10000;

  /**
   * Shared by all instances and seeded once from the clock.
   */
  static private Random             s_r = new Random(System.currentTimeMillis());


  private void trace(int level, String msg) {
    if (m_log != null) {
      m_log.trace(level, msg);
    }
  }

  private void stackTrace(int level, String msg, Exception e) {
    if (m_log != null) {
      m_log.stackTrace(level, msg, e);
    }
  }


  /**
   * Runs on the thread that received the request, so a short backoff sleep stalls that thread's
   * next receive for up to 200 ms.
   */
  private void queueUpResponse(InetAddress fromAddr,
                               int          iPort,
                               int          chanIndex,
                               ServiceDescriptor sd,
                               Remote       si,
                               long         maxBackoff) {
    m_queuedCount++;

    long backoffTimeMillies = 0;

    if(maxBackoff > 0) {
      // Folds r to be non-negative. MIN_VALUE is bumped first because negating it overflows back
      // to itself.
      int r = s_r.nextInt();
      if(r < 0) {
        if(r == Integer.MIN_VALUE) r++;
        r = -r;
      }

      // Scales r into 0..maxBackoff. For example, with maxBackoff 1000, r = MAX_VALUE/10 gives 100
      // ms (slept here), while r = MAX_VALUE/4 gives 250 ms (queued). A maxBackoff of 0 or less
      // sends at once.
      backoffTimeMillies = (long)((r / (double) Integer.MAX_VALUE) * maxBackoff);
    }

    // Short backoffs (200 ms or less) are waited out here and the packet is
    // sent immediately; longer ones go through the DelayedSender.
    if(backoffTimeMillies <= 200) {
      // An interrupted sleep is ignored and the reply is still sent.
      if(backoffTimeMillies > 0) {
        try {
          Thread.sleep(backoffTimeMillies);
        }
        catch(InterruptedException e) {
        }
      }
      sendResponsePacket(fromAddr, iPort, chanIndex, sd, si);
    }
    else {
      long now = System.currentTimeMillis();
      // Stores an absolute wall-clock time, so the DelayedSender can order and wait on entries
      // regardless of when they were queued.
      long pendingSendTime = now + backoffTimeMillies;
      m_delayedSender.addPacket(new ResponsePacket(fromAddr, iPort, chanIndex, sd, si, pendingSendTime));
    }
  }

  
  /**
   * Synchronized because the receiving threads and the DelayedSender thread share m_ds. A failed
   * send is logged and not retried.
   */
  private synchronized void sendResponsePacket(InetAddress fromAddr,
                                               int          iPort,
                                               int          chanIndex,
                                               ServiceDescriptor sd,
                                               Remote       si) {
    m_sentCount++;
    if(m_ds == null) return;

    QPacket rPacket = new QPacket(chanIndex, sd, si);
    byte buf[] = rPacket.getBytes();
    DatagramPacket outDP = null;
    try {
      outDP = new DatagramPacket(buf, buf.length, fromAddr, iPort);
      m_ds.send(outDP);
      trace(10,
            "ServiceResponder::sendResponsePacket Sent response packet. channelIndex="+chanIndex);
    }
    catch(InterruptedIOException iioe) {
      stackTrace(5, "SendResponsePacket", iioe);
    }
    catch(IOException ioe) {
      stackTrace(5, "SendResponsePacket", ioe);
    }
    catch(Exception xx) {
      stackTrace(5, "SendResponsePacket", xx);
    }
  }

  /**
   * Linear search by equals; callers hold the object lock while the vector is read.
   */
  private SDRemotePair findService(ServiceDescriptor sd) {
    SDRemotePair retVal = null;

    Enumeration ee = m_services.elements();
    while(ee.hasMoreElements()) {
      SDRemotePair pair = (SDRemotePair)ee.nextElement();
      if(sd.equals(pair.m_sd)) {
        retVal = pair;
        break;
      }
    }
    return retVal;
  }

  /**
   * Matches when a registered descriptor contains the incoming one, and the first in registration
   * order wins. A NullPointerException from contains is logged, that entry is skipped and the
   * search goes on.
   */
  private SDRemotePair findMatchingService(ServiceDescriptor sd) {
    SDRemotePair retVal = null;

    Enumeration ee = m_services.elements();
    while(ee.hasMoreElements()) {
      SDRemotePair pair = (SDRemotePair)ee.nextElement();
      try {
        if(pair.m_sd.contains(sd)) {
          retVal = pair;
          break;
        }
      }
      catch(NullPointerException npe) {
        trace(5, "ServiceResponder::findMatchingService NullPointerException");
        trace(5, "\t\tIncomingSD="+sd+"\nServiceSD="+pair.m_sd);
        stackTrace(5,"", npe);
      }
    }
    return retVal;
  }

  static private class SDRemotePair {
    public SDRemotePair(ServiceDescriptor sd, Remote si) {
      m_sd = sd;
      m_si = si;
    }

    public ServiceDescriptor m_sd;
    public Remote m_si;
  }


  /**
   * The registry is looked up lazily on the first registration. If none can be had, m_registry
   * stays null and the next registration tries again. The service is still announced even when it
   * cannot be bound.
   */
  private void registerRMI(ServiceDescriptor sd,
                           Remote   si) {
    if(m_registry == null) {
      createRegistry();
    }

    if(m_registry == null) return;

    String SName = sd.getServiceName();

    if(SName == null) {
      trace(5,
            "ServiceResponder::registerRMI registration error: No service name");
      return;
    }

    try {
      m_registry.bind(SName,si);
    }
    catch(AlreadyBoundException e) {
      // A name that is already bound is taken over: the old binding is removed and the new object
      // is bound.
      try {
        m_registry.unbind(SName);
        m_registry.bind(SName, si);
      }
      catch(Exception e2) {
        stackTrace(5, "", e2);
      }
    }
    catch(RemoteException re) {
      stackTrace(5, "", re);
    }
  }


  /**
   * Unbinds by service name only; si is not consulted, so whatever object is bound under that name
   * is removed.
   */
  private void removeFromRegistry(ServiceDescriptor sd, Remote si) {
    if (m_registry == null) return;

    String SName = sd.getServiceName();
    if (SName == null) {
      trace(5,
            "ServiceManager::removeFromRegistry No service name");
      return;
    }

    try {
      m_registry.unbind(SName);
    }
    catch (Exception e) {
      stackTrace(5, "", e);
    }
  }

  private void createRegistry() {
    int port = m_regPort;
    try {
      // getRegistry does not contact anything, so list() makes a remote call to prove a registry
      // is running. If that fails, a new registry is created on the same port.
      m_registry = LocateRegistry.getRegistry(port);
      m_registry.list();
      trace(8,
            "ServiceResponder::createRegistry registry obtained on port "+port);
    }

    catch(RemoteException re) {
      stackTrace(8,
                 "ServiceResponder::createRegistry no registry available on port "+port, re);
      try {
        m_registry = LocateRegistry.createRegistry(port);
        trace(8,
              "ServiceResponder::createRegistry registry created on port "+port);
      }
      catch(RemoteException re2) {
        m_registry = null;
        stackTrace(5,
                   "ServiceResponder::createRegistry unable to create registry on port "+port, re2);
      }
    }
  }

  /**
   * This is an inner class that sends out queued responses once their
   * send time is reached. It is used to perform the response backoff internally.
   */
  private class DelayedSender implements Runnable {
    public DelayedSender() {
      Thread thread = new Thread(this, "QDelayedSender");
      thread.setDaemon(true);
      thread.start();
    }

    /**
     * The head of vPending always has the earliest send time. If it is not due yet, the thread
     * waits for the remaining time. A notify from addPacket wakes it early to re-check, since a
     * new earlier entry may now be at the head. The send runs outside this lock so addPacket is
     * never held up by network I/O.
     */
    public void run() {
      ResponsePacket packet = null;
      
      while(true) {
        packet = null;
        try {
          synchronized(this) {
            if(vPending.size() > 0) {
              packet = (ResponsePacket)vPending.elementAt(0);
              long timeRemain = packet.m_sendTime - System.currentTimeMillis();
              if(timeRemain > 0) {
                packet = null;
                wait(timeRemain);
              }
              else {
                vPending.removeElementAt(0);
              }
            }
            else {
              wait();
            }
          }
        }
        catch(InterruptedException e) {
          e.printStackTrace();
        }
        catch(Exception e) {
          e.printStackTrace();
        }
        if(packet != null) {
          sendResponsePacket(packet.m_addr,
                             packet.m_iPort,
                             packet.m_channelIndex,
                             packet.m_sd,
                             packet.m_si);
        }
      }
    }

    /**
     * Insertion keeps the list sorted by send time, and ties go after existing entries because the
     * test is strict. For example, queued times [100, 300] plus a new 200 insert at index 1,
     * giving [100, 200, 300].
     */
    public void addPacket(ResponsePacket packet) {
      boolean inserted = false;
      synchronized(this) {
        int size = vPending.size();
        long pendingTime = packet.m_sendTime;
        for(int i=0; (i<size) && !inserted; i++) {
          ResponsePacket existing = (ResponsePacket)vPending.elementAt(i);
          if(pendingTime < existing.m_sendTime) {
            inserted = true;
            vPending.insertElementAt(packet, i);
          }
        }
        if(!inserted) {
          vPending.addElement(packet);
        }
        notify();
      }
    }

    private Vector vPending = new Vector();
  }

  /**
   * Holds the arguments for a deferred sendResponsePacket call plus its absolute due time in
   * milliseconds.
   */
  private class ResponsePacket {
    public ResponsePacket(InetAddress addr,
                          int iPort,
                          int channelIndex,
                          ServiceDescriptor sd,
                          Remote si,
                          long sendTime) {
      m_addr = addr;
      m_iPort = iPort;
      m_channelIndex = channelIndex;
      m_sd = sd;
      m_si = si;
      m_sendTime = sendTime;
    }
    
    public InetAddress m_addr;
    public int m_iPort;
    public int m_channelIndex;
    public ServiceDescriptor m_sd;
    public Remote m_si;
    public long m_sendTime;

  }
}
