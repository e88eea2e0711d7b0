package com.hp.jcore.util;

/**
 * In multithread environnement, a <code>Mutex</code> object can be used
 * in order to synchronize access to a shared resource. A typical use
 * of mutex is to protect a zone of code which needs to be
 * executed serialy (when it is executed by one thread,  other calls by
 * other threads will be blocked until the first call is finished.
 *
 * Usage:<p>
 * <code>
 * Mutex m = new Mutex(false);<br>
 * ...<br>
 *
 * int result = m.waitForSignal();<br>
 *
 * // Do what is needs to be done.<br>
 * ...<br>
 *
 * m.releaseMutex()<br>
 * ...<br>
 * </code><p>
 */
public class Mutex extends BaseMutex implements Blockable {

  /**
   * Creates a <code>Mutex</code> instance.<p>
   *
   * In most cases <code>Mutex</code> instances should be created as
   * un-owned. However, we may choose to instantiate a mutex which is
   * already owned by the creating thread.
   *
   * @param owned  if true, the creating thread will be the first to own
   *               the resource.
   */
  public Mutex(boolean owned) {
    super(false, !owned);   // Cannot be auto-reset (handeld here)

    if (owned) {
      count = 1;
      thrd = Thread.currentThread();
    } else {
      count = 0;
      thrd = null;
    }
  }

  /**
   * Implements waitForSignal with indefinite timeout.<p>
   *
   * See the <code>waitForSignal</code> description the
   * <code>Blockable</code> interface for details.
   *
   * @return an integer value identifying the state
   * of the mutex upon return.
   */
  public int waitForSignal() {
    // Long.MAX_VALUE serves as the indefinite timeout.
    return waitForSignal(Long.MAX_VALUE);
  }

  /**
   * Implements waitForSignal the <code>Blockable</code> interface.<p>
   *
   * See the <code>waitForSignal</code> description the
   * <code>Blockable</code> interface for details.
   *
   * @param timeout (in milliseconds) specifies how long the thread
   *        is prepared to wait before it returns.
   * @return an integer value identifying the state
   * of the mutex upon return.
   */
  synchronized public int waitForSignal(long timeout) {
    // A free mutex becomes owned before the base wait is entered, so count and owner are set
    // before this thread waits.
    if (count == 0) {
      count = 1;
      thrd = Thread.currentThread();
      return super.waitForSignal(timeout);
    } else if (thrd == Thread.currentThread()) {
      // recursive acquisition by the owner
      ++count;
      // A nested acquisition by the owner does not touch the base state. Each acquisition needs
      // its own releaseMutex.
      return 0;
    } else {
      int res = super.waitForSignal(timeout);

      // Only a result of 0 gives ownership. Any other result leaves count and owner unchanged.
      if (res == 0) {
        count = 1;
        thrd = Thread.currentThread();
      }

      return res;
    }
  }

  /**
   * Udpdates the mutex count when the caller is releasing one of the
   * counts is has previously acquired. If it has no more acquired
   * count, the mutex is released, and the next waiting thread
   * in the queue may proceed.<p>
   *
   * Always return 0 when releasing a previously acquired
   * mutex. Return 2 if the calling thread is not the one
   * that is supposed to release the mutex, or if no thread
   * owns the mutex.
   *
   * @return 0 for success or 2 if the caller is not authorized to
   * release the mutex.
   */
  synchronized public int releaseMutex() {
    // Callers that are not the owner, and calls on an unowned mutex, change nothing.
    if (thrd == null || thrd != Thread.currentThread()) {
      return 2;
    }

    --count;
    // Only the last release frees the mutex. After two acquisitions and one release, the thread
    // still owns it.
    if (count == 0) {
      thrd = null;
      super.signal();
    }

    return 0;
  }

//!**********************************************************************
// Miscelaneous private stuff
//!**********************************************************************

  private int count;  // Recursive count of waitForSignal
  private Thread thrd;  // Thread to have waited on this
}
