package com.hp.jcore.util;

import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The MultiTimer class fires  callback events at time intervals
 * specified by the programmer.<p>
 *
 * Instances of the MultiTimer class implement a callback mechanism that
 * will cause a user-specified object to be notified at a predefined
 * interval.  The user specifies the timeout interval and the user object
 * implements the TimerListener interface in order to receive callback
 * events.
 *
 * <p> Each scheduler runs its timers on a single daemon thread.  The time
 * it takes to execute a callback delays the other timers of the same
 * scheduler.
 *
 * <p> A default scheduler will be used when calling one of the
 * constructor that takes as parameters only the timeout interval and
 * the TimerListener object.  When using the other constructor,
 * a user needs to provide a unique name that will be used to reference
 * a particular scheduler.  If that scheduler has not been created
 * earlier, it will be created at that time.  If it has been created
 * earlier, the MultiTimer instance will be added to this scheduler.
 * The user is responsible for choosing the unique scheduler name.
 * This mechanism allows the user to isolate the timing interruptions
 * of MultiTimer by grouping them under different schedulers.
 * <p>
 */
public class MultiTimer {

  /**
   * Instanciates a timer with the default scheduler. This constructor is
   * expected to be the most frequent used.<p>
   *
   * The timer expires and calls the <code>timerFired</code> method on
   * the <code>TimerListener</code> object once after the timeout period
   * expires. The timer remains active thereafter. Call the <code>stop</code>
   * method to stop the timer.
   *
   * @param timeout     Timeout interval in milliseconds.
   * @param listener    Object to receive the callback event.
   */
  public MultiTimer(long timeout, TimerListener listener) {
    m_timeout = timeout;
    m_listener = listener;
    // The fire time is absolute. For example, created at 1000 with a timeout of 500, the timer
    // first fires at 1500.
    m_fireTime = System.currentTimeMillis() + m_timeout;

    // Schedule the new timer
    s_scheduler.scheduleNewTimer(this);
  }

  /**
   * Instanciates a timer with a named scheduler. This constructor is
   * used if the user wants to specify a name for the scheduler.<p>
   *
   * The timer expires and calls the <code>timerFired</code> method on
   * the <code>TimerListener</code> object once after the timeout period
   * expires. The timer remains active thereafter. Call the <code>stop</code>
   * method to stop the timer.
   *
   * @param timeout     Timeout interval in milliseconds.
   * @param listener    Object to receive the callback event.
   * @param schedulerName The scheduler's name.
   */
  public MultiTimer(long timeout, TimerListener listener, String schedulerName) {
    m_timeout = timeout;
    m_listener = listener;
    m_fireTime = System.currentTimeMillis() + m_timeout;
    // An unknown name gets a new scheduler with its own daemon thread. Later timers that use the
    // same name share that thread.
    Scheduler sch;
    synchronized (s_schedulersTable) {    // one scheduler a name, however many timers start at once
      sch = (Scheduler) s_schedulersTable.get(schedulerName);
      if (sch == null) {
        sch = new Scheduler(schedulerName);
        s_schedulersTable.put(schedulerName, sch);
      }
    }

    // Schedule the new timer
    sch.scheduleNewTimer(this);
  }

  /**
   * Destroy a scheduler. Normally it is more of an internal detail to the
   * package, than an exposed functionnality of the package. It can be use
   * in upper layers (by relatively brave people).
   * @param schedulerName   The scheduler it's name.
   */
  public static void destroyNamedScheduler(String schedulerName) {
    Scheduler sch = (Scheduler) s_schedulersTable.get(schedulerName);
    if (sch != null) {
      // Stopping wakes the scheduler thread so that it leaves its loop. Timers still queued on it
      // never fire again.
      sch.stop();
      s_schedulersTable.remove(schedulerName);
    }
  }

  /**
   * Stop the timer from the callback method. Use this method to stop
   * the timer.
   */
  synchronized public void stop() {
    // Only the flag changes here. The scheduler drops the timer from its queue on its next pass
    // over it.
    m_bStopThisTimer = true;
    m_listener = null;
  }

  /**
   * Helper method
   * @return the stopped state.
   */
  private volatile boolean m_bStopThisTimer = false;
  public boolean isStopped() {
    return m_bStopThisTimer;
  }

  /**
   * Fires the timer. Do not call this method, it is used internaly by
   * the package.
   */
  synchronized protected void fire() {
    // Both this method and stop are synchronized, so a stop that has returned prevents later
    // callbacks. Exceptions and Errors are caught so the shared scheduler thread survives a
    // failing listener.
    if (m_bStopThisTimer == false) {
      try {
        m_listener.timerFired(new EventObject(this));
      } catch (Exception e) {
        e.printStackTrace();
      }
      catch (Error e) {
        e.printStackTrace();
      }
      // The next fire time counts from the end of the callback, so intervals stretch by the
      // callback's duration. With a timeout of 500 and a callback ending at 2100, the next fire is
      // at 2600.
      m_fireTime = System.currentTimeMillis() + m_timeout;
    }
  }

  /**
   * Return the next schedule time. We really use this method in order
   * to order absolute fire time internaly.
   * @return The scheduled time (as used by System.currentTimeMillis).
   */
  public long getScheduledTime() {
    // The scheduler keeps its queue in ascending order of this value.
    return m_fireTime;
  }

  /**
   * Returns a readable string representation of the MultiTimer instance.
   * @return
   */
  public String toString() {
    return "MultiTimer instance {m_listener=" +
            (m_listener == null ? null : m_listener.getClass().getName()) + ", " +
            "m_bStopThisTimer=" + m_bStopThisTimer + ", " +
            "m_timeout=" + m_timeout + ", " +
            "m_fireTime=" + m_fireTime + "} ";
  }

  public static String dump() {
    return "MultiTimer { Default scheduler: " + s_scheduler.toString() +
            " Named schedulers: " + s_schedulersTable.toString() + "} ";
  }

//!**********************************************************************
// Miscelaneous private stuff
//!**********************************************************************

  private long m_timeout;             // Credit to lifetime
  private TimerListener m_listener;   // Callback object
  private long m_fireTime;

  private static Hashtable s_schedulersTable = new Hashtable();

/**
 * Manage a list of MultiTimer and scheduling through them.
 */
static class Scheduler implements Runnable {

  public Scheduler() {
    this("Default");
  }

  /**
   * The thread starts in the constructor. Being a daemon, it does not keep the JVM alive.
   */
  public Scheduler(String name) {
    m_name = name;
    Thread t = new Thread(this, "JCoreMTScheduler-" + m_name);
    t.setDaemon(true);
    t.start();
  }

  public String toString() {
    return "MultiTimer$Scheduler name=" + m_name + " {" +
    "MultiTimers=" + m_list.toString() + "} ";
  }

  public void scheduleNewTimer(MultiTimer t) {
    insertTimer(t);
  }

  public void stop() {
    m_bStop = true;
    m_sem.signalEvent();
  }

  public void run() {
    MultiTimer t;
    long deltat;
    long now;

    // This is null only when stop came first. The loop below is then skipped because m_bStop is
    // already set.
    t = waitForNext();

    while (m_bStop == false) {
      now = System.currentTimeMillis();
      deltat = t.getScheduledTime() - now;
      if (deltat > 0) {
        // A 0 means a signal from an insert or a stop. The head is read again because a new timer
        // may be due sooner, and m_bStop is checked again by the loop.
        int res = m_sem.waitForSignal(deltat);
        switch (res) {
          case 1:
            // The wait ran out: the timer is due
            fireTimer(t);   // Fire the timer
            t = waitForNext();
            break;
          case 0:
            // either stop or newly inserted in queue
            synchronized (this) {
              if (m_list.size() > 0) {
                t = (MultiTimer) m_list.elementAt(0);
              }
            }
            break;
        }
      } else {
        // Fire the timer now
        fireTimer(t);
        t = waitForNext();
      }
    }
  }

  //************ Private Methods ************

  public MultiTimer waitForNext() {
    int res;
    MultiTimer t = null;

    // Lock context with the queue of timers
    while (t == null) {
      // Only a stop makes this method return null. Otherwise it keeps waiting until the queue has
      // a head.
      do {
        res = m_sem.waitForSignal();
        if (m_bStop == true) {
          return null;
        }
      } while (res == 3);   // wait again when the wait was interrupted

      synchronized (this) {
        if (m_list.size() > 0) {
          t = (MultiTimer) m_list.elementAt(0);
        }
      }
    }

    return t;
  }

  /**
   * A fired timer is removed and reinserted at its new position. A stopped timer is dropped
   * instead.
   */
  private void fireTimer(MultiTimer t) {
    // Call the timer's callback
    if (t.isStopped() == false) {
      t.fire();
    }

    // Lock context, remove from list
    synchronized (this) {
      m_list.removeElement(t);

      if (t.isStopped() == false) {
        insertTimer(t);
      } else if (m_list.size() > 0) {
        // With nothing reinserted, there is no signal from insertTimer. This one lets waitForNext
        // pick up the remaining head.
        m_sem.signalEvent();
      }
    }
  }

  /**
   * The queue stays sorted by scheduled time. On equal times the strict "<" places the new timer
   * after the existing ones, so ties fire in insertion order.
   */
  private synchronized void insertTimer(MultiTimer t) {
    long listedTime;
    long time = t.getScheduledTime();
    int size = m_list.size();

    boolean bInserted = false;
    for (int i = 0; bInserted == false && i < size; i++) {
      listedTime = ((MultiTimer) m_list.elementAt(i)).getScheduledTime();
      if (time < listedTime) {
        m_list.insertElementAt(t, i);
        bInserted = true;
      }
    }
    if (bInserted == false) {
      m_list.addElement(t);
    }

    // This wakes the run loop so that it can recheck the head.
    m_sem.signalEvent();
  }

  private volatile boolean m_bStop = false;
  private MtxEvent m_sem = new MtxEvent(false, false);
  private Vector m_list = new Vector(10, 5);
  private String m_name;

}   // MultiTimer$Scheduler

  /**
   * Default scheduler
   */
  private static Scheduler s_scheduler = new Scheduler();

}   // MultiTimer
