/*
 * Runs a server and a client in one JVM and sends an event on a round trip through the server. The
 * client logs in and fetches the client event server component. It registers a listener on
 * category "Example", posts an event there and waits for that event to come back before logging
 * off. The exit code gives the outcome: 1 when login fails or no event returns within ten seconds,
 * else 0.
 */
import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.ProfileDictionary;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts a server, then a client that finds it, logs in, downloads and starts its components,
 * gets back an event it posts on the server, and logs off.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        ServerFramework server = new ServerFramework(new ServiceDescriptor("ExampleServer.prp"), false);
        System.out.println("Server started: " + server.getServiceDescriptor().getServiceName());

        ServiceDescriptor target = new ServiceDescriptor();
        target.setStringValue(ServiceDescriptor.SERVICE_NAME, "JCoreExample");
        ClientFramework client = new ClientFramework(new ProfileDictionary("ExampleClient.prp"), target);
        // Any status but LOGIN_SUCCESS ends the process with exit code 1 before anything else is
        // tried.
        int status = client.waitForLogon(30000);
        System.out.println("Login: " + ClientFramework.getLoginResultMsg(status));
        if (status != ClientFramework.LOGIN_SUCCESS)
            System.exit(1);
        System.out.println("Server interfaces: " + client.getComponentMgr().listServerInterfaces());

        LocalEventServer events = (LocalEventServer)client.getComponentMgr().getInterface("CLIENT_EVENT_SERVER");
        // Capacity one with offer: the listener thread never blocks, and any event after the first
        // is dropped.
        final ArrayBlockingQueue<SEvent> received = new ArrayBlockingQueue<SEvent>(1);
        // The listener is added before the post, so the returning event cannot arrive before
        // anyone is listening.
        events.addServerListener("Example", new LocalEventListener() {
            public void processEvent(SEvent event) { received.offer(event); }
        });
        events.postServerEvent(new SEvent("Example", 1L, "hello"));
        // Null when nothing arrives within ten seconds, which leads to exit code 1 below.
        SEvent back = received.poll(10, TimeUnit.SECONDS);
        System.out.println("Event back from the server: " + back);

        // The client logs off before the server terminates, so its logoff still reaches a running
        // server.
        client.shutdown();
        System.out.println("Logged off: " + ClientFramework.getLoginResultMsg(client.getLogonStatus()));
        server.terminate();
        System.exit(back == null ? 1 : 0);
    }
}
