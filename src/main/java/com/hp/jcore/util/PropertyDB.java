package com.hp.jcore.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The PropertyDB class provides a hierarchy of subkeys within a tree to hold a
 * collection of string, integer, and long, and boolean values, some of which are to
 * be persistent. This class lets you create arbitrarily deep and flexible trees
 * containing whatever values programs need to keep. Most of the time, you use
 * this class by loading in a set of values from the file system using the
 * constructor <code>PropertyDB(File f)</code>, manipulating those values using
 * <code>setString</code>, <code>setInteger</code>, <code>setLong</code>, and <code>setBoolean</code>, and 
 * <code>getString</code>, <code>getInteger</code>, <code>setInteger</code>, <code>getLong</code>, and <code>setLong</code> methods,
 * then saving those values back to the file system using the <code>store</code> method.
 */
public class PropertyDB implements Serializable {
 
 	// the character used to separate keys
	public static final char KEY_SEPARATOR = '.';

	/**
	 * Keep this value fixed so instances serialized earlier can still be deserialized after the
	 * class changes.
	 */
	static final long serialVersionUID = 2858822384842153879L;


	/**
	 * Creates a new, empty, PropertyDB, contained in memory
	 */
	protected PropertyDB() {
	
		m_name = "Untitled";
		m_dirty = false;
	}

	/**
	 * Creates a PropertyDB from the specified file.
	 * @param f The file from which to populate this PropertyDB
	 */
	public PropertyDB(File f) throws DBParseException, IOException {
		
		// The absolute path is recorded so store(boolean) writes back to the same file even if the
		// working directory changes later.
		String path = f.getAbsolutePath();
		BufferedReader rdr = new BufferedReader(new FileReader(f));
		load(rdr);
		m_isfile = true;
		m_filecamefrom = path;
		rdr.close();
		// Loading goes through addSubkey and setString, which mark nodes dirty, so the freshly
		// read tree must be cleared to count as unchanged.
		clearDirty();
	}


	/**
	 * Deep copy constructor
	 */
	public PropertyDB(PropertyDB db) {

		m_name = db.m_name;
		m_filecamefrom = db.m_filecamefrom;
		m_isfile = db.m_isfile;

		// Values are Strings, so sharing them between the two trees is enough; only subkeys need
		// new objects.
		for (Enumeration e=db.m_names.keys(); e.hasMoreElements();) {
			String name = (String)e.nextElement();
			String value = (String)db.m_names.get(name);
			m_names.put(name, value);
		}

		for (Enumeration e=db.m_subkeys.keys(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			PropertyDB sub = (PropertyDB)db.m_subkeys.get(key);
			// Each subkey is copied recursively, so edits to the copy never reach the source tree.
			m_subkeys.put(key, new PropertyDB(sub));
		}
		m_dirty = false;

	}


	/**
	 * Creates a new, empty PropertyDB with the given name, contained in memory
	 * @param name The name of the new PropertyDB
	 */
	public PropertyDB(String name) {
		m_name = verifyName(name);
		m_dirty = false;
	}


	/**
	 * Creates a PropertyDB from the specified stream.
	 * @param in The stream from which to populate this PropertyDB
	 */
	public PropertyDB(InputStream in) throws DBParseException, IOException {

		// This DB is never tied to a file, so m_isfile stays false and store(boolean) writes
		// nothing for it.
		InputStreamReader isr = new InputStreamReader(in);
		load(new BufferedReader(isr));
		// Closing the reader also closes the caller's stream.
		isr.close();
		clearDirty();
	}


	/**
	 * Scans a directory and adds every matching file as a subkey of this PropertyDB.
	 * @param dir The name of the directory to scan
	 * @param spec A comma-separated list of valid file extensions
	 * @return The number of files that could not be loaded
	 */
	public int scanFilespec(String dir, String spec) {

		int errors = 0;
		if (spec != null) {
			// Relative directories are resolved against the directory of the root's file. Example:
			// a root file "/opt/app/main.db" with dir "plugins" scans "/opt/app/plugins"; an
			// in-memory root with dir null scans ".".
			String path = getRoot().getFilename();
			File dc=null;
			if (path != null) {
				dc = new File(path);
				path = (dir != null ? ((dc.getParent() + File.separatorChar) + dir) : dc.getParent());
			} else path = (dir != null ? dir : ".");
			// list returns null when the path is not a readable directory; that case loads nothing
			// and reports no errors.
			String[] list  = (new File(path)).list(new DropInFilter(spec));
			if (list != null) {
				for (int i=0; i < list.length; i++) {
					PropertyDB tmpdb =  null;
					try {
						tmpdb = (new PropertyDB(new File(path + File.separatorChar + list[i])));
						tmpdb.setParent(this);
						// Each file is keyed by the top-level name written inside it, not by its
						// filename, so of two files with the same top-level name only the last
						// loaded stays. The scan does not mark this DB dirty.
						m_subkeys.put(tmpdb.getDBName(), tmpdb);
					} catch (DBParseException dbe) {errors++;
					} catch (IOException ioe) { errors++; 
					}
	
				}
			}
		}
		return errors;

	}

	// Helper class for the scanFilespec() method
	private class DropInFilter implements FilenameFilter {
				
		public DropInFilter(String sfx) {
			if (sfx != null) {
				// Suffixes are split on spaces and commas and lowercased, so matching ignores
				// case. Example: "db, .cfg" gives {"db", ".cfg"}; "Main.DB" matches, and so does
				// "xdb", since a suffix need not start with a dot.
				StringTokenizer st = new StringTokenizer(sfx, " ,");
				m_len = st.countTokens();
				m_specList = new String[m_len];
				for (int j=0; st.hasMoreTokens(); j++)
				if (j < m_len) m_specList[j] = st.nextToken().toLowerCase();			
			} else m_len = 0; 
		}

		/**
		 * With a null spec m_len is 0 and every name is rejected.
		 */
		public boolean accept(File f, String name) {	 
			for (int i=0; i < m_len; i++) {
				if (name.toLowerCase().endsWith(m_specList[i])) return true;
			}
			return false;
		}

		private String[] m_specList = null;
		private int m_len = 0;

	}



	
	/**
	 * Adds a sub PropertyDB. Note that the sub PropertyDB's subkeys are not
	 * deeply copied; only the object reference is registered.
	 * @param db The subkey to be added
	 */
	public void addSubkey(PropertyDB db) {
		// An existing subkey with the same name is replaced.
		db.setParent(this);
		m_subkeys.put(db.getDBName(), db);
		m_dirty = true;
	}


	/**
	 * Creates and adds a new empty PropertyDB to this PropertyDB
	 * @param key The name of the new sub PropertyDB
	 */
	public void addSubkey(String key) {

		PropertyDB sub = new PropertyDB(verifyName(key));
		addSubkey(sub);

	}


	/**
	 * Returns the internal name of the memory DataBase (m_name). 
	 */
	public synchronized String getDBName() {
		return m_name;
	}

	/**
	 * Sets the internal name of the memory DataBase. 
	 */
	public synchronized void setDBName(String name) {
		this.m_name = verifyName(name);
		m_dirty = true;
	}


	/**
	 * Returns true if the current DB has changed since it was
	 * last loaded from disk, or false otherwise.
	 */
	public boolean isDirty(boolean checkSubkeys) {
		
		if (!checkSubkeys) return m_dirty;
		else if (m_dirty) return true;
		else {
			Enumeration keys = m_subkeys.keys();
			boolean retval=false;
			// Stops at the first dirty subkey; each subkey checks its own whole depth.
			for (; keys.hasMoreElements() && !retval; )
				retval = ((PropertyDB)m_subkeys.get(keys.nextElement())).isDirty(true);
			return retval;
		}
	}


	/**
	 * Clears dirty status for this DB.
	 */
	public synchronized void clearDirty() {

		m_dirty = false;
		// do all subkeys, also
		String keyname =null;
		for (Enumeration keys = m_subkeys.keys(); keys.hasMoreElements();) {
			keyname = (String)keys.nextElement();
			((PropertyDB)m_subkeys.get(keyname)).clearDirty();
		}

	}


	/**
	 * Returns true if a particular subkey exists
	 * @param key The name of the subkey
	 */
	public boolean existsKey(String key) {

		// Throws IllegalArgumentException for a null or multi-token key instead of returning
		// false. Only direct children are checked: "a.b" is looked up as one name, not as a path.
		key = verifyName(key);
		if (key == null) return false;
		PropertyDB sub = null;
		try {
			sub = (PropertyDB )m_subkeys.get(key);
		} catch (Exception e) {
			// ignore
		}
		return sub != null;
	}


	/**
	 * Returns true if a particular name exists
	 * @param name The name of the name
	 */
	public boolean existsName(String name) {		
		// The name is neither trimmed nor validated, and a null name makes Hashtable throw
		// NullPointerException.
		return m_names.get(name) != null;
	}


	/**
	 * Removes a particular subkey (and all descendants, if any) from the database
	 * @param key The name of the subkey to remove
	 */
	public void removeSubkey(String key) {
		m_subkeys.remove(verifyName(key));
		// Marked dirty even when no such subkey existed.
		m_dirty = true;

	}

	/**
	 * Removes a particular name from the database
	 * @param name The name of the name to remove
	 */
	public void removeName(String name) {
		m_names.remove(verifyName(name));
		m_dirty = true;
	}

	/**
	 * Renames a particular subkey (and all descendants, if any) to a different name
	 * @param oldkey The name of the subkey to be renamed
	 * @param newkey The name to be given to that key
	 */
	public void renameSubkey(String oldkey, String newkey) {
		newkey = verifyName(newkey);	// checked before the subkey leaves
		PropertyDB sub = (PropertyDB )m_subkeys.remove(verifyName(oldkey));
		if (sub != null) {
			// setDBName also marks the renamed subkey itself dirty.
			sub.setDBName(newkey);
			m_subkeys.put(newkey, sub);
		}
		// Marked dirty even when oldkey was not found.
		m_dirty = true;
	}

	/**
	 * Returns a particular subkey's PropertyDB
	 * @param key The name of the subkey to retrive
	 */
	public PropertyDB getSubkeyDB(String key) {

		// Here a null key yields null rather than an exception.
		if (key == null) { 
			return null;
		} else {
			// Dotted paths are walked one level per call. Example: "a.b.c" looks up "a", then asks
			// it for "b.c".
			KeyPair pair = parseTopKey(key);
			if (pair.subKey != null) {
				PropertyDB sub = (PropertyDB)m_subkeys.get(verifyName(pair.topKey));
				if (sub != null) return sub.getSubkeyDB(pair.subKey);
				else return null;
			} else return (PropertyDB) m_subkeys.get(verifyName(key));
		}

	} // getSubkeyDB


	/**
	 * Returns true if a name is properly formatted for use in a database, 
	 * or false if it is not.
	 * @param name The name to be verified
	 */
	public static boolean validName(String name) {

		if (name == null) return false;

		try {
			// A valid name is exactly one token once trimmed, with no inner whitespace; the empty
			// string has no tokens and fails. Dots and other punctuation are accepted. The line
			// number only feeds the exception message, which is discarded.
			validateIdentifier(name, new LineNumber(1));
		} catch (DBParseException e) {
			
			return false;
		}	
		return true;

	}


	/**
	 * Creates and returns a Vector of all of a PropertyDB's subkeys (from
	 * wherever the specified <code>key</code> (format: "subkey.subkey")
	 * says it is).
	 * @param key The subkey whose subkeys to retrieve (or <code>null</code> for all subkeys)
	 * @return A Vector of all required subkeys
	 */
	public Vector getSubkeys(String key) {
		// The Vector holds subkey names as Strings, not PropertyDB objects. An empty key means
		// this node.
		if (key == null || key.length() == 0) {
			// return own keys
			Enumeration names = m_subkeys.keys();
			Vector subkeys = new Vector (m_subkeys.size());
			while (names.hasMoreElements()) {
				subkeys.addElement(names.nextElement());
			}
			return subkeys;
		} else {
			KeyPair pr = parseTopKey(key);
			PropertyDB db = (PropertyDB)m_subkeys.get(pr.topKey);
			// Null when any segment of the path is missing; the segments are not trimmed.
			if (db == null) return null;
			return db.getSubkeys(pr.subKey);
		}
	
	}


	/**
	 * Creates and returns a Vector of all of a PropertyDB's names (from
	 * wherever the specified <code>key</code> (format: "subkey.subkey")
	 * says it is).
	 * @param key The subkey whose names to retrieve (or <code>null</code> for all names)
	 * @return A Vector of all required names
	 */
	public Vector getNames(String key) {
		if (key == null || key.length() == 0) {
			// return own keys
			Enumeration names = m_names.keys();
			Vector n = new Vector (m_names.size());
			while (names.hasMoreElements()) {
				n.addElement(names.nextElement());
			}
			return n;
		} else {
			KeyPair pr = parseTopKey(key);
			PropertyDB db = (PropertyDB)m_subkeys.get(pr.topKey);
			if (db == null) return null;
			return db.getNames(pr.subKey);
		}
	
	}


	/**
	 * Saves this PropertyDB to a file whose name is specified in within this 
	 * object. The resetDirty parameter specifies whether or not the current 
	 * PropertyDB object should be treated as unchanged from here onward.
	 * @param resetDirty Should this object be treated as unchanged from now?
	 */
	public void store(boolean resetDirty) throws IOException {

		// Does nothing for a DB not backed by a file.
		if (isFile()) {
			// Writing goes to a temporary sibling file first, so the existing file is replaced
			// only after the write has finished.
			String tmpfilename = makeTempFilename(m_filecamefrom);
			File tmpfile = new File(tmpfilename);
			FileWriter fw = new FileWriter(tmpfile);
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter pw = new PrintWriter(bw);
			try {
				// Subkeys backed by their own files are stored to those files instead of being
				// written inline here.
				write(pw, "", resetDirty);
			} catch (IOException e) {
				pw.close();
				throw e;
			}
			pw.close();
			// PrintWriter keeps its write errors: a file that was not written whole replaces nothing.
			if (pw.checkError()) throw new IOException("cannot write " + tmpfile);
			// An empty result leaves the original file in place and the dirty flags untouched.
			if (tmpfile.length() > 0) {
				File file = new File(m_filecamefrom);
				// The target is deleted first because File.renameTo onto an existing file fails on
				// some platforms. If the rename fails, the new content stays in the temporary file.
				if (file.exists()) file.delete();
				if (!tmpfile.renameTo(file)) throw new IOException("cannot rename " + tmpfile + " to " + file);
				if (resetDirty) clearDirty();
			}
		}

	}

	private String makeTempFilename(String filename) {
		// make a filename like filename$0, ensuring that is does not exist
		boolean found = false;
		int n = 0;
		// Tries filename$0 through filename$99 and returns the first that does not exist.
		for (; found == false && n < 100; n++) {
			String n_filename = filename + "$" + n;
			if (!(new File(n_filename)).exists()) found = true;
			if (found) return n_filename;
		}
		// Fallback once all 100 candidates exist.
		return filename + "$$-ZZ-$$" + "123";
	}


	/**
	 * Saves this PropertyDB to a file whose name is specified by the "file"
	 * parameter (rather than by any internally stored name). The resetDirty 
	 * parameter specifies whether or not this object should be treated as 
	 * unchanged from here onward.
	 * @param file The file to be written to
	 * @param resetDirty Should this object be treated as unchanged from now?
	 */
	public void store(File file, boolean resetDirty) throws IOException {

		FileWriter fw = new FileWriter(file);
		BufferedWriter bw = new BufferedWriter(fw);
		PrintWriter pw = new PrintWriter(bw);
		// Uses the two-argument write, so every subkey is written inline, including those backed
		// by their own files, and no stored file path changes.
		write(pw, "");
		pw.close();
		if (pw.checkError()) throw new IOException("cannot write " + m_name);
		if (resetDirty) clearDirty();

	}


	/**
	 * Clears the "isfile" status of all subkeys (and of this one unless
	 * svTopLevelFlag is set), so that they are written inline with this one.
	 */
	public void combineFiles(boolean svTopLevelFlag) {
		// With svTopLevelFlag true this node keeps its own file status; descendants are always
		// cleared.
		if (!svTopLevelFlag) m_isfile = false;
		Vector subkeys = getSubkeys(null);
		for (Iterator iter = subkeys.iterator(); iter.hasNext();) 
				((PropertyDB)m_subkeys.get(iter.next())).combineFiles(false);
	}
	

	/**
	 * Saves this PropertyDB to a stream specified by the "out"
	 * parameter (rather than to a file whose name is specified by 
	 * any internally stored name). The resetDirty parameter specifies 
	 * whether or not this object should be treated as unchanged from 
	 * here onward.
	 * @param out The OutputStream to be written to
	 * @param resetDirty Should this object be treated as unchanged from now?
	 */
	public void store(OutputStream out, boolean resetDirty) throws IOException {

		// Closing the writer chain below also closes the caller's stream.
		OutputStreamWriter osw= new OutputStreamWriter(out);
		BufferedWriter bw = new BufferedWriter(osw);
		PrintWriter pw = new PrintWriter(bw);
		write(pw, "");
		pw.close();
		if (pw.checkError()) throw new IOException("cannot write " + m_name);
		if (resetDirty) clearDirty();

	}

	/**
	 * Returns this PropertyDB as a BufferedReader-savable string
	 */
	public String toString() {
	
		try {
			// The output uses the format load reads, with every subkey inline. Hashtable order is
			// unspecified, so line order can differ between runs.
			StringWriter sw = new StringWriter();
			write(sw, "");
			sw.close();
			return sw.toString();
		} catch (IOException ioe) {
			return "Unable to convert to string: + " + ioe;
		}		

	}


	/**
	 * Retrieves a particular value from the DB (a string)
	 * @param key    The key to the subkey (or <code>null</code> for this one)
	 * @param name   The name of this value within the <code>key</code> subkey
	 * @return A particular string
	 */
	public synchronized String getString(String key, String name) {

		if (key == null || key.length() == 0) {
			// The name is trimmed and validated; the key path segments are not. An empty key means
			// this node.
			String val = (String)m_names.get(verifyName(name));
			return val;
		} else {
			KeyPair pr = parseTopKey(key);
			PropertyDB db = (PropertyDB)m_subkeys.get(pr.topKey);
			if (db == null) return null;
			else return db.getString(pr.subKey, name);
		}

	} // getString


	/**
	 * Retrieves a particular value from the DB (a string). If it does not
	 * exist, this method returns the supplied default.
	 * @param key    The key to the subkey (or <code>null</code> for this one)
	 * @param name   The name of this value within the <code>key</code> subkey
	 * @param defValue       The value to be returned if no value exists
	 * @return A particular string
	 */
	public String getString(String key, String name, String defValue) {
		
		String retval = getString(key, name);
		// Hashtable never stores null values, so the default applies only when the name or a key
		// along the path is absent.
		if (retval == null) return defValue;
		else return retval;

	} // getString(3)


	/**
	 * Sets a particular value into the DB (a string)
	 * @param key    The key to the subkey
	 * @param name   The name of the name within this subkey
	 * @param value  The string to set name to in this PropertyDB
	 */
	public void setString(String key, String name, String value) {

		// Set before validation, so a call that throws still leaves this node dirty.
		m_dirty = true;

		if (key == null || key.length() == 0) {
			// Hashtable rejects null, so a null value throws NullPointerException here.
			m_names.put(verifyName(name), value);
		} else {
			KeyPair pr = parseTopKey(key);
			PropertyDB db;
			// Get-or-create runs under the lock so concurrent callers cannot each create the same
			// intermediate subkey; the recursive set runs outside it.
			synchronized (this) {
				db = (PropertyDB)m_subkeys.get(pr.topKey);
				if (db == null) {
					// Missing levels are created on demand: setString("a.b", "x", "1") creates "a"
					// and "a.b" if absent. These nodes are not added through addSubkey, so their
					// parent stays null.
					db = new PropertyDB(pr.topKey);
					m_subkeys.put(pr.topKey, db);
				} 
			}
			db.setString(pr.subKey, name, value);
		}

	} // setString


	/**
	 * Gets the name of the file from which this PropertyDB was loaded
	 */
	public String getFilename() {
		return m_filecamefrom;
	}


	/**
	 * Sets the name of the file from which this PropertyDB was loaded
	 * @param filename The new filename for this PropertyDB
	 */
	public void setFilename(String filename) {
		m_filecamefrom = filename;
	}


	/**
	 * Gets the parent PropertyDB from which this PropertyDB may hang
	 */
	public PropertyDB getParent() {
		return m_parent;
	}

	/**  
	 * Gets the root-level PropertyDB from which this PropertyDB may hang
	 */
	public PropertyDB getRoot() {
		// Walks parent links up to the node that has no parent.
		if (m_parent != null) return m_parent.getRoot();
		else return this;
	}

	/**    
	 * Sets the parent-level PropertyDB from which this should hang
	 * @param parent The new parent PropertyDB for this PropertyDB
	 */
	public void setParent(PropertyDB parent) {
		m_parent = parent;
	}

	/**
	 * Returns true if the current PropertyDB resides on disk, or
	 * false if it does not 
	 */
	public boolean isFile() {
		return m_isfile;
	}	


	/**
	 * Sets the current PropertyDB's "isfile" status.
	 * @param isFile Does the current PropertyDB reside in a disk file?
	 */
	public void setIsFile(boolean isFile) {
		m_isfile = isFile;
	}


	/**
	 * Retrieves a particular value from the DB (an int)
	 * @param key    The key to the subkey
	 * @param name   The name of the name within this subkey
	 * @return A particular integer
	 */	
	public int getInteger(String key, String name, int defaultVal) {

		String val = getString(key, name);
		if (val == null) return defaultVal;
		// Surrounding whitespace is ignored; anything else unparsable, including values beyond int
		// range, yields defaultVal. Example: " 42 " gives 42, while "4.2" and "3000000000" give
		// defaultVal.
		val = val.trim();
		try {
			return Integer.parseInt(val);
		} catch (NumberFormatException nfe) {
			return defaultVal;
		}

	} // getInt


	/**
	 * Sets a particular value into the DB (an int)
	 * @param key    The key to the subkey
	 * @param name   The name of the name within this subkey
	 * @param value  The int to set name to in this PropertyDB
	 */
	public void setInteger(String key, String name, int value) {
		setString(key, name, Integer.toString(value));
	} // setInteger


	/**
	 * Retrieves a particular value from the DB (a long)
	 * @param key    The key to the subkey
	 * @param name   The name of the name within this subkey
	 * @return A particular long int
	 */	
	public long getLong(String key, String name, long defaultVal) {

		String val = getString(key, name);
		if (val == null) return defaultVal;
		// Same rules as getInteger but with long range, so "3000000000" parses here.
		val = val.trim();
		try {
			return Long.parseLong(val);
		} catch (NumberFormatException nfe) {
			return defaultVal;
		}

	} // getLong


	/**
	 * Sets a particular value into the DB (a long)
	 * @param key    The key to the subkey
	 * @param name   The name of the name within this subkey
	 * @param value  The long to set name to in this PropertyDB
	 */
	public void setLong(String key, String name, long value) {
		setString(key, name, Long.toString(value));
	} // setLong


	/**
	 * Retrieves a particular value from the DB (a boolean)
	 * @param key    The key to the subkey
	 * @param name   The name of the name within this subkey
	 * @return A particular boolean
	 */
	public boolean getBoolean(String key, String name, boolean defaultVal) {

		String val = getString(key, name);
		if (val == null) return defaultVal;
		val = val.trim();
		// Boolean(String) is true only for "true" in any case; other stored text such as "yes" or
		// "1" gives false rather than defaultVal.
		Boolean b = new Boolean(val);
		return b.booleanValue();
	}

	/**
	 * Sets a particular value into the DB (a boolean)
	 * @param key    The key to the subkey
	 * @param name   The name of the name within this subkey
	 * @param value  The boolean to set name to in this PropertyDB
	 */
	public void setBoolean(String key, String name, boolean value) {
		Boolean b = new Boolean(value);
		setString(key, name, b.toString());
	} 



	/** 
	 * Verifies that a string is properly formatted to be a PropertyDB identifier,
	 * returning the name in a trimmed format if so, or throwing an
	 * <code>IllegalArgumentException</code> if not
	 * @param name The name to be verified
	 * @return The trimmed form of the name, now safe
	 */
	protected String verifyName(String name) {

		if (name == null) throw new IllegalArgumentException("Null PropertyDB name");
	
		// Returns the trimmed form: " port " becomes "port", while "my port" throws.
		String str = name.trim();
		if (!validName(str)) throw new IllegalArgumentException("Bad PropertyDB name: \"" + name + "\"");
		return str;

	} // verifyName


	/**
	 * Writes out this PropertyDB to a Writer
	 * @param w       The Writer to which to write this End User Database
	 * @param indent  The String to use as an Indentation
	 */
	protected synchronized void write(Writer w, String indent) throws IOException {
		
		// Output is one line per item, indented two spaces per level, e.g. "main {", "  port=80",
		// "  child {", "  }", "}", with a trailing space after each closing brace. Values are
		// written raw up to the line end, so a value containing a line break does not read back as
		// one value.
		w.write(indent + m_name + " {" + "\n");
		Enumeration n;
		String name, value, nextindent;
		nextindent = indent + indentString;

		// do names
		for (n=m_names.keys(); n.hasMoreElements();) {
			name = (String)n.nextElement();
			value = (String)m_names.get(name);
			w.write(nextindent + name + NAME_VALUE_SEPARATOR + value + "\n");
		}
		// do all sub more databases (recursive)
		PropertyDB db;
		for (n=m_subkeys.keys(); n.hasMoreElements();) {
			name = (String)n.nextElement();
			db = (PropertyDB)m_subkeys.get(name);
			db.write(w, nextindent);
		}
		w.write(indent + END_KEY + " " + "\n");

	}                                                                                                                         


	/**
	 * Writes out this PropertyDB to a Writer. Subkeys that reside in their
	 * own files are stored to those files instead of being written inline.
	 * @param w       The Writer to which to write this End User Database
	 * @param indent  The String to use as an Indentation
	 * @param resetDirty  Set dirty flag to false for this and all sub-PropertyDBs
	 */
	protected synchronized void write(Writer w, String indent, boolean resetDirty) throws IOException {
		
		w.write(indent + m_name + " {" + "\n");
		Enumeration n;
		String name, value, nextindent;
		nextindent = indent + indentString;

		// do names
		for (n=m_names.keys(); n.hasMoreElements();) {
			name = (String)n.nextElement();
			value = (String)m_names.get(name);
			w.write(nextindent + name + NAME_VALUE_SEPARATOR + value + "\n");
		}

		PropertyDB db;
		for (n=m_subkeys.keys(); n.hasMoreElements();) {
			name = (String)n.nextElement();
			db = (PropertyDB)m_subkeys.get(name);
			if (db.isFile()) {
				db.store(resetDirty);	// a failure fails the parent's store too
			} else {
				db.write(w, nextindent, resetDirty);
			}

		}
		w.write(indent + END_KEY + " " + "\n");

	}

	/**
	 * Mutable counter passed through the static parse helpers so they all advance one shared line
	 * count.
	 */
	private static class LineNumber {

		public int line;
		LineNumber() {};
		LineNumber(int line) {this.line = line;}
		public void inc() {this.line++;}
		public int getInt() {return this.line;}
		public String toString() {return String.valueOf(line);}

	}


	/**
	 * Main reading routine for loading children into the lowest level database.
	 */
	protected synchronized void load(BufferedReader reader) throws DBParseException, IOException {

		LineNumber number = new LineNumber(1);
		// The text before the first '{' is the top-level name; readDB then consumes everything up
		// to its matching '}'.
		String name = readTo(reader, number, BEGIN_KEY);
		String verifiedname = validateIdentifier(name, number);
		m_name = verifiedname;
		readDB(this, reader, number);
		
		//find EOF, checking to see if there are any random characters afterwards
		boolean foundEOF = false;
		char c;
		// After the closing brace only whitespace and comments may follow; any other character
		// fails. Example: "a { } x" is rejected.
		while(!foundEOF) {
			int i = reader.read();	
			if ( i < 0 )
			{
				foundEOF = true;
				continue;
			} else
			{
				c = (char)i;
			}
			if (c == '/') {
				// At end of stream read returns -1, which casts to a char that is neither '/' nor
				// '*', so a lone trailing '/' fails as extra characters.
				int i2 = reader.read();
				char c2 = (char)i2;
				if (c2 == '/') {
					reader.readLine();
					number.inc();
				} else
					if (c2 == '*')
					{
						skipPastSlashStarCommentEnd(reader, number);
					} else
					{
						throw new DBParseException("Extra characters when End Of File expected. Line=" + number, null);
					}
				
			}
			else
				if (Character.isWhitespace(c)) {
					// incIfNewline may consume the '\n' of a "\r\n" pair, which keeps DOS line
					// ends counted once.
					incIfNewline(i, number, reader);

				} else
				{
					throw new DBParseException("Extra characters when End Of File expected. Line=" + number, null);
				}
		}

	} // load


	/**
	 * Make sure there is something there and there is just one valid token
	 */
	protected static String validateIdentifier(String s, LineNumber number) throws DBParseException {

		if (s == null) {
			throw new DBParseException("Invalid identifier at line=" + number + " : null. ", null);
		}
		// Throws for null, empty or whitespace-containing text; otherwise returns it trimmed.
		String trimmed = s.trim();
		StringTokenizer st = new StringTokenizer(trimmed);
		if (st.countTokens() != 1) {
			throw new DBParseException("Invalid identifier at line=" + number + " : " + trimmed, null);
		} else return trimmed;

	} // validateIdentifier


	/* 
	 * Increments the supplied line number count if the supplied char represents
	 * a valid newline, taking DOS files into account. NOTE that DOS files can 
	 * also throw off the character count if this method is not invoked exactly
	 * once for every newline found in the source stream, even if it is simply 
	 * called and doing nothing but reading next characters from the stream
	 * that are within the bounds of what could be newline charaters
	 */
	private static void incIfNewline(int c, LineNumber number, BufferedReader reader) throws IOException {
		if (c == '\n') {
			number.inc();
		} else if (c == '\r') {
			// Peeks one character: "\r\n" counts as one line, and a lone '\r' also counts as one
			// line, with the character after it pushed back. Without mark support a "\r\n" pair
			// would be counted twice.
			if (reader.markSupported()) {
				reader.mark(1);
				c = reader.read();
				if (c != '\n') reader.reset();
			}
			number.inc();
		}
	}


	private static void skipPastSlashStarCommentEnd(BufferedReader reader, LineNumber number) throws DBParseException, IOException
	{
		int c = reader.read();
		incIfNewline(c, number, reader);
		int oldC;

		while(true)
		{
			oldC = c;
			c = reader.read();

			if (c < 0) {				
				throw new DBParseException("Reached end of stream before close of slash-star comment. Line=" 
						+ number, null); 
			}
			incIfNewline(c, number, reader);
			if ((new String(new char[]{(char)oldC, (char)c})).equals("*/"))
			{
				break;
			}
		}
	} // skipPastSlashStarCommentEnd


	private static boolean arrayContains(final char[] ca, char c) {
	
		for (int i=0; i<ca.length; i++)	{
			if (c==ca[i]) return true;
		}
		return false;

	}


	/**
	 * Returns the text before the first delimiter in [0] and the delimiter itself in [1]. Comments
	 * are skipped and not included; a '/' not starting a comment is kept as text. End of stream
	 * before a delimiter throws.
	 */
	private static String[] readTo(BufferedReader reader, LineNumber number, char[] characters) throws DBParseException, IOException {

		boolean finished = false;
		StringBuffer buffer = new StringBuffer(AVERAGE_LINE_LENGTH);       

		String retval[] = new String[2];
		while (!finished) {
			int i = reader.read();
			if (i == -1) {
				throw new DBParseException("Unexpected End of File. Line=" + number, null);
			} else {
				incIfNewline(i, number, reader);
				char c = (char)i;
				if (arrayContains(characters, c)) {
					finished = true;
					retval[0] = buffer.toString();
					retval[1] = String.valueOf(c);
				} else if (c == '/') {
					int i2 = reader.read();
					if (i2 == '/') {reader.readLine();
						number.inc();
					} else if (i2 == '*') {skipPastSlashStarCommentEnd(reader, number);
					} else {
						// The character after a lone '/' may itself be a delimiter, so it is
						// tested before being kept as text.
						incIfNewline(i2, number, reader);
						buffer.append(c);
						char c2 = (char)i2;
						if (arrayContains(characters, c2)) {
							finished = true;
							retval[0] = buffer.toString();
							retval[1] = String.valueOf(c2);
						} else buffer.append(c2);
					}
				} else buffer.append(c);
			} // else
		} // while !finished
	
		return retval;

	} // readTo


	private static String readTo(BufferedReader reader, LineNumber number, char c) throws DBParseException, IOException {

		return (readTo(reader, number, new char[]{c})[0]);

	} // readTo


	protected static void readDB(PropertyDB db, BufferedReader reader, LineNumber number) throws DBParseException, IOException {
		boolean finished = false;
		while (!finished) {
			// A '{' opens a child, '}' closes the current node and '=' starts a value; recursion
			// depth follows nesting depth.
			String r[] = readTo(reader, number, new char[]{BEGIN_KEY, END_KEY, NAME_VALUE_SEPARATOR});
			if (r[1].equals(String.valueOf(BEGIN_KEY))) {
				String key = validateIdentifier(r[0], number);
				PropertyDB newDB = new PropertyDB(key);
				readDB(newDB, reader, number);
				// The child is attached only after its closing brace is read; a repeated name
				// replaces the earlier child.
				db.addSubkey(newDB);
			} else if (r[1].equals(String.valueOf(END_KEY))) {
				finished = true;
			} else if (r[1].equals(String.valueOf(NAME_VALUE_SEPARATOR))) {
				String name = validateIdentifier(r[0], number);
				// The rest of the line is the value, kept untrimmed and including any "//".
				// Example: "port= 80" stores " 80", which getInteger still reads as 80 because it
				// trims.
				String value = reader.readLine();
				number.inc();
				db.setString(null, name, value);
			} else {
				throw new DBParseException("Unrecognizable data: expecting '" + BEGIN_KEY + "', '" + END_KEY + "', or '" + NAME_VALUE_SEPARATOR + "' but received '" + r[1] + "'. Line=" + number, null);
			}
		} // while !finished

	} // readDB


	protected class KeyPair {public String topKey; public String subKey;}
	
	protected KeyPair parseTopKey(String key) {
		KeyPair pr = new KeyPair();
		pr.subKey = null;
		pr.topKey = null;

		// Splits at the first separator only. Examples: "a.b.c" gives ("a", "b.c"); "a." gives
		// ("a", ""), and the getters and setString treat an empty subKey as this level.
		int index =  key.indexOf(KEY_SEPARATOR);

		if (index >= 0) {
			try {pr.subKey = key.substring(index + 1);
			} catch (StringIndexOutOfBoundsException sioobe) {pr.subKey = null;}
			pr.topKey = key.substring(0, index);
		} else {
			pr.topKey = key;
			pr.subKey = null;
		}
		return pr;

	} // parseTopKey


	/**
	 * Maps subkey name to PropertyDB; m_names maps name to its String value. Hashtable accepts
	 * neither null keys nor null values.
	 */
	protected Hashtable m_subkeys = new Hashtable();
	protected boolean m_isfile = false;
	protected String m_filecamefrom;

	protected Hashtable m_names = new Hashtable();
	protected String m_name;

	protected PropertyDB m_parent = null;
	protected boolean m_dirty;


	// delimiters of the file format
	private static final char BEGIN_KEY = '{';
	private static final char END_KEY   = '}';
	private static final char NAME_VALUE_SEPARATOR = '=';

	/**
	 * Added once per nesting level when writing.
	 */
	protected static final String indentString = "  ";

	/**
	 * Only the initial StringBuffer capacity; longer text still grows the buffer.
	 */
	private static final int AVERAGE_LINE_LENGTH = 64; // our estimate of an average line for a StringBuffer  



}
