package com.hp.jcore.eventserver;

import com.hp.jcore.framework.JCoreUnicastRemoteObject;
import com.hp.jcore.framework.ServiceManager;

import java.rmi.RemoteException;

/**
 * Server-side callback for one category that puts incoming events on the local queue. The count
 * starts at 1 for the creating listener and is not synchronized here.
 */
public class RemoteEventListener extends JCoreUnicastRemoteObject implements RemoteEventListenerIF
{
	private EventQueue m_queue;
	private String m_category;
	private int m_refCount;  //ref count lets us know when the very last remote listener for a category is gone.
	
	public RemoteEventListener(EventQueue queue, String category)	 throws RemoteException
	{
		
		super(ServiceManager.getSuggestedRemotePort());
		
		m_queue = queue;
		m_category = category;
		m_refCount = 1;
	}
	public String getCategory(){return m_category;};
	
	public void processEvent(SEvent ev) throws RemoteException
	{
		m_queue.postEvent(ev);
	}
	
	//ref counts methods
	public void incrementRefCount()
	{
		++m_refCount;	
	}
	
	public void decrementRefCount()
	{
		--m_refCount;	
	}
	
	public int getRefCount()
	{
		return m_refCount;
	}
}
