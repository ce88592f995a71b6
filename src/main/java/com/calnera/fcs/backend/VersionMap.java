/*
 * Caches server versions keyed by the part of a URL before "servlet", in a synchronized map shared
 * by all threads. getFCSVersion strips the URL and pings the server on a cache miss.
 * sendTicketWarp also stores the version a remote server reports in its response headers.
 */
package com.calnera.fcs.backend;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.copy.MxXMLUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public final class VersionMap {
    private static final Map<String, FcsVersion > _fcs_UrlVersionMap = Collections.synchronizedMap(new HashMap<String, FcsVersion>());

    /*
     * Method to get FCSVersion
     * @param url url  
     * @param context context
     */
    static FcsVersion getFCSVersion(String url, Context context) throws Exception{
	if (null == url){
	    throw new Exception("Cannot retrive Version for null URL");
	}

	// Only text before the first "servlet" is kept, and a URL that starts with "servlet" is left
	// whole because indexOf must be above zero.
	if (url.indexOf("servlet") > 0){//clean out the url
		String [] parts = url.split("servlet");	
		url = (parts.length > 0)?parts[0]:url;
	}
	
	FcsVersion fcsVersion = _fcs_UrlVersionMap.get( url );        
	
	// The lookup and later put are not atomic, so concurrent misses may ping twice, and the last
	// stored result wins.
	if ( fcsVersion == null ){	
			fcsVersion = requestVersion( url, context );
	}	
	return  fcsVersion;
    }

    static FcsVersion requestVersion( String url, Context context ) throws Exception{
	if (null == url){
	    throw new Exception("Cannot retrive Version for null URL");
	}
	String cookieString = context.getSession().getCookieString();
	FcsVersion fcsvalue = null;
	try {
	    // The ping goes to the base URL plus "servlet/fcs" with the session cookie, and any
	    // failure is rethrown with the URL in the message.
	    fcsvalue = FcsVersion.getFcsVersionFromString(FcsClient.pingVersion(MxXMLUtils.buildURL(url, "servlet/fcs"), cookieString));
	}catch (Exception e) {
	    throw new Exception("Failed to ping "+url + " got exception:" + e.getMessage() , e );
	}
	if (null == fcsvalue){
	    throw new Exception("Failed to get version for "+url);
	}
	_fcs_UrlVersionMap.put(url, fcsvalue);
	return fcsvalue;
    }
    
    public static String sendTicketWarp(String actionURL, String jobTicketParamKey, String absolouteActionURL, String jobTicketURLParam, String cookieString) throws Exception{
    	HashMap<String,String> responseHeaders = new HashMap<String, String>();
    	String ret_val = FcsClient.sendTicket( actionURL, jobTicketParamKey, absolouteActionURL, jobTicketURLParam, responseHeaders, cookieString);
    	String fcsVer  = responseHeaders.get("ds_fcsversion");
    	// The version from the ds_fcsversion header is cached under the same stripped form of the
    	// absolute URL, so later getFCSVersion calls skip the ping.
    	if ( null != absolouteActionURL && null != fcsVer ){
    		String [] parts = absolouteActionURL.split("servlet");	
    		String bareURL = (parts.length > 0)?parts[0]:absolouteActionURL;    		 
    		Logger.log("remote fcs server "+bareURL +" version is "+fcsVer, 1);
    		_fcs_UrlVersionMap.put(bareURL , FcsVersion.getFcsVersionFromString(fcsVer));
    	}
    	return ret_val;
    }
}
