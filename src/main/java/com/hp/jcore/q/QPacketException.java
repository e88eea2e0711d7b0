package com.hp.jcore.q;

/** Exception thrown by <code>QPacket</code>.
*/
public class QPacketException extends Exception
{
	/** The data does not start with the magic QPacket ID.
	*/
	public static final int NOT_QPACKET = 1;

	/** The packet is of a different version than the current code can
	    handle.
	*/
	public static final int WRONG_VERSION = 2;

	/** The packet has an unknown type.
	*/
	public static final int UNKNOWN_PACKET_TYPE = 3;

	/** A class contained in the packet could not be found.
	*/
	public static final int CLASS_NOT_FOUND = 4;

	/** The data could not be read.
	*/
	public static final int BAD_FORMAT = 5;

	/** Create an Exception with a message and the exception type of
	    one of the above constants.
	*/
	public QPacketException(String msg, int exceptionCode)
	{
		super (msg);
		m_id = exceptionCode;
	}

	
	/** Get the current exception type.
	*/
	public int getExceptionCode()
	{
		return m_id;
	}

	private int m_id;
}
