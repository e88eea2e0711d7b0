/*
 * Runs the JCoreVersion class in a child JVM with this JVM's java binary and class path. It checks
 * that the child exits with 0 and prints the expected version line first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class JCoreVersionTest
{
    @Test
    public void printsTheVersionLineFromTheBundle() throws Exception
    {
        Process p = new ProcessBuilder(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "JCoreVersion")
            .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe; standard
        // error is merged in and drained too.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        assertTrue(out, out.startsWith("UN-OFFICIAL JCore based on source code 1.0.1 : 2026-12-17"));
    }
}
