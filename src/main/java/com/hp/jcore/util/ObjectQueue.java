package com.hp.jcore.util;

/**
 * This is an implention of ObjectQueue.  The difference between Vector
 * and ObjectQueue is that with ObjectQueue you can create and release
 * elements, without compaction like Vector.
 * This class is thread safe, there are synchronized because they may
 * be access by more than one thread.
 */
public class ObjectQueue {

  public ObjectQueue() {
  };

  public ObjectQueue(int minIncrement) {
    this();
  }

//THESE TWO METHODS ARE THREAD SAFE, SYNCHRONIZED
  public synchronized void postObject(Object o) {
    put(o);
    // Each posted object wakes at most one waiting thread.
    notify();
  }

  public synchronized Object waitForObject() {
    // Interrupts are swallowed and the wait is repeated.
    while (empty()) {
      try {
        wait();
      } catch (InterruptedException ie) {
      }
    }
    return get();
  }

  /**
   * Unlike waitForObject, an interrupt is passed to the caller.
   */
  public synchronized Object waitForObjectI() throws InterruptedException {
    // another consumer may take the object first, so wait until one is left
    while (empty()) {
      wait();
    }
    return get();
  }

  public synchronized boolean empty() {
    return m_head == null;
  }

  public synchronized void clear() {
    while (!empty()) {
      get();
    }
    m_qsize = 0;
  }

  public void setMinIncrement(int size) {

  }

  public synchronized int getSize() {
    return m_qsize;
  }

//PRIVATE METHODS................................
  private class Node {
    Node previous = null;
    Object element = null;
  }

  private Object get() {
    Object o;
    Node n;

    if (m_tail == null) {
      return null;
    }

    n = m_tail;
    o = m_tail.element;
    if (m_tail == m_head)
      m_head = m_tail = null;
    else
      m_tail = m_tail.previous;

    // The links are cleared so that the removed node holds no references.
    n.previous = null;
    n.element = null;
    m_qsize--;
    return o;
  }

  private void put(Object o) {
    Node n = new Node();
    n.previous = null;
    n.element = o;

    // Objects are added at the head and taken from the tail, so the queue is first in, first out.
    // Each node's previous points to the next newer node.
    if (m_head != null)
      m_head.previous = n;
    else
      m_tail = n;

    m_head = n;
    m_qsize++;
  }

//PRIVATE DATA................................
  private int m_qsize = 0;
  private Node m_head = null;
  private Node m_tail = null;

} // end of class
