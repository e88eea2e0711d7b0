/*
 * Makes a local OutputStream callable over RMI: each remote write, flush, print or println goes
 * straight to the wrapped stream. The target can be swapped with setOutputStream until close,
 * which closes the stream a single time and unexports this object.
 */
package com.hp.jcore.util;

import com.hp.jcore.framework.JCoreUnicastRemoteObject;
import com.hp.jcore.framework.ServiceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

/*
Wrapper around output stream that makes stream remotely accessible
*/
public class RemoteOutputStream extends JCoreUnicastRemoteObject implements RemoteOutputStreamIF {
    public RemoteOutputStream() throws RemoteException {
        super(ServiceManager.getSuggestedRemotePort());
        isClosed = false;
    }

    public void setOutputStream(OutputStream output) {
        // After close the target can no longer be replaced; the call fails with
        // IllegalStateException.
        if (isClosed)
            throw new IllegalStateException("Stream closed");
        this.output = output;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public RemoteOutputStream(OutputStream output) throws RemoteException {
        this.output = output;
    }

    public void close() throws RemoteException, IOException {
        // The lock and the isClosed flag make close run its body once; later or concurrent calls
        // return without touching the stream.
        synchronized(this) {
            if(!isClosed) {
                isClosed = true;
                try {
                    output.close();
                } finally {
                    // In finally, so the object is unexported even if closing the stream throws;
                    // that IOException still reaches the caller.
                    unexportObject(this, true);
                }
            }
        }
    }

    public void flush() throws RemoteException, IOException { output.flush(); }
    
    public void write(byte[] data) throws RemoteException, IOException {
        output.write(data);
    }

    public void write(byte[] b, int off, int len) throws RemoteException, IOException {
        output.write(b, off, len);
    }

    public void write(int b) throws RemoteException, IOException {
        output.write(b);
    }
    
    public void print(String s) throws RemoteException {
        try {
            // Uses the platform default charset; a write failure is printed here, not thrown, so
            // the remote caller sees success.
            output.write(s.getBytes());
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
    
    public void println(String s) throws RemoteException {
        try {
            output.write((s+"\n").getBytes());            
        } catch(IOException e) {
            e.printStackTrace();
        }
    }    


    private OutputStream output;
    private boolean isClosed;
}
