package com.hp.jcore.eventserver;

/**
 * LocalEventListeners are notified when an event it registered for
 * is posted by the LocalEventServer.  It defines an interface for 
 * receiving said notifications.
 */
abstract public class LocalEventListener
{
	/**
	 * -1 has all 64 bits set, so every positive ID passes the mask.
	 */
	public final static long ALL_IDS_MASK = -1;

	/**
	 * Constructs a new LocalEventListener to listen on all
	 * event IDs.</p>
	 */
	public LocalEventListener()
	{
		this(ALL_IDS_MASK);
	}

	/**
	 * Constructs a new LocalEventListener to listen for the
	 * specified event ID.</p>
	 *
	 * @param eventIDMask   The mask of the ID of the event this listener is interested in.
	 */
	public LocalEventListener(long eventIDMask)
	{
		 m_mask = eventIDMask;
	}

	/**
	 * true if the event should be processed for this LocalEventListener.
	 * 
	 * @return true if the SEvent is to be processed by this LocalEventListener.
	 * @param eventID The id of the event to check for.
	 */
	public boolean maskEvent(long eventID)
	{
		// The result must be positive, not just non-zero. Mask 6 with ID 4 passes. Any ID of 0
		// fails, and a match only on the sign bit is negative and fails.
		return (m_mask & eventID) > 0;
	}

	/**
	 * Returns the ID mask associated with this listener.</p>
	 * 
	 * @return Returns long
	 */
	public long getIDMask()
	{
		return m_mask;
	}

	protected long m_mask;

	/**
	 * Called by LocalEventServer when an event occurs that this
	 * LocalEventListener is registered for.</p>
	 *
	 * @param event  The event that occured.
	 */
	abstract public void processEvent(SEvent event);
}
