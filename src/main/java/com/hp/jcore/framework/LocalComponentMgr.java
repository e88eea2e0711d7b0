/*
 * Component manager for the client side of a local framework, registering under the "CLIENT" tag.
 * After the base class starts components, it announces a "Framework" event to the client event
 * server if that component is loaded. It has no server side, so server interface lookups find
 * nothing.
 */
package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.PropertyDB;

import java.rmi.Remote;

public class LocalComponentMgr extends ComponentMgr
{
    public LocalComponentMgr(LocalFramework fw, PropertyDB mainDB)
    {
        super(fw, mainDB, "CLIENT");
    }

    public void startComponents(ClientFrameworkMonitor monitor)
    {
        // Components must be started first, since the event server is itself a component looked up
        // afterwards.
        super.startComponents(monitor);
        // post a framework event to the local event server, if one is loaded
        LocalEventServer lcs = (LocalEventServer)
                getInterface("CLIENT_EVENT_SERVER");
        if (lcs !=null)
            lcs.postEvent(new SEvent("Framework", 1L, null));
    }

    public Remote getServerInterface(String name)
    {
        // A local framework has no remote server, so every lookup returns null.
        return null;
    }

    public void shutdown()
    {
        super.shutdown();
    }
}
