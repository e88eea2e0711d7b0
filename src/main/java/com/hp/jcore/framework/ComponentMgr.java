package com.hp.jcore.framework;

import com.hp.jcore.util.JarClassLoader;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ComponentMgr
{
//////////////////////////////////////////////////////////////////////////////
// private data members
//////////////////////////////////////////////////////////////////////////////
	private Vector 			m_compInfoList;
	private Hashtable			m_comps;
	private JCoreFramework		m_main;	// pointer to main framework class
	private PropertyDB			m_db; 	// "COMPONENTS" subkey
	private PropertyDB			m_root; 	// root property db
	private boolean 			m_bVerbose;

    // code server saved by updateLocalComponents, used to re-download
    // missing component files
    private FrameworkIF         r_codeServer;

	private final static String JAVA_VERSION_2   = "1.2";
	private final static String SCANFILESPEC   = "SCANFILESPEC";
	private final static String SCANDIR       = "SCANDIR";

/////////////////////////////////////////////////////////////////////////
// public interface
/////////////////////////////////////////////////////////////////////////

//*************************************************************************
	// constructor
	// parameters: 
	//		JCoreFramework parent -> contains this dyna-thread
	//		PropertyDB root -> root property database ie. "/"
	//		String dbName -> path name of component database. must be a vaild
	//		path in root ie "/COMPONENTS"
	////////////////////////////////////////////////////////////////////////
    public ComponentMgr( JCoreFramework parent, PropertyDB root, String dbName )
    {
		m_bVerbose = parent.isVerbose();
        m_compInfoList = new Vector( );
        m_comps = new Hashtable( );
        m_main = parent;
        // set code server interface to null
        r_codeServer = null;

		m_root = root;
		if( m_root == null ) {
			log(8, "ComponentMgr::constructor components PropertyDB is null");
			m_root = null;
			m_db = null;
			return;
        }

		m_db = m_root.getSubkeyDB( dbName );
		// if there is no components group then create a default one
		if( m_db == null ) {
			m_db = new PropertyDB( dbName );
			m_root.addSubkey( m_db );
        }
		m_db.setFilename( root.getFilename() );

		// find out if we need to scan some property files and if so,
		// scan them
		scanComponentInfoFiles(m_db);

		// build the component list here
		buildComponentInfoList( m_db, m_compInfoList, false );

		// sort components by priority
		sortComponents( );
    }
//*************************************************************************
	// replaceDB
	//
	//////////////////////////////////////////////////////////////////////////
	public void replaceDB( PropertyDB root, String dbName )
	{
		// trash our components list...we'll start again
		m_compInfoList.removeAllElements();
		m_comps.clear();

		m_root = root;
		m_db = m_root.getSubkeyDB( dbName );
		// if there is no components group then create a default one
		if( m_db == null ) {
			m_db = new PropertyDB( dbName );
			m_root.addSubkey( m_db );
        }

		// build the component list here
		buildComponentInfoList( m_db, m_compInfoList, false );

		// sort components by priority
		sortComponents( );
	}
//*************************************************************************
	// getInterface
	// returns: the pointer to the component of the specified name or null
	////////////////////////////////////////////////////////////////////////
	public Object getInterface( String componentName )
    {
		ClientComponent comp;

		comp = (ClientComponent)m_comps.get( componentName );
		if( comp != null ) { return( comp.getInterface() ); }

		log(8, "ComponentMgr::getInterface no component named " + 
			componentName + " in the hashtable");
		return( null );
    }
//*************************************************************************
	// getComponentInfo
	// returns: ComponentInfo object of the component specified
	////////////////////////////////////////////////////////////////////////
	public ComponentInfo getComponentInfo( String componentName )
	{
		ClientComponent comp = (ClientComponent)m_comps.get( componentName );
		return( comp == null ? null : comp.getComponentInfo() );
	}



    // ----------------------------------------------------------------------------
    //  lets components create sockets with the framework's socket factory
    // ----------------------------------------------------------------------------
	public Class getSocketFactory() 
	{
	    return( m_main.getSocketFactory() );
	}

//*************************************************************************
	// listInterfaces
	// returns: a vector of all the key names ( or component names )
	////////////////////////////////////////////////////////////////////////
	public Vector listInterfaces()
	{
		Vector 		uk;
		Enumeration e;

	    uk = new Vector( m_comps.size() );
		e = m_comps.keys();
		while( e.hasMoreElements() ) {
			uk.addElement( (String) e.nextElement() );
        }

		return( uk );
    }
//*************************************************************************
	// getFramework
	// returns a reference to the JCoreFramework object of this mgr
	////////////////////////////////////////////////////////////////////////
	public JCoreFramework getFramework()
	{
		return( m_main );
    }
//*************************************************************************
	// getServerInterface
	//	parameters: the name of the server interface requested
	// returns: the server side interface
	////////////////////////////////////////////////////////////////////////
    public abstract Remote getServerInterface( String ifaceName );


//*************************************************************************
	// updateLocalComponents
	// contacts server and downloads out of date components (or new
	// local components)
	// returns TRUE if the system needs to be restarted
	////////////////////////////////////////////////////////////////////////
	public boolean updateLocalComponents( FrameworkIF frame, 
		String group, ClientFrameworkMonitor monitor )
	{
		log(8, "ComponentMgr::updateLocalComponents group="+group);
	
		boolean bRestartRequired = false;

		if( m_root == null ) {
			log(5, "ComponentMgr::updateLocalComponents: m_root is null. ");
			return( false );
		}
		if( m_db == null ) {
			log(5, "ComponentMgr::updateLocalComponents: m_db is null. ");
			return( false );
		}
		if( frame == null ) {
			log(5, "ComponentMgr::updateLocalComponents: parameter FrameworkIF is null. ");
			return( false );
		}

		// saving this pointer for later use
		r_codeServer = frame;

		Vector compInfoServerList = null;

		// call the framework interface function to return the list of new or
		// out of date components
		try {
			log(10,
			    "ComponentMgr.updateLocalComponents:: calling FrameworkIF.getOutdatedComponentList()");
			compInfoServerList = frame.getOutdatedComponentList(m_db, group);
		} catch(RemoteException re) {
			compInfoServerList = new Vector();
			log(5,
			    "ComponentMgr.updateLocalComponents::" + " RemoteException when calling FrameworkIF.getOutdatedComponentList(m_db,group):\n" +
			    re.toString());
			logStackTrace(re);
		}
	
		log(8, "ComponentMgr::updateLocalComponents " +
			compInfoServerList.size() + " new components to be downloaded!");

		// tell the monitor which components are out of date
		monitor.outOfDateComponents( compInfoServerList );
	
		Enumeration            e;
		ComponentInfo           info;
		String                  filePath;
		PropertyDB				propDb;

		// get the parent path of the components database. Need this later
		// when changing filenames to absolute pathnames
		filePath = new File( m_db.getRoot().getFilename() ).getParent();

		boolean bSuccess;
	
		e = compInfoServerList.elements( ); 
		while( e.hasMoreElements( ) ) {
			info = (ComponentInfo) e.nextElement( );

			bSuccess = updateComponent( frame, group, info );		
			if(bSuccess) {
			// if we're here, the component has been downloaded successfully
			// but the filename might be absolute so lets get the real one from
			// the local properties db if there is one.

			if(	m_db.existsKey(info.getDBName()) ) {
				propDb = m_db.getSubkeyDB(info.getDBName());
				if(propDb.isFile()) {
					info.setFilename(propDb.getFilename());
					info.setIsFile( true );
				} else {
					info.setIsFile( false );
					info.setFilename( null );
					}
			} else {
				// check for a filename being in the component info object and if so
				// make it into an absolute path next to the components database.
				if( info.isFile() ) {
					File f = new File(info.getFilename());
					String s = f.getName();
					File df = new File(filePath,s);
					info.setFilename(df.getAbsolutePath());
					}
				}

				// add the component to our local list
				m_db.addSubkey( info );

				if( info.restartRequested( ) ) {
					bRestartRequired = true;
					}
				}
			// call the monitor for every out of date component
			monitor.componentDownloaded( info, bSuccess );
			}
	
		// tell the local db about the latest version of the components
		try {
			ComponentVersion ver = frame.getClientComponentsVersion();
			if( ver != null ) {
				m_db.setString(null, "VERSION", ver.toString());
			}else{
				log(8, "ComponentMgr::updateLocalComponents: server component version is null");
				}
		} catch( RemoteException ex ) {
			log(8, "ComponentMgr::updateLocalComponents: remote exception when getting server version: " + ex);
			logStackTrace(ex);
		}
	
		// rebuild the component list if the db has changed
		if( m_db.isDirty(true) ) {
			refreshComponentInfoList( );
		}
		return( bRestartRequired );
	}
//*************************************************************************
	// loadComponents
	// loads all components of the list for the given group
	//
	////////////////////////////////////////////////////////////////////////
	public void loadComponents( String group, ClientFrameworkMonitor monitor )
   	{
		log(1, "ComponentMgr::loadComponents( group="+group+" )" + ": Loading all components");

		// tell the monitor we have everything to load
		monitor.componentsUpToDate( m_compInfoList );

		boolean         bSuccess;
		ComponentInfo   info;
		Enumeration     e;
	
		e = m_compInfoList.elements( ); 
		while( e.hasMoreElements( ) ) {
			info = (ComponentInfo) e.nextElement( );

			bSuccess = loadComponent( info, group );
	
			// call the monitor for every loaded component
			monitor.componentLoaded( info, bSuccess );
			}
		}
//*************************************************************************
	// unloads all components in reverse order
	public void unloadComponents()
	{
		log(1, "ComponentMgr::unloadComponents(): Unloading all components");

		int i;
		ComponentInfo   info;
	
		for( i = m_compInfoList.size( ) - 1; i >= 0; i-- ) {
			info = (ComponentInfo)m_compInfoList.elementAt( i );

			unloadComponent( info );
		}

		// reinitialize these to wipe out old state
		m_compInfoList.removeAllElements( );
		m_comps.clear( );
	}
//*************************************************************************
	// startComponents
	// Gives components a chance to initialize themselves and start lookups
	// 
	//////////////////////////////////////////////////////////////////////////
	public void startComponents( ClientFrameworkMonitor monitor )
	{
		Enumeration     e;
		ComponentInfo   info;
		boolean         bSuccess;
	
		e = m_compInfoList.elements( ); 
		while( e.hasMoreElements( ) ) {
			info = (ComponentInfo)e.nextElement( );
	
			bSuccess = startComponent( info );
	
			// call the monitor for every initialized component
			if( monitor != null ) {
				monitor.componentStarted( info, bSuccess );
			}
        }
	}
//*************************************************************************
	// shutdown
	// unload the components and release all references
	////////////////////////////////////////////////////////////////////////
	public void shutdown()
	{	
		log(1, "ComponentMgr::shutdown(): Shutting down the ComponentMgr");

		unloadComponents();

		m_compInfoList = null;
		m_comps.clear( );
		m_comps = null;
		m_db = null;
		m_root = null;
		m_main = null;
	}
//*************************************************************************
	// isVerbose
	// 
	//////////////////////////////////////////////////////////////////////////
	public boolean isVerbose()
	{
		return( m_bVerbose );
	}
//*************************************************************************
	// isJava2
	// 
	//////////////////////////////////////////////////////////////////////////
	public boolean isJava2()
	{
		return( m_main.isJava2() );
	}
//*************************************************************************
	// getComponentDBVersion
	// returns ComponentVersion object for the components database (local)
	//////////////////////////////////////////////////////////////////////////
	public ComponentVersion getComponentDBVersion()
	{
		String		strVer;
		strVer = m_db.getString( null, "VERSION" );
		if( strVer == null ) { strVer = "0"; }

		return( new ComponentVersion( strVer ) );
	}
//*************************************************************************
	// refreshComponentInfoList
	// reread the component db and build the component vector list.
	////////////////////////////////////////////////////////////////////////
	public void refreshComponentInfoList( )
	{
		m_compInfoList.removeAllElements( );
		buildComponentInfoList( m_db, m_compInfoList, false );
		sortComponents( );
	}
//*************************************************************************
	// getJarLoader
	// returns -> the framework's JarClassLoader
	//////////////////////////////////////////////////////////////////////////
	public JarClassLoader getJarLoader()
	{
		return( m_main.getJarLoader() );
	}
//*************************************************************************
	// call from the admin to load a new component that has been added to the
	// database
	//////////////////////////////////////////////////////////////////////////
	boolean loadComponentOnDemand( ComponentInfo info )
	{
		String s;
		ComponentInfo ci = null;
	
		// check for component existence
		s = info.getComponentName();
		ci = findComponentInfo( s );
	
		// if the component isn't in our list
		if( ci == null ) {
			// add it to our list
			m_compInfoList.addElement( info );
			sortComponents( );
			ci = info;
        }
	
		if( ci != null ) {
			// see if we already have it
			if( getComponent( s ) != null ) { return( false ); }
			// load it up
			boolean bSuccess;
			bSuccess = loadComponent( ci, null );
			if( bSuccess ) { bSuccess = startComponent( ci ); }
	
			return( bSuccess );
		}
		return( false );
	}
//*************************************************************************
	// call from the admin to unload a componet on demand
	//////////////////////////////////////////////////////////////////////////
	boolean unloadComponentOnDemand( ComponentInfo info )
	{
		ComponentInfo ci;
		ci = findComponentInfo( info.getComponentName() );
		if( ci != null ) { return( unloadComponent( ci ) ); }
	
		return( false );
	}
//*************************************************************************
	// builds a new componentinfo list of all componentinfo objects
	//////////////////////////////////////////////////////////////////////////
	public Vector getComponentInfoList()
	{
		Vector list = new Vector();
		buildComponentInfoList(m_db,list,true);
		return(list);
		}
//*************************************************************************
	// findComponentInfo
	// Searchs componentInfoList for a componentInfo object of the name
	// passed in
	// returns->ComponentInfo object or null if not found
	//////////////////////////////////////////////////////////////////////////
	protected synchronized ComponentInfo findComponentInfo( String name )
	{
		ComponentInfo ifo;
		Enumeration   e;
	
		e = m_compInfoList.elements( ); 
		while( e.hasMoreElements( ) ) {
			ifo = (ComponentInfo)e.nextElement( );
			if( name.equals( ifo.getComponentName() ) ) { return( ifo ); }
		}
	
		return( null );
	}
//*************************************************************************
	// loads a single component whose ComponentInfo is passed in
	//////////////////////////////////////////////////////////////////////////
	protected boolean loadComponent( ComponentInfo info, String group )
	{
		String		className = info.getClassName( );
		String		fileName   = info.getComponentName( );
		ClientComponent comp = null;
	
		log(1, "ComponentMgr::loadComponent( " + fileName + " ): Attempting to loading component");
	
		Class clazz = null;
	
		if( className == null ) {
			log(1, "ComponentMgr::loadComponent( " + fileName + " ): ERROR: Class name for component is null. Component will not be loaded." );
		}else{
 			// Instantiate this component differently depending on whether
			// the class is in a jar file.
			if( info.isClassInJar() ) {
				int numJars = info.getNumJars();
				File fileHandle = null;
				String theJarPathName;
				log(1, "\tComponent is in " + numJars + " Jar files named:");
				for(int i=0; i<numJars; i++) {
					theJarPathName = info.getJarPathName(i);
					log(1, "\t\t" + theJarPathName);
					
					if( theJarPathName == null ) {
						log(1, "\t\t\tReceived null jar path name. Skipping loading jar.");
						continue;
					}

					fileHandle = new File(theJarPathName);

					if( ! fileHandle.exists() ) {
						log(1, "\t\t\tMissing Jar file: " + theJarPathName + ". Attempting to re-download component files");

						if( r_codeServer != null ) {
							if(updateComponent(r_codeServer, group,info) == true ) {
								log(1, "\t\t\tSuccessfully re-downloaded component files.");
							} else {
								log(1, "\t\t\tFailed to re-download component files.");
							}
						} else {
							log(1, "\t\t\tFailed to re-download component files; code server is null.");
						}
					}
	
					if( fileHandle.exists() ) {
						getJarLoader().loadupJar(theJarPathName); 
					} else {
						log(1, "\t\t\tJar file is still missing: " + theJarPathName + ". Can not loadup this jar.");
					}
				}
                try {
                    clazz = getJarLoader().loadClass( className );
                } catch( ClassCircularityError err ) {
                    log(1, "\tClassCircularityError loading component class: " + className);
					logStackTrace(err);
                    clazz = null;
                } catch( ClassNotFoundException cnfex ) {
                    log(1, "\tClass not found in jar. Classname=" + className);
					logStackTrace(cnfex);
                    clazz = null;
                }

            }

            if( clazz == null ) {
                try {
					log(1, "\tAttempting to load class with forName. Classname=" + className);
                    clazz = Class.forName(className);
                } catch( ClassNotFoundException cnfe ) {
					log(1, "\tClassNotFoundException loading class with forName. Classname=" + className);
                    clazz = null;
                }
            }
	
            if( clazz == null ) {
				log(1, "\tClass not found for component. Component can not be loaded. ClassName=" + className);
            }else{
				try{
					log(1, "\tClass loaded...newInstance being called. Classname=" + className);
					comp = (ClientComponent)clazz.newInstance();
					String name = comp.getName();
					m_comps.put( name, comp );
					return( true );
				} catch( Exception ex ) {
					log(1, "\tException creating a newInstance. Classname=" + className);
					logStackTrace(ex);
				} catch( Error err ) {
					log(1, "\tError creating a newInstance. Classname=" + className);
					logStackTrace(err);
					}
				}
			}

		return( false );
	}
//*************************************************************************
	// initializes a single component whose ComponentInfo is passed in
	//////////////////////////////////////////////////////////////////////////
	protected boolean startComponent( ComponentInfo info )
	{
		String            name = info.getComponentName( );
		ClientComponent comp = (ClientComponent)m_comps.get( name );
	
		log(1, "ComponentMgr::startComponent( " + name + " ): Attempting to initialize component");
	
		if( comp != null ) {
			try {
				comp.initialize( info, this );
				log(1, "ComponentMgr::startComponent( " + name +" ): Component  initialized successfully");
				return( true );
			} catch( Exception ex ) {
				log(1, "ComponentMgr::startComponent( " + name +" ): Exception initializing component:");
				logStackTrace(ex);
			} catch( Error err ) {
				log(1, "ComponentMgr::startComponent( " + name +" ): Error initializing component:");
				logStackTrace(err);
				}
		} else {
			log(1, "ComponentMgr::startComponent( " + name + " ): Component is null");
			}
		return( false );
	}
//*************************************************************************
	// unloads a single component whose ComponentInfo is passed in
	//////////////////////////////////////////////////////////////////////////
	protected boolean unloadComponent( ComponentInfo info )
	{
		String            name = info.getComponentName( );
		ClientComponent comp = (ClientComponent)m_comps.get( name );
	
		log(1, "ComponentMgr::unloadComponent( " + name + " ): Attempting to unload component");
	
		if( comp != null ) {
			try {
				comp.shutdown( );
				log(1, "ComponentMgr::unloadComponent( " + name +" ): Component unloaded successfully");
			} catch( Exception ex ) {
				log(1, "ComponentMgr::unloadComponent( " + name +" ): Exception unloading component:");
				logStackTrace(ex);
			} catch( Error err ) {
				log(1, "ComponentMgr::unloadComponent( " + name +" ): Error unloading component:");
				logStackTrace(err);
				}
			m_comps.remove( name );
			return( true );
			}
		return( false );
	}
//*************************************************************************
	// getComponent
	// returns: the pointer to the component of the specified name or null
	////////////////////////////////////////////////////////////////////////
	protected ClientComponent getComponent( String componentName )
    {
		return( (ClientComponent)m_comps.get( componentName ) );
    }

//***************************************************************************
	// buildComponentInfoList
	// bIncludeNonStatic also adds components whose STATIC_LOAD is false
	///////////////////////////////////////////////////////////////////////////
	protected void buildComponentInfoList(
		PropertyDB db, Vector vector, boolean bIncludeNonStatic)
	{
		Enumeration 			e;
		PropertyDB 			subdb;
		String  				key;
		boolean		bStatic;
	
		// make a list of keys within the components subkey
		e = db.getSubkeys( null ).elements( );
		while( e.hasMoreElements( ) ) {
			key = (String) e.nextElement( );
			log(1, "ComponentMgr::buildComponentInfoList( component=" +
				key + " )");
			subdb = db.getSubkeyDB( key );

  			// add an info object create with this subdb
			bStatic = subdb.getBoolean(null, "STATIC_LOAD",true);
			if( ( bIncludeNonStatic ) || ( bStatic ) ) {
				vector.addElement( new ComponentInfo( subdb ) );
				}
			}
		}
//***************************************************************************
	// scanComponentInfoFiles
	// 
	// If the database has a SCANFILESPEC entry, the files matching it in
	// the SCANDIR directory are scanned into the database.
	//
	///////////////////////////////////////////////////////////////////////////
	protected void scanComponentInfoFiles(PropertyDB db)
	{
		// test to see if there is a scan request...default is false!
		if(db.existsName(SCANFILESPEC))
		{
		String  scanName = db.getString(null,SCANDIR);
		String  filespec = db.getString(null,SCANFILESPEC);
		db.scanFilespec(scanName,filespec);
		}
		}
//***************************************************************************
	// getCompInfoList
	///////////////////////////////////////////////////////////////////////////
	protected Vector getCompInfoList()
	{
		return( m_compInfoList );
	}
//***************************************************************************
	// log
	//
	///////////////////////////////////////////////////////////////////////////
	protected void log(int level, String msg)
	{
		m_main.log(level, msg);
	}
//***************************************************************************
	// logStackTrace
	//
	///////////////////////////////////////////////////////////////////////////
	protected void logStackTrace(Throwable t)
	{
		m_main.logStackTrace(t);
	}
//***************************************************************************
	// sortComponents
	//
	///////////////////////////////////////////////////////////////////////////
	private void sortComponents( )
	{
		int								i, j, count = m_compInfoList.size();
		ComponentInfo       info, entries[];
		Enumeration         e;

		entries = new ComponentInfo[count];
	
		for( i = 0, e = m_compInfoList.elements( ); 
				i < count && e.hasMoreElements( ); i++ ) {
			entries[i] = (ComponentInfo)e.nextElement( );
		}
	
		for( i = count - 1; i >= 0; i-- ) {
			for( j = 0; j < i; j++ ) {
				if( entries[j].getPriority() > entries[j + 1].getPriority() ) {
					// swap 'em
					info          = entries[j];
					entries[j]     = entries[j + 1];
					entries[j + 1] = info;
				}
			}
		}
		for( i = 0; i < count; i++ ) { 
			m_compInfoList.setElementAt( entries[i], i );
		}
	}
//***************************************************************************
	// updateComponent
	// downloads the files of a component that belong to the given group
	//////////////////////////////////////////////////////////////////////////
	private boolean updateComponent(FrameworkIF 	fif,
									String 		group,
									ComponentInfo info)
	{
		log(8,"ComponentMgr::updateComponent Group=" +
			group + " Updating component: " +
			info.getComponentName() );
		log(10,"ComponentMgr::updateComponent Group=" +
			group + " Component info from server:\n "+info.toString());
		log(10,"ComponentMgr::updateComponent Group=" +
			group + " Component info from local file:\n "+
			m_db.getSubkeyDB(info.getComponentName()));
		
		ComponentInfo           ifoDB = null;
   		Enumeration 			e;
		PropertyDB 				db;
		String			  			key;
		String				  		group2;

		// only the files of the client's group are downloaded
		boolean						bDownloadFiles,bLogDownload;
		boolean						bFileDownloaded = false;
		
		// let's start out assuming success!
		boolean                 bReturn = true;

		// look through the local list for a component of the same name
		e = m_compInfoList.elements();
		while(e.hasMoreElements())
		{
			ComponentInfo info2 = (ComponentInfo)e.nextElement();
			if(info2.getComponentName().equals(info.getComponentName())) {
				ifoDB = info2;
				break;
			}
		}

		if(ifoDB != null){
			log(10,"ComponentMgr::updateComponent Group=" +
				group + " Component info from local memory:\n "+
				ifoDB.toString());
			log(10,"ComponentMgr::updateComponent Group=" +
				group + " Component version from local memory:\n "+
				ifoDB.getVersion().toString());
		} else {
			log(10,"ComponentMgr::updateComponent Group=" +
				group + " Component info from local memory: null");
			}
	
		// a component's info is a set of files that must come
		// from the server as individual files

		e = info.enumerateFiles();
		while(e.hasMoreElements())
			{
			// for each File extract the proper directory and copy it
			key = (String)e.nextElement();
			log(8,"ComponentMgr::updateComponent Filekey=" + key);
			db = info.getFileDB(key);
			bDownloadFiles = true;
	
			if(group != null)
				{
				group2 = db.getString(null,"COMPONENT_GROUPS");
				if(group2 != null)
					{
					if(!ComponentInfo.namesGroup(group2, group))
						bDownloadFiles = false;
					}
				}

			if(bDownloadFiles)
				{
				bLogDownload = true;
				bFileDownloaded = downloadFile(fif,db);
				if(bFileDownloaded == false) {
					bReturn = false;
					}
				}
			else
				{
				bLogDownload = false;
				}

			if(bLogDownload == true)
				{
				String s = (bFileDownloaded) ? "successfull" : "failed";
				log(8," Download of file "+s);
				}
			else
				{
				log(8," Did not download.");
				}

			}
	
		log(8,"Update of component " +
			info.getComponentName() +
			((bReturn) ? " successfull" : " failed"));
		return( bReturn );
		}
//***************************************************************************
	// downloadFile
	// writes all files to local disk
	//////////////////////////////////////////////////////////////////////////
	private boolean downloadFile( FrameworkIF fif, PropertyDB db )
	{
		byte  				buffer[];
		boolean				bReturn = true;
		String 				path, fileName, destinationPath;
		String				sourcePath;

		if( db != null ) {
			path = db.getString( null, "PATH", "." );
			destinationPath = 
				db.getString( null, "DESTINATION_PATH", path );
			fileName = db.getString( null, "FILENAME" );
			sourcePath = db.getString( null, "SOURCE_PATH", path );
	
			if( fileName != null ) {
				File f = new File(destinationPath);
				if(f.exists() == false) {
					f.mkdirs();
				}

				File outFile = new File(destinationPath, fileName);
				try {
					buffer = fif.getFile(sourcePath,fileName);
	
					if( buffer != null ) {
						FileOutputStream out = null;
						try{
							out = new FileOutputStream(outFile);
							out.write(buffer);
							out.flush();
							out.close();
							log(8,"ComponentMgr::downloadFile Success! File=" + fileName );
						} catch( IOException ioe ) {
							bReturn = false;
							try { out.close(); } catch( Exception e ) { }
						}
					} else {
						bReturn = false;
					}
				} catch( RemoteException re ) {
					bReturn = false;
				}
			} else {
				bReturn = false;
				}
		}
	
		return( bReturn );
	}

}
