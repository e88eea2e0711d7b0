/*
 * Tests CLIOptionParser on option abbreviations, defaults, values and leftover arguments. It also
 * tests the usage-error path by running this class's main in a child JVM and checking the exit
 * code and output.
 */
package com.hp.jcore.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Locale;

import org.junit.Test;

public class CLIOptionParserTest
{
    /**
     * As the tests show, the part before * is the shortest accepted prefix. A trailing : means the
     * option takes a value, with any default written after it: 2715 for -port, and none for -out.
     */
    private static final String[] SPECS = {"-p*ort:2715", "-v*erbose", "-o*ut:"};

    @Test
    public void parsesVariantsDefaultsValuesAndRemainingArguments()
    {
        // "-po" and "-verb" are accepted as prefixes. Once "file1" appears, the rest, including
        // "-x", is expected back as remaining arguments when the last argument is true.
        CLIOptionParser p = new CLIOptionParser(new String[] {"-po", "99", "-verb", "file1", "-x", "file2"},
                                                SPECS, null, true);
        assertTrue(p.isUsageValid());
        assertEquals("-port", p.getCanonicOption("-p"));
        assertEquals("99", p.getOptionValue("-port"));
        assertTrue(p.isOptionPresent("-v"));
        assertFalse(p.isOptionPresent("-out"));
        // An absent option with no default reads as an empty string.
        assertEquals("", p.getOptionValue("-out"));
        assertArrayEquals(new String[] {"file1", "-x", "file2"}, p.getRemainingArgs());

        CLIOptionParser d = new CLIOptionParser(new String[0], SPECS, null, true);
        assertEquals("2715", d.getOptionValue("-p"));

        // With false, "-x" after "a" makes the usage invalid, and the first bad argument is
        // reported at index 1.
        CLIOptionParser strict = new CLIOptionParser(new String[] {"a", "-x"}, SPECS, null, false);
        assertFalse(strict.isUsageValid());
        assertEquals(1, strict.getFirstIllegalArgIndex());
    }

    /**
     * This is the child process's entry point, with a program name and usage text. The test
     * expects bad usage to print a message and exit with code 2, and good usage to exit 0
     * silently.
     */
    public static void main(String[] args)
    {
        new CLIOptionParser(args, SPECS, "cmd", "usage: cmd [-port n]", Locale.getDefault(), false);
    }

    private static String runChild(String... args) throws Exception
    {
        String[] cmd = new String[4 + args.length];
        // The child uses the same java binary and class path as this JVM. stderr is merged into
        // stdout, so everything printed is captured.
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = CLIOptionParserTest.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The result is the exit code, a colon and the output, so a clean run yields "0:".
        return p.waitFor() + ":" + out;
    }

    @Test
    public void usageErrorsPrintTheBundleTextAndExitTwo() throws Exception
    {
        // -port is given without its value.
        String missing = runChild("-port");
        assertTrue(missing, missing.startsWith("2:") && missing.contains("Bad usage: -port")
                   && missing.contains("usage: cmd [-port n]"));
        String illegal = runChild("-bogus");
        assertTrue(illegal, illegal.startsWith("2:") && illegal.contains("Bad usage: -bogus"));
        assertEquals("0:", runChild("-p", "1"));
    }
}
