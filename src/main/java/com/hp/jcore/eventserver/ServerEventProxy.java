/*
 * Delivers a remote event server's events to local listeners through a private EventDispatcher.
 * For each category, the first addListener creates one RemoteEventListener feeding that
 * dispatcher's queue and registers it with the server, and later calls only raise its reference
 * count. removeListener reverses this, and shutdown deregisters every remaining proxy before
 * stopping the dispatcher.
 */
package com.hp.jcore.eventserver;

import java.util.Enumeration;
import java.util.Hashtable;

public class ServerEventProxy
{
  public ServerEventProxy(long clientID, RemoteEventServerIF rServer, long identifier)
  {
  	m_clientID = clientID;
  	m_rServer = rServer;
  	m_receiver = new EventDispatcher("CEventReceiver" + identifier);
    m_rProxies = new Hashtable();
  }
  
  public void addListener(String category,LocalEventListener listener){
	 m_receiver.addLocalListener(category,listener);
	 // first local listener in this category,
	 // we need to create a listener on the server
	 RemoteEventListener proxy = (RemoteEventListener)m_rProxies.get(category);
	 if (proxy == null){
		 try{
		    proxy = new RemoteEventListener(m_receiver.getEventQueue(), category);
		    m_rProxies.put(category, proxy);
		    m_rServer.addListener(m_clientID, category, proxy);
		 } catch (java.rmi.RemoteException e) {
	        System.out.println( e);
	        m_rProxies.remove(category);    // the next listener tries the server again
	     }
	}else{//bump up the ref count
		proxy.incrementRefCount();
	}
  }

  public void removeListener(String category,LocalEventListener listener){
    //no longer interested in listening in this category, bump down the ref count
	RemoteEventListener proxy = (RemoteEventListener)m_rProxies.get(category);
	// Removing from a category that has no proxy only touches the local dispatcher.
	if (proxy != null) {
	   proxy.decrementRefCount();
	   // Example: two addListener calls leave count 2; the first removal leaves 1 and keeps the
	   // server listener, and the second reaches 0 and deregisters it.
	   if (proxy.getRefCount() == 0)
	   {
	      try {
			m_rServer.removeListener(category, proxy);
	      } catch (java.rmi.RemoteException e) {
	        System.out.println( e);
	      }
		m_rProxies.remove(category);
	   }
	}
	m_receiver.removeLocalListener(category,listener);
  }
  
  public void shutdown(){
    //clean up remote proxies
    for (Enumeration e = m_rProxies.keys(); e.hasMoreElements() ;) {
       String category = (String)e.nextElement();
       RemoteEventListener proxy = (RemoteEventListener)m_rProxies.get(category);
       if (proxy != null)
       {
      	try {
			m_rServer.removeListener(category, proxy);
		} catch (java.rmi.RemoteException e1) {
		  	         System.out.println( e1);
		}
       }
    }
    m_rProxies.clear();
    
    m_receiver.shutdown();
    // After shutdown the monitor methods do nothing because m_receiver is null.
    m_receiver=null;
    m_rServer=null;
  }
  
  public void setEventServerMonitor(String nodeName, EventServerMonitorIF monitor)
  {
  	if(m_receiver != null)
  	{
  		m_receiver.setEventServerMonitor(nodeName, monitor);
  	}
  		
  }
  
  public void removeEventServerMonitor(String nodeName)
  {
     if(m_receiver != null)
     {
     	m_receiver.removeEventServerMonitor(nodeName);
     }
  		
  }
  
  private long m_clientID;
  private RemoteEventServerIF m_rServer;
  private EventDispatcher m_receiver;
  private Hashtable m_rProxies;
}
