/*
 * Serializable record of one log message: category, severity, content, client ID and host, a
 * creation timestamp, and a tag that marks either a normal entry or a stop marker. Every
 * constructor passes through the six-argument one. The shorter forms fill in client ID -1 and host
 * " - " where they are not given.
 */
package com.hp.jcore.logger;

import java.io.Serializable;

public class LogEntry implements Serializable {

	public static final int ENTRY_TAG = 0;
	public static final int STOP_TAG = 1;

	private String m_category;
	private int m_severity;
	private String m_content;
	private long m_timestamp; // Time when entry was created
	private int m_tag;
	private long m_clientID;
	private String m_clientIP;

	public LogEntry(String category, int severity, String content) {
		this(category, severity, content, -1, " - ", ENTRY_TAG);
	}
	
	public LogEntry(String category, int severity, String content, long clientID, String clientIP) {
		this(category, severity, content, clientID, clientIP, ENTRY_TAG);
	}

	/**
	 * The tag argument is ignored. This always builds a STOP_TAG entry with category "Logging",
	 * content "Stop" and severity 0.
	 */
	public LogEntry(int tag) {
		this("Logging", ENTRY_TAG, "Stop", -1, " - ", STOP_TAG);
	}

	public String getCategory() {
		return m_category;
	}

	public int getSeverity() {
		return m_severity;
	}

	public String getContent() {
		return m_content;
	}

	/**
	 * Content is the only field that can change after construction.
	 */
	public void setContent(String content) {
		m_content = content;
	}

	public long getTimestamp() {
		return m_timestamp;
	}

	public int getTag() {
		return m_tag;
	}
	
	public long getClientID() {
		return m_clientID;
	}
	
	public String getClientIP() {
		return m_clientIP;
	}

	public LogEntry(String category, int severity, String content, long clientID, String clientIP, int tag) {

		m_category = category;
		m_severity = severity;
		m_content = content;
		m_clientID = clientID;
		m_clientIP = clientIP;

		// Records construction time in milliseconds since the epoch, not the time the entry is
		// written out.
		m_timestamp = System.currentTimeMillis();

		m_tag = tag;
	}
}
