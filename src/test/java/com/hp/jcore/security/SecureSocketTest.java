/*
 * Checks that sockets from the configured factory encrypt their traffic, by placing a
 * byte-recording relay between client and server, and that the output and input streams round-trip
 * data with a shared key. Relay threads are daemons and swallow their exceptions, so leftover
 * connections cannot keep the JVM running.
 */
package com.hp.jcore.security;

import static org.junit.Assert.*;

import com.hp.jcore.framework.LocalFramework;
import com.hp.jcore.util.ProfileDictionary;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SecureSocketTest
{
    /** Copies bytes from in to out, keeping a copy of what went by. */
    static Thread pump(InputStream in, OutputStream out, ByteArrayOutputStream seen)
    {
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                // The loop ends when read returns 0 or -1. The seen buffer is shared by both
                // directions of a relay, so writes to it are locked on the buffer itself.
                for (int n; (n = in.read(b)) > 0; ) {
                    synchronized (seen) { seen.write(b, 0, n); }
                    out.write(b, 0, n);
                    out.flush();
                }
            } catch (Exception e) { }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    public void socketsFromTheFactoryCarryTextEncrypted() throws Exception
    {
        ProfileDictionary profile = new ProfileDictionary();
        profile.setStringValue("SOCKETFACTORY", "com.hp.jcore.security.JcoreSocketFactory");
        // LocalFramework resolves the SOCKETFACTORY profile value to a class, which is then
        // instantiated through its no-argument constructor.
        Class factoryClass = new LocalFramework(profile).getComponentMgr().getSocketFactory();
        SocketFactoryIF factory = (SocketFactoryIF)factoryClass.getDeclaredConstructor().newInstance();
        assertTrue(JcoreSocketFactory.isSupported());
        // Port 0 lets the system pick a free port. The echo thread answers a single line once,
        // then closes the connection.
        ServerSocket server = factory.createServerSocket(0);
        Thread echo = new Thread(() -> {
            try (Socket s = server.accept()) {
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter w = new PrintWriter(s.getOutputStream(), true);
                w.println("echo: " + r.readLine());
            } catch (Exception e) { }
        });
        echo.setDaemon(true);
        echo.start();

        // a relay between the two records the bytes on the wire
        ServerSocket relay = new ServerSocket(0);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        Thread accept = new Thread(() -> {
            try {
                Socket from = relay.accept();
                // The relay connects onward with a plain socket, so it sees exactly the bytes the
                // secure sockets exchange.
                Socket to = new Socket("127.0.0.1", server.getLocalPort());
                pump(from.getInputStream(), to.getOutputStream(), wire);
                pump(to.getInputStream(), from.getOutputStream(), wire);
            } catch (Exception e) { }
        });
        accept.setDaemon(true);
        accept.start();

        try (Socket client = factory.createSocket("127.0.0.1", relay.getLocalPort())) {
            PrintWriter w = new PrintWriter(client.getOutputStream(), true);
            w.println("the secret text");
            String back = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
            // The text must come back intact through the encrypted path.
            assertEquals("echo: the secret text", back);
        }
        String seen;
        // The lock matches the pumps' writes. ISO-8859-1 maps each byte to one character, so the
        // contains checks below compare raw bytes.
        synchronized (wire) { seen = wire.toString("ISO-8859-1"); }
        assertTrue(seen.length() > 0);
        // Neither the request nor the reply may appear on the wire as plain text.
        assertFalse(seen.contains("secret"));
        assertFalse(seen.contains("echo"));
        server.close();
        relay.close();
    }

    @Test
    public void writingLeavesTheCallersBytesAlone() throws Exception
    {
        byte[] key = {7, 42, 99};
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        JcoreOutputStream out = new JcoreOutputStream(wire, key);
        byte[] ping = "ping".getBytes("US-ASCII");
        out.write(ping, 0, 4);
        out.write(ping, 0, 4);
        // Encrypting must not change the caller's array, which is written twice from the same
        // buffer.
        assertEquals("ping", new String(ping, "US-ASCII"));
        assertFalse(wire.toString("ISO-8859-1").contains("ping"));
        InputStream in = new JcoreInputStream(new java.io.ByteArrayInputStream(wire.toByteArray()), key);
        // A JcoreInputStream with the same key must recover both writes in order.
        assertEquals("pingping", new String(in.readAllBytes(), "US-ASCII"));
    }
}
