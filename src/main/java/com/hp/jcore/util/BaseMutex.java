package com.hp.jcore.util;

public abstract class BaseMutex {

  // Flag indicating whether the mutex is signaled
  private volatile boolean bSignaled = false;

  // flag indicating whether the mutex resets automatically
  private volatile boolean bAuto = true;

  /**
   * Create a Mutex that is either manually or automatically reset.
   * A manually reset mutex behaves like an MS WIN32 Event: to reset the
   * signaled state you must use the reset method.
   */
  public BaseMutex(boolean manual, boolean signaled) {
    bSignaled = signaled;
    bAuto = !manual;
  }

  /**
   *  Wait for the mutex to be signaled or timeout
   *
   *  @param lMilliseconds Maximum number of milliseconds to wait
   *
   *  @return Possible values are the following:
   *
   *          0 - Signaled
   *          1 - Timed Out
   *          2 - Abandoned ...not used
   *          3 - Interrupted
   */
  protected int waitForSignal(long lMilliseconds)
  {
    // Set timeout accordingly
    long now = 0, diff = 0;
    while (!bSignaled) {
      // Wait may return if signalled
      now = System.currentTimeMillis();

      try {
        wait(lMilliseconds);
      } catch(InterruptedException e) { return 3; }

      if(!bSignaled) {
        // And check the signaled flag
        // on signaled return success
        diff = (System.currentTimeMillis()-now);
        // If a timeout occurred return else adjust timeout
        if(lMilliseconds <= diff)
        {
          // timed out return timeout (1)
          return 1;
        }
        else {
          lMilliseconds -= diff;
        }
      }
    }

    // Mutex was signalled
    // If an auto reset then reset the flag
    if(bAuto) this.reset();

    // Return signal event
    return 0;
  }

  /**
   * Signal the mutex
   *
   * The method sets the flag and notifies the waiting threads.
   */
  protected void signal() {
    bSignaled = true;
    if(bAuto) {

      notify();

    }
    else {

      notifyAll();

    }
  }

  /**
   * Reset the mutex
   *
   * Clears the signaled state.
   */
  protected void reset() {
    bSignaled = false;
  }

}
