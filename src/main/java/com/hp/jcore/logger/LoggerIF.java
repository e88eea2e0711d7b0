package com.hp.jcore.logger;

/**
 * Something that takes log entries.
 */
public interface LoggerIF
{
    public void log(LogEntry l);
}
