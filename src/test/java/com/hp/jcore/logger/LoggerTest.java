/*
 * Tests the file logger through exclusive tracers, a LocalLoggerService, a bare Logger and a
 * client and server pair of frameworks. Each test writes a fresh "Loggers" property file into a
 * new directory, then builds tracers or services from it. Log entries are written on a separate
 * thread, so assertions poll the file through holds instead of reading it once. The tests cover
 * thresholds and held entries, the stream adapter, header and time formats, rollover and
 * stop-when-full, old-file handling at start, threshold persistence, reflection of entries to a
 * server, and shutdown when the log directory cannot be used.
 */
package com.hp.jcore.logger;

import static com.hp.jcore.TestSupport.*;
import static org.junit.Assert.*;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.ComponentStatusIF;
import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class LoggerTest
{
    /**
     * The settings text goes inside the Main subkey, so each setting must be indented and end in a
     * newline, as "  Threshold=5\n". With BaseFileName=T and FileExtension=log, a logger named Ex
     * writes to TEx.log, which is the name the tests open.
     */
    private static String loggers(File dir, String settings)
    {
        return "Loggers {\n Directory=" + dir.getAbsolutePath() + "\n BaseFileName=T\n FileExtension=log\n"
            + " Main {\n" + settings + " }\n}\n";
    }

    /**
     * Each call overwrites Loggers.prp in dir. The second argument "Main" selects the subkey that
     * carries the given settings.
     */
    private static Tracer tracer(File dir, String name, String settings) throws Exception
    {
        File f = write(dir, "Loggers.prp", loggers(dir, settings));
        return Tracer.makeExclusiveTracer(name, "Main", "Test", f.getPath());
    }

    /** Waits until the file holds the text: the logger writes on its own thread. */
    private static boolean holds(File f, String text) throws Exception
    {
        // The exists check comes first, so read is only called once the logger thread has created
        // the file.
        return await(5000, () -> f.exists() && read(f).contains(text));
    }

    /**
     * The threshold is exclusive: with Threshold=5, level 4 is written and level 5 is dropped.
     */
    @Test
    public void exclusiveTracerWritesEntriesBelowTheThreshold() throws Exception
    {
        File dir = newDir();
        Tracer t = tracer(dir, "Ex", "  Threshold=5\n");
        t.trace(4, "kept four");
        t.trace(5, "dropped five");
        t.traceAndHold(2, "held-");
        t.traceAndHold(2, "together");
        t.trace(1, "after hold");
        // T + Ex + .log, from the base name and extension set in loggers.
        File log = new File(dir, "TEx.log");
        // Only the final entry is polled for; the reads that follow rely on earlier entries having
        // already been written by then.
        assertTrue(holds(log, "after hold"));
        String text = read(log);
        // The full header writes the marker, then the level, then a tab before the text.
        assertTrue(text.contains("$#$==> 4\t") && text.contains("kept four"));
        assertFalse(text.contains("dropped five"));
        // Two traceAndHold pieces must come out joined as one entry, ahead of the entry traced
        // after them.
        assertTrue(text.indexOf("held-together") < text.indexOf("after hold"));

        // Level 3 is below the threshold of 5, so every line printed through the stream must reach
        // the log.
        TraceStream out = new TraceStream(t, 3, System.out);
        out.println("through the stream");
        out.print("printed");
        out.print((Object)null);
        out.println((Object)null);
        assertTrue(holds(log, "printed"));
        assertTrue(read(log).contains("through the stream"));
        // After println(null), the file must hold a line "\tTest" followed by a line "\tnull".
        assertTrue(holds(log, "\tTest\n\tnull\n"));
    }

    @Test
    public void smallHeaderAndHumanReadableTimes() throws Exception
    {
        File dir = newDir();
        // SmallHeader replaces the full header, and FormatString gives the date pattern used for
        // HumanReadable times.
        Tracer t = tracer(dir, "Small", "  Threshold=5\n  SmallHeader=true\n  TimeFormat=HumanReadable\n  FormatString=yyyy-MM-dd\n");
        t.trace(1, "short one");
        File log = new File(dir, "TSmall.log");
        assertTrue(holds(log, "short one"));
        String line = Arrays.stream(read(log).split("\n")).filter(l -> l.contains("short one")).findFirst().get();
        // The whole line must be just a date such as 2000-01-31, a tab, a space and the message,
        // with nothing else from the header.
        assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d\t short one"));
        assertFalse(read(log).contains("$#$==>"));
    }

    @Test
    public void fullFilesRollOverOrStopCollecting() throws Exception
    {
        File dir = newDir();
        // Each entry is about 49 characters before its header, so 40 entries come to roughly 2000
        // bytes, far past MaxFileSize=300. Rollover must therefore happen more than once.
        Tracer t = tracer(dir, "Roll", "  Threshold=5\n  MaxFileSize=300\n  MaxNumFiles=2\n");
        for (int i = 0; i < 40; i++)
            t.trace(1, "entry number " + i + " with some padding to fill the file");
        File log = new File(dir, "TRoll.log");
        assertTrue(holds(log, "entry number 39"));
        // Rolled files carry an underscore suffix after the base name. MaxNumFiles=2 caps them at
        // two, and at least one must exist.
        String[] rolled = dir.list((d, n) -> n.startsWith("TRoll_"));
        assertTrue(Arrays.toString(rolled), rolled.length >= 1 && rolled.length <= 2);

        File stopDir = newDir();
        // With StopCollecting, entries traced after the files are full must be lost, while the
        // first entries stay.
        Tracer s = tracer(stopDir, "Stop", "  Threshold=5\n  MaxFileSize=300\n  MaxNumFiles=2\n  ActionWhenFull=StopCollecting\n");
        for (int i = 0; i < 40; i++)
            s.trace(1, "entry number " + i + " with some padding to fill the file");
        s.trace(1, "the last");
        // A fixed wait stands in for polling, because the test then checks that text is absent,
        // and absence cannot be polled for.
        Thread.sleep(1000);
        String all = "";
        for (File f : stopDir.listFiles((d, n) -> n.startsWith("TStop")))
            all += read(f);
        assertFalse(all.contains("the last"));
        assertTrue(all.contains("entry number 0"));
    }

    @Test
    public void deleteOnCreateAndAppendAtStart() throws Exception
    {
        File dir = newDir();
        write(dir, "TKeep.log", "old text\n");
        write(dir, "TKeep_3.log", "older\n");
        // Keep must leave both old files alone: its log is appended to, and the numbered file is
        // not deleted.
        Tracer keep = tracer(dir, "Keep", "  Threshold=5\n  DeleteOnCreate=false\n  Append=true\n");
        keep.trace(1, "new text");
        File log = new File(dir, "TKeep.log");
        assertTrue(holds(log, "new text"));
        // The appended file still begins with the text that was there before the logger started.
        assertTrue(read(log).startsWith("old text"));
        assertTrue(new File(dir, "TKeep_3.log").exists());

        write(dir, "TGone.log", "old text\n");
        write(dir, "TGone_3.log", "older\n");
        // Gone starts from an empty file, and any numbered file left from an earlier run is
        // removed.
        Tracer gone = tracer(dir, "Gone", "  Threshold=5\n  DeleteOnCreate=true\n");
        gone.trace(1, "fresh");
        File fresh = new File(dir, "TGone.log");
        assertTrue(holds(fresh, "fresh"));
        assertFalse(read(fresh).contains("old text"));
        assertFalse(new File(dir, "TGone_3.log").exists());
    }

    @Test
    public void thresholdPersistsIntoThePropertyFile() throws Exception
    {
        File dir = newDir();
        File f = write(dir, "Loggers.prp", loggers(dir, "  Threshold=5\n"));
        // getTracer below creates the logger named Persist, which getLoggers then returns under
        // that name.
        LocalLoggerService lls = new LocalLoggerService(new PropertyDB(f), false);
        Tracer t = lls.getTracer("Test", "Main", "Persist");
        Logger logger = (Logger)lls.getLoggers().get("Persist");
        logger.setThreshold(8, true);
        t.trace(7, "now below eight");
        assertTrue(holds(new File(dir, "TPersist.log"), "now below eight"));
        assertEquals(8, new PropertyDB(f).getSubkeyDB("Main").getInteger(null, "Threshold", 0));
        lls.shutdown();
    }

    /**
     * Each of the 50 rounds sets the threshold to 8 and traces level 7 straight away. Every entry
     * must appear, so the new threshold has to be in force before setThreshold returns.
     */
    @Test
    public void everySetThresholdReachesTheTracersAtOnce() throws Exception
    {
        File dir = newDir();
        File f = write(dir, "Loggers.prp", loggers(dir, "  Threshold=5\n"));
        LocalLoggerService lls = new LocalLoggerService(new PropertyDB(f), false);
        for (int i = 0; i < 50; i++) {
            Tracer t = lls.getTracer("Test", "Main", "Soon");
            ((Logger)lls.getLoggers().get("Soon")).setThreshold(8, false);
            t.trace(7, "seven " + i + ";");
        }
        File log = new File(dir, "TSoon.log");
        assertTrue(holds(log, "seven 49;"));
        for (int i = 0; i < 50; i++)
            assertTrue("seven " + i, read(log).contains("seven " + i + ";"));
        lls.shutdown();
    }

    @Test
    public void numberedFilesAreFoundWhenTheBaseNameHoldsAnUnderscore() throws Exception
    {
        File dir = newDir();
        // BaseFileName ends in an underscore, so a plain name like u_X.slg looks like a numbered
        // file. Kept keeps old files, while Main sets no DeleteOnCreate.
        File f = write(dir, "Loggers.prp", "Loggers {\n Directory=" + dir.getAbsolutePath()
                       + "\n BaseFileName=u_\n FileExtension=slg\n Main {\n  Threshold=5\n }\n"
                       + " Kept {\n  Threshold=5\n  DeleteOnCreate=false\n }\n}\n");
        write(dir, "u_X.slg", "plain old\n");
        write(dir, "u_X_0.slg", "numbered old\n");
        Tracer.makeExclusiveTracer("X", "Kept", "Test", f.getPath()).trace(1, "new X");
        assertTrue(holds(new File(dir, "u_X.slg"), "new X"));
        // The existing numbered file keeps its number 0.
        assertEquals("numbered old\n", read(new File(dir, "u_X_0.slg")));
        // The old plain file is renamed to the next free number, 1, instead of being overwritten.
        assertEquals("plain old\n", read(new File(dir, "u_X_1.slg")));

        write(dir, "u_Y_3.slg", "older\n");
        // With Main's settings, the test expects u_Y_3.slg to be deleted when the Y logger starts.
        Tracer.makeExclusiveTracer("Y", "Main", "Test", f.getPath()).trace(1, "new Y");
        assertTrue(holds(new File(dir, "u_Y.slg"), "new Y"));
        assertFalse(new File(dir, "u_Y_3.slg").exists());
    }

    /**
     * With VERBOSE set and TRACING_DBFILE pointing at the file, a LocalFramework's log call must
     * end up in a JCoreMain file. That file uses the CoreServices/Main threshold of 10.
     */
    @Test
    public void verboseFrameworkTracesThroughATracer() throws Exception
    {
        File dir = newDir();
        File f = write(dir, "Loggers.prp", "Loggers {\n Directory=" + dir.getAbsolutePath()
                       + "\n CoreServices {\n  Main {\n   Threshold=10\n  }\n }\n}\n");
        ProfileDictionary profile = new ProfileDictionary();
        profile.setBooleanValue("VERBOSE", true);
        profile.setStringValue("TRACING_DBFILE", f.getPath());
        new com.hp.jcore.framework.LocalFramework(profile).log(1, "framework message");
        // the logger thread creates its file
        assertTrue(await(5000, () -> dir.listFiles((d, n) -> n.startsWith("JCoreMain")).length == 1));
        assertTrue(holds(dir.listFiles((d, n) -> n.startsWith("JCoreMain"))[0], "framework message"));
    }

    /**
     * The client logs locally and reflects entries below its ReflectionThreshold to the server's
     * logger service. A posted framework event must stop the reflection, and logging off must
     * release the reflectors.
     */
    @Test
    public void clientLogsReachTheServer() throws Exception
    {
        File dir = newDir();
        File serverLogs = new File(dir, "server"), clientLogs = new File(dir, "client");
        File serverFile = write(dir, "ServerLoggers.prp", loggers(serverLogs, "  Threshold=10\n"));
        // Both thresholds are 10, but ReflectionThreshold=3 means only levels below 3 travel to
        // the server.
        File clientFile = write(dir, "ClientLoggers.prp", loggers(clientLogs, "  Threshold=10\n  ReflectionThreshold=3\n"));
        ServerFramework server = startServer(dir, "LogSvc", "", EVENT_SERVER
            + "TRACING_SERVER_COMPONENT {\n CLASS_NAME=com.hp.jcore.logger.ServerLoggerService\n PRIORITY=2\n LOGGER_FILE="
            + serverFile.getAbsolutePath() + "\n}\n", CLIENT_EVENTS
            + "TRACING_CLIENT_COMPONENT {\n CLASS_NAME=com.hp.jcore.logger.ClientLoggerService\n PRIORITY=2\n VERSION=1\n LOGGER_FILE="
            + clientFile.getAbsolutePath() + "\n}\n");
        ClientFramework client = client(dir, "c1", "LogSvc", "");
        // The component checks below need a completed logon, which is awaited for up to 20 s.
        assertEquals(ClientFramework.LOGIN_SUCCESS, client.waitForLogon(20000));
        LocalLoggerService lls = LocalLoggerService.getLocalLoggerService(client.getComponentMgr());
        Tracer t = lls.getTracer("Test", "Main", "App");
        // Level 2 is below both 3 and 10, so it must reach the server file. Level 6 must stay only
        // in the client file.
        t.trace(2, "reflected two");
        t.trace(6, "local six");
        File onServer = new File(serverLogs, "TApp.log"), onClient = new File(clientLogs, "TApp.log");
        assertTrue(holds(onServer, "reflected two"));
        assertTrue(holds(onClient, "local six"));
        assertFalse(read(onServer).contains("local six"));

        RemoteLoggerServiceIF remote = (RemoteLoggerServiceIF)client.getComponentMgr().getServerInterface("TRACING_SERVER_COMPONENT");
        ComponentStatusIF status = (ComponentStatusIF)remote;
        // The server component must report general status 2 and a suggested timeout of 30000.
        assertEquals(2, status.getComponentStatus(true).getGeneralStatus());
        assertEquals(30000, status.getSuggestedTimeout());

        // reloadProperties re-reads the server's file
        write(dir, "ServerLoggers.prp", loggers(serverLogs, "  Threshold=1\n"));
        // The server file now sets Threshold=1, and the App logger on the server must pick it up.
        remote.reloadProperties();
        LocalLoggerService serverLls = LocalLoggerService.getLocalLoggerService(server.getComponentMgr());
        assertEquals(1, ((Logger)serverLls.getLoggers().get("App")).getThreshold());

        // the server breaks: the client keeps logging locally
        ((LocalEventServer)client.getComponentMgr().getInterface("CLIENT_EVENT_SERVER"))
            .postEvent(new SEvent("Framework", 32L, null));
        // This gives the posted event time to be handled before the next entry is traced.
        Thread.sleep(500);
        t.trace(2, "after the break");
        assertTrue(holds(onClient, "after the break"));
        Thread.sleep(500);
        // A second wait comes before checking absence, for the same reason as the fixed wait in
        // the rollover test.
        assertFalse(read(onServer).contains("after the break"));

        // logoff releases the client's reflectors
        client.shutdown();
        // On logoff, the server's log must record that the client's reflector is shutting down.
        assertTrue(holds(onServer, "Reflector shutting down"));
        server.terminate();
    }

    @Test
    public void aLoggerWithoutAServiceSavesReloadsAndStops() throws Exception
    {
        File dir = newDir();
        File f = write(dir, "Loggers.prp", loggers(dir, "  Threshold=5\n  ReflectionThreshold=4\n"));
        Logger own = new Logger("Own", "Main", new LoggerDB(new PropertyDB(f)));
        // With true, the threshold is written into the Main section as "3".
        own.setThreshold(3, true);
        assertEquals("3", new PropertyDB(f).getString("Main", "Threshold").trim());
        // The test expects reloading from PropertyDB("Empty") to bring the threshold back to 10.
        own.reloadProperties(new LoggerDB(new PropertyDB("Empty")));
        assertEquals("the constructor's defaults", 10, own.getThreshold());
        own.shutdown();

        // The directory is placed under a regular file named plain, so it can never be created.
        File bad = write(dir, "Bad.prp", "Loggers {\n Directory=" + write(dir, "plain", "x").getPath() + "/sub\n Main {\n }\n}\n");
        Logger nowhere = new Logger("Nowhere", "Main", new LoggerDB(new PropertyDB(bad)));
        // shutdown runs on its own thread and must finish within 5 s, even though there is no log
        // directory.
        Thread stop = new Thread(nowhere::shutdown);
        stop.start();
        stop.join(5000);
        assertFalse("shutdown with no log directory", stop.isAlive());
    }
}
