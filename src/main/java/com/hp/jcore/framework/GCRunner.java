/*
 * Runs garbage collection on a background daemon thread each time a request is posted. The
 * constructor starts the thread, which waits on the queue. A posted object's monitor is entered
 * before collecting, so the collection waits until that monitor is free. stop sets the flag and
 * posts null to wake the loop.
 */
package com.hp.jcore.framework;

import com.hp.jcore.util.ObjectQueue;

public class GCRunner
	implements Runnable
{
//////////////////////////////////////////////////////////////////////////////
// private data members
//////////////////////////////////////////////////////////////////////////////

    private ObjectQueue 	    m_queue;
    /**
     * Set by stop; the loop only rechecks it after waitForObject returns.
     */
    private boolean            m_bStop;

/////////////////////////////////////////////////////////////////////////
// public interface
/////////////////////////////////////////////////////////////////////////

//*************************************************************************
	// constructor
	//////////////////////////////////////////////////////////////////////////
    public GCRunner( )
    {
	m_queue = new ObjectQueue( );
	m_bStop = false;
	Thread t;
	t = new Thread( this, "JCoreGCRunner" );
	// Daemon, so this thread does not keep the JVM alive.
	t.setDaemon( true );
	t.start();
    }
//*************************************************************************
	// postGCRequest
	//////////////////////////////////////////////////////////////////////////
    public synchronized void postGCRequest( Object msg )
    {
	m_queue.postObject( msg );
    }
//*************************************************************************
	// stop
	//////////////////////////////////////////////////////////////////////////
    public synchronized void stop()
    {
	m_bStop = true;
	// The null wakes a waiting loop, which still calls System.gc once before seeing m_bStop and
	// exiting.
	m_queue.postObject( null );
    }
//*************************************************************************
	// run
	// waits for posted requests and runs the garbage collector for each
	//////////////////////////////////////////////////////////////////////////
    public void run()
    {
	Object o;
	while( ! m_bStop )
	{
	    o = m_queue.waitForObject();
	    if( o != null )
	    {
		// waits until the posted object's monitor is free
		synchronized( o )
		{
		    // Entering the block is the wait itself; the body does no real work.
		    System.out.print("");
		}
	    }
	    System.gc();
	}
    }

}
