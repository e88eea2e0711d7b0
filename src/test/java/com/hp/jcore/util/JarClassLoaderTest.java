/*
 * Builds a jar and a class directory on disk with the test helpers, then checks what the loader
 * does with them. Classes come from both places and are defined by the loader itself. Jar
 * resources can be read, and system classes come from the parent first. Repeated class-file loads
 * release their file handles, and unknown names raise ClassNotFoundException.
 */
package com.hp.jcore.util;

import static com.hp.jcore.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class JarClassLoaderTest
{
    @Test
    public void loadsClassesAndResourcesFromJarsAndDirectories() throws Exception
    {
        File dir = newDir();
        File cls = compile(dir, "jarred.Hello", "package jarred;\npublic class Hello { public String toString() { return \"hello\"; } }\n");
        File lib = new File(dir, "lib");
        lib.mkdirs();
        // Entries are given as name and content pairs, one a compiled class file and one a text
        // resource.
        jar(new File(lib, "hello.jar"), "jarred/Hello.class", cls, "jarred/greeting.txt", "hi there".getBytes());

        File patches = new File(newDir(), "patches");
        compile(patches.getParentFile(), "patched.Fix", "package patched;\npublic class Fix { }\n");
        // The compile helper writes its output under a "classes" directory, which is renamed to
        // the directory the loader scans.
        new File(patches.getParentFile(), "classes").renameTo(patches);

        JarClassLoader loader = new JarClassLoader();
        loader.loadupAllJarFiles(lib);
        loader.loadupAllClassFiles(patches);
        Class hello = loader.loadClass("jarred.Hello");
        assertSame(loader, hello.getClassLoader());
        assertEquals("hello", hello.getDeclaredConstructor().newInstance().toString());
        assertEquals("hi there", new String(loader.getResourceAsStream("jarred/greeting.txt").readAllBytes()));
        assertSame(loader, loader.loadClass("patched.Fix").getClassLoader());
        assertSame("the parent comes first", String.class, loader.loadClass("java.lang.String"));
        // Counts this process's open file descriptors through /proc/self/fd, which exists only on
        // Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++)
            loader.loadupClassFile(cls, "copy" + i);
        assertTrue("class files are closed", new File("/proc/self/fd").list().length < open + 10);
        try {
            loader.loadClass("nowhere.Missing");
            fail();
        } catch (ClassNotFoundException e) { }
    }
}
