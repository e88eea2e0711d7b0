package com.hp.jcore.framework;

/**
 * Asked before a framework shuts down.
 */
public interface TerminateListener
{
    /**
     * @param modeCode 0 to terminate, 1 to restart
     * @return false to stop the shutdown
     */
    public boolean terminateRequested(int modeCode);
}
