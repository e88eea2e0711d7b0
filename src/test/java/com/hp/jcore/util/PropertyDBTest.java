/*
 * Checks PropertyDB's nested brace format with line and block comments and CRLF line ends. It also
 * covers typed getters with defaults, dirty tracking and a store that reloads to the same values.
 * Component files pulled in by scanFilespec are written back to their own files unless combined,
 * and trailing text is refused. The same file also tests ProfileDictionary's key=value files and
 * ParseTokenizer's handling of a lone carriage return.
 */
package com.hp.jcore.util;

import static com.hp.jcore.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

import org.junit.Test;

public class PropertyDBTest
{
    @Test
    public void loadsGetsSetsAndStoresANestedFile() throws Exception
    {
        File dir = newDir();
        File f = write(dir, "main.prp", "// a comment\r\nMain {\r\n  port=80\r\n  /* block\r\n comment */\r\n"
                       + "  server {\r\n    host=example\r\n    on=true\r\n  }\r\n}\r\n");
        PropertyDB db = new PropertyDB(f);
        // A null section reads from the outer block, here Main.
        assertEquals("80", db.getString(null, "port"));
        assertEquals("example", db.getString("server", "host"));
        assertEquals(80, db.getInteger(null, "port", 0));
        assertEquals(7, db.getInteger(null, "missing", 7));
        assertTrue(db.getBoolean("server", "on", false));
        assertEquals("dflt", db.getString("server", "none", "dflt"));
        assertFalse(db.isDirty(true));

        db.setString("server", "host", "other");
        // 5000000000 is beyond int range, so it needs the long setter and getter.
        db.setLong(null, "big", 5000000000L);
        assertTrue(db.isDirty(true));
        db.store(true);
        PropertyDB back = new PropertyDB(f);
        assertEquals("other", back.getString("server", "host"));
        assertEquals(5000000000L, back.getLong(null, "big", 0));
    }

    @Test
    public void scannedFilesAreSubkeysStoredInTheirOwnFiles() throws Exception
    {
        File dir = newDir();
        write(dir, "drop/a.cmp", "CompA {\n  x=1\n}\n");
        write(dir, "drop/b.txt", "CompB {\n  x=2\n}\n");
        File f = write(dir, "root.prp", "Root {\n  SCANDIR=drop\n  SCANFILESPEC=.cmp\n}\n");
        PropertyDB db = new PropertyDB(f);
        // Only names ending in .cmp are taken, so CompA loads and CompB, in a .txt file, does not.
        assertEquals(0, db.scanFilespec(db.getString(null, "SCANDIR"), db.getString(null, "SCANFILESPEC")));
        assertEquals("1", db.getString("CompA", "x"));
        assertNull(db.getSubkeyDB("CompB"));

        db.getSubkeyDB("CompA").setString(null, "x", "9");
        db.store(true);
        // The subkey's change is written into its own file, and the root file never gains it.
        assertTrue(read(new File(dir, "drop/a.cmp")).contains("x=9"));
        assertFalse(read(f).contains("CompA"));

        // a subkey file that cannot be replaced fails the whole store
        new File(dir, "drop/a.cmp").delete();
        write(dir, "drop/a.cmp/in-the-way", "");
        db.getSubkeyDB("CompA").setString(null, "x", "8");
        try {
            db.store(true);
            fail("stored over a directory");
        } catch (IOException e) { }
        // The failed store leaves the database dirty, so its changes are not lost.
        assertTrue(db.isDirty(true));

        // After combining, the subkey is stored inside the root file instead of its own.
        db.combineFiles(true);
        db.store(true);
        assertTrue(read(f).contains("CompA") && read(f).contains("x=8"));
    }

    @Test(expected = DBParseException.class)
    public void aMalformedFileIsRefused() throws Exception
    {
        // Text after the closing brace of the top block is a parse error.
        new PropertyDB(write(newDir(), "bad.prp", "Main {\n  a=1\n} extra\n"));
    }

    @Test
    public void profileDictionaryReadsKeyValueFiles() throws Exception
    {
        File dir = newDir();
        // Values split at the first '=' and are trimmed, so "name = a = b" gives "a = b". Lines
        // without '=' define no key.
        File f = write(dir, "p.txt", "// comment\nname = a = b\nnum=12\nflag=true\nnoequals\n");
        ProfileDictionary pd = new ProfileDictionary(f.getPath());
        assertEquals("a = b", pd.getStringValue("name"));
        assertEquals(12, pd.getIntValue("num", 0));
        assertEquals(3, pd.getIntValue("none", 3));
        assertTrue(pd.getBooleanValue("flag", false));
        assertNull(pd.getStringValue("// comment"));
        assertNull(pd.getStringValue("noequals"));

        ProfileDictionary part = new ProfileDictionary();
        part.setIntValue("num", 12);
        // The part matches because the int 12 and the stored "12" compare equal, while "13" does
        // not.
        assertTrue(pd.contains(part));
        part.setStringValue("num", "13");
        assertFalse(pd.contains(part));

        pd.store(new File(dir, "q.txt").getPath());
        ProfileDictionary back = new ProfileDictionary(new File(dir, "q.txt").getPath());
        assertEquals(pd, back);
    }

    @Test
    public void aLoneCarriageReturnIsATokenOfItsOwn() throws Exception
    {
        // resetSyntax makes every character ordinary, so '\r' must come back as its own token and
        // not be folded into a line end.
        ParseTokenizer t = new ParseTokenizer(new StringReader("a\rb"));
        t.resetSyntax();
        StringBuilder got = new StringBuilder();
        while (t.nextToken() != StreamTokenizer.TT_EOF)
            got.append((char)t.ttype);
        assertEquals("a\rb", got.toString());
    }
}
