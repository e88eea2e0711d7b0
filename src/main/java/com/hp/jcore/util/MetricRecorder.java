/*
 * Times named operations and keeps, per name, the count, total, average, lowest and highest
 * duration in milliseconds. startTimer hands out a unique key, and stopTimer folds the elapsed
 * time for that key into the per-name statistics. saveData builds one sorted text line per name
 * and writes the lines to the file when a file name is set. When a category is set, saveData also
 * keeps them for timerFired, which posts them once as an SEvent through the LocalEventServer. All
 * statistics maps share the same name keys, which stopTimer fills together.
 */
package com.hp.jcore.util;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class MetricRecorder implements TimerListener {
        /**
         * Sequence number appended to every key; it is incremented only inside the synchronized
         * startTimer.
         */
        int gid = 0;

	private HashMap lowMarker = new HashMap();
	private HashMap highMarker = new HashMap();
	private HashMap average = new HashMap();
	private HashMap total = new HashMap();
	private HashMap count = new HashMap();
	/**
	 * Maps each open timer key back to the name passed to startTimer.
	 */
	private HashMap instanceToClass = new HashMap();

	private HashMap startTimes = new HashMap();

	private String fileName = null;
	private LocalEventServer les = null;
	String cat = null;
	long id = 0;
	MultiTimer mt = null;
	/**
	 * Latest snapshot waiting to be posted; null when nothing is pending.
	 */
	Object outbound = null;

	long time = 10000;

	public MetricRecorder(String aFileName, String category, long identificationCode,LocalEventServer les,long time) {
		this(aFileName);
		this.cat = category;
		this.id = identificationCode;
		this.les = les;
		this.time = time;
		/* Setup the Multi Timer to fire Message events at specified rate */
		mt = new MultiTimer(time,this,"JCore.frameworkTimer");
	}

	public MetricRecorder(String aFileName) {
		fileName = aFileName;
	}

	public synchronized Object startTimer(String instance) {
		// Each start gets its own key, for example "parse:0", then "parse:1", so overlapping
		// timings of one name are measured apart.
		String key = instance+":"+gid++;
		Date aDate = new Date(System.currentTimeMillis());
		startTimes.put(key,aDate);
		instanceToClass.put(key,instance);
		return key;
	}

	public synchronized void stopTimer(Object key) {
		Date endTime = new Date(System.currentTimeMillis());
		// Removing the start entry means a key can be stopped once; a second stop finds no start
		// time and takes the null-key branch.
		Date startTime = (Date)startTimes.remove(key);

		if ((endTime != null) && (startTime != null)) {
			long diffMillis = endTime.getTime() - startTime.getTime();

			String aClass = (String)instanceToClass.remove(key);
			if (aClass == null) {
				System.err.println("Tried to stop a Metric Recorder that doesn't exist!");
			}
			Long high = (Long)highMarker.get(aClass);
			if (high == null) {
				// Starting from Long.MIN_VALUE makes the first duration always become the high
				// mark; the low mark uses Long.MAX_VALUE the same way.
				high = new Long(Long.MIN_VALUE);
			}
			if (diffMillis > high.longValue() ) {
				highMarker.put(aClass,new Long(diffMillis));
			}
			Long low = (Long)lowMarker.get(aClass);
			if (low == null) {
				low = new Long(Long.MAX_VALUE);
			}
			if (diffMillis < low.longValue() ) {
				lowMarker.put(aClass,new Long(diffMillis));
			}
			Long numInvocationsLong = (Long)count.get(aClass);
			if (numInvocationsLong == null) {
				numInvocationsLong = new Long(0L);
			}
			numInvocationsLong = new Long(numInvocationsLong.longValue()+1);
			count.put(aClass,numInvocationsLong);

			Long totLong = (Long)total.get(aClass);
			if (totLong == null) {
				totLong = new Long(0L);
			}
			totLong = new Long(totLong.longValue()+diffMillis);
			total.put(aClass,totLong);

			// Integer division truncates: a total of 25 ms over 2 calls stores an average of 12.
			long avg = totLong.longValue()/numInvocationsLong.longValue();
			average.put(aClass,new Long(avg));

		} else {
			System.err.println("MetricRecorder got a null key!");
		}
	}

	public String getAverage(String clazz) {
		Long i = (Long)average.get(clazz);
		return makePrettyString(i,"ms");
	}

	public String getHigh(String clazz) {
		Long i = (Long)highMarker.get(clazz);
		return makePrettyString(i,"ms");
	}

	public String getLow( String clazz) {
		Long i = (Long)lowMarker.get(clazz);
		return makePrettyString(i,"ms");
	}

	public String getCount( String clazz) {
		Long i = (Long)(count.get(clazz));
		return makePrettyString(i);
	}

	public String getTotal( String clazz) {
		Long i = (Long)(total.get(clazz));
		return makePrettyString(i,"ms");
	}

	/**
	 * Groups digits in threes from the right: 1234567 gives "1,234,567", and 999 stays "999".
	 */
	private String makePrettyString(long realNum) {
		String numString = " "+realNum;
		StringBuffer numStringB = new StringBuffer(numString.trim());
		StringBuffer retStringB = new StringBuffer();

		while (numStringB.length() > 0) {
			if (numStringB.length() > 3) {
				int off = numStringB.length() - 3;
				retStringB.insert(0,(","+numStringB.substring(off,numStringB.length())));
				numStringB.delete(off, numStringB.length());

			} else {
				retStringB.insert(0,numStringB);
				numStringB.delete(0,numStringB.length());
			}
		}
		return (retStringB.toString());
	}

	
	private String makePrettyString(Long realNumObj) {
		return makePrettyString(realNumObj.longValue());
	}

	private String makePrettyString(Long realNumObj, String suffix) {
		String ret = makePrettyString(realNumObj.longValue());
		return (ret+suffix);
	}

	private synchronized TreeSet makeData() {
		// Get the class names
		Iterator classIt = this.average.keySet().iterator();
		// The TreeSet sorts the lines as strings, and each line starts with its name, so the
		// output is ordered by name.
		TreeSet classes = new TreeSet();

		while(classIt.hasNext()) {
			String clName = (String)classIt.next();
			String count = getCount(clName);
			String average = getAverage(clName);
			String lowest = getLow(clName);
			String high = getHigh(clName);
			String data = clName
				+":\t C: "+count
				+"\tA: "+average
				+"\tL: "+lowest
				+"\tH: "+high;
			classes.add(data);
		}
		return (classes);
	}

	public synchronized void saveEventData(TreeSet outboundData) {
		outbound = outboundData;
	}

	public synchronized void writeData(TreeSet classes) { 

		try {
			// A FileWriter opened without append replaces the file, so each save holds only the
			// current statistics.
			FileWriter outFile = new FileWriter(fileName);
			PrintWriter out = new PrintWriter(outFile);

			Iterator classesIt = classes.iterator();
			while (classesIt.hasNext()) {
				out.println(classesIt.next());
			}

			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveData() { 
		TreeSet data = makeData();
		if (fileName != null) {
			writeData(data);
		}
		if (cat  != null) {
			// An unsent snapshot is replaced, so the timer posts only the most recent one.
			saveEventData(data);
		}
	}

	public synchronized void timerFired(EventObject ev) {
		if (outbound != null) {
			SEvent evt = new SEvent(this.cat,this.id,outbound);
			les.postServerEvent(evt);
			// Clearing after posting means each snapshot is sent once; later ticks post nothing
			// until saveData runs again.
			outbound = null;	
		}
	}
}
