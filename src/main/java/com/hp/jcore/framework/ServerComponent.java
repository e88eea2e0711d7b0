package com.hp.jcore.framework;

import java.rmi.Remote;

/**
 * A component that runs in a ServerFramework and may hand clients a remote face.
 */
public abstract class ServerComponent extends ClientComponent
{
    /**
     * @return the remote face handed to clients, or null when the component has none
     */
    public Remote getServerInterface()
    {
        return null;
    }
}
