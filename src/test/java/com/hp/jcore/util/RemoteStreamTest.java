/*
 * Wraps byte-array streams in RMI remote objects and takes their stubs with RemoteObject.toStub.
 * The Localized adapters read and write through those stubs like ordinary streams and throw
 * IOException once closed.
 */
package com.hp.jcore.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.server.RemoteObject;

import org.junit.Test;

public class RemoteStreamTest
{
    @Test
    public void bytesCrossRmiBothWays() throws Exception
    {
        RemoteInputStream source = new RemoteInputStream(new ByteArrayInputStream("abcdefgh".getBytes()));
        LocalizedRemoteInputStream in =
            new LocalizedRemoteInputStream((RemoteInputStreamIF)RemoteObject.toStub(source));
        assertEquals('a', in.read());
        byte[] buf = new byte[3];
        assertEquals(3, in.read(buf));
        assertEquals("bcd", new String(buf));
        // After "a" and "bcd", skipping two drops "ef".
        assertEquals(2, in.skip(2));
        // Reads "gh" into positions 1 and 2, so the buffer becomes "b" from before plus "gh".
        assertEquals(2, in.read(buf, 1, 2));
        assertEquals("bgh", new String(buf));
        assertEquals(-1, in.read());
        in.close();
        try {
            in.read();
            fail("read after close");
        } catch (IOException e) { }

        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        RemoteOutputStream target = new RemoteOutputStream(sink);
        RemoteOutputStreamIF stub = (RemoteOutputStreamIF)RemoteObject.toStub(target);
        LocalizedRemoteOutputStream out = new LocalizedRemoteOutputStream(stub);
        out.write('x');
        out.write("yz".getBytes());
        // Offset 2 and length 2 of "--12--" write just "12".
        out.write("--12--".getBytes(), 2, 2);
        out.flush();
        out.close();
        assertEquals("xyz12", sink.toString());
        try {
            out.write(1);
            fail("write after close");
        } catch (IOException e) { }
        try {
            // A fresh adapter on the same stub fails to flush, so the earlier close reached the
            // remote stream itself.
            new LocalizedRemoteOutputStream(stub).flush();
            fail("flush of a closed remote stream");
        } catch (IOException e) { }
    }
}
