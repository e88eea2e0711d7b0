/*
 * Tests ServiceManager lookups against servers started in this JVM or as child processes, using
 * the multicast test configuration. It also checks the caching of lookups and continuous discovery
 * callbacks. Further tests parse QPacket bytes directly, read reply stubs from several threads at
 * once, and check that discovery agents and finders return on short timeouts. The helpers sm, at
 * and assertNotBound are static so the RMI and unicast discovery tests can reuse them.
 */
package com.hp.jcore.q;

import static com.hp.jcore.TestSupport.*;
import static org.junit.Assert.*;

import com.hp.jcore.framework.LoginIF;
import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.framework.ServiceManager;
import com.hp.jcore.framework.ServiceManagerException;

import com.hp.jcore.util.PropertyDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

/**
 * Discovery by multicast, with the test ServiceManager config.
 */
public class DiscoveryTest
{
    static ServiceManager sm()
    {
        return ServiceManager.getInstance();
    }

    /**
     * Uses TestSupport's descriptor for the service and adds SERVER_HOST, for tests where the host
     * must be named.
     */
    static ServiceDescriptor at(String service, String host)
    {
        ServiceDescriptor sd = target(service);
        sd.setStringValue(ServiceDescriptor.SERVER_HOST, host);
        return sd;
    }

    /**
     * This passes only on ServiceManagerException with NOT_BOUND. A successful lookup fails with
     * the descriptor's text, and any other failure code fails the assertEquals.
     */
    static void assertNotBound(ServiceDescriptor sd, boolean cacheable)
    {
        try {
            sm().lookupService(sd, cacheable);
            fail("found " + sd);
        } catch (ServiceManagerException e) {
            assertEquals(ServiceManagerException.NOT_BOUND, e.getFailureCode());
        }
    }

    @Test
    public void lookupFindsARegisteredServer() throws Exception
    {
        ServerFramework server = startServer(newDir(), "FindMe", "", EVENT_SERVER, "");
        // Looking up by localhost must return a login whose server properties name FindMe.
        LoginIF login = sm().lookupService(at("FindMe", "localhost"), false);
        assertEquals("FindMe", login.getServerProperties().getServiceName());
        assertNotBound(target("NoSuchService"), false);
        server.terminate();
    }

    @Test
    public void findServiceMatchesReturnsEveryServerUpToTheMaximum() throws Exception
    {
        // One server runs in this JVM with ROLE=one, and three more run as child processes with
        // roles two to four, all named Twin.
        ServerFramework one = startServer(newDir(), "Twin", "ROLE=one\n", EVENT_SERVER, "");
        Process[] others = {startServerProcess("Twin", "two"), startServerProcess("Twin", "three"), startServerProcess("Twin", "four")};
        try {
            // Asking for up to 5 must return all 4 servers. The loop then asks for 1, 2, 3, 1, …
            // and expects exactly that many; for example, i=4 asks for 2 and must get 2.
            assertEquals(4, sm().findServiceMatches(target("Twin"), 5, 3000).size());
            for (int i = 0; i < 60; i++)
                assertEquals(1 + i % 3, sm().findServiceMatches(target("Twin"), 1 + i % 3, 3000).size());
        } finally {
            // Each child's input is closed and the test waits for it to exit, even after a failed
            // assertion, so no child outlives the test.
            for (Process p : others) {
                p.getOutputStream().close();
                p.waitFor();
            }
        }
        one.terminate();
    }

    @Test
    public void cachedLookupsUntilFlushed() throws Exception
    {
        ServerFramework server = startServer(newDir(), "Cached", "", EVENT_SERVER, "");
        ServiceDescriptor sd = target("Cached");
        LoginIF first = sm().lookupService(sd, true);
        server.terminate();
        // With caching on, the same object comes back even though its server has terminated.
        assertSame(first, sm().lookupService(sd, true));
        sm().flushCache();
        // After a flush, the cached entry is gone, and the lookup fails as not bound.
        assertNotBound(sd, true);

        ServerFramework again = startServer(newDir(), "Cached", "", EVENT_SERVER, "");
        LoginIF cached = sm().lookupService(sd, true);
        LoginIF fresh = sm().lookupService(sd, false);
        // An uncached lookup must fetch a new object instead of returning the cached one.
        assertNotSame(cached, fresh);
        again.terminate();
        assertNotBound(sd, false);
    }

    @Test
    public void continuousDiscoveryReportsServersComingAndGoing() throws Exception
    {
        final CopyOnWriteArrayList<String> seen = new CopyOnWriteArrayList<String>();
        // The filter records each callback as text, in a list that is safe to read while the
        // discovery thread adds to it.
        ServiceMonitorFilter filter = new ServiceMonitorFilter() {
            public boolean serviceFound(ServiceDescriptor sd, Remote svc) { seen.add("found " + sd.getServiceName()); return true; }
            public void serviceVanished(ServiceDescriptor sd) { seen.add("vanished " + sd.getServiceName()); }
        };
        ServerFramework early = startServer(newDir(), "Watched", "", EVENT_SERVER, "");
        // The token returned here is what stopContinuousDiscovery takes later. The last argument
        // is 900.
        int token = sm().startContinuousDiscovery(target("Watched"), filter, 900);
        assertTrue(await(5000, () -> seen.contains("found Watched")));
        early.terminate();
        assertTrue(await(5000, () -> seen.contains("vanished Watched")));

        seen.clear();
        ServerFramework other = startServer(newDir(), "Unwatched", "", EVENT_SERVER, "");
        ServerFramework late = startServer(newDir(), "Watched", "", EVENT_SERVER, "");
        assertTrue(await(5000, () -> seen.contains("found Watched")));
        // A server with another name must never be reported to this filter.
        assertFalse(seen.toString().contains("Unwatched"));

        sm().stopContinuousDiscovery(token);
        // This pause lets any callback already under way finish before the list is cleared, so
        // only later events count.
        Thread.sleep(300);
        seen.clear();
        late.terminate();
        Thread.sleep(1500);
        // After stopping, terminating the watched server must produce no callback within 1.5 s.
        assertTrue(seen.toString(), seen.isEmpty());
        other.terminate();
    }

    /** Records whether a packet's reader built it. */
    static class Foreign implements Serializable
    {
        /**
         * This is set when the object is deserialized, so it shows whether QPacket ever built it.
         */
        static volatile boolean built;
        private void readObject(ObjectInputStream in) throws Exception { in.defaultReadObject(); built = true; }
    }

    @Test
    public void packetsCarryOnlyTheirOwnClasses() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The packet is written by hand in the layout QPacket reads: a header string, an int, a
        // type and a reason, followed by an object of a class a packet should not carry.
        out.writeObject("Q-JCore");
        out.writeInt(12);
        out.writeInt(QPacket.TYPE_ANNOUNCE);
        out.writeInt(QPacket.REASON_START);
        out.writeObject(new Foreign());
        out.close();
        try {
            new QPacket(bytes.toByteArray(), InetAddress.getLoopbackAddress());
            fail("a packet with a foreign object was read");
        } catch (QPacketException e) { }
        // The constructor must reject the packet before Foreign's readObject runs.
        assertFalse(Foreign.built);
    }

    /**
     * A remote interface with no methods and an implementation of it, so that a stub can be
     * exported into a reply packet.
     */
    interface Answer extends Remote { }
    static class AnswerImpl implements Answer { }

    /**
     * Each reply is serialized with its own exported stub and parsed back from bytes. A barrier
     * then releases six threads together to call getServiceInterface at the same moment.
     */
    @Test
    public void concurrentRepliesEachGetTheirStub() throws Exception
    {
        final int n = 6;
        final QPacket[] replies = new QPacket[n];
        for (int i = 0; i < n; i++)
            replies[i] = new QPacket(new QPacket(i, target("Stubs"), UnicastRemoteObject.exportObject(new AnswerImpl(), 0)).getBytes(),
                                     InetAddress.getLoopbackAddress());
        final CyclicBarrier together = new CyclicBarrier(n);
        final Remote[] got = new Remote[n];
        Thread[] threads = new Thread[n];
        for (int i = 0; i < n; i++) {
            final int k = i;
            threads[i] = new Thread(() -> {
                // Exceptions are swallowed, so a failed call leaves got[k] null, and the assertion
                // below reports that reply.
                try { together.await(); got[k] = replies[k].getServiceInterface(); } catch (Exception e) { }
            });
            threads[i].start();
        }
        for (Thread t : threads)
            t.join(60000);
        for (int i = 0; i < n; i++)
            assertNotNull("reply " + i, got[i]);
    }

    @Test
    public void shortTriesAndSmallFindersDoNotHang() throws Exception
    {
        // The sender does nothing, so no reply ever comes. Going by the assertion message, the
        // arguments 0, 1000, 3 give a 1000 ms budget spread over 3 tries.
        MulticastDiscoveryAgent agent = new MulticastDiscoveryAgent(target("Nobody"), new MulticastDiscoveryPacketSender() {
            public void sendPacket(int channel, ServiceDescriptor sd) { }
            public void sendPacket(int channel, ServiceDescriptor sd, long maxBackoff) { }
        }, 0, 1000, 3);
        Thread t = new Thread(agent::discover);
        t.start();
        t.join(5000);
        // discover must return well within the 5 s join.
        assertFalse("1000 ms in 3 tries", t.isAlive());
        agent.stopDiscovery();

        String version = System.getProperty("java.version");
        // java.version is changed only while the transceiver is built, and restored in finally
        // even if the constructor throws.
        System.setProperty("java.version", "9");
        MulticastTransceiver xceiver;
        try {
            xceiver = new MulticastTransceiver(config(5));
        } finally {
            System.setProperty("java.version", version);
        }
        // A finder with 2 channels and one with 5 share the same transceiver. The small one must
        // still return empty results three times in a row.
        ServiceFinder small = new ServiceFinder(xceiver, config(2));
        new ServiceFinder(xceiver, config(5));
        for (int i = 0; i < 3; i++)
            assertTrue(small.discoverAllServices(target("Nobody"), 1, 200, 1).isEmpty());
    }

    /**
     * MCAST_TTL=0 keeps multicast packets on this host, and the unicast agent is switched off, so
     * only multicast is used.
     */
    static PropertyDB config(int channels) throws Exception
    {
        return new PropertyDB(new ByteArrayInputStream(("Cfg {\n MCAST_TTL=0\n MCAST_PORT=2799\n FINDER {\n  NUM_CHANNELS="
            + channels + "\n  UNICAST_AGENT {\n   ENABLED=false\n  }\n }\n}\n").getBytes("UTF-8")));
    }
}
