/*
 * Runs a framework entirely in-process: construction reads the COMPONENT_DB path from the profile,
 * parses that property database, then loads and starts its components through a LocalComponentMgr
 * and saves the database back if it changed. Missing, malformed or unreadable databases are
 * reported only in verbose mode, and construction carries on with a null database. Shutdown stops
 * the component manager once.
 */
package com.hp.jcore.framework;

import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class LocalFramework extends JCoreFramework
{
    private LocalComponentMgr  m_lmgr;
    private static final String COMP_DB = "COMPONENT_DB";

    public LocalFramework(ProfileDictionary props)
    {
        super(props);
        LocalFrameworkMonitorAdapter fma =
            new LocalFrameworkMonitorAdapter();
        PropertyDB compDB = null;
        File fdb = null;

        try  {
            // Without a path no File is made, so fdb stays null and the store step below is
            // skipped.
            String f = getProfile().getStringValue(COMP_DB);
            if (f != null)  {
                fdb = new File(f);
                compDB = new PropertyDB(fdb);
            }
            else if(isVerbose())
                System.err.println("LocalFramework::ctor missing COMPONENT_DB property.");
        }
        catch (DBParseException e)
        {
            compDB = null;
            if(isVerbose())
                System.err.println("LocalFramework::ctor invalid COMPONENT_DB property.");
        } catch(IOException e) {
            compDB = null;
            if(isVerbose())
                System.err.println("LocalFramework::ctor IOException loading components DB");
        }

        // Built even when compDB is null, so a bad database still yields a framework with a
        // component manager.
        m_lmgr = new LocalComponentMgr(this, compDB);
        m_lmgr.loadComponents(null, fma);
        m_lmgr.startComponents(fma);
        // Saves only when a database was loaded and reports changes made while components were
        // loaded and started.
        if ((compDB!=null) && compDB.isDirty(true) && fdb!=null) {
            try {
                compDB.store(true);
            } catch (IOException e) {
                if(isVerbose())
                    System.err.println("LocalFramework::ctor IOException storing component DB");
            }
        }
    }

    public void shutdown()
    {
        if(m_lmgr!=null) {
            m_lmgr.shutdown();
            // Clearing the reference makes a second shutdown call do nothing.
            m_lmgr = null;
        }
    }

    public void restartFramework()
    {
    }

    public LocalComponentMgr getComponentMgr() {
        return m_lmgr;
    }

    ////////////////////////////////////////////////////////////////
    // ** LocalFrameworkMonitorAdapter **
    ////////////////////////////////////////////////////////////////
    class LocalFrameworkMonitorAdapter implements ClientFrameworkMonitor
    {
        public void foundMatchingService() {}
        public void loginComplete(int auth) {}
        public void outOfDateComponents(Vector miniDBs) {}
        public void componentDownloaded(ComponentInfo ci, boolean success) {}
        public void componentsUpToDate(Vector ciVec) {}
        public void componentLoaded(ComponentInfo ci, boolean status) {}
        public void componentStarted(ComponentInfo ci, boolean status) {}
        public void componentShutdown(ComponentInfo ci) {}
    }

}
