/*
 * Callbacks that follow a client framework's stages: a matching service found, login finished with
 * its status, and outdated components listed and downloaded. They also report components up to
 * date, then each loaded, started and shut down.
 */
package com.hp.jcore.framework;

import java.util.Vector;

/**
 * Follows a ClientFramework through login, component update, load and start.
 */
public interface ClientFrameworkMonitor
{
    public void foundMatchingService();

    public void loginComplete(int status);

    public void outOfDateComponents(Vector components);

    public void componentDownloaded(ComponentInfo ci, boolean success);

    public void componentsUpToDate(Vector components);

    public void componentLoaded(ComponentInfo ci, boolean success);

    public void componentStarted(ComponentInfo ci, boolean success);

    public void componentShutdown(ComponentInfo ci);
}
