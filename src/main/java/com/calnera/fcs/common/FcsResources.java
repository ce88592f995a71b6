/*
 * Holds the FCS configuration as a process-wide map of string properties that is built lazily on
 * the first lookup and read through typed getters with defaults. initProperties fills the map
 * under a lock from several sources in order: servlet init parameters, then a properties file or
 * the "framework" bundle, then the "fcs" bundle, then properties passed to setExtraProps, then
 * "ematrix"/"matrix" system properties. Later sources override earlier ones. setServletContext and
 * setExtraProps drop the map so that the next lookup rebuilds it. A lookup that misses the map
 * falls back to a reflectively found getPropertyValue method, then to the caller's default.
 * Helpers for whitelisted deserialization, secure random numbers, file reads and writes, URL and
 * filename encoding, and clock offsets sit alongside.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.copy.Security;
import com.calnera.fcs.fcs.FcsContext;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class FcsResources {
	
	/**
	 * Guards every rebuild and every reset of _properties, so a reset from setServletContext or
	 * setExtraProps cannot interleave with initProperties while it fills the map.
	 */
	private static final Object lock = new Object();

	/**
	 * Null until the first lookup, and null again after each reset; it is volatile so that readers
	 * outside the lock see the map that initProperties assigned.
	 */
	private static volatile HashMap<String, String> _properties = null;

	/**
	 * Stays false while initProperties is still filling a newly assigned map, so callers skip the
	 * unlocked fast path and wait on the lock instead of reading a half-built map.
	 */
	private static volatile boolean _ready = false;
	
	/**
	 * Source of init parameters and MIME types; when it is null, the "framework" bundle is used as
	 * the base source instead.
	 */
	private static ServletContext servlet = null;
	
	/**
	 * These properties override both bundles but are themselves overridden by system properties
	 * with the same key.
	 */
	private static Properties extraProps = null;
	

	/**
	 * Property keys read by the getters below; each getter pairs its key with the default used
	 * when the key is absent or empty.
	 */
	private static final String
    DO_NOT_CREATE_PREFIX_DIR    = "ematrix.fcs.DoNotCreatePrefixDir",
	BACKGROUND_SYNC_ON_REMOTE_CHECKOUT    = "ematrix.fcs.BackgroundSyncOnRemoteCheckout",
	DISABLE_METRICS   = "ematrix.fcs.DisableMetrics",
	ZipCompressionLevel ="ematrix.fcs.ZipCompressionLevel",
	ChannelNumberValue="ematrix.fcs.ChannelNumberValue",
	CLASSNAME_ChannelNumberChooser ="ematrix.fcs.ChannelNumberChooser",
	KEEP_ALIVE_PERIOD      = "ematrix.fcs.keep_alive_period",
	CHECKIN_KEEP_ALIVE_PERIOD      = "ematrix.fcs.checkin_keep_alive_period",
	CHECKIN_KEEP_ALIVE_BEGINNING      = "ematrix.fcs.checkin_keep_alive_beginning",
    MAX_TICKET_AGE          = "ematrix.max_ticket_age",
    TICKET_CLEANUP_COUNT    = "ematrix.ticket_cleanup_count",
    MCS_CONTEXT_CONNECT     = "ematrix.mcs.contextConnect",
    PACKAGE_COOKIES         = "ematrix.mcs.packageCookies",
    WS_ROOT_DIR             = "ematrix.fcs.workSpaceDir",
    FCS_EXPIRATION_CHECK    = "ematrix.check_expiration_date",
    FCS_RECEIPT_UNICITY_CHECK    = "ematrix.check_receipt_unicity",
    ALLOW_ORIGIN_HEADER   = "ematrix.fcs.allow_origin_header",
    FILE_BUFFER_SIZE      = "ematrix.fcs.file_buffer_size",
    FORCE_FSYNC = "ematrix.fcs.file_force_fsync",
    DISABLE_MCOPY = "ematrix.fcs.disable_mcopy",
    FIF_MAX_SIZE  = "ematrix.fcs.fileinfile_maxsize",
    DISABLE_RFC5987   = "ematrix.fcs.disable_RFC5987",
    
    ENABLE_ASYNC_WRITE = "ematrix.fcs.enable_async_write",
    NB_GLOBAL_ASYNC_OP = "ematrix.fcs.async.total_number_of_async_operation",
    NB_LOCAL_ASYNC_OP = "ematrix.fcs.async.number_of_async_operation_per_request",
    ASYNC_CHECKOUT_BUFFERSIZE = "ematrix.fcs.async_checkout_buffersize",
    ASYNC_CHECKOUT = "ematrix.fcs.async_checkout",
    S3_ASYNC_WRITE = "ematrix.fcs.s3.async_checkin",
    FILENAME_IN_ZIP_ENCODING = "ematrix.fcs.encoding.filename_in_zip",
    COOKIE_IN_TICKET = "ematrix.fcs.cookie_in_ticket",
    COMPRESSED_EXTENSION = "ematrix.fcs.compressed_extensions",
    GIZ_MEDIA_USAGE = "ematrix.fcs.gzip_on_media",
    
    PREFIX_USAGE_REFESH = "ematrix.fcs.prefix_usage_refresh",

    PREFIX_USAGE_SOFT_BOUNDARY = "ematrix.fcs.prefix_usage_thresholds",
    
    ALLOW_MULTIPLE_URL_CHECKOUT = "ematrix.fcs.allow_multiple_url_checkout",
    
    SYNC_TO_CENTRAL_AT_CHECKIN = "ematrix.fcs.sync_to_cental_at_checkin",
    CENTRALIZED_REPLICATION = "ematrix.fcs.centralized_replication",
    
    MBEAN_SUFFIX = "ematrix.fcs.mbean_suffix",

    
    ENABLE_CLAMAV       = "ematrix.fcs.enable_clamav",
    ENABLE_CSP       = "ematrix.fcs.enable_csp",
    
    OPENWARNINGTIME = "ematrix.fcs.openwarningtime",

    USE_BC = "ematrix.fcs.bouncycastle";

	public static final String LOCAL_LOCATION = "localCache";
	public static final String HARDLINK_THRESHOLD = "ematrix.fcs.hardlink.threshold";
	public static final String MX_FCS_CUSTOMKEY_PATH = "MX_FCS_CUSTOMKEY_PATH";
	public static final String MX_FCS_KEYSTOREPASS_PATH =  "ematrix.fcs.keystorepass";
	public static final String FCS_PING_ON_ABOUT = "ematrix.fcs.ping.on.about";
	public static final String LOCATION_OVERRIDE_HELPER_CLASS = "ematrix.mcs.locationOverrideClass";

    public static final String PROPERTY_SERVLET_URL = "com.calnera.fcs.fcs.FcsServlet";
    
    public static final String TENANTPREFIX = "tenant_";
	public static final String FCS_ABOUT_PRINT_PROPERTIES_PATH = "ematrix.fcs.about.print.properties.path";
	public static final String FCS_CHOWN_SCRIPT = "ematrix.fcs.chown_script";
	public static final String FCS_LOG_DELETE = "ematrix.fcs.log.delete";
	public static final String FCS_DELETE_FILE = "ematrix.fcs.delete.file";
	public static final String FCS_DELAYED_DELETE_FILE = "ematrix.fcs.delayed.delete.file";
	public static final String FCS_LIST_STORAGE_AGE = "ematrix.fcs.listStorageAge";
	public static final String FCS_LIST_STORAGE_EBS_AGE = "ematrix.fcs.listStorageEBSAge";
	public static final String FCS_ORPHAN_BUCKET_SIZE = "ematrix.fcs.orphan_bucket_size";
	public static final String FCS_DISABLE_DELAY_DELETE ="ematrix.fcs.disable_delay_delete";
	public static final String FCS_INDEX_GEN_THREADS="ematrix.fcs.indexGenThreads";
	public static final String FCS_INDEX_GEN_THREADS_S3="ematrix.fcs.indexGenThreadsS3";
	public static final String FCS_INDEX_GEN_AGE="ematrix.fcs.indexGenAge";
	public static final String FCS_INDEX_EXIST_DB_SIZE="ematrix.fcs.indexExistDBSize";
	/**
	 * Stays null if the JSON provider cannot be created in the static block below, and
	 * getBuilderFactory then returns null.
	 */
	private static JsonBuilderFactory builderFactory;

	static {

		try {
			// Passing null asks for the provider's default builder configuration.
			JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);
			FcsResources.builderFactory = builderFactory;
		}
		catch (Throwable e) {
			Logger.log("Failed to init Json Factory");
		}

	}

    /**
     * Upper bound that getMaxTicketAge applies to the configured ticket age.
     */
    public static final int MAX_TICKET_TIME_VALUE = 7200;

    private static long _DEFAULT_HardLink_Threeshold = 0L ;
    private static final long AIX_HardLink_Threshold = 0;
    private static final long WIN_HardLink_Threshold = 0;
    private static final long Linux_HardLink_Threshold = 0;
    /**
     * OS-based default read by getHardLinkThreshold only when no value is configured; every
     * OS-specific value is 0, and -1 is used when os.name is empty.
     */
    private static long _HARDLINKTHRESHOLD =-1;

    static {
    	String osName = System.getProperty("os.name" );
    	_HARDLINKTHRESHOLD=_DEFAULT_HardLink_Threeshold;
		if ( null == osName || osName.length() == 0 ) {
			_HARDLINKTHRESHOLD =-1;			
		}
 		if ( osName.equals("AIX") ) {
			_HARDLINKTHRESHOLD = AIX_HardLink_Threshold;
		}
 		if ( osName.startsWith("Win") ) {
			_HARDLINKTHRESHOLD = WIN_HardLink_Threshold;
		}
		if ( osName.startsWith("Linux") ) {
			_HARDLINKTHRESHOLD = Linux_HardLink_Threshold;
		}
    	}
   
    private static HashSet<String> compressedExtension = null;

    protected static SecureRandom rand = null;
    static {
        try {
        	// Asks for the SHA1PRNG algorithm by reflection; if the lookup or the call throws, the
        	// platform's default SecureRandom is used instead.
        	rand = (SecureRandom) SecureRandom.class.getMethod("getInstance", String.class).invoke(null,"SHA1PRNG");
        } catch(Exception e) {
            rand = new SecureRandom();
        }
    }

    /**
     * Object input stream that only deserializes whitelisted classes.
     */
    public static class FcsObjectInputStream extends ObjectInputStream {

    	/**
    	 * Exact class names accepted by resolveClass. Array types are matched by their JVM names,
    	 * so String[] appears as "[Ljava.lang.String;". Number is listed because deserializing a
    	 * Long or an Integer also resolves its serializable superclass.
    	 */
    	private static HashSet<String> authorizedClass = new HashSet<String>();
    	static {
    		authorizedClass.add(ArrayList.class.getName());
    		authorizedClass.add(HashMap.class.getName());
    		authorizedClass.add(String.class.getName());
    		authorizedClass.add(Boolean.class.getName());
    		authorizedClass.add(Long.class.getName());
    		authorizedClass.add(Number.class.getName());
    		authorizedClass.add(Integer.class.getName());
    		authorizedClass.add(String[].class.getName());

    		authorizedClass.add(Exception.class.getName());
    		authorizedClass.add(Throwable.class.getName());
    		authorizedClass.add(StackTraceElement.class.getName());
    		authorizedClass.add(StackTraceElement[].class.getName());

    		// local
    		authorizedClass.add(FcsException.class.getName());

    		// Given as strings because the Collections wrappers are private nested classes that
    		// cannot be written as class literals.
    		authorizedClass.add("java.util.Collections$UnmodifiableList");
    		authorizedClass.add("java.util.Collections$UnmodifiableCollection");
    		authorizedClass.add("matrix.db.BusinessObjectProxy");
    		authorizedClass.add("matrix.util.JPOInvocationParams");
    	}
    	public FcsObjectInputStream(InputStream in) throws IOException {
    		super(in);
    	}

    	@Override
    	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    		String cname = desc.getName();

    		if (!authorizedClass.contains(cname)) {
    			throw new InvalidClassException("Unauthorized deserialization attempt", cname);
    		}

    		return super.resolveClass(desc);
    	}
    }

    /**
     * 
     * @param props
     * 
     * Allows to add properties from outside.
     */
    public static void setExtraProps(Properties props) {
    	// Dropping the map makes the next get call rebuild it with these properties included.
    	synchronized(lock) {
    		extraProps = props;
    		_properties = null;
    	}
    }
    
    /**
     * 
     * @param servlet
     * This set the servlet context (i.e. the init parameters ) of the servlet.
     */
	public static void setServletContext(ServletContext servlet) {
    	synchronized(lock) {
    		FcsResources.servlet = servlet;
    		// Same reset as in setExtraProps: the next lookup re-reads the init parameters from
    		// this context.
    		_properties = null;
    	}
	}
	
	/**
	 * Returns an empty string rather than null when no servlet context is set or the container
	 * knows no type for the name.
	 */
	public static String getMimeType(String filename) {
		
		String type = null;
		if ( servlet != null ) 
			type = servlet.getMimeType(filename);
		if ( type == null ) 
			return "";
		return type;
		
	}
	
	/**
	 * The unlocked check lets callers return at once once the map is ready. The check inside the
	 * lock tests only for a non-null map, because a thread that waited on the lock finds the map
	 * already built by the thread that held it.
	 */
	private static void initProperties() {

		if ( _properties != null && _ready )
			return;
		
  	    synchronized(lock) {

  	    	if ( _properties != null ) // in case 2 threads waiting ...
  	    		return;
  	    	
  	    	_ready = false;
  	    	// The map is assigned before it is filled, so only _ready tells other threads that its
  	    	// contents are complete.
  	    	_properties = new HashMap<String, String>();
  	
		    // First the eventual servlet init parameters
	  	    if (servlet != null) {
	        	Enumeration<?> e = servlet.getInitParameterNames();
	        	while (e.hasMoreElements()) {
	        		String k = (String) e.nextElement();
	        		_properties.put(k, servlet.getInitParameter(k));
	        	}
	     	 	// An init parameter named "properties" holds a file path. When that file exists,
	     	 	// it replaces the "framework" bundle as the base source, and its entries override
	     	 	// init parameters with the same key.
	     	 	String props = _properties.get("properties");
	     	 	if ( ! isNull(props))  {
		  	    	// If reading the file throws, the error is logged and neither the file nor the
		  	    	// "framework" bundle contributes anything.
		  	    	try {
		  	    		File f = new File(props);
		  	    		if (f.exists()) {
		  	    			FileInputStream instr;
		  	    			instr = new FileInputStream(f);
		  	    			Properties pro = new Properties();
		  	    			try {
		  	    				pro.load(instr);
		  	    			} finally {
		  	    				instr.close();
		  	    			}
		  	    			addProperties(pro, "");
		  	    		}
		  	    		else {
				        	// Fall back to the default resource bundle
		  	    			addBundle("framework");
					    }
		  	    		
		  	    	} catch(Exception ex) { Logger.log(ex); }
	     	 	}
	     	 	else {
		        	// Fall back to the default resource bundle
			        addBundle("framework");
	     	 	}
		    } else {
	        	// Fall back to the default resource bundle
	     
	        	addBundle("framework");
		    }
			// Loaded after the base source, so "fcs" bundle keys override init parameters, the
			// properties file and the "framework" bundle.
			addBundle("fcs");
			
			if ( extraProps != null ) {
				addProperties(extraProps, "");
			}
			
        	// System properties are applied last and win over every other source, but only keys
        	// starting with "ematrix" or "matrix" are copied. For example,
        	// -Dematrix.fcs.file_buffer_size=65536 overrides that key from the bundles.
        	addProperties(System.getProperties(), "ematrix");
	        	
        	addProperties(System.getProperties(), "matrix");

        	dumpProperties();
        	
        	// This does not start a nested rebuild: _properties is already non-null and the lock
        	// is reentrant, so the inner initProperties returns at its check inside the lock.
        	String func = get(COMPRESSED_EXTENSION, "");
        	String extension[] = null;
        	if(isNull(func)){
        		extension=new String[]{"gz", "tgz", "zip","rar","z","bz","bz2","tbz","png", "gif","jpg","tif","mp4","mpg","avi","wmv","aac","mp3","mpa","wma","3dxml"};
        	}
        	else {
        		// A configured list is split on commas exactly as written, with no trimming or
        		// lowercasing; "zip,mp4" yields the entries "zip" and "mp4".
        		extension = func.split(",");
        	}

        	compressedExtension= new HashSet<String>(extension.length);
    		for (String string : extension) {
				compressedExtension.add(string);
			}
    		// Set last, so fast-path callers skip the lock only once both the map and
    		// compressedExtension are filled.
    		_ready = true;

  	    }

	}

	private static void dumpProperties() {
    	// Prints every key and value to standard output, and only when the logger is in debug
    	// mode.
    	if ( ! Logger.isDebug() )
   			return;
    	System.out.println("FCS init properties");
		for (String key : _properties.keySet() ) {
			System.out.println("Key: "+key+" = "+_properties.get(key));
		}
	}

	/**
	 * Copies the entries whose key starts with prefix into the current map, overwriting existing
	 * keys; an empty prefix copies all of them. It writes to _properties directly, so the map must
	 * already exist, as it does inside initProperties.
	 */
	public static void addProperties(Properties props, String prefix) {
		Enumeration<?> e;
		
    	e = props.keys();
		while (e.hasMoreElements()) {
			String k = (String) e.nextElement();
			if ( k.startsWith(prefix)) 
				_properties.put(k, props.getProperty(k));
		}		
	}

	/**
	 * Optional extra lookup found by reflection; it stays null when that class or method is not
	 * present, and get then skips it.
	 */
	protected static Method additionnalPropsGetter;
	static {
		try {
			additionnalPropsGetter = Class.forName("com.calnera.servlet.Framework").getMethod("getPropertyValue", String.class);
		} catch (Throwable e) { // NOSONAR : nope this must be ignored
		}
	}

	/**
	 * Loops because a reset can set _properties back to null between initProperties returning and
	 * the read; the local copy keeps the whole lookup on one map. An empty value counts as absent,
	 * so it falls through to the reflective getter, whose exceptions are ignored, and then to def.
	 */
	public static String get(String key, String def) {

    	HashMap<String, String> props;
    	do {
    		initProperties();
    	} while ((props = _properties) == null);
		
    	String v =props.get(key);
    	
    	if ( isNull(v) && additionnalPropsGetter != null) {
    		try {
				v = (String) additionnalPropsGetter.invoke(null, key);
			} catch (Throwable e) { // NOSONAR : ignored
			}
    	}
    	
    	if ( isNull(v) )
    		v = def;
 
    	return v;
    	
	}
	
	/**
	 * Adds the value to the current map only; it is lost when setServletContext or setExtraProps
	 * triggers a rebuild.
	 */
	public static void setProperty(String key, String value) {
    	initProperties();
    	_properties.put(key, value);
	}

	/**
	 * Returns def when the key is absent or empty. A value that is not an int, such as "8k", is
	 * logged at level 3 and also returns def.
	 */
	public static int get(String key, int def) {
		String tmp = null;
    	try {
    		tmp = FcsResources.get(key, null);
    		if ( null == tmp ) {
    			return def;
    		}
    		return Integer.parseInt(tmp);
        } catch ( NumberFormatException e ) {
        	Logger.log("Incorrect property for key "+key+",Expected a Integer, get \""+ tmp+"\"", 3);
        }
        return def;
	}

	/**
	 * Same rule as the int variant, but the value is parsed as a long.
	 */
	public static long get(String key, long def) {
		String tmp = null;
		try {
            tmp = FcsResources.get(key, null);
            if ( null == tmp ) {
            	return def;
            }
            return Long.parseLong(tmp);
        } catch ( NumberFormatException e ) {
        	Logger.log("Incorrect property for key "+key+",Expected a Long, get \""+ tmp+"\"", 3);
        }
        return def;
	}

    public static boolean packageCookies() {
        return get(PACKAGE_COOKIES, false);
    }

	/**
	 * Only "true", in any letter case, gives true. Any other value that is set, such as "yes" or
	 * "1", gives false; def applies only when the key is absent or empty.
	 */
	public static boolean get(String key, boolean def) {
		String tmp = get(key, null);
		boolean  res = def;
		if ( tmp  != null ) 
			res = tmp.equalsIgnoreCase("true");
		return res;
	}

	/**
	 * Copies every bundle entry over earlier sources; any error stops the copy without being
	 * reported.
	 */
	private static void addBundle(ResourceBundle bundle) {
		try {
			Enumeration<?> keys = bundle.getKeys();
			while ( keys.hasMoreElements() ) {
				String key = (String) keys.nextElement();
				_properties.put(key, bundle.getString(key));
			} 
		} catch(Exception e){}
	}
	
	/**
	 * A bundle that cannot be found, for example a missing "framework" or "fcs" resource, simply
	 * adds nothing.
	 */
	private static void addBundle(String name) {
		try {
	        addBundle(ResourceBundle.getBundle(name));
	    } catch(Exception e) {}
	}


	public static long getKeepAlivePeriod() {
		// Configured in seconds and returned in milliseconds, so the default 2 becomes 2000.
		return get(KEEP_ALIVE_PERIOD,2)*1000; // value is in second in config
	}




	public static long getCheckinKeepAlivePeriod() {
		return get(CHECKIN_KEEP_ALIVE_PERIOD,0)*1000; // value is in second in config
	}

	public static boolean doExpirationCheck() {
		return get(FCS_EXPIRATION_CHECK,true);
	}

	public static boolean doReceiptUnicityCheck() {
		return get(FCS_RECEIPT_UNICITY_CHECK,true);
	}

	public static int getFileBufferSize() {
		return get(FILE_BUFFER_SIZE, 8192);
	}

	/**
	 * Default 600, capped at MAX_TICKET_TIME_VALUE: a configured 9000 returns 7200. Invalid text
	 * has already been replaced by the default inside get.
	 */
	public static int getMaxTicketAge() {
		try {
			int n = get(MAX_TICKET_AGE,600);
	    	return n>MAX_TICKET_TIME_VALUE ? MAX_TICKET_TIME_VALUE : n;
		} catch (NumberFormatException e) {
	    	return MAX_TICKET_TIME_VALUE;
		}
	}

	public static int getTicketCleanupCount() {
		return get(TICKET_CLEANUP_COUNT,1000);
	}

	public static boolean getDebug() {
		return Logger.isDebug();
	}
	
	private static boolean _kernelDebug = false;

	public static boolean isKernelDebug() {
		return _kernelDebug;
	}

	public static void setKernelDebug(boolean _kernelDebug) {
		FcsResources._kernelDebug = _kernelDebug;
	}

	public static String getContextConnect(String defaultToUse) {
		return get(MCS_CONTEXT_CONNECT, defaultToUse);
	}

	/**
	 * Replaces everything after the last slash with action, so "a/b/checkin" with "checkout" gives
	 * "a/b/checkout". With no slash, idx is -1 and only action is returned.
	 */
	public static String setAction(String url,String action) {
        int idx = url.lastIndexOf("/");
		return url.substring(0,idx+1)+action;
	}

	/**
	 * Returns the live shared map, which is null before the first lookup and after a reset.
	 */
	public static HashMap<String, String> getProperties() {
		return _properties;
	}

	/**
	 * Form encoding as used in query strings, so a space becomes "+".
	 */
	public static String encode(String in ) throws UnsupportedEncodingException {
		return URLEncoder.encode(in, StandardCharsets.UTF_8.name());
	}

	public static String decode(String in ) throws UnsupportedEncodingException {
		return URLDecoder.decode(in, StandardCharsets.UTF_8.name());
	}

	/**
	 * Falls back to the JVM temporary directory when no workspace directory is configured.
	 */
	public static String getWorkspaceRoot() {
		return get(WS_ROOT_DIR, System.getProperty("java.io.tmpdir"));
	}

	public static String getChannelNumberChooser() {
		return get(CLASSNAME_ChannelNumberChooser, "");
	}
	public static int getChannelNumberValue() {
		return get(ChannelNumberValue, 5);//5 by default
	}

	public static int getZipCompressionLevel() {
		return get(ZipCompressionLevel, 6);
	}

	public static long nextRand() {
		return rand.nextLong();
	}

	public static void nextBytes(byte[] v) {
		rand.nextBytes(v);
	}

	public static long getCurrTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Subtracts the local zone and daylight-saving offsets in milliseconds from the current epoch
	 * time. In a zone one hour ahead of UTC, during daylight saving, the offset is 7,200,000, so
	 * the result is two hours earlier.
	 */
	public static long getOldCurrTime() {
		GregorianCalendar gc = new GregorianCalendar();
		int s = gc.get(Calendar.ZONE_OFFSET) + gc.get(Calendar.DST_OFFSET);
		return System.currentTimeMillis() - s;
	}
	
	/**
	 * Returns that same offset by itself, taken from a calendar in the default time zone at the
	 * moment of the call.
	 */
	public static long R215TimeStampDelta() {
		GregorianCalendar gc = new GregorianCalendar();
		int s = gc.get(Calendar.ZONE_OFFSET) + gc.get(Calendar.DST_OFFSET);
		return s;
	}
    
	/**
	 * Null and empty are treated alike throughout this class, which is why an empty property value
	 * falls back to its default.
	 */
	public static boolean isNull(String s) {
		return ( (s == null ) || (s.length() == 0) );
	}

	/**
	 * Returns null when the file does not exist; otherwise it allocates a buffer of the file's
	 * length and reads into it.
	 */
	public static byte[] readFile(String name) throws IOException {
		File f;
		
		FileInputStream instr = null;
        byte[] key = null;
        try {
			f = new File(name);
            if (!f.exists())
        	    return key;
            instr = new FileInputStream(f );
            int s = (int) f.length();
            key = new byte[s];
            instr.read(key,0,s);
		} finally {
			if ( instr != null )
				instr.close();
		}
		return key;
	}

	/**
	 * FileOutputStream truncates an existing file, so data replaces any previous contents; the
	 * stream is closed even when the write throws.
	 */
	public static void writeFile(String name, byte[] data) throws Exception {
		File f;
		FileOutputStream os = null;
		try {
			f = new File(name);
			if ( ! f.exists() )
				f.createNewFile();
			os = new FileOutputStream(f);
			os.write(data);
		} finally {
			if ( os != null )
				os.close();
		}
	}

	/*
	 * A configured ematrix.fcs.hardlink.threshold overrides the default
	 * threshold computed from the OS name.
	 */

	public static long getHardLinkThreshold() {
		// -2 marks "not configured" and is distinct from the -1 and 0 values that the OS default
		// can take.
		long th =  get(HARDLINK_THRESHOLD, -2L);
		if ( -2L == th ) {
			th =_HARDLINKTHRESHOLD;
		}
		return th;
	}

	/**
	 * Returns the file named by MX_FCS_CUSTOMKEY_PATH, passed through Security.deCrypt. It returns
	 * null when the path is unset or the file is missing, and also when reading or decrypting
	 * throws, in which case the error is logged.
	 */
	public static byte[] getCustomKey()  {
		byte[] buffer = null;
		String path = get(MX_FCS_CUSTOMKEY_PATH,null);
		try {
			if (isNull(path)) 
				return buffer;
			
			buffer = readFile(path);
			if ( buffer == null )
				return buffer;
            
            return Security.deCrypt(buffer);
            
		} catch (Exception e) {
		   Logger.log(e);
		   return null;
		}
	}

	public static String getKeyStorePass()  {
		// The path is taken from the property store first and then from the environment, through
		// getFCSVar.
		String path = getFCSVar(MX_FCS_KEYSTOREPASS_PATH,null);
		return getKeyStorePass(path);
	}
	
	/**
	 * Returns null when the path is empty, the file is missing or decryption fails; the decrypted
	 * bytes become a String in the platform default charset.
	 */
	public static String getKeyStorePass(String path)  {
		String pass = null;
		try {
			if (!isNull(path)) {
				byte[] buffer = readFile(path);
				if (buffer != null)
					// read it from File
					pass = new String(Security.deCrypt(buffer));
			}
		}
		catch (Exception e) {
			Logger.log(e);
		}
		return pass;
	}

	/**
	 * A non-empty tenant UID takes precedence over the tenant name. Tenant "t1" alone gives
	 * "tenant_t1", tenant "t1" with UID "u9" gives "u9", and neither gives an empty string.
	 */
	public static String getTenantPath(FcsContext cntx) {
		String tenantPath = "";

		String tenant = cntx.getTenant();
		if (!isNull(tenant))
			tenantPath = TENANTPREFIX+tenant;
		
		//override tenantPath
		String tenantUid = cntx.getTenantUid();
		if (!isNull(tenantUid))
			tenantPath = tenantUid;
		return tenantPath;
	}

	public static String getAllowOrigin() {
		return get(ALLOW_ORIGIN_HEADER,"");
	}

    /**
     * Case-insensitive mapping: START gives 1, END gives 2, and NONE or any other value gives 0.
     */
    public static short getCheckinKeepAliveBeginning() {
    	String begin = get(CHECKIN_KEEP_ALIVE_BEGINNING, "NONE");
    	if ( begin.equalsIgnoreCase("START") ) {
    		return 1;
    	}
    	if ( begin.equalsIgnoreCase("END") ) {
    		return 2;
    	}
    	return 0 ; // NONE
    }
	public static boolean forceFsyncOnClose() {
		return get(FORCE_FSYNC,false);
	}

	public static boolean isMCopyDisabled() {
		return get(DISABLE_MCOPY, false);
	}
	
	/**
	 * Cuts the input just before the character that precedes "servlet/fcs", so
	 * ".../app/servlet/fcs/x" becomes ".../app" without its trailing slash. Input that lacks the
	 * marker, or is null or empty, is returned unchanged.
	 */
	public static String getBaseURL(String input) {
		String res = input;
		if ( input != null && input.length() > 0 ) {
			int i = input.indexOf("servlet/fcs");
			if ( i != -1 ) {
				res = input.substring(0, i-1);
			}
		}
		return res;
	}

	/**
	 * The default is 4 MiB, which is 4194304 bytes.
	 */
	public static int getFIFMaxSize() {
		return get(FIF_MAX_SIZE, 1024*1024*4);
	}
	
	// The order is :
	// fcs.properties
	// ENV
	public static String getFCSVar(String key, String def) {
		// Only a property that is absent or empty reaches the environment lookup; an empty
		// environment variable counts as unset, so def is returned.
		String val =  get(key, null);
		if ( val == null ) {
			String ev = System.getenv(key);
			if ( ! isNull(ev) )
				return ev;
			else
				return def;
		}
		return val;
	}
	
	/**
	 * Same "true"-only rule as get(String, boolean), applied to the value found by getFCSVar.
	 */
	public static boolean getFCSVar(String key, boolean def) {
		String tmp = getFCSVar(key, null);
		if ( tmp  == null )
			return def;
		return tmp.equalsIgnoreCase("true");
	}

	public static boolean disableRFC5987() {
		return get(DISABLE_RFC5987, false);
	}
	public static boolean isAsyncWriteEnabled() {
		return get(ENABLE_ASYNC_WRITE, false);
	}
	
	public static int nbGlobalAsyncOp() {
		return get(NB_GLOBAL_ASYNC_OP, 50);
	}
	
	public static int nbLocalAsyncOp() {
		return get(NB_LOCAL_ASYNC_OP, 50);
	}

	public static long getAsyncCheckoutBufferSize() {
		// The default is 3 MiB, which is 3145728 bytes.
		return get(ASYNC_CHECKOUT_BUFFERSIZE, 3L * 1024 * 1024 );
	}

	public static boolean isAsyncCheckout() {
		return get(ASYNC_CHECKOUT, false);
	}

	public static boolean getS3AsyncWrite() {
		return get(S3_ASYNC_WRITE, false);
	}
	
	public static String getFilenameInZipEncoding() {
		return get(FILENAME_IN_ZIP_ENCODING, StandardCharsets.UTF_8.name());
	}

    /**
     * Uppercase hex digits that encodeFilename uses for its percent escapes.
     */
    private static final char[] hexCode;
    static {
        char[] hexCharSet = "0123456789ABCDEF".toCharArray(); // this already is upper case
        hexCode = hexCharSet;
    }
	/**
	 * Keeps only ASCII letters and digits and percent-escapes every other UTF-8 byte, including
	 * "-", "." and "_". So "a b.txt" gives "a%20b%2Etxt", and "é" (bytes C3 A9) gives "%C3%A9".
	 */
	public static String encodeFilename(String filename) {
		byte[] filenameBytes = filename.getBytes(StandardCharsets.UTF_8);
		StringBuilder builder = new StringBuilder(filenameBytes.length * 2);
		for (byte b: filenameBytes) {
			if (('a' <= b && b <= 'z') || ('A' <= b && b <= 'Z') || ('0' <= b && b <= '9')) {
				builder.append((char)b);
			}
			else {
				builder.append('%');
				// Masking with 0xF after the shift makes the negative bytes of multi-byte
				// characters index correctly: byte 0xC3 is -61, and (-61 >> 4) & 0xF is 12, which
				// gives "C".
				builder.append(hexCode[(b >> 4) & 0xF]);
				builder.append(hexCode[b & 0xF]);
			}
		}
		return builder.toString();
	}

	public static boolean cookieInTicket() {
		return get(COOKIE_IN_TICKET, false);
	}

	/**
	 * Compares the lowercased text after the last dot against compressedExtension, so "Movie.MP4"
	 * matches "mp4", while names ending in a dot or without a dot give false. The set is filled by
	 * initProperties, so a property lookup must have run before this is called.
	 */
	public static boolean isalreadycompressed( String filename ) {

	    if( null == filename )
	        return false;
	    int extensionDot = filename.lastIndexOf('.');

	    if( extensionDot == -1 || extensionDot+1 >= filename.length() )
	      return false;
	    String ext = filename.substring( extensionDot+1 );

	  if( ext == null || ext.trim().length() == 0 )
	      return false;
	  ext = ext.toLowerCase(Locale.ENGLISH);

		if(compressedExtension.contains(ext)){
			return true;
		}
		return false;
	}

	/**
	 * XHR gives 1, ALL or an unset value gives 2, and any other value gives 0.
	 */
	public static int getGZipOnMedia() {
		String begin = get(GIZ_MEDIA_USAGE, "ALL");
		if ( begin.equalsIgnoreCase("XHR") ) {
			return 1;
		}
		if ( begin.equalsIgnoreCase("ALL") ) {
			return 2;
		}
		return 0 ; 
	}

	/**
	 * Reads one object through the whitelisting stream, and closing that stream also closes ins. A
	 * class outside the whitelist makes readObject throw InvalidClassException.
	 */
	public static Object unserialize(InputStream ins) throws IOException, ClassNotFoundException {

    	ObjectInputStream ois = new FcsObjectInputStream(ins);
		Object obj =  ois.readObject();
		ois.close();
		return obj;
	}

	public static boolean isMetricsDisabled() {
		return get(DISABLE_METRICS, false);
	}

	public static long getPrefixUsageCacheRefresh() {
		// Converts seconds to milliseconds, so the default 60 becomes 60000.
		return get(PREFIX_USAGE_REFESH,60)*1000; // value is in second in config
	}

	public static String getPrefixUsageSoftBoundary() {
    	// Returned as unparsed text, such as the default "90%".
    	return get(PREFIX_USAGE_SOFT_BOUNDARY,"90%");
    }

	public static boolean doBackgroundSyncOnRemoteCheckout() {
		return get(BACKGROUND_SYNC_ON_REMOTE_CHECKOUT, false);
	}

	public static boolean doNotCreatePrefixDir() {
		return get(DO_NOT_CREATE_PREFIX_DIR, false);
	}

	public static boolean allowMultipleURLCheckout() {
		return get(ALLOW_MULTIPLE_URL_CHECKOUT, false);
	}

	public static boolean doSyncToCentralAtCheckin() {
		return get(SYNC_TO_CENTRAL_AT_CHECKIN, false);
	}

	public static boolean isCentralizedReplication() {
		return get(CENTRALIZED_REPLICATION, false);
	}

	public static String getMBeanSuffix() {
		return get(MBEAN_SUFFIX, "");
	}

	public static boolean doAVCheck() {
		return get(ENABLE_CLAMAV, false);
	}
	public static boolean useCSP() {
		return get(ENABLE_CSP, true);
	}

	public static long getOpenWarningTime() {
		return get(OPENWARNINGTIME, 500);
	}

	public static JsonBuilderFactory getBuilderFactory() {
		return builderFactory;
	}

	public static boolean useBC() {
		return get(USE_BC,true);
	}

}
