/*
 * Runs a lookup with multicast and unicast discovery off and the RMI agents on for both finder and
 * responder, so a server must be found through the RMI registry. It reuses DiscoveryTest's
 * helpers.
 */
package com.hp.jcore.q;

import static com.hp.jcore.TestSupport.*;
import static org.junit.Assert.*;

import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With the RMI agents enabled and multicast and unicast off, lookups go through the registry.
 */
public class RMIDiscoveryTest
{
    /**
     * Runs once before this class's tests, pointing com.hp.jcore.SMConfig at a file that sets a
     * 3000 ms default timeout and enables only the RMI agents.
     */
    @BeforeClass
    public static void config() throws Exception
    {
        System.setProperty("com.hp.jcore.SMConfig", write(newDir(), "sm.prp",
            "ServiceManager {\n DEFAULT_TIMEOUT=3000\n QDISCOVERY {\n  ENABLED=false\n  MCAST_TTL=0\n"
            + "  FINDER {\n   UNICAST_AGENT {\n    ENABLED=false\n   }\n   RMI_AGENT {\n    ENABLED=true\n   }\n  }\n"
            + "  RESPONDER {\n   UNICAST_AGENT {\n    ENABLED=false\n   }\n   RMI_AGENT {\n    ENABLED=true\n   }\n  }\n }\n}\n").getPath());
    }

    @Test
    public void lookupGoesThroughTheRegistry() throws Exception
    {
        ServerFramework server = startServer(newDir(), "Registered", "", EVENT_SERVER, "");
        assertEquals("Registered", ServiceManager.getInstance()
                     .lookupService(DiscoveryTest.at("Registered", "127.0.0.1"), false).getServerProperties().getServiceName());
        // A name that no server registered must come back as not bound.
        DiscoveryTest.assertNotBound(DiscoveryTest.at("Elsewhere", "127.0.0.1"), false);
        server.terminate();
    }
}
