/*
 * Serializable event holding a category, a long ID that RegisteredServer matches as mask bits, and
 * a payload.
 */
package com.hp.jcore.eventserver;

import java.io.Serializable;

public class SEvent implements Serializable{
  /**
   * Leaves the category and payload null and the ID 0.
   */
  public SEvent() {}
  public SEvent(String category, long id, Object payload){
     m_cat=category;
     m_id = id;
     m_payload = payload;
  }
  public long getID() { return m_id; }
  public String getCategory() { return m_cat; }
  public Object getPayload() { return m_payload; }
  public String toString() {
     return "SANdia Event: "
     	+ "Cat=" + m_cat + " " + "\tID=" + m_id + " " + "\tPayload=" + m_payload;
 }
 private long m_id;
 private String m_cat;
 private Object m_payload;
}
