/*
 * One-shot timer: the constructor starts a daemon thread that sleeps until nMilliSeconds have
 * passed, then calls the listener's timerFired once unless stop came first; reset moves the
 * deadline to a full timeout from now.
 */
package com.hp.jcore.util;

import java.util.EventObject;

public class Timer implements Runnable
{
	private long m_fireTimer;
	private long m_timeout;
	private boolean m_bStop;
	private Thread thrd;
	private TimerListener m_listener;

	
	public Timer(long nMilliSeconds, TimerListener listener)
	{
		m_fireTimer = System.currentTimeMillis() + nMilliSeconds;
		m_timeout = nMilliSeconds;
		m_listener = listener;
		m_bStop = false;

		String threadName;
		synchronized(getClass())
		{
			// The class-wide counter, guarded by the class lock, gives each timer thread a
			// distinct name.
			threadName = "JCoreTimer" + s_threadCount;
			s_threadCount += 1;
		}
		thrd = new Thread(this, threadName);
		thrd.setDaemon(true);
		thrd.start();
	}

	public synchronized void stop()
	{
		m_bStop = true;
		// The interrupt cuts the sleep short so run sees m_bStop and ends without firing.
		thrd.interrupt();
	}

	public synchronized void reset()
	{
		m_fireTimer = System.currentTimeMillis() + m_timeout;
	}

	private synchronized boolean isTriggered()
	{
		return System.currentTimeMillis() >= m_fireTimer;
	}

	private synchronized void checkAndFireTimer()
	{
		// Checked again here because stop can arrive after the wait loop has ended.
		if (!m_bStop)
			m_listener.timerFired(new EventObject(this));
	}

	private synchronized long calculateRemainingTime()
	{
		long timeRemaining = m_fireTimer - System.currentTimeMillis();
		return timeRemaining > 0 ? timeRemaining : 0;
	}
	
	public void run()
	{
		// A reset during the sleep is noticed when the thread wakes at the old deadline:
		// isTriggered is false, so it sleeps the remaining time.
		while(!isTriggered() && !m_bStop)
		{
			try
			{
				Thread.sleep(calculateRemainingTime());
			}
			catch (InterruptedException e)
			{
			}
		}
		
		checkAndFireTimer();
	}
	
	private static long s_threadCount = 0;
}
