package com.hp.jcore.framework;

import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**A class which implements the version information for a single component.
 *
 * This stores information in a properties file stored as a PropertyDB.
 *
<pre>

The following property names are defined:

name               type     description

PRIORITY           integer  The priority of this component (default 1000)
VERSION            string   A single version per component, which by default will be that of the most recent component file
CLASS_NAME         string   The name of the component class.
STATIC_LOAD        string   Static load flag
LOAD_FROM_JAR      string   List of jars that must be added to classpath to load and instantiate this component.
COMPONENT_FILES    subkey   The files of this component
RESTART_ON_INSTALL boolean  Indicates this component cannot be updated 'on-the-fly'
COMPONENT_GROUPS   string   Names of any groups to which this component belongs.

    COMPONENT_FILES is a PropertyDB, typically stored inside the component info.
    The properties for each subkey are:

    FILENAME    String       The name of the file within the component

    VERSION     Long         The version of the file in the component

                             If VERSION is missing, the lastModified time of the file will be computed, or
                             the system time will be used if no FILENAME is given. A VERSION of 0 is replaced
                             by the system time.

    PATH        optional     The path to the file, "." by default.

</pre>
 */
public class ComponentInfo extends PropertyDB
{
    public  final static String       NAME_PRIORITY="PRIORITY";
    public  final static String       NAME_VERSION="VERSION";
    public  final static String       NAME_CLASSNAME="CLASS_NAME";
    public  final static String       NAME_STATIC_LOAD="STATIC_LOAD";
    public  final static String       NAME_LOAD_FROM_JAR="LOAD_FROM_JAR";
    public  final static String       NAME_COMPONENT_GROUPS="COMPONENT_GROUPS";
    public  final static String       SUBKEY_FILES="COMPONENT_FILES";
    public  final static String       NAME_RESTART_ON_INSTALL="RESTART_ON_INSTALL";


    /**Constructs a ComponentInfo from the properties file of the component.
       @param pCompName The name of the component.
       @exception IOException if cannot load properties
       @exception DBParseException if cannot parse properties
    */
    public ComponentInfo(String pCompName) throws IOException, DBParseException
    {
        super(new File(pCompName+".prp"));
    }

    /**Constructs a ComponentInfo from a PropertyDB.
       @param pDB The PropertyDB to wrap as a ComponentInfo
    */
    public ComponentInfo(PropertyDB pDB)
    {
        super(pDB);
        m_numJars=-1;
        m_jarNames=null;
    }

    public String getComponentName()
    {
        return super.getDBName();
    }
    
    public int getPriority()
    {
        return super.getInteger(null, NAME_PRIORITY, DEF_PRIORITY);
    }

    public ComponentVersion getVersion()
    {
        String verString=getString(null, NAME_VERSION);
        if (verString==null || (verString!=null && verString.equals("0")))
        {
            return computeVersion();
        }
        ComponentVersion ver=new ComponentVersion(verString);
        return ver;
    }

    public String getClassName()
    {
        return super.getString(null, NAME_CLASSNAME);
    }

    /**Computes the latest version of the component and returns it.
       This is slow, since it checks each file of the component
       for its VERSION key. This might cause a system call, or the system date
       may be used.
       @return The version of this component
    */
    public ComponentVersion computeVersion()
    {
        ComponentVersion maxVersion=new ComponentVersion(0L);
        if (existsKey(SUBKEY_FILES))
        {
            PropertyDB fileDB=getSubkeyDB(SUBKEY_FILES);
            Enumeration subloadEnum=fileDB.getSubkeys(null).elements();
            String subload;
            String verStr;
            while (subloadEnum.hasMoreElements())
            {
                subload=(String)(subloadEnum.nextElement());
                PropertyDB fileInfoDB=fileDB.getSubkeyDB(subload);
                verStr=fileInfoDB.getString(null, "VERSION");
                if (verStr==null)
                {
                    String path=fileInfoDB.getString(null,"PATH", ".");
                    String filename=fileInfoDB.getString(null, "FILENAME");
                    if (filename!=null)
                    {
                        String fullname=path+File.separatorChar+filename;
                        File f=new File(fullname);
                        Long modtime=new Long(f.lastModified());
                        verStr=modtime.toString();
                    }
                    else
                    {
                        //Hmm...otherwise just check time
                        verStr=Long.toString(System.currentTimeMillis());
		    }
                    fileInfoDB.setString(null, "VERSION", verStr);
                }
                else if (verStr.equals("0"))
                {
                    // If 0, set it to System.currentTimeMillis
                    verStr=Long.toString(System.currentTimeMillis());
                    fileInfoDB.setString(null, "VERSION", verStr);
                }

                ComponentVersion loadVer = new ComponentVersion(verStr);
                if (loadVer.newerThan(maxVersion) == true)
                {
                    maxVersion=loadVer;
                }
            }
        }
        else
        {
            maxVersion=new ComponentVersion();     // No files recorded: default version
        }
        setVersion(maxVersion);
        return maxVersion;
    }

    /**Set the version and cause in-memory PropertyDB to reflect the value
       @param pVersion The version to set
    */
    public void setVersion(ComponentVersion pVersion)
    {   
        setString(null, NAME_VERSION, pVersion.toString());
    }

    public boolean restartRequested()
    {
        return getBoolean(null, NAME_RESTART_ON_INSTALL, false);

    }

    /**Enumerates the info keys associated with the files of the component.
       @return The Enumeration of keys of the files
    */
    public Enumeration enumerateFiles()
    {
        if (existsKey(SUBKEY_FILES))
        {
            PropertyDB filesInfoDB=getSubkeyDB(SUBKEY_FILES);
            return filesInfoDB.getSubkeys(null).elements();
        }
        else
        {
            Vector v=new Vector();
            return v.elements();
        }
    }

    /**Returns the number of files associated with the component.
       This may be zero, if no files are recorded for the component.
       @return The number of files for this component. 0 for no files.
    */
    public int getNumFiles()
    {
        if (existsKey(SUBKEY_FILES))
        {
            PropertyDB filesInfoDB=getSubkeyDB(SUBKEY_FILES);
            return filesInfoDB.getSubkeys(null).size();
        }
        else
        {
            return 0;
        }
    }

    /**Returns the PropertyDB for the file.
       This is used to return the actual PropertyDB describing an individual file.
       @param fileKey The name of the key to the file's record (used by getString, etc.)
       @return The DB for the desired file, or null if no files are recorded
    */
    public PropertyDB getFileDB(String fileKey)
    {
        if (existsKey(SUBKEY_FILES))
        {
            PropertyDB filesInfoDB=getSubkeyDB(SUBKEY_FILES);
            return filesInfoDB.getSubkeyDB(fileKey);
        }
        else
            return null;
    }
    
    /**Returns true iff this component must load from a jar.
       Note that all printing of warnings is left to the method 
       where this check is being performed.
       @return true if a LOAD_FROM_JAR tag was found and is non-null
    */ 
    public boolean isClassInJar()
    {
		String jarString = getString(null, NAME_LOAD_FROM_JAR);
		return (jarString != null);
    }

    /**Tells whether a group list, delimited by SPACE or COMMA, names the group itself.
       @return true if one of the names in pGroups equals pGroup
    */
    public static boolean namesGroup(String pGroups, String pGroup)
    {
		StringTokenizer str = new StringTokenizer(pGroups, " ,");
		while (str.hasMoreTokens())
		    if (str.nextToken().equals(pGroup))
				return true;
		return false;
    }

    /**Parses the jar list specified, and stores them for later use by getJarPathName().
       The delimiters for the tokenization is SPACE or COMMA.
       @return The number of jars specified in the list.
    */
    public int getNumJars()
    {
		if (m_numJars < 0)
		{
		    String jarString = getString(null, NAME_LOAD_FROM_JAR);
		    StringTokenizer str = new StringTokenizer(jarString, " ,");
		    m_numJars = str.countTokens();
		    m_jarNames = new String[m_numJars];
		    int i = 0;
		    while (str.hasMoreTokens())
		    {
	                if (i < m_numJars)
					m_jarNames[i] = str.nextToken();
	      		i++;
		    }
		}
		return m_numJars;
    }


    /**Returns the jar file name that must be added to classpath to load the class.
       @param pIndex The index of the jar name, relative to 0.
       @return The path name of the jar, or null if pIndex is not valid or the jar has no file record
    */
    public String getJarPathName(int pIndex)
    {
        if (m_numJars < 0)
			getNumJars();
		if (pIndex >= m_numJars || pIndex < 0)
			return null;
			
        String jarName;
		PropertyDB filesDB = getSubkeyDB(SUBKEY_FILES);
		jarName = m_jarNames[pIndex];
		if (jarName != null && filesDB != null)
		{
            if (filesDB.existsKey(jarName) == true)
            {
	        PropertyDB fileDB = filesDB.getSubkeyDB(jarName);
	        String path = fileDB.getString(null, "PATH", ".");
	        String filename = fileDB.getString(null, "FILENAME");

	        if (filename != null)
                {
                    return path + File.separatorChar + filename;
                }
            }
		}
		return null;
    }
    

    private String m_jarNames[] = null;
    private int m_numJars=-1;

    private static final int DEF_PRIORITY=1000;

}
