/*
 * Answers the JVM's HTTP authentication challenges from a network credentials file. A constructor
 * picks the file, either a plain or encrypted one under the install directory's etc folder or an
 * explicit path, and loads it into FcsCredentials. On each challenge, getPasswordAuthentication
 * collects the request details, asks FcsCredentials for the matching username and password, and
 * logs the mapping without the password.
 */
package com.calnera.fcs.common;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;

public class FcsAuthenticator extends Authenticator{
	private static final String CREDENTIALSFILEPATH = "etc";
	public static final String CREDENTIALSFILENAME = "mxNetworkCredentials.xml";
	public static final String ENCRYPTEDCREDENTIALSFILENAME = "mxNetworkCredentials.epf";
	private String _matrixInstall = "";
	private FcsCredentials _credentials ;

    public FcsAuthenticator(String matrixInstall, boolean encrypted) throws Exception
    {
    	_matrixInstall = matrixInstall;
    	// Checked before any path is built, so a missing install directory fails here with a clear
    	// message instead of producing a path that begins with "null".
    	if(_matrixInstall == null){
    		throw new FcsException("Environment Variable MATRIXINSTALL or MX_MATRIXINSTALL is undefined. It is needed by FcsAuthenticator.");
    	}
	// Example: install directory "/opt/mx" with encrypted true gives
	// "/opt/mx/etc/mxNetworkCredentials.epf".
	String path = encrypted ? getEncryptedCredentialsFileName():getCredentialsFileName(); 
	_credentials = new FcsCredentials(path,encrypted);
    }
    
    public FcsAuthenticator( String credentialsPath ) throws Exception
    {
    	_credentials = new FcsCredentials(credentialsPath,false);
    }
    
    private String getEncryptedCredentialsFileName() throws Exception	
    {
    	return _matrixInstall + "/" + CREDENTIALSFILEPATH + "/" + ENCRYPTEDCREDENTIALSFILENAME;
    }
    
    private String getCredentialsFileName() throws Exception	
    {
    	return _matrixInstall + "/" + CREDENTIALSFILEPATH + "/" + CREDENTIALSFILENAME;
    }
     
    @Override
    public PasswordAuthentication getPasswordAuthentication()
    {
    	try {
	    	String host = this.getRequestingHost();
	    	int port = this.getRequestingPort();
	    	String prompt = this.getRequestingPrompt();
	    	String protocol = this.getRequestingProtocol();
	    	String scheme = this.getRequestingScheme();
	    	    	
	    	// Site and URL can be absent for some requests; null is passed on so that only
	    	// wildcard entries match those fields.
	    	String site = (getRequestingSite() == null ? null : getRequestingSite().toString());
	    	String url = (getRequestingURL() == null ? null : getRequestingURL().toExternalForm());
	    	
	    		// The requestor type is mapped to the strings "server" or "proxy" that the
	    		// credentials file is matched against.
	    		String type = (getRequestorType() == null ? null : (getRequestorType() == RequestorType.SERVER ? "server" : "proxy"));
	    	
	    	ArrayList<String> certificate = _credentials.getCredential(host, port, prompt, protocol, scheme, site, url, type);
	    	
	    	// getCredential returns the username at index 0 and the password at index 1.
	    	String username = certificate.get(0);
	    	String password = certificate.get(1);
	    	
	    	PasswordAuthentication pa = new PasswordAuthentication(username, password.toCharArray());
	    	Logger.log("Fcs FcsAuthenticator : mapping "
	    			+ " host = " + host + ", port = " + port
	    			+ ", prompt = " + prompt + ", protocol = " + protocol
	    			+ ", scheme = " + scheme + ", site = " + site
		    		+ ", url = " + url + ", type = " + type
		    		+ " to "
		    		+ "username="+username);	    	
	    	return pa;
    	} catch(Exception e) {
    		// Any failure, such as no matching credential, returns null, which
    		// java.net.Authenticator treats as no credentials for this request.
    		return null;
    	}
    }
}
