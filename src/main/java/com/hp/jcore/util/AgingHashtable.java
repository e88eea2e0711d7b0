package com.hp.jcore.util;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

//-----------------------------------------------------------------------------
/**
 * Hashtable that automatically removes objects from itself if those objects
 * haven't been retrieved from it recently.
 *
 * If objects are added to the Hashtable using put() without an ageout time,
 * the ageout time defaults to the ageout time given in the AgingHashtable
 * constructor.  Specific ageout times may be given for individual objects
 * by calling put() with an ageout time.
 *
 * The hashtable's AgeoutListeners (added with
 * addAgeoutListener()) will receive notification when objects
 * are aged out, and may choose to veto the ageout, in which case
 * the object's last access time is refreshed.
 */
public class AgingHashtable extends Hashtable 
{

  //---------------------------------------------------------------------------
  // Constructors
  //

    /**
     * Constructs a new, empty hashtable with default ageout time
     * and a default initial capacity (11) and load factor (0.75).
     *@param ageoutTime time in ms that objects must remain continuously
     * unused by clients before they are removed
     */
    public AgingHashtable(long ageoutTime)
    {
	super();

	m_ageoutTime = ageoutTime;
	// Set up timer to call scanforOldReferences
	m_timer = new MultiTimer(m_ageoutTime / 10,
				 new AgeoutTimerListener(),
				 "JCore.frameworkTimer");
    }


    /**
     *Constructs a new, empty hashtable with a specified initial
     * capacity and default ageout time and load factor (0.75).
     *@param ageoutTime time in ms that objects must remain continuously
     * unused by clients before they are removed
     *@param initialCapacity the initial capacity of the hashtable
     *@exception IllegalArgumentException if the initial capacity is less
     *   than zero.
     */
    public AgingHashtable(long ageoutTime, int initialCapacity)
    {
	super(initialCapacity);

	m_ageoutTime = ageoutTime;
	// Set up timer to call scanforOldReferences
	m_timer = new MultiTimer(m_ageoutTime / 10,
				 new AgeoutTimerListener(),
				 "JCore.frameworkTimer");
    }


    /**
     * Constructs a new, empty hashtable with a specified initial
     * capacity and default ageout time and specified load factor.
     *@param ageoutTime time in ms that objects must remain continuously
     * unused by clients before they are removed
     *@param initialCapacity the initial capacity of the hashtable.
     *@param loadFactor a number between 0.0 and 1.0.
     *@exception IllegalArgumentException if the initial capacity is less
     *              than zero, or if the load factor is nonpositive.
     */
    public AgingHashtable(long ageoutTime, int initialCapacity,
                          float loadFactor)
    {
	super(initialCapacity, loadFactor);

	m_ageoutTime = ageoutTime;
	// Set up timer to call scanforOldReferences
	m_timer = new MultiTimer(m_ageoutTime / 10,
				 new AgeoutTimerListener(),
				 "JCore.frameworkTimer");
    }


    /**
     * Constructs a new hashtable with the same mappings as the given
     * Map.  The hashtable is created with default ageout time and
     * a capacity sufficient to hold the mappings in the given Map
     * and a default load factor (.75).
     *@param ageoutTime time in ms that objects must remain continuously
     *        unused by clients before they are removed
     *@param t the Map whose mappings are to be placed in this Hashtable.
     *@exception NullPointerException if the specified Map is null.
     */
    public AgingHashtable(long ageoutTime, Map t)
    {
	super(Math.max(2 * t.size(), 11));

	m_ageoutTime = ageoutTime;
	// The entries are put once the ageout time is set, so they get it too
	putAll(t);
	// Set up timer to call scanforOldReferences
	m_timer = new MultiTimer(m_ageoutTime / 10,
				 new AgeoutTimerListener(),
				 "JCore.frameworkTimer");
    }


  //---------------------------------------------------------------------------
  // Public Methods
  //

    /**
     *Creates a shallow copy of this hashtable. All the structure of the
     * hashtable itself is copied, but the keys and values are not 
     * cloned. This is a relatively expensive operation.
     *@return a clone of the hashtable.
     */
    public synchronized Object clone()
    {
	AgingHashtable t = new AgingHashtable(m_ageoutTime);
	for(Enumeration e = keys() ; e.hasMoreElements();) {
	    Object key = e.nextElement();
	    t.put(key, get(key));
	}
	return t;
    }


    /**
     *Tests if some key maps into the specified value in this hashtable.
     * This operation is more expensive than the containsKey method.<p>
     *
     * Note that this method is identical in functionality to
     * containsValue, (which is part of the Map interface in the
     * collections framework).
     *@param value a value to search for.
     *@return true if and only if some key maps to the value 
     *        argument in this hashtable as determined by the equals
     *        method; false otherwise.
     */
    public synchronized boolean contains(Object value)
    {
        return containsValue(value);
    }


    /**
     *Returns true if this Hashtable maps one or more keys to this
     * value.<p>
     *
     * Note that this method is identical in functionality to contains.
     *@param value value whose presence in this Hashtable is to be tested.
     *@return true if this map maps one or more keys to the 
     *        specified value.
     */
    public boolean containsValue(Object value)
    {
	// Dereference each object in the table and compare with value

	// Get enumeration of hashtable values, but the values aren't objects,
	// They're ObjectRefs, so each one needs to be dereferenced.
	Enumeration e = elements();
	while (e.hasMoreElements()) {
	    ObjectRef ref = (ObjectRef)e.nextElement();
	    if (ref.m_obj.equals(value)) {
		return true;
	    }
	}
	return false;
    }


    /**
     *Returns the value to which the specified key is mapped in this
     * hashtable.
     *@param key a key in the hashtable.
     *@return the value to which the key is mapped in this hashtable;
     *        null if the key is not mapped to any value in
     *        this hashtable.
     *@exception NullPointerException if the key is null.
     *@see #put(Object, Object)
     */
    public synchronized Object get(Object key)
    {
	// If key maps to an ObjectRef, return its object,
	// otherwise return null

	ObjectRef ref = (ObjectRef)super.get(key);
	if (ref != null) {
	    // De-reference the object, refreshing access time
	    return ref.getFreshReference();
	}
	return null;
    }


    /**
     *Maps the specified key to the specified value in this
     * hashtable. The key cannot be null. <p>
     *
     * The value can be retrieved by calling the get method with a
     * key that is equal to the original key.
     *@param key the hashtable key.
     *@param value the value.
     *@param ageoutTime the time in ms this object can continuously be unused
     *@return the previous value of this key in the hashtable,         
     *        or null if it did not have one.
     *@exception NullPointerException if the key is null.
     *@see     java.lang.Object#equals(java.lang.Object)
     *@see     java.util.Hashtable#get(Object)
     */
    public synchronized Object put(Object key, Object value, long ageoutTime)
    {
	// Wrap value in an ObjectRef and put it into the hashtable
	ObjectRef ref = (ObjectRef)(super.put(key, new ObjectRef(
								 value, 
								 ageoutTime)));
	if (ref != null) {
	    return ref.m_obj;
	}
	return null;
    }


    /**
     *Maps the specified key to the specified value in this
     * hashtable, using the default ageout time. The key cannot be null. <p>
     *
     * The value can be retrieved by calling the get method with a
     * key that is equal to the original key.
     *@param key the hashtable key.
     *@param value the value.
     *@return the previous value of this key in the hashtable,         
     *        or null if it did not have one.
     *@exception NullPointerException if the key is null.
     *@see     java.lang.Object#equals(java.lang.Object)
     *@see     java.util.Hashtable#get(Object)
     */
    public Object put(Object key, Object value)
    {
	return put(key, value, m_ageoutTime);
    }


    /**
     *Removes the key (and its corresponding value) from this
     * hashtable. This method does nothing if the key is not in the
     * hashtable.
     *@param key the key that needs to be removed.
     *@return the value to which the key had been mapped in this hashtable,
     *        or null if the key did not have a mapping.
     */
    public synchronized Object remove(Object key)
    {
	// If there is an ObjectRef for this key, remove and return it
	ObjectRef ref = (ObjectRef)super.remove(key);
	if (ref != null) {
	    // De-reference the object before returning it
	    return ref.getFreshReference();
	}
	return null;
    }


  //---------------------------------------------------------------------------
  // Public Event Handling Methods
  //

    /**
     * Adds an AgeoutListener to this object.
     * @param listener AgeoutListener to add.
     */
    public synchronized void addAgeoutListener(AgeoutListener listener)
    {
	m_listeners.addElement(listener);
    }


    /**
     * Removes an AgeoutListener from this object.
     * @param listener AgeoutListener to remove.
     */
    public synchronized void removeAgeoutListener(AgeoutListener listener)
    {
	m_listeners.removeElement(listener);
    }

  //---------------------------------------------------------------------------
  // Protected, Package, & Private Members
  //

    // Time in ms after which objects are removed from the Hashtable if they
    // haven't been referenced
    private long m_ageoutTime;

    // Timer that fires periodically to remove old references
    private MultiTimer m_timer;

    // Listeners
    private Vector m_listeners = new Vector();


    /**
     * Scans the table for aged-out objects and removes each one unless
     * an AgeoutListener vetoes the removal, in which case the object's
     * last access time is refreshed.
     */
    private synchronized void scanForOldReferences() {

	Enumeration keys = keys();
	while (keys.hasMoreElements()) {
	    Object key = keys.nextElement();
	    ObjectRef ref = (ObjectRef)super.get(key);
	    if (ref != null &&
		ref.isAgedOut()) {
		// Give listeners notice that object is being removed
		// and get their votes before removing
		if (fireAgeoutListeners(key, ref.m_obj)) {
		    remove(key);
		}
		else {
		    // Veto!  Set last access time of reference to current time
		    ref.getFreshReference();
		}
	    }
	}
    }


    /**
     * Fires all AgeoutListeners, getting their vetoes of the ageout action.
     * If all AgeoutListeners vote to age out the object (or if there
     * are no listeners), return <CODE>true</CODE>.
     * If any AgeoutListener vetoes the ageout, returns <CODE>false</CODE>.
     * @param key - hashtable key
     * @param obj - object being removed
     * @return <CODE>true</CODE> if the object has been aged out, or
     * <CODE>false</CODE> otherwise.
     */
    private boolean fireAgeoutListeners(Object key, Object obj) {
	boolean result = true; // default is to age-out object
	Enumeration listenerEnum = m_listeners.elements();
	while (listenerEnum.hasMoreElements()) {
	    AgeoutListener listener = (AgeoutListener)listenerEnum.nextElement();
	    if (listener.ageoutObject(key, obj) == false) {
		result = false;
	    }
	}
	return result;
    }


    //---------------------------------------------------------------------------
    // Inner Classes
    //

    // Convenience class used to keep track of objects
    // and the time they were last accessed
    private class ObjectRef {
	public Object m_obj;
	private long m_lastAccess;
	private long m_localAgeoutTime;

	/**
	 * Constructor, taking object to refer to.
	 * @param obj object to reference
	 * @param localAgeoutTime Time in ms that object can be unused
	 */
	public ObjectRef(Object obj, long localAgeoutTime) {
	    m_obj = obj;
	    m_localAgeoutTime = localAgeoutTime;
	    m_lastAccess = System.currentTimeMillis();
	}


	/**
	 * Get a reference to the object and update the last access time
	 * @return referenced object
	 */
	public synchronized Object getFreshReference() {
	    m_lastAccess = System.currentTimeMillis();
	    return m_obj;
	}


	/**
	 * Determine if the age of the object is greater than the
	 * ageout time specified in the object reference.
	 * @return <CODE>true</CODE> if the object is aged out, <CODE>false</CODE> otherwise.
	 */
	public synchronized boolean isAgedOut() {
	    return (System.currentTimeMillis() - m_lastAccess) > 
                    m_localAgeoutTime;
	}
    }


    private class AgeoutTimerListener implements TimerListener {
	public void timerFired(java.util.EventObject src) {
	    scanForOldReferences();
	}
    }

}
