package com.hp.jcore.util;

import com.hp.jcore.framework.JCoreUnicastRemoteObject;
import com.hp.jcore.framework.ServiceManager;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

/** 
 * RMI reading from a stream.
 */
public class RemoteInputStream extends JCoreUnicastRemoteObject
	implements RemoteInputStreamIF {

    private boolean isClosed;
	private InputStream input;
	private byte[] readBuffer;

	/** 
	 * creates a new remote input stream. 
	 * @exception RemoteException 
	 */
	public RemoteInputStream() throws RemoteException{
		// The object is exported on the port from ServiceManager.getSuggestedRemotePort during
		// construction.
		super(ServiceManager.getSuggestedRemotePort());
		isClosed = false;	
	}
	
	/** 
	 * Sets the input stream to use to the supplied one 
	 */
	public void setInputStream(InputStream value) {
		// Once closed, the stream cannot be replaced.
		if (isClosed)
			throw new IllegalStateException("Stream closed");
		else
			input = value;
	}
	
    /** 
	 * Returns the input stream in use. 
	 */
	public InputStream getInputStream() {
		return input;
	}

	/** 
	 * creates a new remote input stream.
	 * @param in the stream to use. 
	 * @exception RemoteException 
	 */
	public RemoteInputStream(InputStream in) throws RemoteException{
		// isClosed relies on its field default of false here.
		input = in;
	}


	/**
	* Returns the number of bytes that can be read (or skipped over) 
	* from this input stream without blocking by the next caller of 
	* a method for this input stream
	**/
	public int available() throws RemoteException, IOException {
		return input.available();
	}

	/**
	 * Closes this input stream and releases any system resources 
	 * associated with the stream.
	 */
	public void close() throws RemoteException, IOException {
        synchronized (this)
        {
            if (!isClosed)
            {
                // The flag is set first, so repeat calls do nothing.
                isClosed = true;
                try {
                    input.close();
                } finally {
                    JCoreUnicastRemoteObject.unexportObject(this,true);
                }
            }
        }
	}

	/** 
	 * Marks the current position in this input stream. A subsequent 
	 * call to the reset method repositions this stream at the last 
	 * marked position so that subsequent reads re-read the same bytes. 
	 **/
	public void mark(int readlimit) throws RemoteException {
		input.mark(readlimit);
	}

	/**
	 * Tests if this input stream supports the mark and reset methods. 
	 */
	public boolean markSupported() throws RemoteException 	{
		return input.markSupported();
	}

	/** 
	 * Reads the next byte of data from the input stream
	 **/
	public int read() throws RemoteException, IOException 	{
		return input.read();
	}

	/** 
	 * Reads some number of bytes from the input stream 
	 */
	public int read(byte[] buffer) throws RemoteException,IOException {
		// When called remotely the array arrives as a copy, so the caller's own array is not
		// filled; the filled array is kept for getReadBuffer. readBuffer is one field shared by
		// all callers, so each read must be followed by its getReadBuffer before another read.
		int retval;
	
		// read into the supplied buffer. 
		retval = input.read(buffer); 

		// save the buffer that received the data 
		readBuffer = buffer;
		return retval;
	}

	/** 
	 * Reads up to len bytes of data from the input stream into an array 
	 * of bytes. 
	 **/
	public int read(byte[] buffer, int start, int len) throws RemoteException, IOException {
		// Only buffer[start] to buffer[start+len-1] can be written; the returned count says how
		// many, or -1 at end of stream.
		int retval;

		// read into the supplied buffer
		retval = input.read(buffer,start,len);

		// save the buffer for the program to get
		readBuffer = buffer;
		return retval;
	}

	/**
	 * Gets a ref to the buffer read into 
	 */
	public byte[] getReadBuffer() throws RemoteException {
		return readBuffer;
	}

	
	/**
	 * Repositions this stream to the last marked position 
	 */
	public void reset() throws RemoteException, IOException	{
		input.reset();
	}

	/** 
	 * Skips over and discards n bytes of data from this input stream
	 * Return: long n the actual number of bytes skipped. 
	 **/
	public long skip(long n) throws RemoteException, IOException 	{
		return input.skip(n);
		
	}

}
