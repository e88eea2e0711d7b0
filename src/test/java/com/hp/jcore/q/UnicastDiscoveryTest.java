package com.hp.jcore.q;

import static com.hp.jcore.TestSupport.*;
import static org.junit.Assert.*;

import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With multicast disabled, the unicast agent asks the descriptor's SERVER_HOST.
 */
public class UnicastDiscoveryTest
{
    /**
     * Disables QDISCOVERY and sets a 3000 ms default timeout before this class's lookups run.
     */
    @BeforeClass
    public static void config() throws Exception
    {
        System.setProperty("com.hp.jcore.SMConfig", write(newDir(), "sm.prp",
            "ServiceManager {\n DEFAULT_TIMEOUT=3000\n QDISCOVERY {\n  ENABLED=false\n  MCAST_TTL=0\n }\n}\n").getPath());
    }

    @Test
    public void lookupGoesToTheServerHost() throws Exception
    {
        ServerFramework server = startServer(newDir(), "Direct", "", EVENT_SERVER, "");
        assertEquals("Direct", ServiceManager.getInstance()
                     .lookupService(DiscoveryTest.at("Direct", "127.0.0.1"), false).getServerProperties().getServiceName());
        // target alone sets no SERVER_HOST here, so the unicast agent has no host to ask.
        DiscoveryTest.assertNotBound(target("Direct"), false);
        server.terminate();
    }
}
