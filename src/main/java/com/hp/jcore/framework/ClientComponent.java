package com.hp.jcore.framework;

/**
 * This class is the ClientComponent base class.  In order to
 * facilitate maintaining an up to date relationship with the Central 
 * Component Server, a ClientComponent when loaded, started, or shutdown, 
 * it provides the name associated with its name.  To provide this 
 * functionality, a ClientComponent instance, requires a reference to 
 * the ComponentInfo and the ComponentMgr, both of which are set by the 
 * initialize(ComponentInfo bean, ComponentMgr mgr) method.  
 *
 * @see     ClientFramework
 *          Component
 *          ComponentInfo
 *          ComponentMgr
 */

public abstract class ClientComponent {

    /**
     *  This method, which will be overridden, returns a reference to a
     *  ClientComponent as an Object.  The ClientComponentMgr
     *  getInterface(String name) is used to get the reference to the
     *  ClientComponent by name.  
     *
     *  @return Object  a reference to the ClientComponent.
     *
     */
    public Object getInterface() {
        // Returns the component itself by default. A subclass can override this to hand out some
        // other object as its interface.
        return this;
    }

    /**
     *  This method, which will be overridden, returns a String that 
     *  will uniquely identify a ClientComponent class type.
     *
     *  @return String  a unique String to identify ClientComponent
     *
     */
    abstract public String getName();

    /**
     *  This method initializes a ClientComponent.  When initialized,
     *  a ClientComponent's ComponentMgr and ComponentInfo are set.
     *
     *  @param bean ComponentInfo  a reference to ComponentInfo.
     *  @param mgr      ComponentMgr the ComponentMgr for this
     *                               ClientComponent
     *
     */
    public void initialize(ComponentInfo bean,
                           ComponentMgr mgr) {
        // Both references stay null until this runs, so shutdown and the protected getters cannot
        // be relied on before initialize.
        this.m_info = bean;
        this.m_mgr = mgr;
    }

    /**
     *  This method shuts down a ClientComponent.  The ClientComponent 
     *  will log a message when it is shutdown.
     *
     */
    public void shutdown() {
        // The manager must already be set by initialize, or m_mgr is null and this throws
        // NullPointerException. Subclasses that override shutdown can call super to keep this log
        // message.
        m_mgr.log(8,
                  "Component " + getName() + " shutdown.");
    }

    /**
     *  This method returns a reference to the ComponentMgr of this
     *  ClientComponent.
     *
     *  @return ComponentMgr  a reference to an instance of 
     *                        ComponentMgr.
     *
     */
    protected ComponentMgr getComponentMgr() {
        return m_mgr;
    }

    /**
     *  This method returns a reference to an instance of a 
     *  ComponentInfo.
     *
     *  @return ComponentInfo  a reference to an instance of 
     *                         ComponentInfo.
     *
     */
    protected ComponentInfo getComponentInfo() {
        return m_info;
    }

    /**
     *  A reference to the ComponentMgr.
     */
    private ComponentMgr m_mgr;

    /**
     *  A reference to the ClientComponents ComponentInfo.
     */
    private ComponentInfo m_info;
}
