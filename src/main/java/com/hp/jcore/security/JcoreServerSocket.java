/*
 * Listens on a port and runs the server side of the key exchange on each accepted connection, so
 * callers only receive sockets whose key is already negotiated.
 */
package com.hp.jcore.security;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

//=============================================================================
// JcoreServerSocket
//
/**
 * Server-side ServerSocket that provides secure communications.
 */
public class JcoreServerSocket extends ServerSocket
{
    //---------------------------------------------------------------------------
    // Constructor
    //
    public JcoreServerSocket(int p_port) throws IOException
    {
	this(p_port, 128); // default key length of 128 bits
    }


    public JcoreServerSocket(int p_port, int key_bits) throws IOException
    {
	super(p_port) ;
	m_bits = key_bits;
    }


    //---------------------------------------------------------------------------
    // Public Methods
    //


    public Socket accept() throws IOException
    {
	JcoreSocket sock = new JcoreSocket() ;
	implAccept(sock) ;
	// This must run before the socket is returned, because its streams are built from the
	// negotiated key; on failure the handshake closes the socket and throws.
	sock.handShake (true, m_bits) ;
	return sock ;
    }


    //---------------------------------------------------------------------------
    // Protected, Package, & Private Members
    //
    private int m_bits = 128;
}
