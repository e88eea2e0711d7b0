package com.hp.jcore.framework;

import java.io.Serializable;
import java.util.Date;

public class ComponentVersion ///////////////////////////////////////////////////
	implements Serializable
{
      Date            m_date;
//*********************************************************************
	// constructor (current date and time)
	///////////////////////////////////////////////////////////////////
    public ComponentVersion()
    { 
		m_date = new Date();
	 }
//*********************************************************************
	// constructor (constructed from a long)
	///////////////////////////////////////////////////////////////////
    public ComponentVersion( long lVersion )
    { 
		m_date = new Date( lVersion );
	 }
//*********************************************************************
	// constructor (constructed from a string created by Long.toString())
	///////////////////////////////////////////////////////////////////
    public ComponentVersion( String strVersion )
    { 
		Long	lVers = null;

		try{
			lVers = new Long( strVersion );
		}catch(NumberFormatException nfe)
			{
			System.out.println("ComponentVersion::ComponentVersion(String) "+
				"NumberFormatException versionString="+strVersion);
			}

		if(lVers != null)
			m_date = new Date( lVers.longValue() );
		else
			m_date = new Date( 0L );

	}

//*********************************************************************
	// toString
	// Creates a string of the form: "1234"
	///////////////////////////////////////////////////////////////////
	public String toString()
	{
		return( Long.toString( m_date.getTime() ) );
	}
//*********************************************************************
	// newerThan
	// Compares this version with the parameter 
	// Returns true if THIS version is newer than the Parameter version
	///////////////////////////////////////////////////////////////////
	public boolean newerThan( ComponentVersion version )
	{
		return( m_date.after( version.m_date ) );
	}
//*********************************************************************
	// equals
	// Compares this version with the parameter 
	// Returns true if this and Parameter version is the same version
	///////////////////////////////////////////////////////////////////
	public boolean equals( ComponentVersion version )
	{
		return( m_date.equals( version.m_date ) );
	}

}
