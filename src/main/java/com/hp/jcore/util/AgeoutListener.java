package com.hp.jcore.util;

/**
 * Asked by an AgingHashtable before an unused entry is aged out.
 */
public interface AgeoutListener
{
    /**
     * @return false to keep the entry in the table
     */
    public boolean ageoutObject(Object key, Object value);
}
