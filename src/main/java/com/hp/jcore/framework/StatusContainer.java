/*
 * Holds a component's general status, a detail status and message lines, and is Serializable. The
 * general status is checked only in setGeneralStatus, while the three-argument constructor stores
 * any int and any message array, including null.
 */
package com.hp.jcore.framework;

import java.io.Serializable;

public class StatusContainer implements Serializable
{
	public StatusContainer( int iGenStat, long lDetStat, String[] msg )
	{
		this.m_genStat = iGenStat;
		this.m_detStat = lDetStat;
		this.m_msg = msg;
	}

	public StatusContainer()
	{
		this.m_genStat = 0;
		this.m_detStat = 0;
		this.m_msg = new String[0];
	}

	public void setGeneralStatus( int iStatus )
	{
		// Only 0 to 6 pass validateGeneralStatus; for example, 7 throws IllegalArgumentException
		// and leaves the old value in place.
		if ( validateGeneralStatus( iStatus ) ) {
			this.m_genStat = iStatus;
		} else {
			throw new IllegalArgumentException(
				iStatus + " is not a valid component status." );
		}
	}

	public static boolean validateGeneralStatus( int iStatus )
	{
		switch ( iStatus ) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				return true;
		}
		return false;
	}

	public int getGeneralStatus()
	{
		return m_genStat;
	}

	public void setDetailStatus( long lStatus )
	{
		this.m_detStat = lStatus;
	}

	public long getDetailStatus()
	{
		return m_detStat;
	}

	public void setMessage( String[] sa )
	{
		if ( sa == null ) {
			// A null array becomes an empty one here.
			m_msg = new String[0];
		} else {
			m_msg = sa;
		}
	}

	public String[] getMessage()
	{
		// m_msg can be null, e.g. when the constructor was given null
		if ( m_msg == null ) {
			return new String[0];
		}
		return m_msg;
	}

	private int m_genStat;
	private long m_detStat;
	private String[] m_msg;
}
