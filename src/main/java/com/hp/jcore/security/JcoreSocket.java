package com.hp.jcore.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Random;

//=============================================================================
// JcoreSocket
//
/**
 * Client-side Socket that provides secure communications.<p>
 *
 * m_p ,m_n and m_q are used to generate the specific
 * secrets between this socket and a remote server socket.
 *
 */
public class JcoreSocket extends Socket
{
    //---------------------------------------------------------------------------
    // Constructors
    //
    public JcoreSocket ()
    {
	super() ;
	synchronized (JcoreSocket.class) { m_id = gid++; } // Unique identifier for 'this' socket!
    }


    public JcoreSocket (String host, int port) throws IOException
    {
	super (host,port) ;
	synchronized (JcoreSocket.class) { m_id = gid++; } // Unique identifier for 'this' socket!
    }


    //---------------------------------------------------------------------------
    // Public Methods
    //


    /**
     * Initiates a secure transaction: a <I>private key</I> is negotiated.
     * The default key bit length is 128.
     *
     *@param bSwapForServer true if this is the server side of the exchange
     *@param p optional values for p, q and n (taken from indices 0, 1 and 3)
     */
    public void handShake (boolean bSwapForServer, BigInteger p[])
	throws IOException
    {
	if(p != null){
	    m_p = p[0];
	    m_q = p[1];
	    m_n = p[3];
	}
	handShake(bSwapForServer, 128); // default key length is 128
    }


    public synchronized void handShake (boolean bSwapForServer, int key_bits)
	throws IOException
    {
	try
	{
	    // Create negotiation variables.
	    BigInteger h = null;
	    ObjectOutputStream sos = null;
	    BigInteger secret = null;
	    // Get ObjectOutputStream.
	    BigInteger my_n ;
	    Random r = new SecureRandom();
	    sos = new ObjectOutputStream(super.getOutputStream());
	    // Client side.
	    if (!bSwapForServer)
	    {
		// Setup.
		ObjectInputStream sis = new ObjectInputStream(super.getInputStream());

		my_n = new BigInteger(key_bits, 2, r);

		BigInteger p = new BigInteger((String)sis.readObject(), 36);

		BigInteger q = new BigInteger((String)sis.readObject(), 36);

		h = q.modPow(my_n, p);
		sos.writeObject(h.toString(36));
		sos.flush();


		BigInteger peer = new BigInteger((String)sis.readObject(), 36);
		secret = peer.modPow(my_n, p);
	    }
	    // Server side.
	    else
	    {
		if (m_p == null){
		    m_p = new BigInteger(key_bits, 2, r);
		}
		if (m_q == null){
		    m_q = new BigInteger(key_bits, 2, r);
		}
		if (m_n == null){
		    m_n = new BigInteger(key_bits, 2, r);
		}

		h = m_q.modPow(m_n, m_p);

		sos.writeObject(m_p.toString(36));
		sos.writeObject(m_q.toString(36));
		sos.writeObject(h.toString(36));
		sos.flush();


		ObjectInputStream sis = new ObjectInputStream(super.getInputStream());

		BigInteger peer = new BigInteger((String)sis.readObject(), 36);
		secret = peer.modPow(m_n, m_p);
	    }
	    m_key = secret.toByteArray();
	}
	catch (ClassNotFoundException e)
	{
	    System.err.println ("JcoreSocket.handshake():"
				+ "\n\tSOCKET ID=" + m_id
				+ "\n\tTHREAD=" + Thread.currentThread().getName()
				+ "\n\tSOCKET=" + toString()
				+ "\ncaught and rethrew the following as an IOException:" );
	    e.printStackTrace();
	    close();
	    throw new IOException("JcoreSocket.handshake()"
				  + " " + " ID=" + m_id
				  + " wrapping ClassNotFoundException: "
				  + e.getMessage());
	}
	catch(IOException e)
	{
	    System.err.println ("JcoreSocket.handshake():"
				+ "\n\tSOCKET ID=" + m_id
				+ "\n\tTHREAD=" + Thread.currentThread().getName()
				+ "\n\tSOCKET=" + toString()
				+ "\ncaught and rethrew the following:" );
	    e.printStackTrace();
	    close();
	    throw e;
	}
    }


    public synchronized void close() throws IOException
    {
	// The fields are cleared before the streams close, because closing a socket stream closes
	// this socket again.
	if (m_sos!=null)
	{
	    OutputStream sos = m_sos;
	    m_sos = null;
	    sos.flush() ;
	    sos.close() ;
	}
	if (m_sis!=null)
	{
	    InputStream sis = m_sis;
	    m_sis = null;
	    sis.close() ;
	}

	super.close() ;
    }


    public synchronized InputStream getInputStream() throws IOException
    {
	if (m_sis==null)
	{ m_sis = new JcoreInputStream(super.getInputStream(),m_key); }
	return m_sis;
    }


    public synchronized OutputStream getOutputStream() throws IOException
    {
	if (m_sos==null)
	{
	    m_sos = new JcoreOutputStream(super.getOutputStream(),m_key);
	}
	return m_sos ;
    }


    //---------------------------------------------------------------------------
    // Protected, Package, & Private Members
    //
    private InputStream m_sis = null ;
    private OutputStream m_sos = null ;
    private BigInteger m_q = null;
    private BigInteger m_p = null;
    private BigInteger m_n = null;
    private byte[] m_key = null;
    private int m_id ; // Identifier for this socket
    static int gid ; // Identifier generator!
}
