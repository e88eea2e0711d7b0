/*
 * Adapts a remote stream handle to java.io.InputStream so ordinary stream code can read from it.
 * Each method forwards to the RemoteInputStreamIF held in one field. A RemoteException becomes an
 * IOException, or an Error where the InputStream signature allows no checked exception. close sets
 * that field to null, and later forwarded calls then fail with an IOException saying the stream is
 * closed, until setInputStream supplies a new handle.
 */
package com.hp.jcore.util;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

public class LocalizedRemoteInputStream extends InputStream
{
    /**
     * Null after close; the methods that dereference it without a check rely on catching
     * NullPointerException to report a closed stream.
     */
    private RemoteInputStreamIF input;

    public LocalizedRemoteInputStream(RemoteInputStreamIF is)
    {
        input = is;
    }

    /**
     * Replaces the target handle, which also lets a closed wrapper be used again.
     */
    public void setInputStream(RemoteInputStreamIF is)
    {
        input = is;
    }
    
    /**
     * Returns the number of bytes immediately available.
     */
    public int available() throws IOException {
        try
        {
            return input.available();
        }
        catch (RemoteException e)
        {
            throw new IOException(e.getMessage());
        }
        catch (NullPointerException e)
        {
        	throw new IOException("Stream closed");
        }
    }

    /**
     * Closes the stream.  Any later reads from the stream will throw
     * an IOException.
     */
    public void close() throws IOException {
        synchronized(this) {
            try
            {
                RemoteInputStreamIF io = null;
                if (input != null)
                {
                    // The field is cleared before the remote close, so a second close finds null
                    // and does nothing, and the wrapper stays closed even if the remote close
                    // throws.
                    io = input;
                    input = null;
                    io.close();
                }
            }
            catch (RemoteException e)
            {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Marks the current reading position.
     */
    public void mark(int readlimit)
    {
        try
        {
            if (input != null)
                input.mark(readlimit);
        }
        catch (RemoteException e)
        {
            // mark cannot throw IOException, so a remote failure surfaces as an unchecked Error;
            // with no handle the call is ignored.
            throw new Error(e.getMessage());
        }
    }
    
    /**
     * Returns true if <code>mark</code> and <code>reset</code> are
     * supported.
     */
    public boolean markSupported() {
        try
        {
            // A closed stream reports no mark support instead of failing.
            return input != null ? input.markSupported() : false;
        }
        catch (RemoteException e)
        {
            throw new Error(e.getMessage());
        }
    }
    
    /**
     * Reads a byte.
     */
    public int read() throws IOException
    {
        try
        {
            return input.read();
        }
        catch (RemoteException e)
        {
            throw new IOException(e.getMessage());
        }
        catch (NullPointerException e)
        {
        	throw new IOException("Stream closed");
        }
    }
    
    /**
     * Reads a byte array.
     */
    public int read(byte[] b) throws IOException
    {
        int numRead;
        byte[] tempBuffer;

        try
        {
            // The count comes from the remote read, and the bytes read are then fetched with
            // getReadBuffer and copied into b.
            numRead = input.read(b);
            
            // Zero or negative results, such as -1 at end of stream, skip the copy and are
            // returned as is.
            if (numRead > 0)
            {
                tempBuffer = input.getReadBuffer();
                for (int i = 0 ; i < b.length ; i++)
                {
                    b[i] = tempBuffer[i];
                }
            }
            return numRead;
        }
        catch (RemoteException e)
        {
            throw new IOException(e.getMessage());
        }
        catch (NullPointerException e)
        {
        	throw new IOException("Stream closed");
        }
    }
    
    /**
     * Reads a byte array with offset and length values.
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        int numRead;
        byte[] tempBuffer;
        
        try
        {
            // Same pattern as read(byte[]): the count comes from the remote call and the bytes
            // from getReadBuffer.
            numRead = input.read(b, off, len);
            
            if (numRead > 0)
            {
                tempBuffer = input.getReadBuffer();
                for (int i = 0 ; i < b.length ; i++)
                {
                    b[i] = tempBuffer[i];
                }
            }
            return numRead;
        }
        catch (RemoteException e)
        {
            throw new IOException(e.getMessage());
        }
        catch (NullPointerException e)
        {
        	throw new IOException("Stream closed");
        }
    }

    /**
     * Causes this stream to start reading from the mark position.
     */
    public void reset() throws IOException
    {
        try
        {
            input.reset();
        }
        catch (RemoteException e)
        {
            throw new IOException(e.getMessage());
        }
        catch (NullPointerException e)
        {
        	throw new IOException("Stream closed");
        }
    }
    
    /**
     * Skips n bytes.
     */
    public long skip(long n) throws IOException
    {
        try
        {
            return input.skip(n);
        }
        catch (RemoteException e)
        {
            throw new IOException(e.getMessage());
        }
        catch (NullPointerException e)
        {
        	throw new IOException("Stream closed");
        }
    }    
}
