package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;
import com.calnera.jdl.bosLocationSt;
import com.calnera.jni.MatrixKernel;
import com.calnera.servlet.Framework;
import com.calnera.util.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

import matrix.util.StringUtils;

public class Resources 
{
    private final static Object lock = new Object();
    /**
     * A null value means "load on next read". initProperties fills the map under lock, and the two
     * setters below reset it to null to force a reload.
     */
    private static HashMap<String, String> _properties = null;
    /** The fully loaded map, published by initProperties once filling is complete. */
    private static volatile HashMap<String, String> _ready = null;
    private static ServletContext servlet = null;
    private static Properties extraProps = null;

    private final static String ChannelNumberValue = "ematrix.fcs.ChannelNumberValue";
    private static final String CLASSNAME_ChannelNumberChooser = "ematrix.fcs.ChannelNumberChooser";
    private static final String KEEP_ALIVE_PERIOD    = "ematrix.fcs.keep_alive_period"; 
    private static final String CHECKIN_KEEP_ALIVE_PERIOD    = "ematrix.fcs.checkin_keep_alive_period";
    private static final String CHECKIN_KEEP_ALIVE_BEGINNING = "ematrix.fcs.checkin_keep_alive_beginning";
    private static final String CHAR_ENCODING = "ematrix.char_encoding";
    private static final String MAX_TICKET_AGE = "ematrix.max_ticket_age";
    private static final String TICKET_CLEANUP_COUNT = "ematrix.ticket_cleanup_count";
    private static final String FTP_DEBUG = "ematrix.ftp.debug";
    private static final String MCS_CONTEXT_CONNECT = "ematrix.mcs.contextConnect";
    private static final String PACKAGE_COOKIES = "ematrix.mcs.packageCookies";
    private final static String LOCAL_LOCATION_DEFINTION = "localLocation_"; 

    private static final String WS_ROOT_DIR = "ematrix.fcs.workSpaceDir";
    
    public static final String LOCAL_LOCATION = "localCache";
    public static final String HARDLINK_THRESHOLD = "ematrix.fcs.hardlink.threshold";
    public static final String MX_FCS_CUSTOMKEY_PATH = "MX_FCS_CUSTOMKEY_PATH";
    public static final String FCS_PING_ON_ABOUT = "ematrix.fcs.ping.on.about";
    
    public final static int MAX_TICKET_TIME_VALUE = 7200; //maximum allowed age for Tickets: 2 hrs
    public static final String FCS_ACTION = "ematrix.fcs.action";
    public static final String FCS_PROTOCOL = "ematrix.fcs.protocol";
    public static final String LOCATION_OVERRIDE_HELPER_CLASS = "ematrix.mcs.locationOverrideClass";
    public static final String PROPERTY_SERVLET_URL = "com.calnera.fcs.fcs.FcsServlet";
    private static long _DEFAULT_HardLink_Threeshold = 0;

    private static long _HARDLINKTHRESHOLD	= -1; // -1 is INVALID number ==>> No Hard Link impl
    private final static long AIX_HardLink_Threshold 	= 0;
    private final static long WIN_HardLink_Threshold 	= 0;
    private final static long Linux_HardLink_Threshold = 0;
    public static final String TENANTPREFIX = "tenant_";
	
	/**
	 * Allows for custom print ticket details 
	 */
	public static final String FCS_ABOUT_PRINT_PROPERTIES_PATH = "ematrix.fcs.about.print.properties.path";
    
    public static final String FCS_CHOWN_SCRIPT = "ematrix.fcs.chown_script";
    
    public static final String FCS_LOG_DELETE = "ematrix.fcs.log.delete" ;
    public static final String FCS_DELETE_FILE = "ematrix.fcs.delete.file" ;

    private static final String FCS_EXPIRATION_CHECK = "ematrix.check_expiration_date";
    private static final String FCS_RECEIPT_UNICITY_CHECK = "ematrix.check_receipt_unicity";
    private static final String ALLOW_ORIGIN_HEADER = "ematrix.fcs.allow_origin_header";
    private static final String FILE_BUFFER_SIZE = "ematrix.fcs.file_buffer_size";
    private static final String FORCE_FSYNC = "ematrix.fcs.file_force_fsync";
    
    /**
     * Init a SHA1PRNG random number generator, or fall back to the
     * default SecureRandom if it is not available.
     */
    protected static SecureRandom rand = null;
    static{
    	// SHA1PRNG is requested through reflection. Any failure, including the algorithm being
    	// unavailable, falls back to the default SecureRandom.
    	try {
    		final Class<SecureRandom> sr = SecureRandom.class;
    		final Method m = sr.getMethod("getInstance", String.class);
    		rand = (SecureRandom)m.invoke(null, new Object[]{"SHA1PRNG"});
    	} catch (Exception sne) {
    		rand = new SecureRandom();
    	}
    	
		final String os_name = System.getProperty("os.name");
		
		// Values: 0 is the default threshold, and -1 means there is no hard link implementation.
		// The OS checks below override this default.
		_HARDLINKTHRESHOLD = _DEFAULT_HardLink_Threeshold;

		//++ Get Hard Link Threshold Value. 
		if (null == os_name || os_name.length() == 0){
			// A null or empty os.name gives -1.
			_HARDLINKTHRESHOLD = -1; //In this case, say there's no Hard Link Thread Impl. 
		}

		//++ Specific Operation System based HardLink
		if (os_name.equals("AIX"))	_HARDLINKTHRESHOLD = AIX_HardLink_Threshold;
		// Matched by prefix, so any "Windows ..." name applies. AIX needs an exact match.
		if (os_name.startsWith("Win"))	_HARDLINKTHRESHOLD = WIN_HardLink_Threshold;
		if (os_name.startsWith("Linux"))	_HARDLINKTHRESHOLD = Linux_HardLink_Threshold;    	
    }

    /**
     * The configuration is initialized externally using properties only...
     * @param p
     */
    static public void setExtraProps(Properties p)
    {
        // Clearing the map means the next get() reloads every source, including these properties.
        synchronized (lock) {
            extraProps = p;
            _ready = null;
            _properties = null;
        }
    }

    /**
     * 
     * @param s
     */
    static public void setServletContext(ServletContext s)
    {
        // Clearing the map means the next get() reloads every source, now including this context's
        // init parameters.
        synchronized (lock) {
            servlet = s;
            _ready = null;
            _properties = null;
        }
    }
    
    /**
     * Get the MimeType for a file type.
     * @param name Filename to check
     * @return Mime Type for this file
     */
    static public String getMimeType(String name)
    {
    	String ret = null;
    	
        if (servlet != null)
            ret = servlet.getMimeType(name);
            
        // Returns "" rather than null when there is no servlet context or the type is unknown.
        return (ret != null) ? ret : "";
    }
    
    /**
     * Init properties used for the server.
     * See if web.xml was defined properties
     */
    private static void initProperties()
    {
    	// First check without the lock, so reads after initialization never synchronize. The
    	// second check inside the lock stops two threads from loading twice.
    	if (_ready != null)
    		return;
    	
    	synchronized (lock) {
    		if (_ready != null)
    			return;
    		
    		// Sources are loaded in this order, and a later put overwrites an earlier one: servlet
    		// init parameters, then the file or "framework" bundle, the "fcs" bundle, extraProps,
    		// and last the matching system properties. System properties therefore win.
    		_properties = new HashMap<String, String>();

            //First Servlet properties
            if (servlet != null) {
            	Enumeration enumeration = servlet.getInitParameterNames();
            	while (enumeration.hasMoreElements()) {
            		String key = (String)enumeration.nextElement();
            		_properties.put(key, servlet.getInitParameter(key) );
            	}
	            // When the init parameter "properties" names a file, that file replaces the
	            // "framework" bundle. Errors reading it are ignored, and the bundle is not loaded
	            // in its place.
	            if (_properties.get("properties") != null) {
	                FileInputStream fis = null;
	                try {
	                    fis = new FileInputStream(_properties.get("properties"));
	                    final Properties p_fl = new Properties();
	                    p_fl.load(fis);
	                    addProperties(p_fl, "");
	                } catch (Exception e) {
	                } finally {
	                    if (fis != null) {
	                        try {
	                            fis.close();
	                        } catch (Exception e) {
	                        }
	                    }
	                }
	            } else {
	            	addBundle("framework");
	            }
            } else {
            	addBundle("framework");
            }
            //Client Properties
            addBundle("fcs");
            //Extra Properties
            if (extraProps != null)
                addProperties(extraProps, "");
            //System properties...Any property starting with ematrix... 
			addProperties(System.getProperties(), "ematrix");
			// Needs its own pass because "ematrix" keys do not start with "matrix".
			addProperties(System.getProperties(), "matrix");
			
			dumpProperties();
			_ready = _properties;
    	}
    }
    
    private static void dumpProperties() {
    	// Prints only when Logger debug is on.
    	if (!Logger.isDebug())
    		return;
    	
    	System.out.println("FCS init properties");
    	for (String key : _properties.keySet())
    		System.out.println("Key: " + key + " = " + _properties.get(key));
    }
    
    /**
     * Add all properties that start with a specific prefix into the HashMap:
     * @param p
     * @param prefix
     */
    private static void addProperties(Properties p, String prefix)
    {
        Enumeration enumeration = p.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String)enumeration.nextElement();
            // An empty prefix matches every key, since startsWith("") is always true.
            if (key.startsWith(prefix)) {
                _properties.put(key, p.getProperty(key));
            }
        }
    }

    /**
     * Get the property value of the given 'key'
     * @param key Property name
     * @param def Default return value if not found
     * @return Return property value or return default
     */
    static public String get(String key, String def)
    {
        HashMap<String, String> props;
        while ((props = _ready) == null)
            initProperties();

        String value = props.get(key);
        // An empty value counts as missing. Framework.getPropertyValue is then tried through
        // reflection, so a missing Framework class or any Throwable simply leaves the value
        // unresolved.
        if (value == null || value.length() == 0) {
            try {
                Class<?> frameworkClass;
                frameworkClass = Class.forName("com.calnera.servlet.Framework");

                final Method getPropertyValueMethod = frameworkClass.asSubclass(Framework.class).getMethod("getPropertyValue", new Class[] {
                        String.class
                });
                value = (String) getPropertyValueMethod.invoke(null, new Object[] {key});
            } catch (Throwable ex) {
                //ignore OK..
            }
        }

        // An empty string returned by Framework also falls back to def.
        if (isNull(value))
            value = def;
        
        return value;
    }
    
    /**
     * Set a property value of a certain 'key'
     * @param key Key to set
     * @param value New value.
     */
    static public void setProperty(String key, String value) {
    	// Writes straight into the loaded map, so a property must have been read first. A later
    	// setExtraProps or setServletContext discards the value.
    	_properties.put(key, value);
    }

    /**
     * Set FTP Debug printout
     * @param value
     */
    public static void setFtpDebug(boolean value) {
    	_properties.put(FTP_DEBUG, value ? "true" : "false");
    }
    
    /**
     * Get a property as an int.  
     * If it doesn't exists or is an invalid number return the default.
     * @param key Property key to return. 
     * @param def Default value to return if not found
     * @return int value
     */
    static public int get(String key, int def)
    {
    	int ret = def;
    	String s = null;
    	
    	try {
    		// A missing or empty value arrives as null and yields def. An unparsable one, e.g.
    		// "60s", is logged at level 3 and also yields def.
    		s = get(key, null);
    		if (null == s)
    			ret = def;
    		else
    			ret = Integer.parseInt(s);
    	} catch (NumberFormatException nfe) {
    		Logger.log("Incorrect property for key " + key + ",Expected a Integer, get \"" + s +"\"", 3);
    	}
    	
    	return ret;
    }
    
    /**
     * Get a property as a long.  
     * If it doesn't exists or is an invalid number return the default.
     * @param key Property key to return. 
     * @param def Default value to return if not found
     * @return long value
     */
    static public long get(String key, long def)
    {
    	long ret = def;
    	String s = null;
    	
    	try {
    		s = get(key, null);
    		if (null == s)
    			ret = def;
    		else
    			ret = Long.parseLong(s);
    	} catch (NumberFormatException nfe) {
    		Logger.log("Incorrect property for key " + key + ",Expected a Long, get \"" + s +"\"", 3);
    	}
    	
    	return ret;
    }
    
    /**
     * Should we package all the cookies for API's?
     * @return true if yes
     */
    public static boolean packageCookies() {
    	return get(PACKAGE_COOKIES, false);
    }
    
    /**
     * Get a Boolean
     * @param key Key to search for
     * @param def Default Value is missing
     * @return Boolean
     */
    static public boolean get(String key, boolean def)
    {
    	boolean ret = false;
		String value = get(key, null);
		// Only "true", ignoring case, gives true. Any other non-empty value, such as "yes" or "1",
		// gives false. Only a missing or empty value gives def.
		if (value != null)
			ret = value.equalsIgnoreCase("true");
		else
			ret = def;
    	
    	return ret;
    }
    
    /**
     * Add all properties from a ResourceBundle into the HashMap
     * @param bundle bundle to process
     */
    private static void addBundle(ResourceBundle bundle)
    {
        try {
            Enumeration enumeration = bundle.getKeys();
            while (enumeration.hasMoreElements()) {
                String key = (String)enumeration.nextElement();
                _properties.put(key, bundle.getString(key));
            }
        } catch (Exception e) {
            // ignore... bundle does not exist...
        }
    }

    private static void addBundle(String name)
    {
        try {
            addBundle(ResourceBundle.getBundle(name));
        } catch (Exception e) {
            // ignore... bundle does not exist...
        }
    }

    /**
     * Returns and String that represents the encoding used
     *  for i18n support
     * @return String returns encoding, defaults to ISO-8859-1
     *  if one is not specified in properties
     */
    public static String getEncoding(){
       return get(CHAR_ENCODING, "ISO-8859-1");
    }
    
    /**
     * Get the KeepAlive Period from the properties.  Based on the raw value, set the default here.
     * @return how long to send a keep alive, in Millisecs
     */
    public static long getKeepAlivePeriod() {
    	// The property is in seconds: the default 60 becomes 60000 ms. The product is computed in
    	// int, so keep the value at or below 2147483.
    	return get(KEEP_ALIVE_PERIOD, 60) * 1000;
    }

    /**
     * Get the Checkin KeepAlive Period from the properties.
     * @return how long to send a keep alive, in Millisecs
     */
	public static long getCheckinKeepAlivePeriod() {
		// A default of 0 gives 0 ms.
		return get(CHECKIN_KEEP_ALIVE_PERIOD, 0) * 1000;
	}

    /**
     * @return true if ticket expiration check is needed, false otherwise
     */
    public static boolean doExpirationCheck() {
        return get(FCS_EXPIRATION_CHECK, true);
    }
    /**
     * @return true if receipt unicity check is needed, false otherwise
     */
    public static boolean doReceiptUnicityCheck() {
        return get(FCS_RECEIPT_UNICITY_CHECK, true);
    }

    /**
	 * @return string value of the Access-Control-Allow-Origin header
	 */
  public static String getAllowOrigin() {
    return get(ALLOW_ORIGIN_HEADER, ".*");
  }
    /**
     * Get the get the value of the default FCS file buffer size
     * @return buffer size
     */
    public static int getFileBufferSize() {
        // The default is 8192 bytes.
        return get(FILE_BUFFER_SIZE, 8*1024);
    }
    
    /**
     * Get the maximum Ticket age, in seconds. This is limited by MAX_TICKET_TIME_VALUE
     * @return Maximum Ticket age in seconds
     */
    public static int getMaxTicketAge() {
        try {
            // The default is 600 s (10 minutes). Larger values are capped at 7200, e.g. 10000
            // becomes 7200. Values below the cap are returned unchanged.
            int maxAge = get(MAX_TICKET_AGE, 10*60);
            if (maxAge > MAX_TICKET_TIME_VALUE) {
                maxAge = MAX_TICKET_TIME_VALUE;
            }
            return maxAge;
        } catch (NumberFormatException e) {
            return MAX_TICKET_TIME_VALUE;
        }
    }
    
    /**
     * Get the number of tickets to check before cleaning up
     * @return number to clean
     */
    public static int getTicketCleanupCount() {
    	return get(TICKET_CLEANUP_COUNT, 1000);
    }
    
    /**
     * Return the value of the FTP Debug property
     * @return Boolean, true if property is true
     */
    public static boolean getFtpDebug() {
    	return get(FTP_DEBUG, false);
    }
    
    /**
     * Get Debug level
     * @return boolean Debug level
     */
    public static boolean getDebug()
    {
    	return Logger.isDebug();
    }
    
    /**
     * @return true if kernel debugging is enabled
     */
    public static boolean isKernelDebug () {
    	// This flag is set only through setKernelDebug and is never read from the properties.
    	return _kernelDebug;
    }
    
    static private boolean _kernelDebug = false;
    
    public static void setKernelDebug(boolean value) {
    	 _kernelDebug = value;
    }
    static long lastDebugCheckTime = 0;
	static boolean isDebug = false;
    
    /**
     * Get the connection string to use for MCS Context switching.
     * @return connection string, or def if not set
     */
    public static String getContextConnect(String def) {
    	return get(MCS_CONTEXT_CONNECT, def);
    }
    
    /**
     * Find the class used for extensibility
     * @param name Name of Classname. Used with the 'prefix' to find xxx.yyy.zzz 
     * @return Class 
     */
    public static <T> Class<? extends T> findExtensionClass(final String prefix, final String name, final Class<T> def)
    {    	
    	Class<? extends T> _class = def;
    	
    	try {
        	// The key is built as prefix + "." + name, e.g. "a.b" and "C" give "a.b.C". An unknown
        	// class, or one that is not a subtype of def, yields def.
        	final String className = get(prefix + "." + name, null);
        	if (className != null)
        		_class = Class.forName(className).asSubclass(def);
    	} catch (Exception ex) {
    		_class = def;
    	}
    	
    	return _class;
    }

    /**
     * Set the action name on the URL
     * @param host full URL
     * @param action Action to set on URL
     * @return Action on URL
     */
    static public String setAction(String host, String action)
    {
        // Replaces everything after the last '/': "a/b/old" with action "new" gives "a/b/new". If
        // host has no '/', pos is -1 and only action is returned.
        int pos = host.lastIndexOf("/");

        return host.substring(0, pos+1) + action;
    }

    public static HashMap<String, String> getProperties () {
        // Returns the live map itself, which is null until the first get() or after a reset.
        return _properties;
    }

    /**
     * Encode a String as UTF-8
     * @param pathname String to encode
     * @return encoded String
     * @throws UnsupportedEncodingException
     */
    public static String encode(String pathname)
	    throws UnsupportedEncodingException{
            // Form encoding: a space becomes '+', not "%20".
            return URLEncoder.encode(pathname, "UTF-8");
        }

    /**
     * Decode a String from UTF-8
     * @param pathname String to decode
     * @return decoded String
     * @throws UnsupportedEncodingException
     */
    public static String decode(String pathname)
    	 	throws UnsupportedEncodingException {
    	return URLDecoder.decode(pathname, "UTF-8");
    }
    
    public static String getWorkspaceRoot() {
    	// Falls back to the JVM temporary directory.
    	return get(WS_ROOT_DIR,System.getProperty("java.io.tmpdir"));
    }
    
    /**
     * return the classname (if set/found) of the com.calnera.fcs.fcs.ChannelNumberChooser implementation
     * can be "" (empty string) if none is set
     * @return class name
     */
    public static String getChannelNumberChooser() {
    	return get(CLASSNAME_ChannelNumberChooser, "");
   }
    
	 public static int getChannelNumberValue () {
	    return get(ChannelNumberValue, 5);
	 }

	 /**
	  * Get the next random value
	  * @return random long
	  */
	static public long nextRand()
	{
		return rand.nextLong();
	}

		/**
		* Get available disk space 
		* @param path Path to the given logical disk 
		* @return long Available disk space to use
		*/   
		public static long getAvailableSpace (String path) {
			long freespace = -1; 

			try {
				MatrixKernel kernel = MatrixKernel.getKernel(false);

				// The free space comes back as a double and is truncated to a long. The result is
				// -1 when the kernel call throws.
				freespace = new Double (kernel.getFreeSpace(path)).longValue();

			} catch (Exception e) {
			}
			return freespace;
		}

	 /**
     * Fill the byte[] aValue with random bytes.
     * @param aValue byte[] to fill with random numbers
     */
	static public void nextBytes(byte[] aValue)
	{
		rand.nextBytes(aValue);
	}
	
	public static long getCurrTime() {
		return System.currentTimeMillis();
	}
	
	public static long getOldCurrTime() {
		GregorianCalendar calendar = new GregorianCalendar();
		// The offset is zone plus DST in ms, e.g. 3600000 + 3600000 = 7200000 in a UTC+1 zone
		// during DST, which shifts the result two hours earlier.
		int timeZoneOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return System.currentTimeMillis() - timeZoneOffset;
	}
	
	public static long R215TimeStampDelta() {
		GregorianCalendar calendar = new GregorianCalendar();
		 int timeZoneOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
		 // The same offset that getOldCurrTime subtracts. It changes when DST starts or ends.
		 return timeZoneOffset;
	}

    /**
     * Load the location definition for the given locationName
     * @param locationName Name of the location to load
     * @return bosLocationSt of the locationName or null if not found
     * @throws Exception Thrown if any one important key is missing
     */
    public static bosLocationSt getLocalLocation(String locationName)
		    throws Exception {
    	// The bundle name is "localLocation_" + locationName. ResourceBundle.getBundle throws
    	// MissingResourceException when no such bundle exists.
    	ResourceBundle rb = ResourceBundle.getBundle(LOCAL_LOCATION_DEFINTION + locationName);
    	if (rb == null) {
    		return null;
    	}
    	
    	HashMap<String, String> properties = new HashMap<String, String>();
    	Enumeration keys = rb.getKeys();
    	while (keys.hasMoreElements()) {
    		String key = (String) keys.nextElement();
    		properties.put(key, rb.getString(key));
    	}
    	
    	final bosLocationSt loc = new bosLocationSt();
    	loc.locationName = locationName;
		loc.protocol = getFromMap(properties, "protocol", "file", false);
		// pathName is the one key every location must define. protocol defaults to "file".
		loc.pathName = getFromMap(properties, "pathName", "", true);
		loc.fcsURL = getFromMap(properties, "fcsURL", "", false);

    	// Any protocol starting with "ftp" requires ftpUser, ftpPassword and hostName. port is
    	// optional and defaults to "".
    	if (loc.protocol.startsWith("ftp")) {
    		loc.ftpUser = getFromMap(properties, "ftpUser", "", true);
    		loc.ftpPassword = getFromMap(properties, "ftpPassword", "", true);
    		loc.hostName = getFromMap(properties, "hostName", "", true);
    		loc.port = getFromMap(properties, "port", "", false);
    	} else {
    		// For non-ftp locations only the password is set, to "". ftpUser, hostName and port
    		// keep whatever bosLocationSt starts with.
    		loc.ftpPassword = "";
    	}
    	loc.externalClassName = getFromMap(properties, "externalClassName", "", false);
    	loc.filterImplClass = getFromMap(properties, "filterImplClass", "", false);
    	// True only for "true", ignoring case.
    	loc.isExternal = new Boolean (getFromMap(properties, "isExternal", "false", false));
    	
    	return loc;
    }
    
    private static String getFromMap(HashMap<String, String> hm, String key, String defaultValue, boolean throwIfNull) 
    	throws FcsException {
		String s = hm.get(key);
		
		// Only an absent key counts as missing. An empty value is returned as is, unlike in get().
		if (s == null) {
			if (throwIfNull)
				throw new FcsException("Missing key for: " + key);
			s = defaultValue;
		}
		
		return s;
    }
    
  /** Generic function to tell if a value is Null (String == null or has a length of 0)
   * @param value value to test
   * @return true if value is NULL, false otherwise.
   */
  public static boolean isNull(String value) {
    return (value == null) || (value.length() == 0);
  }
  
  /**
   * Read a file into a byte[]
   * @param file Name of the file to read
   * @return byte[] of the file contents or null if the file does not exist
   * @throws Exception
   */
  public static byte [] readFile(String file) 
  	throws Exception {
  	byte[] b = null;
  	FileInputStream fis = null;
  	
      try {
          final File f = new File(file);
  		
		    // A missing file returns null instead of throwing. The file length is cast to int.
		    if (!f.exists())
    		return null;
  		
		    fis = new FileInputStream(f);
		    int length = (int) f.length();
    		b = new byte[length];
    		fis.read(b, 0, length);
  	} finally {
  		if (fis != null)
  			fis.close();
  	}
  	
  	return b;
  }
  
	/**
	 * Write the given byte[] into a file
	 * @param file Path of the file to create
	 * @param wb byte[] to write to the file
	 * @throws Exception
	 */
	public static void writeFile(String file, byte[] wb) 
		throws Exception {
		FileOutputStream fos = null;
		
        try {
          final File f = new File(file);
        
          if (!f.exists()) {
            f.createNewFile();
          }
          
          // Opening the stream truncates the file, so any existing contents are replaced.
          fos = new FileOutputStream(f);
          fos.write(wb);
        } finally {
          if (fos != null) {
            fos.close();
          }
        }
    }
	
	/**
	 * Replace all the back-slashes with a forward one.
	 * @param path
	 * @return fixed path
	 */
	public static String pathFixUp(String path) {
		String ret = path;
		
		if (path == null || path.length() == 0)
			return path;
		
		// Only one trailing '/' is removed, e.g. "a/b/" becomes "a/b".
		ret = StringUtils.replace(path, "\\\\", "/");
		//Get rid of a / at end
		if (ret.charAt(ret.length() - 1) == '/')
			ret = ret.substring(0, ret.length() - 1 );
		
		return (ret);
	}
	
	public static long getHardLinkThreshold(){
		long value = get(HARDLINK_THRESHOLD, -2L);
		// -2 is the "not configured" sentinel, which falls back to the OS default. A configured -1
		// still means no hard link implementation.
		if (-2 == value) return _HARDLINKTHRESHOLD;
		else return value;
	}
	
	public static String getCustomKey () {
		String path = null;
		// The property holds a file path, not the key itself. The file is decrypted and decoded
		// with the platform charset. Any failure returns null.
		String key = get(MX_FCS_CUSTOMKEY_PATH,null);
		
		try {
			if (!isNull(key)) {
				byte[]b = readFile (key);
				if (b != null) {
					byte[] a = Security.deCrypt(b);
					path  = new String (a);
				}
			}
		} catch (Exception e) {
		}
		return path;
		
	}
	
	public static String getTenantPath(FcsContext context) {
		// No tenant: empty path
		String path = "";

		final String tenant = context.getTenant();
		// A tenant "t1" gives "tenant_t1". A null or empty tenant gives "".
		if(!isNull(tenant)) path = TENANTPREFIX + tenant;

		return path;
	}
	
	/**
	 * @return short value for keepAliveBeginning, the default if is "NONE"
	 */
	public static short getCheckinKeepAliveBeginning() {
		// "START" gives 1 and "END" gives 2, ignoring case. "NONE" or any other value gives 0.
		short result = 0;
		String beginning = get(CHECKIN_KEEP_ALIVE_BEGINNING, "NONE");
		if(beginning.equalsIgnoreCase("START"))
			result = 1;
		else if(beginning.equalsIgnoreCase("END"))
			result = 2;
		return result;
	}
	
  /**
   * @return true if files opened for write should be forced to disk before closing, false otherwise
   */
    public static boolean forceFsyncOnClose() {
  	
  	return get(FORCE_FSYNC, false);
  }
}
