package com.hp.jcore.logger;

import com.hp.jcore.util.ObjectQueue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A class that facilitates the logging of information.  Entries are queued
 * and written to file by a background thread.
 * <P>
 * A Logger supports:
 * <ul>
 * <li> Names the log - for identification
 * <li> Levels - for filtering reflected log messages
 * <li> Start a new log by rolling over a number of files
 * <li> Reflecting entries to a remote logger
 * </ul>
 */

public class Logger implements LoggerIF,Runnable
{

	private String m_name;			// this is the name for the logger
	private RemoteLoggerIF m_reflector;	// a reflector to the central log server
	private ObjectQueue m_queue;		// a queue for passing log entries
	private PrintWriter m_out;			// the current output file
	private long m_updateTimestamp;		// when was this source last updated
	private int m_fileCount;			// the number of log files made
	private long m_fileSize;			// the size of the current file
	private String m_propertyKey;		// the key we built this from

	private LocalLoggerService m_lls;	// the parent local logger service, if we have one.
	private LoggerDB m_pdb;				// the db of a logger without a parent service

	private int m_refCount = 0;			// the number of references to this logger.

	/**
	 * Builds a logger using properties found in the logger property db.
	 * @param	loggerName		the name for the log
	 * @param	propertyDBKey	the root of the property database key
	 * @param	lls					the parent local logger service
	 * @param	remoteLoggerIF		where to reflect msgs to, probably the central log server
     */
	public Logger(String loggerName, String propertyDBKey,LocalLoggerService lls,
						RemoteLoggerServiceIF remoteLoggerIF)
	{
		long myClientID = lls.getClientID();
		LoggerDB pdb = lls.getLoggerPDB();

		m_refCount = 0;
		m_lls = lls;

		readProperties(pdb,propertyDBKey,loggerName);
		String formatString;
		if(pdb!=null)
			formatString = pdb.getString(propertyDBKey,LP_FORMATSTRING,LDP_FORMATSTRING);
		else
			formatString = LDP_FORMATSTRING;
		m_formatter = new SimpleDateFormat(formatString);

		m_propertyKey = propertyDBKey;
		m_name = loggerName;
		m_fileCount = 0;
		m_fileSize = 0;
		m_updateTimestamp = System.currentTimeMillis();

		// A reflector that cannot be created, or a null service, leaves m_reflector null. Entries
		// then go to the file only.
		if(remoteLoggerIF!=null) {
			try {
				m_reflector = remoteLoggerIF.createReflector(myClientID,propertyDBKey,loggerName);
			} catch(RemoteException exc) {
				m_reflector = null;
			}
		} else
			m_reflector = null;

		m_queue = new ObjectQueue(40);	// initial queue capacity of 40 entries
		m_queue.setMinIncrement(20);   		// grow by at least 20 entries

		Thread loggerThread = new Thread(this);
		// A daemon thread does not keep the JVM alive. Entries still queued at exit are lost
		// unless shutdown() has run.
		loggerThread.setDaemon(true);
		// The shared counter is read and bumped under the class lock, so loggers built on
		// different threads get distinct thread names ("JCoreLogger0", "JCoreLogger1", ...).
		synchronized (getClass()) {
			loggerThread.setName("JCoreLogger"+s_maxID);
			s_maxID++;
		}

		// The thread starts before the first log() call. Entries are only queued here and are
		// written later by run().
		loggerThread.start();
		log(new LogEntry("Logger",1,"Logger Started. "+this.toString()));
	}

	/**
	 * Builds a logger using properties found in a LoggerDB, without a
		parent local logger service and without a reflector.
	 * @param	loggerName		the name for the log
	 * @param	propertyDBKey	the root of the property database key
	 * @param	pdb				the property database to read from
     */
	public Logger(String loggerName, String propertyDBKey,LoggerDB pdb)
	{
		m_lls = null;		// no lls yet!
		m_pdb = pdb;

		readProperties(pdb,propertyDBKey,loggerName);
		// Unlike the other constructor, this one dereferences pdb, so pdb must not be null.
		String formatString = pdb.getString(propertyDBKey,LP_FORMATSTRING,LDP_FORMATSTRING);
		m_formatter = new SimpleDateFormat(formatString);

		m_propertyKey = propertyDBKey;
		m_name = loggerName;
		m_fileCount = 0;
		m_fileSize = 0;
		m_updateTimestamp = System.currentTimeMillis();

		m_reflector = null;

		m_queue = new ObjectQueue(40);	// initial queue capacity of 40 entries
		m_queue.setMinIncrement(20);   		// grow by at least 20 entries

		Thread loggerThread = new Thread(this);
		loggerThread.setDaemon(true);
		synchronized (getClass()) {
			loggerThread.setName("JCoreLogger"+s_maxID);
			s_maxID++;
		}

		loggerThread.start();
		log(new LogEntry("Logger",1,"Logger Started. "+this.toString()));
	}


	/** Increment the reference count to the logger (+1) */
	public void incReferenceCount()
	{
		m_refCount++;
	}

	/** Decrement the reference count to the logger (-1).  If the count gets to
	 * 		zero, asks the local logger service to close the logger. */
	public void decReferenceCount()
	{
		// Reaching zero or below asks the parent service to close this logger. Without a parent
		// service the count has no effect.
		m_refCount--;
		if(m_refCount<=0 && m_lls!=null)
			m_lls.closeLogger(m_name);
	}

	/** reads this sources properties.  If not found, will use a default set */
	private void readProperties(LoggerDB pdb,String propertyDBKey,String loggerName)
	{
		/*
		 * If a key isn't found in the subtree of this logger then the
		 *		parent entries are checked.
		 */
		if(pdb!=null)
		{
			m_actionWhenFull = pdb.getString(propertyDBKey,LP_ACTIONWHENFULL,LDP_ROLLOVER);
			m_directory = pdb.getString(propertyDBKey,LP_DIRECTORY,LDP_DIRECTORY);
			m_baseFilename = pdb.getString(propertyDBKey,LP_BASEFILENAME,loggerName);
			m_fileExtension = pdb.getString(propertyDBKey,LP_FILEEXTENSION,LDP_FILEEXTENSION);
			m_maxFileSize = pdb.getInteger(propertyDBKey,LP_MAXFILESIZE,LDP_MAXFILESIZE);
			m_maxNumFiles = pdb.getInteger(propertyDBKey,LP_MAXNUMFILES,LDP_MAXNUMFILES);
			m_threshold = pdb.getInteger(propertyDBKey,LP_THRESHOLD,10);
			m_refThreshold = pdb.getInteger(propertyDBKey,LP_REFTHRESHOLD,2);
			// Note the defaults differ by source. DeleteOnCreate is true when read from a database
			// but false in the no-database branch below.
			m_bDeleteOnCreate = pdb.getBoolean(propertyDBKey,LP_DELETEONCREATE,true);
			m_bAppend = pdb.getBoolean(propertyDBKey,LP_APPEND,LDP_APPEND);
			// Times are formatted only when TimeFormat is exactly "HumanReadable". Any other value
			// writes raw milliseconds.
			m_bFormatTimes = pdb.getString(propertyDBKey,LP_TIMEFORMAT,LDP_TIMEFORMAT).equals(LPV_TIMEFORMAT);
			m_smallHeader = pdb.getBoolean(propertyDBKey,LP_SMALLHEADER,false);
			// Null means the writer uses the platform default encoding.
			m_fileEncoding = pdb.getString(propertyDBKey,LP_FILEENCODING,null);
		}
		else
		{
			m_actionWhenFull = LDP_ROLLOVER;
			m_directory = LDP_DIRECTORY;
			m_baseFilename = "Trace";
			m_fileExtension = LDP_FILEEXTENSION;
			m_maxFileSize = LDP_MAXFILESIZE;
			m_maxNumFiles = LDP_MAXNUMFILES;
			m_threshold = 10;
			m_refThreshold = 2;
			m_bDeleteOnCreate = false;
			m_bAppend = LDP_APPEND;
			m_bFormatTimes = LDP_TIMEFORMAT.equals(LPV_TIMEFORMAT);
			m_smallHeader = false;
		}
	}

	/** used by reflectors to note that their server has died.  Will blank
	 * 		our reference to the old reflector. */
	public void serverBroken()
	{
		// After this, entries are written locally only until a new logger is built.
		m_reflector = null;
		log(new LogEntry("LoggerState",1,"Server connection broken"));
	}


	/** shuts down the Logger and waits for the logger thread to finish. */
	public synchronized void shutdown()
	{
		if(m_lls!=null) {
			long myClientID = m_lls.getClientID();
			String myIP = m_lls.getLocalHostIP();
			log(new LogEntry("Logger",1,"Logger shutdown",myClientID,myIP));
		} else
			log(new LogEntry("Logger",1,"Logger shutdown",-1,"localhost"));
		// The tag-1 entry is the stop marker for run(). wait() releases this monitor so run() can
		// take it to notify once the file is closed.
		log(new LogEntry(LogEntry.STOP_TAG));	// send in shutdown request
		try {
			wait();				// wait for thread to complete
		} catch(InterruptedException exc) {
		}
	}

	/**
	 * Returns the name of the Logger.  <P>
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * Returns the timestamp of the last time updated.  The timestamp is in
	 * milliseconds since the 1970 epoch, the value returned by
	 * System.currentTimeMillis()
	 */
	public long getUpdateTimestamp()
	{
		return m_updateTimestamp;
	}


	/** Applies a new set of properties, as loaded from a LoggerDB. */
	public void reloadProperties(LoggerDB pdb)
	{
		// just set these, files automatically adapt when they roll over
		m_maxFileSize = pdb.getInteger(m_propertyKey,LP_MAXFILESIZE,LDP_MAXFILESIZE);
		m_maxNumFiles = pdb.getInteger(m_propertyKey,LP_MAXNUMFILES,LDP_MAXNUMFILES);

		// set these immediate, no need to delay
		m_threshold = pdb.getInteger(m_propertyKey,LP_THRESHOLD,10);
		m_refThreshold = pdb.getInteger(m_propertyKey,LP_REFTHRESHOLD,2);
		m_updateTimestamp = System.currentTimeMillis();
	}

	/**
	 * Queues an entry to be written by the logger thread.  <P>
	 */
	public synchronized void log(LogEntry l)
	{
		if(m_queue!=null)
			m_queue.postObject(l);		// send into queue
	}


	public void run()
	{
		int numRoll;						// counter for rollovers
		String outputFilename;				// the current output file
		boolean running;

		numRoll = 0;
		outputFilename = initializeFiles();	// builds next file in sequence

		running = true;
		while(running) {
			LogEntry l = (LogEntry)m_queue.waitForObject();

			// Tag 1 ends the loop. Nulling m_queue makes later log() calls drop their entries.
			if(l.getTag()==LogEntry.STOP_TAG) {
				running = false;
				m_queue = null;
				// no need to write files, we only happen at logger shutdown
			} else {
				// write to m_out
				if(m_out!=null)
					m_fileSize += writeEntry(m_out,l);
				// write to reflector
				if(m_reflector!=null && l.getSeverity()<m_refThreshold) {
					try {
						m_reflector.log(l);
					} catch(RemoteException exc) {
						// reflector should notify logger when reflector is down
					}
				}
				// deal with highwater mark
				if(m_fileSize>=m_maxFileSize) {
					// numRoll counts every time the file fills. Under RollOver it only matters for
					// the StopCollecting test.
					numRoll += 1;	// yes, we have another roll over
					// Under RollOver, files roll indefinitely. Otherwise the file rolls until
					// numRoll reaches m_maxNumFiles. For example, with max 3, the first two fills
					// roll and the third closes the file.
					if(m_actionWhenFull.equals(LDP_ROLLOVER)
						|| numRoll<m_maxNumFiles) {
						m_out.close();
						shiftFiles(outputFilename);
						// A rolled file is always opened without append, so it starts empty and
						// m_fileSize is reset to match.
						createOutputFile(m_directory,outputFilename,false);
						m_fileSize = 0;
					}
					else {
						m_out.close();
						// With m_out null, nothing more is written to file, although entries are
						// still reflected.
						m_out = null;
						m_fileSize = 0;
					}

				}
			}

		}
		// The file is closed before notifying, so shutdown() returns only after the last entry is
		// flushed.
		if(m_out!=null)
			m_out.close();		// finished, close file
		synchronized(this) {
			this.notifyAll();
		}
	}

	/**
	 * Sets the timestamp for the log.   The timestamp is in
	 * milliseconds since the 1970 epoch, the value returned by
	 * System.currentTimeMillis()
	 */
	 public void setUpdateTimestamp(long timestamp)
	 {
		m_updateTimestamp = timestamp;
	 }

	/**
	 * Returns the threshold.
	 */
	public int getThreshold()
	{
		return m_threshold;
	}

	/**
	 * Returns the reflection threshold.
	 */
	public int getReflectionThreshold()
	{
		return m_refThreshold;
	}

	/**
	 * Returns the maximum number of files that will be kept.
	 */
	public int getMaximumNumberOfFiles()
	{
		return m_maxNumFiles;
	}


	/** saves the values into the file */
	private synchronized void saveFile()
	{
		// A logger built from a LoggerDB alone has no parent service and saves into that db.
		LoggerDB pdb = m_lls!=null ? m_lls.getLoggerPDB() : m_pdb;

		pdb.setInteger(m_propertyKey,LP_THRESHOLD,m_threshold);
		pdb.setInteger(m_propertyKey,LP_REFTHRESHOLD,m_refThreshold);
		pdb.setInteger(m_propertyKey,LP_MAXNUMFILES,m_maxNumFiles);

		try {
			// A failed store is ignored, and the new values stay in memory only.
			pdb.store(true);
		} catch(IOException exc) {
		}
	}


	/**
	 * Sets the threshold.
	 */
	public synchronized void setThreshold(int newval, boolean persist)
	{
		m_threshold = newval;
		// Always a new stamp, even within the millisecond of the last one, so tracers see it
		setUpdateTimestamp(Math.max(System.currentTimeMillis(),m_updateTimestamp+1));
		if(persist)
			saveFile();
	}


	/**
	 * Sets the reflector threshold.
	 */
	public synchronized void setReflectionThreshold(int newval, boolean persist)
	{
		m_refThreshold = newval;
		if(persist)
			saveFile();
	}


	/**
	 * Sets the maximum number of files.
	 */
	public synchronized void setMaximumNumberOfFiles(int newval, boolean persist)
	{
		m_maxNumFiles = newval;
		if(persist)
			saveFile();
	}

	/**
		Returns the current filename for this logger
	*/
	public String getFilename()
	{
		// Returns the plain, unnumbered name without the directory.
		return makeOutputFileName();
	}


	/** Returns the property key from which this logger is built. */
	public String getPropertyKey()
	{
		return m_propertyKey;
	}

	// for debugging
	public String toString()
	{
		return "Logger: " + m_name +
					"\n\tBaseFileName  :\t" + m_baseFilename +
					"\n\tFileExtension :\t" + m_fileExtension +
					"\n\tDirectory     :\t" + m_directory +
					"\n\tMaxNumFiles   :\t" + m_maxNumFiles +
					"\n\tMaxFileSize   :\t" + m_maxFileSize +

					"\n\tThreshold     :\t" + m_threshold +
					"\n\tReflection    :\t" + m_refThreshold +

					"\n\tActionWhenFull:\t" + m_actionWhenFull +
					"\n\tDeleteOnCreate:\t" + m_bDeleteOnCreate +

					"\n\tPropertyKey:\t" + m_propertyKey +

					"\n\tAppend:\t" + m_bAppend +
					"\n\tFileEncoding:\t" + ((m_fileEncoding==null)?(System.getProperty("file.encoding")):(m_fileEncoding))
					;
	}


	private String m_actionWhenFull;	// what to do when the maximum size is reached
	private String m_directory;			// the directory where we put our files
	private String m_baseFilename;		// base name of each file
	private String m_fileExtension;		// extension of each file
	private String m_fileEncoding;		// the encoding for writing with
	private int m_maxFileSize;			// where we do something on m_fileSize
	private int m_maxNumFiles;			// max number of files allowed if rolling over

	private int m_threshold;		// logging level threshold
	private int m_refThreshold;		// for reflector

	private boolean m_bDeleteOnCreate;
	private boolean m_bAppend;
	private boolean m_bFormatTimes;
	private boolean m_smallHeader;

	private SimpleDateFormat m_formatter;
	private Date m_dateBuffer;


	// logger property names and defaults
	public static final String LP_ACTIONWHENFULL = "ActionWhenFull";
	public static final String LDP_ROLLOVER = "RollOver";
	public static final String LDP_STOPCOLLECTING = "StopCollecting";

	public static final String LP_DIRECTORY = "Directory";
	public static final String LDP_DIRECTORY = "."; // current directory
	public static final String LP_BASEFILENAME = "BaseFileName";
	public static final String LP_FILEEXTENSION = "FileExtension";
	public static final String LDP_FILEEXTENSION = "slg";
	public static final String LP_FILEENCODING = "FileEncoding";

	public static final String LP_MAXFILESIZE = "MaxFileSize";
	public static final int LDP_MAXFILESIZE = 2000000; // 2 megabytes

	public static final String LP_MAXNUMFILES = "MaxNumFiles";
	public static final int LDP_MAXNUMFILES = 3;

	public static final String LP_THRESHOLD = "Threshold";
	public static final String LP_REFTHRESHOLD = "ReflectionThreshold";
	public static final int LDP_REFTHRESHOLD = 0;

	public static final String LP_DELETEONCREATE = "DeleteOnCreate";
	public static final String LP_APPEND = "Append";
	public static final boolean LDP_APPEND = false;

	public static final String LP_TIMEFORMAT = "TimeFormat";
	public static final String LDP_TIMEFORMAT = "Native";
	public static final String LPV_TIMEFORMAT = "HumanReadable";

	public static final String LP_FORMATSTRING = "FormatString";
	public static final String LDP_FORMATSTRING = "yyyy.MM.dd 'at' HH:mm:ss.SSS";

	public static final String LP_SMALLHEADER = "SmallHeader";



	/**
	 * Only the full header uses this marker. Small-header lines carry no marker.
	 */
	private static final String ENTRYTAG = "$#$==> ";	// marks the start of each entry

	/**
	 * Start values let the first number found replace both bounds. If m_high stays -1, no numbered
	 * files exist and numbering starts at 0.
	 */
	private static final int MAXFILENUMBER = 999999;
	private static final int MINFILENUMBER = -1;

	private static long s_maxID = 0;				// for generating unique names

	/** A filter class used when initializing */
	private class LogFileFilter implements FilenameFilter
	{
		private String m_base;
		private String m_ext;

		/* lowest and hightest numbers found */
		private int m_low;
		private int m_high;

		public LogFileFilter()
		{
			// Files match on base name plus logger name, e.g. "Trace" + "Net" gives "TraceNet".
			m_base = m_baseFilename+m_name;
			m_ext = "."+m_fileExtension;
			m_low = MAXFILENUMBER;
			m_high = MINFILENUMBER;
		}

		/** Returns the next file number to use */
		public int getFileCounter(boolean init)
		{
			if(init)
				return 0;		// when deleting on create, all are deleted, so number of 0
			return m_high+1;
		}

		/** returns true if this file belongs in the log file series */
		public boolean accept(File f,String n)
		{
			if(!n.startsWith(m_base) || !n.endsWith(m_ext))
				return false;

			// filter based on the numbers of the files, skipping the base file
			int v = getFileNumber(n);
			// The plain current file has no "_n" number and is left out of the series.
			if(v<0)
				return false;

			if(v>m_high) m_high = v;
			if(v<m_low) m_low = v;
			return true;
		}

		/** on initialization, resolves this file if we delete on create
		 *      or there are too many files.  It is possible that rolling over
	     *		will cause multiple files to go away each startup, depending
	     *		on how many get created. */
		public void resolve(boolean init,int max,File dir,String n)
		{
			int v = getFileNumber(n);
			if(v<0)
				return;
			// On delete-on-create every numbered file goes. Otherwise only the newest max-1
			// survive. For example, with high 10 and max 3, files numbered 8 and below are
			// deleted, 9 and 10 are kept, and the plain file makes three.
			if(init || v<=m_high-max+1) {
				File f = new File(dir,n);
				f.delete();
			}
		}

		/** returns the 000 from log_baseName_000.ext, or -1 if there is none */
		private int getFileNumber(String n)
		{
			// The number is the text between the '_' that follows the base name and the
			// extension, whatever the base name holds. Non-numeric text gives -1.
			int start = m_base.length();
			if(n.startsWith("_",start)) {
				int stop = n.length()-m_ext.length();
				if(stop>start) {
					String ns = n.substring(start+1,stop);
					int v = -1;
					try {
						v = Integer.parseInt(ns);
					} catch(NumberFormatException exc) {
						v = -1;
					}
					return v;
				}
			}
			return -1;
		}



	}




	/* initializes the logger for use, deleting existing log files with
	 * 		matching base names or shifting other log files over.  returns
	 * 		filename of the newly created log file.
	 */
	private String initializeFiles()
	{
		// make sure the directory is there
		File dir = new File(m_directory);
		if(!dir.exists())
			dir.mkdirs();

		// run a filter for the matching name protions
		LogFileFilter f = new LogFileFilter();
		String[] list = dir.list(f);
		// null when the directory could not be made: there is nothing to resolve, and the file
		// cannot be opened either
		for(int i=0; list!=null && i<list.length; i++) {
			f.resolve(m_bDeleteOnCreate,m_maxNumFiles,dir,list[i]);
		}
		// The next number is 0 after deleting everything, else one above the highest found.
		m_fileCount = f.getFileCounter(m_bDeleteOnCreate);

		// build the output filename, move any files with same base name currently in place
		String outputFilename = makeOutputFileName();
		// When neither deleting nor appending, the existing plain file is moved to the next
		// numbered name before a fresh one is opened.
		if((!m_bDeleteOnCreate)&&(!m_bAppend))
			shiftFiles(outputFilename);
		createOutputFile(m_directory, outputFilename,m_bAppend);
		// The size starts at the existing length, so an appended file rolls at the same total
		// size.
		m_fileSize = new File(m_directory,outputFilename).length();
		return outputFilename;
	}


	/** Opens the output file with the given name, appending if requested */
	private void createOutputFile(String dir, String fn, boolean mAppend)
	{
		String fullPathName = dir+File.separatorChar+fn;
		try {
			// The PrintWriter is auto-flushing, so each println reaches the stream immediately. If
			// opening fails, the error is printed and m_out is not replaced.
			FileOutputStream os = new FileOutputStream(fullPathName,mAppend);
			if(m_fileEncoding==null)
				m_out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os)),true);
			else
				m_out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os,m_fileEncoding)),true);
		} catch(IOException exc) {
			System.err.println("Unable to create Logger file: "+fullPathName);
 			return;
		}
	}

	/** shifts any matching files to make room for the one we want to create. */
	private void shiftFiles(String oldName)
	{
		// move files
		String newName = makeNumberedFileName(m_fileCount);
		File oldFile = new File(m_directory,oldName);
		File newFile = new File(m_directory,newName);
		if(oldFile.exists())
			oldFile.renameTo(newFile);
		// delete too old file
		if(m_fileCount-m_maxNumFiles>=0) {
			String etlName = makeNumberedFileName(m_fileCount-m_maxNumFiles);
			File etlFile = new File(m_directory,etlName);
			if(etlFile.exists())
				etlFile.delete();
		}
		m_fileCount += 1;
	}

	/** makes the plain name, without the number, for the current file */
	private String makeOutputFileName()
	{
		return m_baseFilename+m_name+"."+m_fileExtension;
	}

	/** makes the numbered name for the current file */
	private String makeNumberedFileName(int n)
	{
		return m_baseFilename+m_name+"_"+n+"."+m_fileExtension;
	}


	/** makes the output for an entry, usually multiple lines, and returns
	 *   	the number of bytes added */
	private long writeEntry(PrintWriter my_out, LogEntry le)
	{
		String currStamp;
		String entryStamp;
		long n = System.currentTimeMillis();
		long m = le.getTimestamp();
		if(m_bFormatTimes) {
			// The Date and the formatter are reused without locking. This holds because writeEntry
			// runs only on the logger thread.
			if(m_dateBuffer==null)
				m_dateBuffer = new Date();
			m_dateBuffer.setTime(n);
			currStamp = m_formatter.format(m_dateBuffer);

			m_dateBuffer.setTime(m);
			entryStamp = m_formatter.format(m_dateBuffer);
		} else {
			currStamp = "" + n;
			entryStamp = "" + m;
		}

		if(m_smallHeader) {
			String str = entryStamp+"\t "+le.getContent();
			my_out.println(str);

			// The size counts characters plus 2 per line separator. It is an estimate, not a byte
			// count in the file's encoding.
			return str.length()+2;
		} else {
			String part1 = ENTRYTAG + le.getSeverity()+"\t"+entryStamp+"\t"+currStamp+"\t"+
										le.getClientID()+"\t"+le.getClientIP()+"\t"+le.getCategory();
			String part2 = "\t" + le.getContent();
			my_out.println(part1);
			my_out.println(part2);

			// Two printed lines, so 2 separators of 2 each are added.
			return part1.length()+part2.length()+4;
		}
	}

	private void deleteFiles()
	{
	}


}
