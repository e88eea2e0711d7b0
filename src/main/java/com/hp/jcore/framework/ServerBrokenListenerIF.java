package com.hp.jcore.framework;

/**
 * Told when the server of a ClientFramework no longer answers.
 */
public interface ServerBrokenListenerIF
{
    public void serverBroken(ClientFramework cf);
}
