package com.hp.jcore.framework;

/**
 * Exception thrown when a serviceManager is not able to perform
 * operations requested by user.
 */
public class ServiceManagerException extends Exception
{

    /** Failure codes. */
    public static final int NOT_BOUND		= 1;	// service not present
    /**
     * Codes are sparse and callers compare getFailureCode against these constants. lookupService
     * raises NOT_BOUND and UNABLE.
     */
    public static final int UNKNOWN_HOST	= 4;
    public static final int UNKNOWN_EXCEPTION	= 6;
    public static final int NO_REGISTRY		= 8;
    public static final int UNKNOWN	= 100;
    public static final int NO_SERVICE_NAME	= 101;
    public static final int UNABLE	= 102;	// can't do lookup!
    public static final int REGISTRY_FAILURE	= 103;


    /** @serial */
	private int	m_code;

	/** Constructor. */
	public ServiceManagerException (String msg, int fail) {
	super (msg);
	m_code = fail;
    }

    /**
     * Get the failure code.
     */
	public int getFailureCode ()
    {
	return m_code;
    }

	/** Format. */
	public String toString ()
    {
	// For example, code 1 with message "Service not bound" gives "JCore login exception #1 Service
	// not bound".
	return "JCore login exception #" + m_code + " " +
	    super.getMessage ();
    }

}  // ServiceManagerException
