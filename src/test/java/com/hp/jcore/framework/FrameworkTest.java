/*
 * Tests ServerFramework and ClientFramework end to end: startup and login, downloading and
 * versioning client components, authentication and access locks, aborted logins and logoff, lease
 * expiry, terminate listeners, the admin interface, LocalFramework with no server, and shared
 * connections. Each test makes a fresh directory, starts servers from profile and component text
 * through startServer, and connects clients through client(...). A client's stored profile, named
 * after it with ".prp", shows which components it recorded. Results produced on other threads are
 * checked either by polling with await or by waitForLogon with a timeout.
 */
package com.hp.jcore.framework;

import static com.hp.jcore.TestSupport.*;
import static org.junit.Assert.*;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.JarClassLoader;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class FrameworkTest
{
    /** A server component loaded on demand. */
    public static class Extra extends ServerComponent
    {
        public String getName() { return "EXTRA"; }
    }

    /**
     * Listener that keeps every event passing its mask. has waits up to 5000 ms through await for
     * an event with the given id.
     */
    static class Events extends LocalEventListener
    {
        final CopyOnWriteArrayList<SEvent> got = new CopyOnWriteArrayList<SEvent>();
        Events(long mask) { super(mask); }
        public void processEvent(SEvent event) { got.add(event); }
        boolean has(final long id) throws Exception
        {
            return await(5000, () -> got.stream().anyMatch(e -> e.getID() == id));
        }
    }

    /**
     * Returns the server's event component, registered as "EVENT_SERVER", cast to
     * LocalEventServer.
     */
    private static LocalEventServer events(ServerFramework server)
    {
        return (LocalEventServer)server.getComponentMgr().getInterface("EVENT_SERVER");
    }

    @Test
    public void serverStartsAndClientLogsIn() throws Exception
    {
        File dir = newDir();
        // The two component block strings are joined into one server component configuration. The
        // test later expects TRACING_SERVER_COMPONENT among the server interfaces.
        ServerFramework server = startServer(dir, "StartSvc", "", EVENT_SERVER + LOGGER_SERVER, CLIENT_EVENTS);
        assertNotNull(server.getComponentMgr().getInterface("EVENT_SERVER"));
        LoginIF found = ServiceManager.getInstance().lookupService(target("StartSvc"), false);
        assertEquals("StartSvc", found.getServerProperties().getServiceName());

        ClientFramework client = client(dir, "c1", "StartSvc", "");
        assertEquals(ClientFramework.LOGIN_SUCCESS, client.waitForLogon(20000));
        assertTrue(client.getServerFrameworkIF().getClientID() > 0);
        Vector names = client.getComponentMgr().listServerInterfaces();
        assertTrue(names.contains("EVENT_SERVER") && names.contains("TRACING_SERVER_COMPONENT"));
        assertNotNull(client.getComponentMgr().getInterface("CLIENT_EVENT_SERVER"));
        // The client writes the names of its installed components into its own .prp file in dir.
        assertTrue(read(new File(dir, "c1.prp")).contains("CLIENT_EVENT_SERVER"));
        assertEquals(1, server.getNumCurrentClients());
        client.shutdown();
        server.terminate();
    }

    /**
     * Compiles a ClientComponent whose static started flag becomes true once initialize runs, then
     * packs the class as jarcomp/JarComponent.class into jarcomp.jar in dir.
     */
    private static File buildComponentJar(File dir) throws Exception
    {
        File cls = compile(dir, "jarcomp.JarComponent",
            "package jarcomp;\n"
            + "public class JarComponent extends com.hp.jcore.framework.ClientComponent {\n"
            + "  public static boolean started;\n"
            + "  public String getName() { return \"JAR_COMPONENT\"; }\n"
            + "  public void initialize(com.hp.jcore.framework.ComponentInfo i, com.hp.jcore.framework.ComponentMgr m) {\n"
            + "    super.initialize(i, m); started = true; }\n}\n");
        return jar(new File(dir, "jarcomp.jar"), "jarcomp/JarComponent.class", cls, null, null);
    }

    @Test
    public void clientDownloadsLoadsAndStartsOutdatedComponents() throws Exception
    {
        File dir = newDir();
        File clientDir = new File(dir, "client");
        buildComponentJar(dir);
        // Version 5, group ops. SOURCE_PATH is where the server reads jarcomp.jar, PATH is where
        // the client must put it, and LOAD_FROM_JAR ties the class to the JAR1 file entry.
        String jarComponent = "JAR_COMPONENT {\n CLASS_NAME=jarcomp.JarComponent\n VERSION=5\n"
            + " LOAD_FROM_JAR=JAR1\n COMPONENT_GROUPS=ops\n COMPONENT_FILES {\n  JAR1 {\n   FILENAME=jarcomp.jar\n"
            + "   SOURCE_PATH=" + dir.getAbsolutePath() + "\n   PATH=" + clientDir.getAbsolutePath() + "\n  }\n }\n}\n";
        // Belongs only to the sales group and names a class that does not exist. An ops client
        // must never record or load it.
        String otherGroup = "SALES_ONLY {\n CLASS_NAME=no.such.Component\n VERSION=5\n COMPONENT_GROUPS=sales\n}\n";
        ServerFramework server = startServer(dir, "UpdateSvc", "", EVENT_SERVER, CLIENT_EVENTS + jarComponent + otherGroup);

        // NO_UPDATE: nothing is downloaded or recorded
        ClientFramework plain = client(dir, "c0", "UpdateSvc", "NO_UPDATE=true\n");
        assertEquals(ClientFramework.LOGIN_SUCCESS, plain.waitForLogon(20000));
        assertFalse(read(new File(dir, "c0.prp")).contains("JAR_COMPONENT"));
        plain.shutdown();

        ClientFramework client = client(dir, "c1", "UpdateSvc", "COMPONENT_GROUP=ops\n");
        assertEquals(ClientFramework.LOGIN_SUCCESS, client.waitForLogon(20000));
        // Logging in with group ops must have copied the jar into the client's PATH folder.
        assertTrue(new File(clientDir, "jarcomp.jar").exists());
        File outside = write(newDir(), "secret.txt", "not a component file");
        assertNull("only files inside the component DB's folder are served",
                   client.getServerFrameworkIF().getFile(dir.getPath() + "/../" + outside.getParentFile().getName(), "secret.txt"));
        String stored = read(new File(dir, "c1.prp"));
        assertTrue(stored.contains("JAR_COMPONENT") && stored.contains("CLIENT_EVENT_SERVER"));
        assertFalse(stored.contains("SALES_ONLY"));
        Object comp = client.getComponentMgr().getInterface("JAR_COMPONENT");
        // The component must come from a JarClassLoader. Its static started field is read
        // reflectively, hence the null target, to prove initialize was called.
        assertTrue(comp.getClass().getClassLoader() instanceof JarClassLoader);
        assertTrue(comp.getClass().getField("started").getBoolean(null));

        // up to date now: nothing more is outdated for this client
        PropertyDB held = new PropertyDB(new File(dir, "c1.prp")).getSubkeyDB("CLIENT");
        assertEquals(0, server.getComponentMgr().getOutdatedComponentList(held, "ops").size());
        // Version 4 is older than 5, so exactly one ops component is outdated. SALES_ONLY is not
        // counted because its group differs.
        assertEquals(1, server.getComponentMgr().getOutdatedComponentList(new ComponentVersion(4L), "ops").size());
        client.shutdown();
        server.terminate();
    }

    @Test
    public void restartOnInstallMakesTheClientRestart() throws Exception
    {
        File dir = newDir();
        ServerFramework server = startServer(dir, "RestartSvc", "", EVENT_SERVER,
            "NEEDS_RESTART {\n CLASS_NAME=no.such.Component\n VERSION=3\n RESTART_ON_INSTALL=true\n}\n");
        ClientFramework client = client(dir, "c1", "RestartSvc", "");
        assertEquals(ClientFramework.LOGIN_MUSTRESTART, client.waitForLogon(20000));
        assertTrue(read(new File(dir, "c1.prp")).contains("NEEDS_RESTART"));
        assertEquals(0, server.getNumCurrentClients());
        server.terminate();
    }

    @Test
    public void loginsAreRefused() throws Exception
    {
        File dir = newDir();
        write(dir, "clients.txt", "// host = password\n127.0.0.1 = secret\n");
        ServerFramework server = startServer(dir, "AuthSvc", "AUTHENTICATION=100\nAUTHORIZED_CLIENTS="
                                             + new File(dir, "clients.txt").getAbsolutePath() + "\n", EVENT_SERVER, "");
        // The path of the authorized-clients file must not appear in the public service
        // descriptor.
        assertNull(server.getServiceDescriptor().getStringValue("AUTHORIZED_CLIENTS"));
        assertEquals(ClientFramework.LOGIN_REFUSED, client(dir, "c1", "AuthSvc", "PASSWORD=wrong\n").waitForLogon(20000));
        // A wrong password and a missing password are both refused.
        assertEquals(ClientFramework.LOGIN_REFUSED, client(dir, "c2", "AuthSvc", "").waitForLogon(20000));
        ClientFramework ok = client(dir, "c3", "AuthSvc", "PASSWORD=secret\n");
        assertEquals(ClientFramework.LOGIN_SUCCESS, ok.waitForLogon(20000));
        ok.shutdown();

        // the file is read at each login
        write(dir, "clients.txt", "10.9.9.9 = secret\n");
        // Only another host is listed now. Since the file is read at every login, the local client
        // is refused even with the right password.
        assertEquals(ClientFramework.LOGIN_REFUSED, client(dir, "c4", "AuthSvc", "PASSWORD=secret\n").waitForLogon(20000));

        // The call returns 0 here. Once access is locked, a client whose credentials are valid
        // again gets LOGIN_SERVER_LOCKED rather than a refusal.
        assertEquals(0, server.disableClientAccess(false));
        write(dir, "clients.txt", "127.0.0.1 = secret\n");
        assertEquals(ClientFramework.LOGIN_SERVER_LOCKED, client(dir, "c5", "AuthSvc", "PASSWORD=secret\n").waitForLogon(20000));
        server.enableClientAccess();
        ClientFramework again = client(dir, "c6", "AuthSvc", "PASSWORD=secret\n");
        assertEquals(ClientFramework.LOGIN_SUCCESS, again.waitForLogon(20000));
        again.shutdown();

        // An unbound service name gives LOGIN_NOT_BOUND. A null descriptor gives LOGIN_NO_TARGET,
        // without any lookup.
        assertEquals(ClientFramework.LOGIN_NOT_BOUND, client(dir, "c7", "NoSuchSvc", "").waitForLogon(20000));
        assertEquals(ClientFramework.LOGIN_NO_TARGET,
                     new ClientFramework(new ProfileDictionary(), (ServiceDescriptor)null).waitForLogon(1000));
        String version = System.getProperty("java.version");
        // A java.version with no dots must not break the constructor. The real value is restored
        // in finally so later tests see it unchanged.
        System.setProperty("java.version", "17");
        try {
            assertEquals("a short java.version", ClientFramework.LOGIN_NO_TARGET,
                         new ClientFramework(new ProfileDictionary(), (ServiceDescriptor)null).getLogonStatus());
        } finally {
            System.setProperty("java.version", version);
        }
        server.terminate();
    }

    @Test
    public void anAbortedLoginWakesItsWaiterAndLogsOff() throws Exception
    {
        File dir = newDir();
        ServerFramework server = startServer(dir, "AbortSvc", "", EVENT_SERVER, "");
        ClientFramework client = client(dir, "c1", "AbortSvc", "");
        // Aborting right after construction must wake waitForLogon with LOGIN_LOGGED_OFF instead
        // of letting it run to the timeout, and no client may stay on the server.
        client.abortLogin();
        assertEquals(ClientFramework.LOGIN_LOGGED_OFF, client.waitForLogon(20000));
        assertEquals(0, server.getNumCurrentClients());
        server.terminate();
    }

    @Test
    public void leasesExpireAndBrokenServersAreReported() throws Exception
    {
        File dir = newDir();
        ServerFramework server = startServer(dir, "LeaseSvc", "", EVENT_SERVER, CLIENT_EVENTS);
        // Mask 16 catches the Framework event that the existing message below calls CLIENTDEAD.
        Events serverEvents = new Events(16L);
        events(server).addListener("Framework", serverEvents);

        LoginIF login = ServiceManager.getInstance().lookupService(target("LeaseSvc"), false);
        // A direct login with a 300 ms lease, renewed once and never again, so the server must
        // drop it when the lease runs out.
        FrameworkIF silent = login.login(300, Negotiator.createEncryptedPassPhrase(""));
        assertTrue(silent.renewLease());
        assertEquals(1, server.getNumCurrentClients());
        assertTrue(serverEvents.has(16L));
        assertTrue("the CLIENTDEAD event is posted before the client is dropped",
                   await(5000, () -> server.getNumCurrentClients() == 0));

        // A one-second lease with 500 ms network delay. Sleeping 1500 ms spans more than one
        // lease, so the client can stay only if its renewals succeed.
        ClientFramework client = client(dir, "c1", "LeaseSvc", "LEASE_LENGTH=1000\nNETWORK_DELAY=500\n");
        assertEquals(ClientFramework.LOGIN_SUCCESS, client.waitForLogon(20000));
        final CopyOnWriteArrayList<ClientFramework> broken = new CopyOnWriteArrayList<ClientFramework>();
        client.addServerBrokenListener(cf -> broken.add(cf));
        // Mask 32 catches the client-side Framework event expected once the server terminates. The
        // broken-server listener must also be handed this client.
        Events clientEvents = new Events(32L);
        ((LocalEventServer)client.getComponentMgr().getInterface("CLIENT_EVENT_SERVER")).addListener("Framework", clientEvents);
        Thread.sleep(1500);
        assertEquals("a renewing client stays", 1, server.getNumCurrentClients());
        server.terminate();
        assertTrue(clientEvents.has(32L));
        assertTrue(await(5000, () -> broken.contains(client)));
    }

    @Test
    public void logoffAndTerminateListeners() throws Exception
    {
        File dir = newDir();
        ServerFramework server = startServer(dir, "OffSvc", "", EVENT_SERVER, "");
        // Mask 8 catches the Framework event posted when a client logs off.
        Events serverEvents = new Events(8L);
        events(server).addListener("Framework", serverEvents);
        ClientFramework client = client(dir, "c1", "OffSvc", "");
        assertEquals(ClientFramework.LOGIN_SUCCESS, client.waitForLogon(20000));
        client.shutdown();
        assertEquals(ClientFramework.LOGIN_LOGGED_OFF, client.getLogonStatus());
        assertTrue(serverEvents.has(8L));
        assertEquals(0, server.getNumCurrentClients());

        // Single-element arrays let the lambda both record the mode and read a flag that the test
        // changes later.
        final int[] mode = {-1};
        final boolean[] allow = {false};
        // The listener's return value decides whether shutdown goes ahead. terminate passes mode 0
        // and is refused, so the service stays bound. restartFramework passes mode 1 and, once
        // allowed, unbinds it.
        server.addTerminateListener(m -> { mode[0] = m; return allow[0]; });
        server.terminate();
        assertEquals(0, mode[0]);
        assertNotNull(ServiceManager.getInstance().lookupService(target("OffSvc"), false));
        allow[0] = true;
        server.restartFramework();
        assertEquals(1, mode[0]);
        try {
            ServiceManager.getInstance().lookupService(target("OffSvc"), false);
            fail("terminated server still found");
        } catch (ServiceManagerException e) {
            // A terminated service is reported as NOT_BOUND.
            assertEquals(ServiceManagerException.NOT_BOUND, e.getFailureCode());
        }
    }

    @Test
    public void adminInterface() throws Exception
    {
        File dir = newDir();
        // Persistent public properties are written to PerProp.txt in the working directory.
        // Deleting it first keeps values from earlier runs out of this test.
        new File("PerProp.txt").delete();
        ServerFramework server = startServer(dir, "AdminSvc", "", EVENT_SERVER, "");
        ClientFramework client = client(dir, "c1", "AdminSvc", "");
        assertEquals(ClientFramework.LOGIN_SUCCESS, client.waitForLogon(20000));
        AdminIF admin = client.getAdminInterface();
        assertEquals("AdminSvc", admin.getServerProperties().getServiceName());
        assertNotNull(admin.getServerConfigProperties().getStringValue("COMPONENT_DB"));

        admin.addPersistentPublicProperty("COLOR", "blue");
        // A new lookup must already show the added property in the public server properties.
        assertEquals("blue", login("AdminSvc").getServerProperties().getStringValue("COLOR"));
        assertTrue(read(new File("PerProp.txt")).contains("COLOR = blue"));

        PropertyDB extraDB = new PropertyDB("EXTRA");
        // A component described only by its CLASS_NAME, set at the database's top level (null
        // subkey).
        extraDB.setString(null, "CLASS_NAME", Extra.class.getName());
        ComponentInfo extra = new ComponentInfo(extraDB);
        assertTrue(admin.loadComponent(extra));
        assertTrue(server.getComponentMgr().getInterface("EXTRA") instanceof Extra);
        assertTrue(admin.unloadComponent(extra));
        assertNull(server.getComponentMgr().getInterface("EXTRA"));

        // re-read client components
        File db = new File(server.getProfile().getStringValue("COMPONENT_DB"));
        // Rewrites the component DB so that SERVER gains EXTRA and CLIENT gains NEW_ONE at version
        // 7. Nothing changes until one of the reload calls is made.
        write(db.getParentFile(), db.getName(), "Components {\n SERVER {\n" + EVENT_SERVER
              + "EXTRA {\n CLASS_NAME=" + Extra.class.getName() + "\n}\n}\n CLIENT {\n"
              + "NEW_ONE {\n CLASS_NAME=x.Y\n VERSION=7\n}\n}\n}\n");
        assertTrue(client.getServerFrameworkIF().getOutdatedComponentList(new ComponentVersion(0L), null).isEmpty());
        // reloadComponentDB refreshes only the client components. EXTRA stays unloaded until
        // reloadServerComponentDB is called.
        admin.reloadComponentDB();
        Vector fresh = client.getServerFrameworkIF().getOutdatedComponentList(new ComponentVersion(0L), null);
        assertEquals("NEW_ONE", ((ComponentInfo)fresh.elementAt(0)).getComponentName());
        assertNull(server.getComponentMgr().getInterface("EXTRA"));
        admin.reloadServerComponentDB();
        assertTrue(server.getComponentMgr().getInterface("EXTRA") instanceof Extra);
        // The server must still accept logins after both reloads.
        assertNotNull(login("AdminSvc").login(10000, Negotiator.createEncryptedPassPhrase("")));

        // only a local caller may terminate
        assertFalse(server.isLocalCaller("10.9.9.9"));
        admin.removePersistentPublicProperty("COLOR");
        assertFalse(read(new File("PerProp.txt")).contains("COLOR"));
        // SHAPE is written to PerProp.txt so that AdminSvc2 can read it after a restart.
        admin.addPersistentPublicProperty("SHAPE", "round");
        // The admin client runs in this process against a local server, so terminate must take
        // effect and later lookups must fail.
        admin.terminate();
        assertTrue(await(5000, () -> {
            try { login("AdminSvc"); return false; } catch (ServiceManagerException e) { return true; }
        }));

        // with no known host address, only a call in this process terminates
        System.setProperty("com.hp.jcore.framework.ServiceDescriptor.localhostBypass", "true");
        // The bypass property is set only while NoHostSvc starts and is cleared right after.
        ServerFramework unknown = startServer(dir, "NoHostSvc", "", EVENT_SERVER, "");
        System.clearProperty("com.hp.jcore.framework.ServiceDescriptor.localhostBypass");
        // A terminate request arriving over a remote login is ignored, since the service is still
        // found afterwards. The server's own admin interface does stop it.
        login("NoHostSvc").login(10000, Negotiator.createEncryptedPassPhrase("")).getAdminInterface().terminate();
        assertNotNull(login("NoHostSvc"));
        unknown.getAdminInterface().terminate();
        assertTrue(await(5000, () -> {
            try { login("NoHostSvc"); return false; } catch (ServiceManagerException e) { return true; }
        }));

        // persistent properties survive a restart
        ServerFramework again = startServer(dir, "AdminSvc2", "", EVENT_SERVER, "");
        // AdminSvc2 starts from the same working directory and must read SHAPE back from
        // PerProp.txt.
        assertEquals("round", again.getServiceDescriptor().getStringValue("SHAPE"));
        again.terminate();
        new File("PerProp.txt").delete();
    }

    private static LoginIF login(String service) throws ServiceManagerException
    {
        return ServiceManager.getInstance().lookupService(target(service), false);
    }

    @Test
    public void localFrameworkLoadsClientComponentsWithoutAServer() throws Exception
    {
        File dir = newDir();
        // A component DB whose CLIENT section holds only the client event component.
        // LocalFramework loads it from the COMPONENT_DB profile value without contacting any
        // server.
        File db = write(dir, "local.prp", "Local {\n CLIENT {\n" + CLIENT_EVENTS + "}\n}\n");
        ProfileDictionary profile = new ProfileDictionary();
        profile.setStringValue("COMPONENT_DB", db.getAbsolutePath());
        LocalFramework local = new LocalFramework(profile);
        LocalEventServer les = (LocalEventServer)local.getComponentMgr().getInterface("CLIENT_EVENT_SERVER");
        Events got = new Events(LocalEventListener.ALL_IDS_MASK);
        les.addListener("Local", got);
        les.postEvent(new SEvent("Local", 3L, null));
        assertTrue(got.has(3L));
        local.shutdown();
    }

    @Test
    public void sharedConnectionsShareOneFrameworkAndLogOutLazily() throws Exception
    {
        File dir = newDir();
        ServerFramework server = startServer(dir, "SharedSvc", "", EVENT_SERVER, "");
        // The lazy shutdown time is static, so each shared-connection test sets its own value
        // before creating connections.
        SharedJCoreConnection.setLazyShutdownTime(500);
        SharedJCoreConnection a = SharedJCoreConnection.createConnection(target("SharedSvc"), 20000);
        SharedJCoreConnection b = SharedJCoreConnection.createConnection(target("SharedSvc"), 20000);
        // Two requests for the same target return the same object, which is backed by one login.
        assertSame(a, b);
        assertTrue(a.getConnectionStatus() == 0 && a.getServerFrameworkIF() != null);
        assertEquals(1, server.getNumCurrentClients());
        a.shutdown();
        b.shutdown();
        // Both holders have shut down, but the logout is delayed by the 500 ms lazy time, so the
        // client is still counted right away.
        assertEquals("logout is lazy", 1, server.getNumCurrentClients());
        assertTrue(await(10000, () -> server.getNumCurrentClients() == 0));
        server.terminate();
    }

    @Test
    public void closeConnectionsLogsOffTheLazyOnes() throws Exception
    {
        ServerFramework server = startServer(newDir(), "CloseSvc", "", EVENT_SERVER, "");
        // A 60-second delay cannot pass within the 5000 ms wait, so only closeConnections can
        // cause the logoff seen below.
        SharedJCoreConnection.setLazyShutdownTime(60000);
        SharedJCoreConnection c = SharedJCoreConnection.createConnection(target("CloseSvc"), 20000);
        c.shutdown();
        SharedJCoreConnection.closeConnections();
        assertTrue(await(5000, () -> server.getNumCurrentClients() == 0));
        assertEquals(ClientFramework.LOGIN_LOGGED_OFF, c.getClientFramework().getLogonStatus());
        server.terminate();
    }

    @Test
    public void sharedConnectionFromALoginIFIsLoggedOff() throws Exception
    {
        ServerFramework server = startServer(newDir(), "ViaLoginSvc", "", EVENT_SERVER, "");
        SharedJCoreConnection.setLazyShutdownTime(500);
        // This connection is built on a LoginIF supplied by the caller instead of a lookup, and
        // its shutdown must still log it off.
        SharedJCoreConnection c = SharedJCoreConnection.createConnection(target("ViaLoginSvc"), login("ViaLoginSvc"), 20000);
        assertEquals(1, server.getNumCurrentClients());
        c.shutdown();
        assertTrue(await(10000, () -> server.getNumCurrentClients() == 0));
        // With no descriptor to act as the key, the connection must still connect and later log
        // off.
        SharedJCoreConnection noKey = SharedJCoreConnection.createConnection(null, login("ViaLoginSvc"), 20000);
        assertTrue("a LoginIF with no descriptor", noKey.isConnected());
        noKey.shutdown();
        assertTrue(await(10000, () -> server.getNumCurrentClients() == 0));
        server.terminate();
    }

    @Test
    public void terminateStopsTheLeaseTimersOfItsClients() throws Exception
    {
        ServerFramework server = startServer(newDir(), "EndSvc", "", EVENT_SERVER, "");
        final CopyOnWriteArrayList<Throwable> fired = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions whose stack trace mentions ClientTimerListener, which would
        // mean a client's lease timer fired after the server was gone. The earlier handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (java.util.Arrays.toString(e.getStackTrace()).contains("ClientTimerListener"))
                fired.add(e);
        });
        try {
            // A 1000 ms lease, and the 2000 ms sleep after terminate runs past it.
            login("EndSvc").login(1000, Negotiator.createEncryptedPassPhrase(""));
            server.terminate();
            Thread.sleep(2000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(fired.toString(), fired.isEmpty());
    }
}
