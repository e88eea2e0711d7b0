/*
 * Reads every file entry of a jar or zip into a table from entry name to its bytes, once, at
 * construction; directory entries are skipped. An I/O error is printed to standard error and stops
 * reading, keeping the entries read so far.
 */
package com.hp.jcore.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The contents of a jar or zip file, read into memory.
 */
public final class JarResources
{
    // entry name -> its bytes
    public Hashtable htJarContents = new Hashtable();

    public JarResources(String jarFileName)
    {
        // Try-with-resources closes the zip file and each entry stream even when reading fails.
        try (ZipFile zf = new ZipFile(jarFileName))
        {
            for (Enumeration e = zf.entries(); e.hasMoreElements();)
            {
                ZipEntry ze = (ZipEntry) e.nextElement();
                if (ze.isDirectory())
                    continue;
                try (InputStream is = zf.getInputStream(ze))
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    is.transferTo(out);
                    htJarContents.put(ze.getName(), out.toByteArray());
                }
            }
        }
        catch (IOException e)
        {
            // Failing to open the file leaves the table empty; no exception reaches the caller.
            System.err.println("JarResources: IOException while reading " + jarFileName + ": " + e);
        }
    }
}
