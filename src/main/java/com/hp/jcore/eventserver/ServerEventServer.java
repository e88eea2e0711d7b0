/*
 * Server component named EVENT_SERVER that builds one EventDispatcher in initialize and loads its
 * subscriber list from the file named by SERVER_LISTENERS, default Subscribers.prp. It exposes
 * that dispatcher remotely through a RemoteEventServer and locally through a LocalEventServer.
 */
package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.ServerComponent;
import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;

public class ServerEventServer extends ServerComponent {

  public static final String NAME = "EVENT_SERVER";
  
  public ServerEventServer() {
     m_local = null;
  }
  
  public String getName() { return NAME; }

  /**
   * Returns null until initialize has run.
   */
  public Object getInterface() { return m_local; }
  
  public java.rmi.Remote getServerInterface() { return m_remote; }

  public void initialize(ComponentInfo cfg, ComponentMgr componentMgr) {
     super.initialize(cfg, componentMgr);
     long id = componentMgr.getFramework().getFrameworkID();
     m_dispatcher = new EventDispatcher(cfg, componentMgr, "EventDispatcher" + id);
     String listenersFilename = cfg.getString(null, SVR_LISTENERS, DEF_SVR_LISTENERS);
     m_dispatcher.setSubscribersFilename( listenersFilename );
     m_dispatcher.loadSubscriberList();
     try{
     	m_remote = new RemoteEventServer(m_dispatcher);
     } catch (java.rmi.RemoteException e) {
        // If RMI export fails the exception is printed, getServerInterface keeps returning null,
        // and the local interface is still created.
        System.out.println( e  );
     }
     ServerFramework f = (ServerFramework) componentMgr.getFramework();
     ServiceDescriptor sd = f.getServiceDescriptor();
     m_local = new LocalEventServer(m_dispatcher, sd);
  }

  private static final String SVR_LISTENERS = "SERVER_LISTENERS";
  private static final String DEF_SVR_LISTENERS = "Subscribers.prp";
  private RemoteEventServer m_remote = null;
  private LocalEventServer m_local;
  private EventDispatcher m_dispatcher=null;
  private EventDispatcher m_svrEvDispatcher;

}
