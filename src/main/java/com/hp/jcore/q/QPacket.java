/*
 * Encodes and decodes discovery, response and announce messages as Java-serialized byte arrays: a
 * header string, a version and a type, then fields that depend on the type. Incoming bytes are
 * parsed by createFromArray under a class filter. For response packets the remote stub is not read
 * at once; the raw bytes are kept, and getServiceInterface later hands the packet to a shared
 * daemon StubCreator thread that parses it again with stub creation on. Outgoing packets come from
 * the typed constructors, and getBytes writes their fields in the order the parser reads them.
 */
package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.Tracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.rmi.Remote;


/** The data structure of the network packet.
*/  

public class QPacket
{
	/**
	 * Packet type codes, written as the third header field and used to choose which fields follow.
	 */
	public static final int TYPE_DISCOVERY = 1;
	public static final int TYPE_RESPONSE  = 2;
	public static final int TYPE_ANNOUNCE  = 3;

	/**
	 * Announce reasons; they travel in the channel index field, not in a field of their own.
	 */
	public static final int REASON_START   = 1;
	public static final int REASON_TERMINATE = 2;

	
	/**
	 * The tracer is static and shared by all packets and the stub thread; while it is null, trace
	 * and stackTrace do nothing.
	 */
	public static void setLogger(Tracer log)
	{
		s_log = log;
	}

	/** Create a QPacket from a byte array.
	*/
	public QPacket(byte[] buffer, InetAddress sender) throws QPacketException
	{
		// Set before parsing because the stub thread parses this packet again later and reads the
		// sender from this field.
		m_sender = sender;
		createFromArray(buffer, sender, false);
	}


	/**
	 * Reads fields in the order getBytes writes them. With bCreateStub false a response keeps its
	 * bytes for deferred stub decoding; with true the stub object is read here. Every failure
	 * leaves as a QPacketException after being traced.
	 */
	private void createFromArray(byte[] buffer, InetAddress sender, boolean bCreateStub) throws QPacketException
	{
		try
		{
			ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
			ObjectInputStream in = new ObjectInputStream(byteIn);
			// The filter applies to every object read from this stream, the service descriptor and
			// stub included.
			in.setObjectInputFilter(PACKET_CLASSES);
		
			// header
			String head = (String)in.readObject();
			if (!head.equals(QPACKET_ID)) throw new QPacketException("Not a QPacket", QPacketException.NOT_QPACKET);

			m_version = in.readInt();
			// Only newer versions are rejected; for discovery packets the version also decides
			// whether the backoff fields are present.
			if (m_version > QPACKET_VER) throw new QPacketException("Wrong QPacket version", QPacketException.WRONG_VERSION);
	
			m_type = in.readInt();

			switch (m_type)
			{
			case TYPE_DISCOVERY :
				// A version 12 discovery packet has the backoff and a placeholder long before the
				// port, while a version 10 packet starts with the port and gets a backoff of 0.
				if (m_version > QPACKET_VER_OLDDISCO)
				{
					m_maxBackoff = in.readLong();
					// unused field, read and discarded
					in.readLong();
				}
				else
					m_maxBackoff = 0L;
				m_port = in.readInt();
				m_channelIndex = in.readInt();
				m_sd = (ServiceDescriptor)in.readObject();
				break;

			case TYPE_RESPONSE :
				m_channelIndex = in.readInt();
				m_sd = (ServiceDescriptor)in.readObject();
				// On the first pass reading stops before the stub, so no stub classes are loaded
				// here.
				if (bCreateStub)
					m_si = (Remote)in.readObject();
				else
				{
					// keep the raw data; the stub is deserialized later by the StubCreator thread
					int len = buffer.length;
					// The copy is independent of the caller's array.
					m_Buff = new byte[len];
					for(int i = 0; i< len; i++)
						m_Buff[i] = buffer[i];
					m_si = null;
				}
				break;

			case TYPE_ANNOUNCE :
				m_channelIndex = in.readInt();
				m_sd = (ServiceDescriptor)in.readObject();
				m_si = null;
				break;

			default :
				throw new QPacketException("Unknown Packet type:" + m_type, QPacketException.UNKNOWN_PACKET_TYPE);
			}

		}

		catch (java.lang.ClassNotFoundException e)
		{
			stackTrace(5,"QPacket exception: " + e + "\n\tSender=" +sender.getHostAddress(),e);
			throw new QPacketException("ClassNotFound QPacketException", QPacketException.CLASS_NOT_FOUND);
		} 
		
		catch (java.io.IOException e) 
		{ 
			stackTrace(5,"QPacket exception: " + e + "\n\tSender=" + sender.getHostAddress(), e);
			throw new QPacketException("Bad format exception", QPacketException.BAD_FORMAT);
		}

		catch (Exception e) 
		{ 
			stackTrace(5,"QPacket exception: " + e + "\n\tSender=" + sender.getHostAddress(), e);
			throw new QPacketException("Bad format exception", QPacketException.BAD_FORMAT);
		}		
	}

	/**
	 * Legacy discovery form: version 10, so getBytes omits the backoff fields and a reader sets
	 * backoff to 0.
	 */
	public QPacket(int requestingPort, int channelIndex, ServiceDescriptor sd)
	{
		m_version = QPACKET_VER_OLDDISCO;
		m_maxBackoff = 0L;
		m_type = TYPE_DISCOVERY;
		m_port = requestingPort;
		m_channelIndex = channelIndex;
		m_sd = sd;
		m_sender = null;
	}

	/**
	 * Version 12 discovery, which carries the backoff limit on the wire.
	 */
	public QPacket(int requestingPort, int channelIndex, ServiceDescriptor sd, long maxBackoff)
	{
		m_version = QPACKET_VER_DISCOVERY;
		m_maxBackoff = maxBackoff;
		m_type = TYPE_DISCOVERY;
		m_port = requestingPort;
		m_channelIndex = channelIndex;
		m_sd = sd;
		m_sender = null;
	}


	/**
	 * Response built from a live remote; m_Buff stays null, so getServiceInterface returns si
	 * directly, and getBytes converts it to its stub when writing.
	 */
	public QPacket(int channelIndex, ServiceDescriptor sd, Remote si)
	{
		m_version = QPACKET_VER_RESPONSE;
		m_type = TYPE_RESPONSE;
		m_channelIndex = channelIndex;
		m_sd = sd;
		m_si = si;
		m_sender = null;
	}

	/**
	 * The boolean is encoded as REASON_START or REASON_TERMINATE in the channel index.
	 */
	public QPacket(boolean started, ServiceDescriptor sd)
	{
		m_version = QPACKET_VER_ANNOUNCE;
		m_type = TYPE_ANNOUNCE;
		if (started)
			m_channelIndex = REASON_START;
		else
			m_channelIndex = REASON_TERMINATE;
		m_sd = sd;
		m_si = null;
		m_sender = null;
	}

	/**
	 * Returns null when writing fails, for example when createRemoteStub throws
	 * NoSuchObjectException, which is an IOException.
	 */
	public byte[] getBytes()
	{
		byte[] ret = null;
		try 
		{
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(byteOut);

			out.writeObject(QPACKET_ID);
			out.writeInt(m_version);
			out.writeInt(m_type);
			switch (m_type)
			{
			case TYPE_DISCOVERY :
				if (m_version > QPACKET_VER_OLDDISCO)
				{
					out.writeLong(m_maxBackoff);
					// Placeholder long that keeps the layout the reader expects; the reader
					// discards it.
					out.writeLong(0L);
				}
				out.writeInt(m_port);
				out.writeInt(m_channelIndex);
				out.writeObject(m_sd);
				break;

			case TYPE_RESPONSE :
				out.writeInt(m_channelIndex);
				out.writeObject(m_sd);
				if (m_si != null)
					out.writeObject(createRemoteStub(m_si));
				break;

			case TYPE_ANNOUNCE :
				out.writeInt(m_channelIndex);
				out.writeObject(m_sd);
				break;
				
			default :
			}
		  
			ret = byteOut.toByteArray();
			out.close();
		} 
		catch (java.io.IOException e) 
		{ 
			stackTrace(5, "IOException creating and using ByteOutputStream", e);
		} 
		return ret;
	}

	public int getRequestingPort()
	{
		return m_port;
	}

	public ServiceDescriptor getServiceDescriptor()
	{
		return m_sd;
	}

	/**
	 * On the first call for a received response, the stub thread parses m_Buff again and fills
	 * m_si. The buffer is then dropped, so later calls just return m_si, which is null if decoding
	 * timed out or failed.
	 */
	public Remote getServiceInterface()
	{
		if (m_si == null && m_Buff != null)
		{
			// one packet at a time: the creator holds a single pending packet
			synchronized (StubCreator.class)
			{
				// s_stubCreator is read inside the lock because a timed-out createStub replaces
				// it.
				if (!s_stubCreator.createStub(this))
					m_si = null;
			}
			m_Buff = null;
		}

		return m_si;
	}

	public int getPacketVersion()
	{
		return m_version;
	}

	public int getPacketType()
	{
		return m_type;
	}

	public int getChannelIndex()
	{
		return m_channelIndex;
	}

	public long getMaxBackoff()
	{
		return m_maxBackoff;
	}

	public InetAddress getSender()
	{
		return m_sender;
	}

	public String toString()
	{
		String ret = "Q-JCore Version=" + m_version + " Type=" + m_type;
	
		switch (m_type)
		{
		case TYPE_DISCOVERY :
			ret += " Port=" + m_port + " Channel index=" + m_channelIndex + " " + m_sd.toString();
			break;

		case TYPE_RESPONSE :
			ret += " Channel index=" + m_channelIndex + " " + m_sd + " +Remote object.";
			break;

		case TYPE_ANNOUNCE :
			ret += " " + m_sd + " +Remote object.";
			break;
			
		default :
		}

		return ret;
	}


	private static void trace(int level, String msg)
	{
		if (s_log != null) s_log.trace(level, msg);
	}

	private static void stackTrace(int level, String msg, Exception e)
	{
		if (s_log != null) s_log.stackTrace(level, msg, e);
	}

	/**
	 * -1 marks fields that the constructor in use does not set; m_port is set only for discovery
	 * packets.
	 */
	private int m_version = -1;
	private int m_type = -1;
	private int m_port = -1;
	private int m_channelIndex = 0;
	private long m_maxBackoff = 0L;
	private InetAddress m_sender = null;
	/**
	 * Volatile because the StubCreator thread writes these fields and the caller's thread reads
	 * them.
	 */
	private volatile ServiceDescriptor m_sd = null;
	private volatile Remote m_si = null;
	private volatile byte[] m_Buff = null;
	/**
	 * One worker shared by all packets; createStub swaps in a new one when a request times out.
	 */
	private static volatile StubCreator s_stubCreator = new StubCreator();
	private static Tracer s_log = null;


	/**
	 * toStub gives the stub of an exported remote and throws NoSuchObjectException if it is not
	 * exported.
	 */
	private Remote createRemoteStub(Remote si) throws java.rmi.NoSuchObjectException
	{
		return java.rmi.server.RemoteObject.toStub(si);
	}
	
	/**
	 * The caller places a packet in m_pkt and notifies; the worker parses it, sets m_result to 0
	 * and notifies back, all under this object's monitor.
	 */
	static class StubCreator implements Runnable
	{
		public StubCreator()
		{
			m_thread = new Thread(this, "StubCreator");
			m_thread.setDaemon(true);
			m_thread.start();
		}

		/**
		 * Waits up to about 10 seconds (100 sleeps of 100 ms) for run to set m_bStarted, then
		 * hands over the packet and waits up to 10 seconds more. Returns true only if the worker
		 * set m_result to 0; otherwise this worker is flagged destroyed and replaced.
		 */
		public boolean createStub(QPacket pkt)
		{
			int iSleep = 0;
			boolean bRes = false;

			// wait up to 100 * 100 ms for the worker thread to start
			while (true)
			{
				if (m_bStarted)
				{
					break;
				}
				else
				{
					try { Thread.sleep(100);} catch (InterruptedException e) {}
					if (++iSleep == 100)
					{
						return false;
					}
				}
			}

			synchronized(this)
			{
				// Starting at -1 means a wait that ends by timeout, not by the worker's notify,
				// counts as a failure.
				m_result = -1;
				m_pkt = pkt;
				notify();
				try
				{
					wait(10000);
				}
				catch (InterruptedException e)
				{
					return false;
				}

				if (m_result == 0)
					bRes = true;
				else
				{
					// worker did not answer in time: abandon it and start a fresh one
					m_bDestroyed = true;
					s_stubCreator = new StubCreator();
				}
			}

			return bRes;
		}

		/**
		 * m_bStarted is set while holding the monitor and is released only by wait, so a caller
		 * that sees the flag can notify only once the worker is waiting.
		 */
		public void run()
		{
			QPacket pkt;
			synchronized (this)
			{
				try
				{
					m_bStarted = true;
					wait();
					pkt = m_pkt;
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					return;
				}
			}

			while (!m_bDestroyed)
			{
				if (pkt != null)
				{
					try
					{
						// A parse error is only traced; m_result is still set to 0, so createStub
						// returns true with m_si left null.
						pkt.createFromArray(pkt.m_Buff, pkt.m_sender, true);
					}
					catch (QPacketException e)
					{
						stackTrace (5, "QPacket::StubCreator::run", e);
					}
				}

				synchronized (this)
				{
					m_result = 0;
					notify();
					// A destroyed worker gives its last notify and then leaves the loop instead of
					// waiting again.
					if (!m_bDestroyed)
					{
						try
						{
							wait();
							pkt = m_pkt;
						}
						catch (InterruptedException e)
						{
							stackTrace (5, "", e);
							return;
						}
					}
				}
			}
		}

		private QPacket m_pkt = null;
		private int m_result = 0;
		private Thread m_thread;
		private volatile boolean m_bDestroyed = false;
		private volatile boolean m_bStarted = false;
	}
	
	// A packet holds strings, a service descriptor and a remote stub, so only their classes are read:
	// a stub is a proxy whose interfaces are the service's own.
	private static final java.io.ObjectInputFilter PACKET_CLASS_NAMES = java.io.ObjectInputFilter.Config.createFilter(
		"java.lang.*;java.util.*;java.rmi.**;java.lang.reflect.Proxy;com.hp.jcore.framework.ServiceDescriptor;"
		+ "com.hp.jcore.util.ProfileDictionary;com.hp.jcore.security.*;!*");
	/**
	 * Classes that are not interfaces or proxies go to the name patterns, where the trailing !*
	 * rejects anything unlisted; checks with no class, such as depth or reference counts, also go
	 * to the name filter.
	 */
	private static final java.io.ObjectInputFilter PACKET_CLASSES = info ->
		info.serialClass() != null && (info.serialClass().isInterface() || java.lang.reflect.Proxy.isProxyClass(info.serialClass()))
		? java.io.ObjectInputFilter.Status.ALLOWED : PACKET_CLASS_NAMES.checkInput(info);

	/**
	 * Header string that every packet starts with.
	 */
	private static final String QPACKET_ID = "Q-JCore";
	/**
	 * Highest version the reader accepts.
	 */
	private static final int QPACKET_VER = 12;
	private static final int QPACKET_VER_DISCOVERY = 12;
	/**
	 * Discovery packets at or below this version carry no backoff fields.
	 */
	private static final int QPACKET_VER_OLDDISCO = 10;
	private static final int QPACKET_VER_RESPONSE = 10;
	private static final int QPACKET_VER_ANNOUNCE = 12;

}
