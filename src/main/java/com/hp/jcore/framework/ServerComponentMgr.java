package com.hp.jcore.framework;

import com.hp.jcore.util.PropertyDB;

import java.rmi.Remote;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The component manager of a ServerFramework. It runs the components of the DB's SERVER subkey
 * and serves the client components of its CLIENT subkey to the clients that log in.
 */
public class ServerComponentMgr extends ComponentMgr
{
    private static final String SERVER = "SERVER";
    private static final String CLIENT = "CLIENT";

    private PropertyDB m_clientDB;          // "CLIENT" subkey
    private Vector     m_clientInfoList = new Vector();

    public ServerComponentMgr(ServerFramework fw, PropertyDB root)
    {
        super(fw, root, SERVER);
        processDB(root);
    }

    public void startComponents()
    {
        startComponents(null);
    }

    /**
     * @return the remote face of the named server component, or null
     */
    public Remote getServerInterface(String name)
    {
        ClientComponent comp = getComponent(name);
        if (comp instanceof ServerComponent)
            return ((ServerComponent)comp).getServerInterface();
        log(8, "ServerComponentMgr::getServerInterface no server interface named " + name);
        return null;
    }

    /**
     * @return the names of the loaded components that have a remote face
     */
    public Vector listServerInterfaces()
    {
        Vector names = new Vector();
        for (Enumeration e = listInterfaces().elements(); e.hasMoreElements(); ) {
            String name = (String)e.nextElement();
            if (getServerInterface(name) != null)
                names.addElement(name);
        }
        return names;
    }

    /**
     * @return the CLIENT set's VERSION, else the version of its newest component
     */
    public synchronized ComponentVersion getClientComponentsVersion()
    {
        String ver = m_clientDB.getString(null, "VERSION");
        if (ver != null)
            return new ComponentVersion(ver);
        ComponentVersion newest = new ComponentVersion(0L);
        for (Enumeration e = m_clientInfoList.elements(); e.hasMoreElements(); ) {
            ComponentVersion v = ((ComponentInfo)e.nextElement()).getVersion();
            if (v.newerThan(newest))
                newest = v;
        }
        return newest;
    }

    /**
     * @return the client components of the group that the client's DB lacks or holds older
     */
    public synchronized Vector getOutdatedComponentList(PropertyDB clientDB, String group)
    {
        Vector list = new Vector();
        for (Enumeration e = m_clientInfoList.elements(); e.hasMoreElements(); ) {
            ComponentInfo info = (ComponentInfo)e.nextElement();
            if (!inGroup(info, group))
                continue;
            PropertyDB held = clientDB == null ? null : clientDB.getSubkeyDB(info.getComponentName());
            if (held == null || info.getVersion().newerThan(new ComponentInfo(held).getVersion()))
                list.addElement(info);
        }
        return list;
    }

    /**
     * @return the client components of the group that are newer than the version
     */
    public synchronized Vector getOutdatedComponentList(ComponentVersion version, String group)
    {
        Vector list = new Vector();
        for (Enumeration e = m_clientInfoList.elements(); e.hasMoreElements(); ) {
            ComponentInfo info = (ComponentInfo)e.nextElement();
            if (inGroup(info, group) && info.getVersion().newerThan(version))
                list.addElement(info);
        }
        return list;
    }

    /**
     * Serves the client components of the given DB from now on.
     */
    public synchronized void processDB(PropertyDB root)
    {
        m_clientDB = root.getSubkeyDB(CLIENT);
        if (m_clientDB == null) {
            m_clientDB = new PropertyDB(CLIENT);
            root.addSubkey(m_clientDB);
        }
        m_clientInfoList = new Vector();
        buildComponentInfoList(m_clientDB, m_clientInfoList, true);
    }

    /**
     * Replaces the server components with those of the given DB.
     */
    public void processServerDB(PropertyDB root)
    {
        replaceDB(root, SERVER);
    }

    // A component naming no COMPONENT_GROUPS belongs to every group.
    private static boolean inGroup(ComponentInfo info, String group)
    {
        String groups = info.getString(null, ComponentInfo.NAME_COMPONENT_GROUPS);
        return group == null || groups == null || ComponentInfo.namesGroup(groups, group);
    }
}
