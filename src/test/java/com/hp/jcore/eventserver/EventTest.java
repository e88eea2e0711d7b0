/*
 * Tests event delivery at several levels: local listener masks on a LocalEventServer, server
 * events forwarded to clients through the client event server, cleanup when a client's lease runs
 * out, server-to-server subscriptions kept in a file, simultaneous first registrations in an
 * EventDispatcher, and retry after a failed remote registration. Helpers from TestSupport start
 * servers and clients in a fresh directory, and each test shuts down or terminates what it
 * started. An EventServerMonitorIF built as a dynamic proxy records which callbacks the server
 * makes. Got stores events in copy-on-write lists because dispatcher threads add to them while the
 * test thread reads them.
 */
package com.hp.jcore.eventserver;

import static com.hp.jcore.TestSupport.*;
import static org.junit.Assert.*;

import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.ComponentStatusIF;
import com.hp.jcore.framework.FrameworkIF;
import com.hp.jcore.framework.LoginIF;
import com.hp.jcore.framework.Negotiator;
import com.hp.jcore.framework.ServiceManager;
import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

public class EventTest
{
    /**
     * Listener that keeps every event it receives and the name of the thread that delivered it.
     * The mask goes to LocalEventListener, which decides which event ids reach processEvent.
     */
    static class Got extends LocalEventListener
    {
        final CopyOnWriteArrayList<SEvent> events = new CopyOnWriteArrayList<SEvent>();
        final CopyOnWriteArrayList<String> threads = new CopyOnWriteArrayList<String>();
        Got(long mask) { super(mask); }
        public void processEvent(SEvent event) { events.add(event); threads.add(Thread.currentThread().getName()); }
        /**
         * Returns true as soon as an event with this id has arrived, waiting up to 5000 ms through
         * await.
         */
        boolean has(long id) throws Exception
        {
            return await(5000, () -> events.stream().anyMatch(e -> e.getID() == id));
        }
        /**
         * An absence cannot be awaited, so this sleeps a fixed 700 ms and then checks. A delivery
         * slower than that would go unnoticed.
         */
        boolean hasNo(long id) throws Exception
        {
            Thread.sleep(700);
            return events.stream().noneMatch(e -> e.getID() == id);
        }
    }

    /**
     * The server registers its event component as "EVENT_SERVER", and the cast depends on that
     * component being a LocalEventServer.
     */
    private static LocalEventServer serverEvents(ServerFramework server)
    {
        return (LocalEventServer)server.getComponentMgr().getInterface("EVENT_SERVER");
    }

    /**
     * On a client the event component is registered as "CLIENT_EVENT_SERVER", not "EVENT_SERVER".
     */
    private static LocalEventServer clientEvents(ClientFramework client)
    {
        return (LocalEventServer)client.getComponentMgr().getInterface("CLIENT_EVENT_SERVER");
    }

    @Test
    public void localEventsReachTheListenersWhoseMaskPasses() throws Exception
    {
        LocalEventServer les = new LocalEventServer(new EventDispatcher("LocalDispatcher"), null);
        // The assertions expect an id to pass a mask when they share a set bit. Id 6 (binary 110)
        // reaches both mask 2 (010) and mask 4 (100). Id 2 reaches only mask 2. Id 34 (100010)
        // would match mask 2 but misses mask 4. Mask -1 has every bit set.
        Got two = new Got(2L), four = new Got(4L), other = new Got(-1L);
        // This listener is registered first and always throws. Because two must still receive
        // events later, an exception in one listener must not stop delivery to the listeners after
        // it.
        les.addListener("Cat", new LocalEventListener(2L) {
            public void processEvent(SEvent e) { throw new RuntimeException("failing listener"); }
        });
        les.addListener("Cat", two);
        les.addListener("Cat", four);
        // Mask -1 would accept any id, so an empty list for this listener shows that filtering by
        // category works.
        les.addListener("Other", other);
        les.postEvent(new SEvent("Cat", 6L, null));
        les.postEvent(new SEvent("Cat", 2L, "x"));
        assertTrue(two.has(2L) && two.has(6L));
        // Delivery runs on the dispatcher's own thread, which takes the name passed to the
        // EventDispatcher constructor.
        assertEquals("LocalDispatcher", two.threads.get(0));
        assertTrue(four.has(6L) && four.hasNo(2L));
        assertTrue(other.events.isEmpty());
        les.removeListener("Cat", two);
        les.postEvent(new SEvent("Cat", 34L, null));
        // two was removed, so it gets nothing. four misses id 34 because bit 4 is not set in that
        // id.
        assertTrue(four.hasNo(34L) && two.hasNo(34L));
        les.shutdown();
    }

    @Test
    public void clientsReceiveServerEvents() throws Exception
    {
        File dir = newDir();
        // The fourth argument holds the server component blocks and the fifth the client component
        // blocks. Later tests pass full EVENT_SERVER blocks in these places.
        ServerFramework server = startServer(dir, "EvSvc", "", EVENT_SERVER, CLIENT_EVENTS);
        final CopyOnWriteArrayList<String> calls = new CopyOnWriteArrayList<String>();
        // Every monitor call is logged by method name, and the proxy returns null to each one.
        EventServerMonitorIF monitor = (EventServerMonitorIF)Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {EventServerMonitorIF.class},
            (p, m, a) -> { calls.add(m.getName()); return null; });
        serverEvents(server).setEventServerMonitor("News", monitor);

        ClientFramework c1 = client(dir, "c1", "EvSvc", "");
        ClientFramework c2 = client(dir, "c2", "EvSvc", "");
        assertEquals(ClientFramework.LOGIN_SUCCESS, c1.waitForLogon(20000));
        assertEquals(ClientFramework.LOGIN_SUCCESS, c2.waitForLogon(20000));
        Got a = new Got(-1L), b = new Got(-1L);
        clientEvents(c1).addServerListener("News", a);
        clientEvents(c1).addServerListener("News", b);
        // A client that adds a second local listener to the same category must reuse the first
        // remote registration instead of adding another.
        assertEquals("two local listeners share one remote listener", 1,
                     calls.stream().filter(n -> n.equals("remoteListenerAdded")).count());

        serverEvents(server).postEvent(new SEvent("News", 1L, "from server"));
        assertTrue(a.has(1L) && b.has(1L));
        // An event posted by one client through the server must reach a listener on another
        // client. The monitor is expected to see it as eventDispatchRemote.
        clientEvents(c2).postServerEvent(new SEvent("News", 2L, "from c2"));
        assertTrue(a.has(2L));
        assertTrue(calls.contains("eventDispatchRemote"));

        // While b still listens on "News", the shared remote registration stays in place. Only
        // removing the last local listener triggers remoteListenerRemoved.
        clientEvents(c1).removeServerListener("News", a);
        serverEvents(server).postEvent(new SEvent("News", 4L, null));
        assertTrue(b.has(4L) && a.hasNo(4L));
        assertFalse(calls.contains("remoteListenerRemoved"));
        clientEvents(c1).removeServerListener("News", b);
        assertTrue(calls.contains("remoteListenerRemoved"));
        serverEvents(server).postEvent(new SEvent("News", 8L, null));
        assertTrue(b.hasNo(8L));

        serverEvents(server).removeEventServerMonitor("News");
        // Snapshot of the callback count. Any monitor call made after removeEventServerMonitor
        // would raise calls.size() above this value.
        int seen = calls.size();
        Got c = new Got(-1L);
        clientEvents(c2).addServerListener("News", c);
        // c is subscribed and its client then logs off before event 16 is posted, so delivery to c
        // must stop.
        c2.shutdown();
        serverEvents(server).postEvent(new SEvent("News", 16L, null));
        assertTrue("nothing after logoff", c.hasNo(16L));
        assertEquals("no callbacks after the monitor is removed", seen, calls.size());

        // the server's remote face reports its status
        ComponentStatusIF status = (ComponentStatusIF)c1.getComponentMgr().getServerInterface("EVENT_SERVER");
        // Asking for the component status with true must give a non-null result, and the suggested
        // timeout must be positive.
        assertNotNull(status.getComponentStatus(true));
        assertTrue(status.getSuggestedTimeout() > 0);
        c1.shutdown();
        server.terminate();
    }

    @Test
    public void aClientWhoseLeaseRunsOutLosesItsListeners() throws Exception
    {
        File dir = newDir();
        ServerFramework server = startServer(dir, "DeadSvc", "", EVENT_SERVER, CLIENT_EVENTS);
        // Framework event id 16 is expected on the server when the silent client's lease expires.
        Got dead = new Got(16L);
        serverEvents(server).addListener("Framework", dead);
        final CopyOnWriteArrayList<Long> removed = new CopyOnWriteArrayList<Long>();
        serverEvents(server).setEventServerMonitor("News", (EventServerMonitorIF)Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {EventServerMonitorIF.class},
            (p, m, a) -> { if (m.getName().equals("clientListenersRemoved")) removed.add((Long)a[0]); return null; }));
        LoginIF login = ServiceManager.getInstance().lookupService(target("DeadSvc"), false);
        // This logs in directly through LoginIF, without a ClientFramework. Nothing renews the 500
        // ms lease afterwards, so it runs out.
        FrameworkIF silent = login.login(500, Negotiator.createEncryptedPassPhrase(""));
        long id = silent.getClientID();
        ((RemoteEventServerIF)silent.getServerInterface("EVENT_SERVER"))
            .addListener(id, "News", new RemoteEventListener(new EventQueue(), "News"));
        assertTrue(dead.has(16L));
        assertTrue(removed.contains(id));
        server.terminate();
    }

    @Test
    public void serversForwardSubscribedEventsToEachOther() throws Exception
    {
        File dir = newDir();
        File subs = new File(dir, "subs.prp");
        // This publisher runs a ServerEventServer whose SERVER_LISTENERS file, subs, stores
        // subscriptions from other servers so they outlast a restart.
        String publisherEvents = "EVENT_SERVER {\n CLASS_NAME=com.hp.jcore.eventserver.ServerEventServer\n"
            + " SERVER_LISTENERS=" + subs.getAbsolutePath() + "\n}\n";
        ServerFramework publisher = startServer(dir, "PubSvc", "", publisherEvents, "");
        ServerFramework subscriber = startServer(dir, "SubSvc", "", EVENT_SERVER, "");
        Got got = new Got(-1L);
        serverEvents(subscriber).addListener("Alarm", got);

        // the subscriber logs in to the publisher and subscribes for IDs 1 and 2
        ClientFramework link = client(dir, "link", "PubSvc", "");
        assertEquals(ClientFramework.LOGIN_SUCCESS, link.waitForLogon(20000));
        // Mask 3 (binary 11) covers ids 1 and 2 but not 4. The subscription, named sub1, goes
        // through the link client's login to the publisher.
        assertTrue(serverEvents(subscriber).subscribeToRemoteServer("Alarm", "sub1", 3L, link));
        assertTrue(read(subs).contains("sub1"));

        serverEvents(publisher).postEvent(new SEvent("Alarm", 2L, "fire"));
        serverEvents(publisher).postEvent(new SEvent("Alarm", 4L, "not subscribed"));
        // Ids 2 and 4 test the mask, and the "Other" event tests the category. Only the first
        // should reach got, which the size check of 1 confirms.
        serverEvents(publisher).postEvent(new SEvent("Other", 1L, "other category"));
        assertTrue(got.has(2L));
        assertTrue(got.hasNo(4L));
        assertEquals(1, got.events.size());

        // the subscription is loaded again when the publisher restarts
        publisher.terminate();
        // The restarted publisher must reload sub1 from the subs file. Id 1 passes mask 3.
        ServerFramework again = startServer(dir, "PubSvc", "", publisherEvents, "");
        serverEvents(again).postEvent(new SEvent("Alarm", 1L, "after restart"));
        assertTrue(got.has(1L));

        ServiceDescriptor sd = subscriber.getServiceDescriptor();
        // Removal is matched by category, name, mask and the subscriber's descriptor, and it must
        // also remove the entry from the file.
        serverEvents(again).removeConnectionlessSubscription("Alarm", "sub1", 3L, sd);
        assertFalse(read(subs).contains("sub1"));
        serverEvents(again).postEvent(new SEvent("Alarm", 2L, "after unsubscribe"));
        Thread.sleep(700);
        // Only the first id-2 event, sent before the unsubscribe, may be counted.
        assertEquals(1, got.events.stream().filter(e -> e.getID() == 2L).count());
        link.shutdown();
        again.terminate();
        subscriber.terminate();
    }

    @Test
    public void firstListenersOfACategoryAddedAtOnceAllStay() throws Exception
    {
        // Each of 300 rounds uses a new category, so both threads race to create that category's
        // listener list. If either addition were lost, the count would be 1 instead of 2.
        EventDispatcher d = new EventDispatcher("Racing");
        for (int c = 0; c < 300; c++) {
            String cat = "Cat" + c;
            // A barrier with two parties releases the spawned thread and the test thread together,
            // which makes the race as close as possible.
            CyclicBarrier together = new CyclicBarrier(2);
            Runnable add = () -> {
                // A failed or interrupted wait is ignored, and the listener is still added.
                try { together.await(); } catch (Exception e) { }
                d.addLocalListener(cat, new Got(1L));
            };
            Thread t = new Thread(add);
            t.start();
            add.run();
            t.join();
            assertEquals(cat, 2, d.getNumLocalListeners(cat));
        }
        d.shutdown();
    }

    @Test
    public void aCategoryWhoseServerRegistrationFailedIsRegisteredAgain() throws Exception
    {
        CopyOnWriteArrayList<String> calls = new CopyOnWriteArrayList<String>();
        RemoteEventServerIF flaky = (RemoteEventServerIF)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {RemoteEventServerIF.class}, (p, m, a) -> {
                calls.add(m.getName());
                if (calls.size() == 1)
                    throw new RemoteException("server away");
                return null;
            });
        ServerEventProxy proxy = new ServerEventProxy(1L, flaky, 1L);
        proxy.addListener("News", new Got(1L));
        proxy.addListener("News", new Got(1L));
        // Two addListener calls mean that after the first registration of "News" failed, the
        // second local listener tried to register it again. If the failed attempt had been treated
        // as done, only one call would appear.
        assertEquals("[addListener, addListener]", calls.toString());
        proxy.shutdown();
    }
}
