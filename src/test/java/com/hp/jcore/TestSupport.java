package com.hp.jcore;

import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.ProfileDictionary;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Writes the configuration files of servers and clients, and starts them.
 */
public class TestSupport
{
    public static final String EVENT_SERVER =
        "EVENT_SERVER {\n CLASS_NAME=com.hp.jcore.eventserver.ServerEventServer\n PRIORITY=1\n}\n";
    public static final String LOGGER_SERVER =
        "TRACING_SERVER_COMPONENT {\n CLASS_NAME=com.hp.jcore.logger.ServerLoggerService\n PRIORITY=2\n}\n";
    public static final String CLIENT_EVENTS =
        "CLIENT_EVENT_SERVER {\n CLASS_NAME=com.hp.jcore.eventserver.ClientEventServer\n PRIORITY=1\n VERSION=1\n}\n";
    public static final String CLIENT_LOGGER =
        "TRACING_CLIENT_COMPONENT {\n CLASS_NAME=com.hp.jcore.logger.ClientLoggerService\n PRIORITY=2\n VERSION=1\n}\n";

    public static File newDir() throws IOException
    {
        return Files.createTempDirectory("jcore").toFile();
    }

    public static File write(File dir, String name, String text) throws IOException
    {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /**
     * Compiles one class from source into dir/classes, which is not on the class path.
     * @return the class file
     */
    public static File compile(File dir, String className, String source) throws Exception
    {
        String path = className.replace('.', '/');
        File src = write(dir, "src/" + path + ".java", source);
        File classes = new File(dir, "classes");
        classes.mkdirs();
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "-cp", System.getProperty("java.class.path"), src.getPath()) != 0)
            throw new IllegalStateException("cannot compile " + className);
        return new File(classes, path + ".class");
    }

    /**
     * Writes a jar of the given entry names and files.
     */
    public static File jar(File jar, String name, File content, String name2, byte[] content2) throws Exception
    {
        try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar))) {
            out.putNextEntry(new java.util.jar.JarEntry(name));
            out.write(Files.readAllBytes(content.toPath()));
            if (name2 != null) {
                out.putNextEntry(new java.util.jar.JarEntry(name2));
                out.write(content2);
            }
        }
        return jar;
    }

    public static String read(File f) throws IOException
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Starts a server named service from a descriptor file and a component DB in dir.
     * @param descriptorLines further key = value lines of the descriptor
     */
    public static ServerFramework startServer(File dir, String service, String descriptorLines,
                                              String serverComponents, String clientComponents)
        throws Exception
    {
        File db = write(dir, service + "Components.prp", "Components {\n SERVER {\n" + serverComponents
                        + "}\n CLIENT {\n" + clientComponents + "}\n}\n");
        File desc = write(dir, service + ".prp", "SERVICE_NAME=" + service + "\nCOMPONENT_DB="
                          + db.getAbsolutePath() + "\n" + descriptorLines);
        return new ServerFramework(new ServiceDescriptor(desc.getAbsolutePath()), false);
    }

    public static ServiceDescriptor target(String service)
    {
        ServiceDescriptor sd = new ServiceDescriptor();
        sd.setStringValue(ServiceDescriptor.SERVICE_NAME, service);
        return sd;
    }

    /**
     * A client of service whose component DB is dir/&lt;name&gt;.prp, created empty when missing.
     * @param profileLines further key = value lines of its profile
     */
    public static ClientFramework client(File dir, String name, String service, String profileLines)
        throws Exception
    {
        File db = new File(dir, name + ".prp");
        if (!db.exists())
            write(dir, name + ".prp", "ClientComponents {\n CLIENT {\n }\n}\n");
        File profile = write(dir, name + "Profile.prp", "COMPONENT_DB=" + db.getAbsolutePath() + "\n" + profileLines);
        return new ClientFramework(new ProfileDictionary(profile.getAbsolutePath()), target(service));
    }

    /**
     * Starts a server named service in a child JVM, in this network namespace; it stops when its
     * standard input closes. Its descriptor's ROLE tells it from other servers of that name.
     */
    public static Process startServerProcess(String service, String role) throws Exception
    {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-Djava.rmi.server.hostname=127.0.0.1",
            "-Dcom.hp.jcore.SMConfig=" + System.getProperty("com.hp.jcore.SMConfig"),
            TestSupport.class.getName(), service, role).redirectErrorStream(true).start();
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
        for (String line = out.readLine(); !"ready".equals(line); line = out.readLine())
            if (line == null)
                throw new IllegalStateException("server process ended");
        return p;
    }

    public static void main(String[] args) throws Exception
    {
        ServerFramework server = startServer(newDir(), args[0], "ROLE=" + args[1] + "\n", EVENT_SERVER, "");
        System.out.println("ready");
        while (System.in.read() >= 0) { }
        server.terminate();
        System.exit(0);
    }

    /**
     * Polls until the condition holds, for at most timeoutMillis.
     */
    public static boolean await(long timeoutMillis, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (condition.call())
                return true;
            Thread.sleep(50);
        }
        return condition.call();
    }
}
