package com.hp.jcore.q;

import static com.hp.jcore.TestSupport.*;
import static org.junit.Assert.*;

import com.hp.jcore.framework.LoginIF;
import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.framework.ServiceManager;
import com.hp.jcore.framework.ServiceManagerException;

import java.io.File;
import java.rmi.Remote;
import java.util.concurrent.CopyOnWriteArrayList;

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

    static ServiceDescriptor at(String service, String host)
    {
        ServiceDescriptor sd = target(service);
        sd.setStringValue(ServiceDescriptor.SERVER_HOST, host);
        return sd;
    }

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
        LoginIF login = sm().lookupService(at("FindMe", "localhost"), false);
        assertEquals("FindMe", login.getServerProperties().getServiceName());
        assertNotBound(target("NoSuchService"), false);
        server.terminate();
    }

    @Test
    public void findServiceMatchesReturnsEveryServerUpToTheMaximum() throws Exception
    {
        ServerFramework one = startServer(newDir(), "Twin", "ROLE=one\n", EVENT_SERVER, "");
        Process[] others = {startServerProcess("Twin", "two"), startServerProcess("Twin", "three"), startServerProcess("Twin", "four")};
        try {
            assertEquals(4, sm().findServiceMatches(target("Twin"), 5, 3000).size());
            for (int i = 0; i < 60; i++)
                assertEquals(1 + i % 3, sm().findServiceMatches(target("Twin"), 1 + i % 3, 3000).size());
        } finally {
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
        assertSame(first, sm().lookupService(sd, true));
        sm().flushCache();
        assertNotBound(sd, true);

        ServerFramework again = startServer(newDir(), "Cached", "", EVENT_SERVER, "");
        LoginIF cached = sm().lookupService(sd, true);
        LoginIF fresh = sm().lookupService(sd, false);
        assertNotSame(cached, fresh);
        again.terminate();
        assertNotBound(sd, false);
    }

    @Test
    public void continuousDiscoveryReportsServersComingAndGoing() throws Exception
    {
        final CopyOnWriteArrayList<String> seen = new CopyOnWriteArrayList<String>();
        ServiceMonitorFilter filter = new ServiceMonitorFilter() {
            public boolean serviceFound(ServiceDescriptor sd, Remote svc) { seen.add("found " + sd.getServiceName()); return true; }
            public void serviceVanished(ServiceDescriptor sd) { seen.add("vanished " + sd.getServiceName()); }
        };
        ServerFramework early = startServer(newDir(), "Watched", "", EVENT_SERVER, "");
        int token = sm().startContinuousDiscovery(target("Watched"), filter, 900);
        assertTrue(await(5000, () -> seen.contains("found Watched")));
        early.terminate();
        assertTrue(await(5000, () -> seen.contains("vanished Watched")));

        seen.clear();
        ServerFramework other = startServer(newDir(), "Unwatched", "", EVENT_SERVER, "");
        ServerFramework late = startServer(newDir(), "Watched", "", EVENT_SERVER, "");
        assertTrue(await(5000, () -> seen.contains("found Watched")));
        assertFalse(seen.toString().contains("Unwatched"));

        sm().stopContinuousDiscovery(token);
        Thread.sleep(300);
        seen.clear();
        late.terminate();
        Thread.sleep(1500);
        assertTrue(seen.toString(), seen.isEmpty());
        other.terminate();
    }
}
