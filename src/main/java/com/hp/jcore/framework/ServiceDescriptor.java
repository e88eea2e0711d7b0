package com.hp.jcore.framework;

import com.hp.jcore.util.ProfileDictionary;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

/**
 * This class encapsulates the name and properties used by a JCore service.
 * A ServiceDescriptor can be used to select matching services in a discovery process.
 */

public class ServiceDescriptor extends ProfileDictionary {
	/**
	 * Property key for setting/getting the logical name of the JCore server.
	 */
	public static final String SERVICE_NAME = "SERVICE_NAME";
	/**
	 * Property key for setting/getting the name of the host on which the JCore client/server resides.
	 */
	public static final String SERVER_HOST = "SERVER_HOST";
	/**
	 * Property key for setting/getting the human readable name of the host server.
	 */
	public static final String SERVER_NAME = "SERVER_NAME";
	/**
	 * Property key for setting/getting the java version binding the client/server.
	 */
	public static final String JAVA_VERSION = "JAVA.VERSION";
	/**
	 * Property key for setting/getting the user's default language.
	 */
	public static final String USER_LANGUAGE = "USER.LANGUAGE";
	/**
	 * Property key for setting/getting the user's name.
	 */
	public static final String USER_NAME = "USER.NAME";
	/**
	 * Property key for setting/getting the user's operating system name.
	 */
	public static final String OS_NAME = "OS.NAME";
	/**
	 * Property key for setting/getting the user os version.
	 */
	public static final String OS_VERSION = "OS.VERSION";
	/**
	 * Property key for setting/getting the processor architecture that the JVM is running on.
	 */
	public static final String OS_ARCH = "OS.ARCH";

	/** The local date and time that the server was started. */
	public static final String START_TIME = "START_TIME";
	
	/**
	 * Property key for setting/getting the JCore release number.
	 */
	public static final String JCORE_VERSION = "JCORE_VERSION";
	/**
	 * Property key for setting/getting the JCore build.
	 */
	public static final String JCORE_BUILD = "JCORE_BUILD";

	/**
	 * Property key for setting/getting the authentication method.
	 */
	public static final String AUTHENTICATION = "AUTHENTICATION";
	/**
	 * Property value for AUTHENTICATION indicating no authentication.
	 */
	public static final int AUTH_NONE    = 0;
    /**
     * Property value for AUTHENTICATION indicating remote host address authentication.
     */
	public static final int AUTH_IPONLY  = 10;
	/**
	 * Property value for AUTHENTICATION indicating remote host address authentication plus further checks.
	 */
	public static final int AUTH_IPPLUS  = 100;
	/**
	 * Property value for AUTHENTICATION indicating secure authentication.
	 */
	public static final int AUTH_SECURE  = 1000;


	/**
	 * A fixed value keeps the serialized form compatible. Changing it stops descriptors serialized
	 * with the old value from being read.
	 */
	static final long serialVersionUID = 5268011432159948486L;

	private InetAddress m_hostAddress;

	/** Constructor.
	 */
	public ServiceDescriptor() {
		super();
    }

	/** Construct from an existing dictionary.
	  * @param	sd an existing ProfileDictionary.
	  */
	public ServiceDescriptor(ProfileDictionary sd) {
		super(sd);
    }
	/** Construct from a file.
	  * @param	 fnam a file name
	  */
	public ServiceDescriptor(String fnam) throws FileNotFoundException {
		super(fnam);
    }


	/**
	 * Invoked to set a property.
	 * For SERVER_HOST, "localhost" is replaced by the local host's address and
	 * the value is stored as an IP address if it can be resolved; otherwise the
	 * value is stored unchanged.
	 * @param key a String value used as the name of the property set.
	 * @param value a String value used as the property value.
	 */
	public void setStringValue(String key, String value){
		// --- code to make localhost and 127.0.0.1 equiv
		if (key.equals(SERVER_HOST)){
			try {
				// The match is exact and case-sensitive, so only "localhost" is replaced. A null
				// value for SERVER_HOST throws NullPointerException here.
				if (value.equals("localhost")){
					value = JCoreFramework.getLocalHost().getHostAddress();
				}
				// Any host name is stored as its numeric address string. A name and its IP literal
				// therefore end up stored as the same string. Resolving a name may block on a DNS
				// lookup.
				super.setStringValue(key, InetAddress.getByName(value).getHostAddress());
			} catch (UnknownHostException uhe){
				// An unresolvable name is stored verbatim. isSameHost then returns false for it,
				// because makeInetAddress yields null.
				super.setStringValue(key, value); // make the best of it
			}
		} else {
			super.setStringValue(key, value);
}
		// --- end of ServiceDescriptor focused code
	}

	/**
	 * Returns true if this ServiceDescriptor "contains" the specified service
	 * descriptor.
	 * The SERVER_HOST property, if present in the target, is compared by host
	 * address; all other keys are checked by the ProfileDictionary containment test.
	 * @param target    the ServiceDescriptor that this instance must contain.
	 * @return boolean    true if target is contained.
	 */
	public boolean contains( ServiceDescriptor target){
		// If the target has no SERVER_HOST, hosts are not compared at all.
		boolean sameHost = true;
		String targetHost = target.getStringValue(SERVER_HOST);
		if (targetHost != null){
			// The target is modified during the check: SERVER_HOST is removed and later put back
			// through setStringValue, which re-resolves it. The target must not be used by another
			// thread meanwhile.
			sameHost = isSameHost(target);
			// Remove the server host from consideration since the above component
			// handles the check.
			target.removeKey(SERVER_HOST);
		}
		boolean containsResult = super.contains(target);
		// Put back the key value.
		if (targetHost != null) target.setStringValue(SERVER_HOST, targetHost );
		return sameHost && containsResult;
	}

	/**
	 * Determines whether or not the serviceDescriptor refers to the same host as this instance. 
	 * @param sd ServiceDescriptor whose SERVER_HOST property must be equivalent for successful
	 *             comparision. Note that in order for success, both hosts must be defined and
	 *             resolve to the same address.
	 * @return true if the serverHost addresses match.
	 */
	public boolean isSameHost(ServiceDescriptor sd){
		// Compare resolved addresses rather than the stored strings
		InetAddress thisIA = makeInetAddress(getServerHost());
		InetAddress targetIA = makeInetAddress(sd.getServerHost());
		boolean result = false;
		// Both hosts must be present and resolvable. Two missing hosts give false, not true.
		if (thisIA != null && targetIA != null){
			result = thisIA.equals(targetIA);
		}
		return result;
	}



	// === semi-public methods to set things up at startup.

	/**
	 * Modifies the service descriptor to have the SERVER_HOST property value set to
	 * localhost's description. Return the InetAddress to the local host. May fail if the
	 * local host cannot be resolved and thus return null.
	 * If the system property "com.hp.jcore.framework.ServiceDescriptor.localhostBypass" is set to TRUE, no attempt is made and null is returned.
	 * 
	 * @return an InetAddress object set to localhost. May be null.
	 */
	public InetAddress setLocalHost(){
		// Any case of "true" enables the bypass. SERVER_HOST and SERVER_NAME are then left as they
		// were.
		if ( java.lang.System.getProperty("com.hp.jcore.framework.ServiceDescriptor.localhostBypass", "FALSE").equalsIgnoreCase("TRUE")){
			return null;
		}
		InetAddress localhost;
		try {
			localhost = JCoreFramework.getLocalHost();
			setStringValue(SERVER_HOST, localhost.getHostAddress());
			// InetAddress.toString gives the "hostname/address" form, so SERVER_NAME carries both
			// parts.
			setStringValue(SERVER_NAME, localhost.toString());
		} catch (UnknownHostException e){
			localhost = null;
		}

		return localhost;
	}

	/**
	 * Defines all of the "standard" public properties in the service descriptor to the current system values.
	 */
    public void defineDefaultPublicProperties(){
		setStringValue(JAVA_VERSION, System.getProperty("java.version"));
		setStringValue(USER_LANGUAGE, System.getProperty("user.language"));
		setStringValue(USER_NAME, System.getProperty("user.name"));
		setStringValue(OS_NAME, System.getProperty("os.name"));
		setStringValue(OS_VERSION, System.getProperty("os.version"));
		setStringValue(OS_ARCH, System.getProperty("os.arch"));
		// A key missing from the bundle throws MissingResourceException. SERVICE_NAME, SERVER_HOST
		// and START_TIME are not set by this method.
		setStringValue(JCORE_BUILD, rb.getString("JCORE_BUILD"));
		setStringValue(JCORE_VERSION, rb.getString("JCORE_VERSION"));
	}


    /**
     * Convenience accessors for the standard properties.
     */
	public String getServiceName(){ return getStringValue(SERVICE_NAME); }
	public String getServerHost(){ return getStringValue(SERVER_HOST); }
	public String getJavaVersion(){ return getStringValue(JAVA_VERSION); }
	public String getOSName(){ return getStringValue(OS_NAME); }
	public String getJCoreBuild(){ return getStringValue(JCORE_BUILD); }
	public String getJCoreVersion(){ return getStringValue(JCORE_VERSION); }


	/**
	 * Utility method to get an InetAddress object from a string host name
	 * @param hostName the String naming the host or its IP address
	 * @return the InetAddress or null on error.
	 */
	private InetAddress makeInetAddress(String hostName){
		InetAddress inetAddress = null;
		try {
			// A null name returns null without any lookup. Resolution failures also return null
			// rather than throwing.
			if (hostName != null) inetAddress = InetAddress.getByName(hostName);
		} catch (UnknownHostException uhe){
		}
		return inetAddress;
	}



	/**
	 * Loaded during class initialization. A missing bundle makes the class unusable, because the
	 * error surfaces from its static initializer.
	 */
	private static ResourceBundle rb =
		ResourceBundle.getBundle("com.hp.jcore.ResBundle");




}
