package com.hp.jcore.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class loader that loads classes and resources from jar files and
 * from directories of class files.
 */
public class JarClassLoader extends MultiClassLoader
{
	/**
	 * load up the specified Jar and store its definitions.
	 * @param file the full pathname of the jar file
	 */
	public synchronized void loadupJar(String file)
	{
		File jarFile = null;
		String canonicalFilename = null;
		try
		{
			jarFile = new File(file);
			canonicalFilename = jarFile.getCanonicalPath();
		}
		catch(IOException e)
		{
			System.err.println("JarClassLoader.loadupJar(): IOException while processing file=" +file);
			e.printStackTrace();
			return;
		}

		// m_jars holds canonical paths, so one jar reached through different relative paths or
		// links is loaded only once. The list is static and shared by every instance of this
		// loader.
		if (m_jars.contains(canonicalFilename)) {
			//We've already loaded up this jar, don't bother trying to do it again...
			return;
		}

		JarResources jr = new JarResources(canonicalFilename);

		for (Enumeration e = jr.htJarContents.keys(); e.hasMoreElements();)
		{
			String name=(String) e.nextElement();

			if(name.endsWith(".class"))
			{
				// The first definition of a class wins. A class already stored from an earlier jar
				// or class file is kept. A resource with the same name is replaced by the later
				// jar.
				if (!m_classBytes.containsKey(name))
				{
					byte[] classBytes=(byte[]) jr.htJarContents.get(name);
					m_classBytes.put(name, classBytes);
				}

			}
			else
			{
				byte[] resourceBytes=(byte[]) jr.htJarContents.get(name);
				m_resourceBytes.put(name, resourceBytes);
			}
		}

		// The jar is recorded only after all its entries have been copied.
		m_jars.addElement(canonicalFilename);
	}

	/**
	 * Loadup all jar and zip files found within the given directory.
	 */
	public synchronized void loadupAllJarFiles(File directory)
	throws IllegalArgumentException
	{
		if (directory == null) {
			throw new IllegalArgumentException("directory argument is null.");
		} else if (!directory.exists()) {
			throw new IllegalArgumentException("directory argument \"" +
					directory.getAbsolutePath() +
					"\" does not exist.");
		} else if (!directory.isDirectory()) {
			throw new IllegalArgumentException("directory argument \"" +
					directory.getAbsolutePath() +
					"\" is not a directory");
		}
		// Listing order is not specified, so when two jars hold the same class, this order decides
		// which copy is kept.
		String fileName[]=directory.list();
		for (int i = 0; i < fileName.length; i++)
		{
			File f = new File(directory,fileName[i]);
			// Only the top level is scanned. Jars in subdirectories are ignored.
			if (f.isDirectory()) {
				continue;
			} else if (f.getName().endsWith(".jar") ||
					f.getName().endsWith(".zip"))
			{
				loadupJar(f.getAbsolutePath());
			}
		}
	}

	/**
	 * load up the specified Class file and store its definitions.
	 * @param file the java file of the class file
	 * @param name the class name for storing 
	 */
	public synchronized void loadupClassFile(File file, String name)
	{
		if (file.isDirectory()) return;

		// A name that is already stored is never reloaded, so the first file seen for it wins.
		if(m_classBytes.containsKey(name)) return;

		byte[] allBytes=new byte[(int)file.length()];
		InputStream is=null;
		
		try
		{
			is = new FileInputStream(file);
			is.read(allBytes);

			m_classBytes.put(name, allBytes);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try { if (is != null) is.close(); } catch (IOException e) { }
		}

	}
	/**
	 * Loadup all class file found within the given directory.
	 */
	public synchronized void loadupAllClassFiles(File dir)
	throws IllegalArgumentException
	{
		if (dir == null) {
			throw new IllegalArgumentException("directory argument is null.");
		} else if (!dir.exists()) {
			throw new IllegalArgumentException("directory argument \"" +
					dir.getAbsolutePath() +
					"\" does not exist.");
		} else if (!dir.isDirectory()) {
			throw new IllegalArgumentException("directory argument \"" +
					dir.getAbsolutePath() +
					"\" is not a directory");
		}
		try {
			// The trailing separator makes the prefix cut leave a relative name. For example, root
			// /app/classes and file /app/classes/com/x/A.class give com/x/A.class, which keeps the
			// .class suffix that jar entry names have.
			loadupAllClassFiles0(dir,dir.getCanonicalPath() +
					java.io.File.separatorChar);
		}
		catch(IOException e) {
			System.err.println("JarClassLoader.loadupAllClassFiles" +
			"(File):: Caught IOException while " +
			"processing " + dir);
			e.printStackTrace();
		}

	}

	/**
	 * Helper function for loadupAllClassFiles().
	 */
	private void loadupAllClassFiles0(File dir, String path) {
		String fileName[]=dir.list();
		for (int i = 0; i < fileName.length; i++)
		{
			File f = new File(dir,fileName[i]);
			if (f.isDirectory()) {
				// The prefix stays the top directory's path through the recursion, so names are
				// always relative to the root.
				loadupAllClassFiles0(f,path);
			} else if (f.getName().endsWith(".class"))
			{
				try {
					String className;
					// This relies on each file's canonical path starting with the root's canonical
					// path.
					String canonicalPathName = f.getCanonicalPath();
					className =
						canonicalPathName.substring(path.length(),
								canonicalPathName.length());
					loadupClassFile(f, className.replace(java.io.File.separatorChar, classNameReplacementChar));
				} catch(IOException e) {
					System.err.println("JarClassLoader.loadupAllClassFiles0" +
					"():: Caught IOException while " +
					"processing file " +
					f);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * return the resource as an array of byte. The resource is previously loaded using
	 * method loadupJar
	 * @param name of the resource
	 */
	public synchronized byte[] getResourceAsBytes(String name)
	{
		// This returns null for names not loaded from a jar. There is no system fallback here.
		return (byte[]) m_resourceBytes.get(name);
	}

	public InputStream getResourceAsStream(String name)
	{
		byte[] result =(byte[])m_resourceBytes.get(name);
		if (result==null)
		{
			// Names not found in any loaded jar fall back to the system class loader.
			return ClassLoader.getSystemResourceAsStream(name);
		}
		else
		{
			return new ByteArrayInputStream(result);
		}
	}

	/**
	 * Keys must have the same form as the names stored by the load methods, or the lookup returns
	 * null.
	 */
	protected synchronized byte[] loadClassBytes(String className)
	{
		className = super.formatClassName(className);
		return (byte[]) m_classBytes.get(className);
	}

	// Resource byte array containing downloaded resources.
	static private Hashtable m_resourceBytes=new Hashtable();
	// Class byte array containing downloaded class.
	static private Hashtable m_classBytes=new Hashtable();
	// the name of the downloaded Java Archive
	static private Vector m_jars = new Vector(10,4);

}
