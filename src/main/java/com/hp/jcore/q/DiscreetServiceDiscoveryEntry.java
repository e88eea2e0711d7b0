package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;

import java.rmi.Remote;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * QDiscoveryClient keeps a list of ServiceDiscoveryEntries.  
 * One of these created when discoveryStart is called.
 * The other is created when discover is called.
 * 
 * Collects the services found for a discovery and lets a caller
 * wait until enough of them have answered.
 */
public class DiscreetServiceDiscoveryEntry implements ServiceDiscoveryEntry {

    public DiscreetServiceDiscoveryEntry(ServiceDiscoveryFilter sdf, int nNumberToFind) {
        m_filter = sdf;
        m_numToFind = nNumberToFind;
    }

    /** Called when a discovery answer is received for this <code>ServiceDescriptor</code>.
     * If it passes the filter, the service is recorded.  Once <code>m_numToFind</code>
     * services have been found, <code>notify</code> is called.  This will stop
     * <code>waitForServices</code>
     * @param serviceDesc The <code>ServiceDescriptor</code> which was found
     * @param p The <code>QPacket</code> that was received as a response
     */
    public void acceptService(ServiceDescriptor serviceDesc, QPacket p) {
        // Answers that carry no remote interface are dropped before the filter sees them.
        Remote serviceInterface =  p.getServiceInterface();
        if (serviceInterface == null)
            return;

        synchronized(this) {
            // Keyed by descriptor, so a descriptor equal to one already stored replaces it instead
            // of raising the count. Once m_numToFind are stored, other descriptors are left out.
            if ((m_found.size() < m_numToFind || m_found.containsKey(serviceDesc))
                    && m_filter.serviceFound(serviceDesc, serviceInterface))
                m_found.put(serviceDesc, serviceInterface);

            // this will compare against 0 if discov svcs is called.
            if (m_found.size() >= m_numToFind)
                this.notify();
        }
    }
    
    /** Called to sit and wait for <code>m_numToFind</code> service responses.  If
     * responses are not received in the timeout (taken to mean milliseconds),
     * this method will return.
     * The value which was entered for m_numToFind will be used.
     * @param timeout The number of milliseconds to wait before returning
     */

    public synchronized void waitForServices(long timeout) {
        // if we are discovering services instead of just one, just return
        if (m_found.size() >= m_numToFind)
            return;

        // The size check and the wait hold the same lock as acceptService, so a notify cannot slip
        // in between them. A timeout of 0 waits with no limit.
        try {
            wait(timeout);
        } catch(InterruptedException e) {
            // ignore this exception.
        }
    }

    /** Return the service(s) found.
     * This could be less than what the discovery was, could be 0.
     * But this shouldn't cause a problem because the discovery should have
     * been asynchronous anyway.
     * @return Vector with a number of objects
     */
    public synchronized Vector getFoundServices() {
        // Only the remote interfaces (the table values) are returned, in a new Vector the caller
        // may change freely.
        Vector vec = new Vector();
        Enumeration services = m_found.elements();
        while (services.hasMoreElements())
            vec.addElement(services.nextElement());
        return vec;
    }

    protected ServiceDiscoveryFilter m_filter;
    private Hashtable m_found = new Hashtable();
    private int m_numToFind;
}
