/*
 * Adapts a remote output handle to java.io.OutputStream. Each write, flush and close is forwarded
 * to the RemoteOutputStreamIF in one field, with RemoteException rethrown as an IOException
 * carrying its message. After close the field is null, so later calls hit a NullPointerException
 * that is turned into an IOException saying the stream is closed, until setOutputStream installs a
 * new handle.
 */
package com.hp.jcore.util;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

public class LocalizedRemoteOutputStream extends OutputStream
{
    private RemoteOutputStreamIF output;
    
    public LocalizedRemoteOutputStream(RemoteOutputStreamIF os)
    {
        output = os;
    }
    
    public void setOutputStream(RemoteOutputStreamIF os)
    {
        output = os;
    }
    
    /**
     * Closes the stream.  Any later writes to the stream will throw
     * an IOException.
     */
    public void close() throws IOException {
        synchronized(this) {
            try
            {
                RemoteOutputStreamIF io = null;
                if (output != null)
                {
                    // Clearing the field first makes repeated close calls no-ops and keeps the
                    // wrapper closed even when the remote close fails.
                    io = output;
                    output = null;
                    io.close();
                }
            }
            catch(RemoteException e)
            {
                throw new IOException(e.getMessage());
            }
        }
    }
    
    /**
     * Flushes this output stream.
     */
    public void flush() throws IOException
    {
        try
        {
            // With no handle, flush reports a closed stream instead of letting the
            // NullPointerException escape.
            output.flush();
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
     * Writes to the buffer.
     */
    public void write(byte[] b) throws IOException
    {
        try
        {
            output.write(b);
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
     * Writes to the buffer.
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
        try
        {
            output.write(b, off, len);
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
     * Writes a byte.
     */
    public void write(int b) throws IOException
    {
        try
        {
            // Each single byte travels as a one-element array through the remote write(byte[]);
            // the cast keeps only the low 8 bits, so 0x1FF is sent as 0xFF.
            byte[] byteArray = new byte[1];
            byteArray[0] = (byte)b;
            output.write(byteArray);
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
