package com.hp.jcore.logger;

import com.hp.jcore.util.PropertyDB;

import java.io.IOException;

/**
    Provides a subset of the PropertyDB to loggers.  On construction will look
       for
       <pre>
              SCANDIR=xxx
              SCANFILESPEC=xxx
       </pre>
       and scans for property files with them.

 @see com.hp.jcore.util.PropertyDB
 */
public class LoggerDB
{
     private PropertyDB m_pdb;


     /** SCANDIR and SCANFILESPEC are property names appropriate to
     *      scanning a directory looking for specified property files. */
     private static final String SCANDIR = "SCANDIR";
     private static final String SCANFILESPEC = "SCANFILESPEC";

    /** Constructs using a startUp PropertyDB.  Will look for
       <pre>
              SCANDIR=xxx
              SCANFILESPEC=xxx
        </pre>
        and passes them to the PropertyDB's scanFilespec.
    */
    public LoggerDB(PropertyDB pdb)
    {
            m_pdb = pdb;
            // Both keys are read at the root (null subkey). They are passed on even when absent.
            String scanDir = pdb.getString(null,SCANDIR);
            String scanFilespec = pdb.getString(null,SCANFILESPEC);
            pdb.scanFilespec(scanDir,scanFilespec);
    }



     /**
      * Looks upward to retrieve a String.
      */
     public String getString(String subkey,String key,String def)
     {
          String val = getString(subkey,key);
          if (val == null)
               return def;
          else
               return val;
     }

    /**
     * Looks upward to retrieve a boolean.
     */
    public boolean getBoolean(String subkey,String key,boolean def)
    {
         String val = getString(subkey,key);
         if (val == null)
              return def;
         else {
              val = val.trim();
              // Only a trimmed "true", in any letter case, yields true. Every other value yields
              // false, not the default.
              return new Boolean(val).booleanValue();
         }
    }

    /**
          * Retrieves an int, performing an upwards lookup.
          */
    public int getInteger(String subkey,String key,int def)
    {
         String val = getString(subkey,key);
         if (val == null)
              return def;

         val = val.trim();
         int v = def;
         try {
              // A value that is not a number falls back to the default.
              v = Integer.parseInt(val);
         } catch(NumberFormatException exc) {
         }

         return v;
    }

    /** sets the value in the database, doesn't write out.
      */
    public void setInteger(String subkey,String key,int value)
    {
          m_pdb.setInteger(subkey,key,value);
    }

    /**
       * Store the database.
    */
    public void store(boolean addToBackingStore) throws IOException
    {
          m_pdb.store(addToBackingStore);
    }


     /**
      * Performs up-tree lookup for a given key.
      */
     private String getString(String subkey,String key)
     {
          // A subkey without its own database returns null, so callers use their default rather
          // than the root's value.
          PropertyDB pdb = m_pdb.getSubkeyDB(subkey);
          if (pdb == null)
               return null;
          String val = null;
          // Walks from the subkey toward the root and stops at the first database holding the key.
          while(val == null && pdb != null) {
               val = pdb.getString(null,key);
               if(val == null)
                    pdb = pdb.getParent();
          }
          return val;
     }



}
