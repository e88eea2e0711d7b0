package com.hp.jcore.logger;

import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Provides logging from the application.
 */
public class Tracer {
	/**
	 * This constant provides the default name for the logger properties.
	 */
	public static final String DEF_LOGGERS_NAME			= "Loggers";
	
	/**
	 * This constant provides the minor tracing level.
	 */
	public static final int TL_MINOR					= 8;
	
	/**
	 * This constant provides the medium tracing level.
	 */
	public static final int TL_MEDIUM					= 7;
	
	/**
	 * This constant provides the major tracing level.
	 */
	public static final int TL_MAJOR					= 5;
	
	/**
	 * This constant provides the minor logging level.
	 */
	public static final int LL_MINOR					= 4;
	
	/**
	 * This constant provides the medium logging level.
	 */
	public static final int LL_MEDIUM					= 3;

	/**
	 * This constant provides highest logging level
	 */
	public static final int LL_MAJOR					= 1;
	
	/**
	 * The key to use for finding properties in the Logger database.
	 * This name can be different from the category name.
	 */
	private String		m_propertyKey;

	/**
	 * The instance representing the output device(s) for this Tracer.
	 */
	private Logger		m_logger;
	
	/**
	 * The current message category (Identifies the logger)
	 */
	private String		m_category;
	
	/**
	 * Reference to the local server logger service.
	 */
	private LocalLoggerService m_logServ;
	
	/**
	 * Client ID specified in the request.
	 */
	private long			m_clientID;
	
	/**
	 * Client IP specified in the request.
	 */
	private String			m_clientIP;
	
	/**
	 * This is the logging level threshold. Only messages with a lower logging level
	 * than this threshold will be logged.
	 */
	private int			m_threshold;

	/**
	 * This timestamp is used to determine whether the local private m_threshold has
	 * to be re-read from the Logger instance.
	 */
	private long		m_updateTimestamp;
	
	/**
	 * Create a new message tracer attached to the given Logger.
	 * @param	loggerDB
	 *			The logger database from which the threshold is read.
	 * @param	propertyKey
	 *			This is the key to use when searching for the logger
	 *			properties in the LoggerDB.
	 * @param	logger
	 *			This is a reference to the output instance.
	 * @param	category
	 * 			The current message category.
	 * @param	logServ
	 *			Reference to the local logger service.
	 * @param	clientID
	 *			This is the client ID placed into each log entry.
	 * @param	clientIP
	 *			This is the client IP placed into each log entry.
	 */
	public Tracer(LoggerDB loggerDB, String propertyKey, Logger logger, String category,
					LocalLoggerService logServ,	long clientID, String clientIP)
	{
		// Saved all parameter to local data members
		m_propertyKey	= propertyKey;
		// Every constructor path increments the logger's reference count exactly once, because
		// finalize decrements it once.
		m_logger		= logger;
		m_logger.incReferenceCount();
		m_category		= category;
		m_logServ		= logServ;
		m_clientID		= clientID;
		m_clientIP		= clientIP;

		// Read other defaults
		m_threshold = loggerDB.getInteger(propertyKey, 
				Logger.LP_THRESHOLD,
				0);
		
		// The threshold defaults to 0 when the key has no "Threshold" entry, so trace then logs
		// nothing. The timestamp snapshot lets trace notice later logger updates.
		m_updateTimestamp = logger.getUpdateTimestamp();
		// This entry goes straight to the logger, so it is written whatever the threshold is.
		m_logger.log(new LogEntry("Tracer", LL_MINOR,
				"New Tracer established: Category=" + category + " PropertyKey=" + propertyKey,
				clientID, clientIP));
	}

	
	/**
	 * Create a new message tracer reading its logger properties from a file.
	 * @param	loggerName
	 *			The name passed to the created Logger.
	 * @param	propertyKey
	 *			This is the key to use when searching for the logger
	 *			properties in the LoggerDB file.
	 * @param	category
	 * 			The current message category.
	 * @param propFileName
	 *			The actual file to parse for logger properties. If it cannot
	 *			be read, an empty default property database is used.
	 */
	private Tracer(String loggerName, String propertyKey, String category, String propFileName)
	{
		PropertyDB	 lpfDB = null;
		File         lpfFile;
		
		// Read Java Property file.
		lpfFile = new File(propFileName);
		
		try {
			lpfDB = new PropertyDB(lpfFile);
		}
		catch(IOException ioe) {
			// An unreadable file only prints a warning. The tracer is still built, from a
			// PropertyDB named "Loggers".
			lpfDB = new PropertyDB(DEF_LOGGERS_NAME);
			System.err.println("Tracer::makeExclusiveTracer Logger property file not found! " +
							   "Filename:" + propFileName);
		}
		
		initTracer(loggerName, propertyKey, category, lpfDB);
	}
	
	/**
	 * This constructor is used by the exclusive tracer makers.
	 * Each time it is called another exclusive Tracer is given away.
	 */
	private Tracer(String loggerName, String propertyKey, String category, PropertyDB loggers)
	{	
		initTracer(loggerName, propertyKey, category, loggers);
	}
	
	/**
	 * A common initializer method for constructors.
	 */
	private void initTracer(String loggerName, String propertyKey, String category, PropertyDB loggers) {
		LoggerDB	lgrDB = null;
		// Saved all parameter to local data members
		lgrDB			= new LoggerDB(loggers);
		m_propertyKey	= propertyKey;
		// Each exclusive tracer owns a new Logger and LoggerDB. It has no logger service, client
		// ID -1 and IP "localhost".
		m_logger		= new Logger(loggerName, propertyKey, lgrDB);
		m_logger.incReferenceCount();
		m_category		= category;
		m_logServ		= null;
		m_clientID		= -1;
		m_clientIP		= "localhost";
		// Read other defaults
		m_threshold = lgrDB.getInteger(propertyKey, 
				Logger.LP_THRESHOLD,
				0);
		
		m_updateTimestamp = m_logger.getUpdateTimestamp();
		m_logger.log(new LogEntry("Tracer", LL_MINOR,
				"New Tracer established: Category=" + category + " PropertyKey=" + propertyKey,
				m_clientID, m_clientIP));
	}

	/**
	 * Drops this tracer's reference to the logger when the object is finalized.
	 */
	public void finalize() {
		m_propertyKey = null;
		m_logger.decReferenceCount();
		m_logger      = null;
		m_category    = null;
		m_logServ     = null;
		m_clientIP    = null;
	}
	
	/**
	 * This method creates an exclusive Tracer. An exclusive Tracer will
	 * keep its own instance of a LoggerDB (containing an exclusive
	 * Logger instance to the given category) rather than relying on the
	 * local logger service.
	 */
	public static Tracer makeExclusiveTracer(String loggerName,
											String propertyKey,
											String category,
											String propFileName)
	{
		return new Tracer(loggerName, propertyKey, category, propFileName);
	}
	
	
	/**
	 * @see #makeExclusiveTracer(String,String,String,String)
	 */
	public static Tracer makeExclusiveTracer(String loggerName,
											String propertyKey,
											String category,
											PropertyDB loggers)
	{
		return new Tracer(loggerName, propertyKey, category, loggers);
	}
	
	
	/**
	 * Holds the text collected by traceAndHold until the next trace or flush. It is read and
	 * replaced only while holding this object's lock.
	 */
	private Buffer		m_buffer = null;
	
	/**
	 * Write one or more messages to the local logger service
	 */
	public void trace(int ll, String message)
	{
		// Test if the local buffer contains any content, if so then
		// send it off and invalidate buffer
		synchronized(this) {
			// Any held text is logged before the new message so the order is kept. The held entry
			// is not tested against the threshold again.
			if (m_buffer != null)
				flush();
		}		
		
		/*
		 * Check against the threshold, but first check to see if the threshold
		 * needs to be updated.
		 */
		if (m_updateTimestamp != m_logger.getUpdateTimestamp()) {
			// The threshold is re-read only when the logger's update timestamp changes. Otherwise
			// the cached value is used.
			m_threshold = m_logger.getThreshold();
			m_updateTimestamp = m_logger.getUpdateTimestamp();
		}
		// The comparison is strict. For example, threshold 5 logs levels 1 to 4 but not TL_MAJOR
		// (5).
		if (ll < m_threshold) {
			m_logger.log(new LogEntry(m_category, ll, message, m_clientID, m_clientIP));
		}
	}

	
	/**
	 * Write one message to the local buffer
	 */
	public synchronized void traceAndHold(int ll, String message)
	{
		// Uses the cached threshold without checking the logger's timestamp. Only the first held
		// message's level is kept, and later messages are appended to the same entry with no
		// separator.
		if (ll < m_threshold) {
			// Test if the local buffer contains any content, if not then
			// prepare it
			if (m_buffer == null) {
				m_buffer = new Buffer(ll, message);
			}
			else {
				m_buffer.append(message);
			}
		}
	}

	
	/**
	 * Flushes the local buffer and sends the buffered information to the
	 * local logger service.
	 */
	public synchronized void flush()
	{
		// The buffer is cleared after logging, so the same held text is never logged twice.
		if (m_buffer != null) {
			m_logger.log(m_buffer.getLogEntry());
			m_buffer = null;
		}
	}
	
	//----------------------------------------------------------------------------
	//	printing convenience methods
	//----------------------------------------------------------------------------

	public void trace1(String message)
	{
		trace(1, message);
	}
	
	public void trace2(String message)
	{
		trace(2, message);
	}

	public void trace3(String message)
	{
		trace(3, message);
	}
	
	public void trace4(String message)
	{
		trace(4, message);
	}
	
	public void trace5(String message)
	{
		trace(5, message);
	}
	
	public void trace6(String message)
	{
		trace(6, message);
	}
	
	public void trace7(String message)
	{
		trace(7, message);
	}
	
	public void trace8(String message)
	{
		trace(8, message);
	}	

	/****************************************************
	  * Method to convert a stacktrace to a string and 
	  * print message associated with the exception.
	  *
	  * @param  level  Logging level
	  * @param  msg    Message string
	  * @param  ex     Exception whose stack trace is appended
	  */
	public void stackTrace(int level, String msg, Throwable ex) {
		// The message and the stack trace are joined by a newline and sent through trace, so the
		// threshold applies. ex must not be null.
		String trace;
		PrintWriter pw;
		StringWriter sw;
		
		sw = new StringWriter() ;
		pw = new PrintWriter(sw) ;
		ex.printStackTrace(pw);
		trace= sw.toString();
		
		this.trace(level,msg+"\n"+trace);
		try {
			sw.close() ;
			pw.close() ;
		}
		catch( IOException e ) {}
	}
	

	/**
	 * Category, client ID and IP are taken when the first held message arrives.
	 */
	private class Buffer {
		private StringBuffer		m_sBuffer;
		private LogEntry			m_entry;
		
		public Buffer(int ll, String message) {
			// At construction the category, buffer and logger must be known
			m_entry   = new LogEntry(m_category, ll, message, m_clientID, m_clientIP);
			// The initial capacity is twice the first message's length. For example, a
			// 40-character message reserves 80 characters.
			m_sBuffer = new StringBuffer(message.length() * 2);
			m_sBuffer.append(message);
		}
		
		public void append(String message) {
			// Simply append the string buffer!
			m_sBuffer.append(message);
		}
		
		public LogEntry getLogEntry() {
			// Transform buffer to java.lang.String data and place this
			// array into the internal log entry object
			m_entry.setContent(new String (m_sBuffer));
			// The entry's content is replaced with all appended text, while its level stays that
			// of the first message.
			return m_entry;
		}
	}
	
	public int getThreshold() {
		return this.m_threshold;
	}
	
}
