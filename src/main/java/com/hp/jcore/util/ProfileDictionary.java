package com.hp.jcore.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides a Dictionary for config objects.
 */
public class ProfileDictionary implements Serializable {
  /**
   * This fixed value keeps serialized instances readable when the class changes.
   */
  final static long serialVersionUID = -637769476953733764L;

  /**
   * Default constructor creates Hashtable object.
   */

  public ProfileDictionary() {
  }

  /**
   * Constructor creates object from config file
   * @param filename is the config file name
   */
  public ProfileDictionary(String filename) throws FileNotFoundException {
    processFile(filename);
  }

  private void processFile(String filename) throws FileNotFoundException {
    BufferedReader configFile;
    String line, Key, Value;
    int index;
    boolean EOF;

    // A missing file throws FileNotFoundException from here.
    configFile = new BufferedReader(new FileReader(filename));
    EOF = false;
    while (!EOF) {
      try {
        line = configFile.readLine();
        if (line != null) {
          // Only a leading "//" marks a comment, because the check runs before any trim. An
          // indented "//" line is parsed.
          if (!line.startsWith("//")) {
            index = (line.indexOf('='));
            // Lines without '=', or that start with '=', are ignored. The first '=' splits the
            // line, so "a = b = c" gives key "a" and value "b = c". A repeated key keeps its last
            // value.
            if (index > 0) {
              Key = line.substring(0, index).trim();
              Value = line.substring(index + 1).trim();
              d.put(Key, Value);
            }
          }
        } else
          EOF = true;
      } catch (IOException ex) {
        // A read error ends parsing, and the entries read so far are kept.
        EOF = true;
      }
    }
    try {
      configFile.close();
    } catch (IOException ex) {}
  }

    /**
    * Copy Constructor creates object from another ProfileDictionary
    * uses the Hashtable clone method
    * @param pDictionary is the object to copy.
    */
    public ProfileDictionary(ProfileDictionary pDictionary) {
        // A shallow copy is enough here because the values are Strings, which cannot change.
        d = (Hashtable)pDictionary.d.clone();
    }

    /**
    * getStringValue gets a vlaue associated with key
    * @param key is the Key
    * @return is value associate with key The Value
    */
    public String getStringValue(String key) {
        return (String)d.get(key);
    }

    /**
    * Method isEmpty.
    * @return boolean
    */
    public boolean isEmpty() {
        return d.size() == 0;
    }

  /**
   * getStringValue gets a value associated with key
   * @param key is the Key
   * @param defaultVal is the return value for when Key not found
   * @return is value associate with key or defaultVal
   */
  public String           getStringValue(String key, String defaultVal) {
    String          value = (String)d.get(key);
    if (value == null) {
      return defaultVal;
    } else {
      return value;
    }
  }

  /**
   * getIntegerValue gets a vlaue associated with key
   * @param key is the Key
   * @param defaultVal is the return value for when Key not found
   * @return is value associate with key or defaultVal
   */
  public int              getIntValue(String key, int defaultVal) {
    String          value = (String)d.get(key);
    if (value == null) {
      return defaultVal;
    } else {
      Integer i = null;
      try {
        // A value such as "0x10" or "1.5" does not parse, so the default is returned.
        i = new Integer(value);
      } catch (NumberFormatException e) {
        return defaultVal;
      }
      return i;
    }
  }

  /**
   * getBooleanValue gets a vlaue associated with key
   * @param key is the Key
   * @param defaultVal is the return value for when Key not found
   * @return is value associate with key or defaultVal
   */
  public boolean          getBooleanValue(String key, boolean defaultVal) {
    String          value = (String)d.get(key);
    if (value == null) {
      return defaultVal;
    } else {
            // The result is true only for "true" in any case. Any other present value gives false
            // and not the default.
            Boolean b = new Boolean(value);
            return b.booleanValue();
    }
  }


    /**
    * Method setBooleanValue.
    * @param key: key name
    * @param value : boolean key value
    */
    public void setBooleanValue(String key, boolean value) {
        d.put(key, value+"");
    }

    /**
    * Method setStringValue.
    * @param key: key name
    * @param value : String key value
    */
    public void setStringValue(String key,  String value) {
        // A null key or value makes Hashtable throw NullPointerException.
        d.put(key, value);
    }

    /**
    * Method setIntValue.
    * @param key : key name
    * @param value : integer key value
    */
    public void setIntValue(String key,  int value) {
        d.put(key, value+"");
    }

    /**
    * Method keys.
    * @return Enumeration
    */
    public Enumeration keys() {
        return d.keys();
    }

    /**
    * Method contains.
    * @param pDictionary is ProfileDictionary File to be checked for, a subset of values
    * @return boolean
    */
    public boolean contains(ProfileDictionary pDictionary) {
        String ThisValue, TestValue, TestKey;
        Enumeration e = pDictionary.keys();
    while (e.hasMoreElements()) {
            TestKey = (String)e.nextElement();
            TestValue = (String)pDictionary.d.get(TestKey);
            ThisValue = (String)d.get(TestKey);
            // Every key of the argument must map to an equal value here. An empty argument always
            // gives true.
            if ((ThisValue == null) || ! (ThisValue.equals(TestValue) ))
          return false;
    }
    return true;
    }

  /**
   * Method removeKey;
   */
   public void removeKey(String key) {
    d.remove(key);
   }

    /**
    *   Method dump
   */
   public void dump() {
     String key, value;
     System.out.println("ProfileDictionary::dump " + "---------------------------");
     for (Enumeration e = d.keys(); e.hasMoreElements();) {
       key   = (String)e.nextElement();
       value = (String)d.get(key);
       System.out.println("\tKey=" + key + ": " + "\tValue=" + value);
     }
   }

  /**
   *  Method toString returns String representation of object
   *  This gives the contents in the following format
   *   Key=<Key> Value=<Value>
   *   i.e. one key value pair per line
   */
   public String toString() {
     String key,value ,result;
     result = "ProfileDictionary\n";
     for (Enumeration e = d.keys(); e.hasMoreElements();) {
       key   = (String)e.nextElement();
       value = (String)d.get(key);
       result = result + "   Key=" + key + ":\t";
       // Padding lines up the values: keys of up to 10 characters get two extra tabs, and keys of
       // 11 to 15 characters get one.
       if (key.length() <= 10)
     result = result + "\t";
       if (key.length() <= 15)
     result = result + "\t";
       result = result + "Value=" + value + "\n";
     }
     return result;
   }

    /**
    * Method hashCode.
    * @return int
    */
    public int hashCode() {
    // The hash is derived from the pairs alone, as equals is.
    return d.hashCode();
    }

    /**
    * Method equals.
    * @param aTest object is another object to be compared with
    * @return boolean
    */
    public boolean equals (Object aTest) {
    if (aTest instanceof ProfileDictionary) {
            ProfileDictionary pd = (ProfileDictionary) aTest;
            // Containment in one direction plus equal sizes means that both hold the same pairs.
            if (this.contains(pd))
            return (this.d.size() == pd.d.size());
        }
    return false;
    }

    /**
     * Method store writes the entries to a file, one "key = value"
     * pair per line.
     */

    public void store(String filename) throws IOException {
        String key, value;
        PrintWriter pw = new PrintWriter( new BufferedWriter( new FileWriter(filename)));
        for (Enumeration e =d.keys(); e.hasMoreElements();) {
            key = (String)e.nextElement();
            value = (String)d.get(key);
            // processFile reads this format back after trimming, so leading or trailing spaces in
            // a value are lost. A key that contains '=' splits at that '=' when it is read back.
            pw.println(key + " = " + value);
        }

        pw.close();
    }

    protected Hashtable d = new Hashtable();

} // end of class
