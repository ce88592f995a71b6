package com.calnera.fcs.common;

import java.net.Authenticator;

import matrix.db.Context;

/**
 * <B>PortabilityUtils</B> sets up the default Authenticator used for HTTP connections
 *
 */
public class PortabilityUtils
{
    private static Object lock = new Object();
    /**
     * Set once by whichever setter runs first. After that every setter returns at once, even if
     * called with different settings.
     */
    private static boolean isSet = false;

    /**
     *
     * <b>The function</b> is the entry point for this class
     * sets up the extension class authentication if specified by Resources, otherwise the default authentication if MX_HTTP_DEFAULT_CLIENT_AUTHENTICATION is set
     */
    public static void setUpAuth(Context ctx)
    {
        // Precedence: an extension class wins over default authentication, which wins over none.
        if(isSet){
            return;
        }

        try
        {
            String extensionClass = Resources.get("MX_HTTP_CLIENT_AUTHENTICATION_CLASS", null);
            boolean doAuth = Resources.get("MX_HTTP_DEFAULT_CLIENT_AUTHENTICATION", false);
            boolean isEncrypt = Resources.get("MX_ENCRYPT_NETWORK_CREDENTIALS", false);

            if(!Resources.isNull(extensionClass))
            {
                setAuthentication(extensionClass);
            }else if(doAuth){
                setDefaultAuthentication(ctx, isEncrypt);
            }else{
                setNoAuthentication();
            }
        }
        catch (Exception e)
        {
            // Errors are only logged. Since isSet is already true by then, the setup is not
            // retried.
            Logger.log("FCS.PortabilityUtils: setUpAuth failed. "+ e.getMessage() +"\n FCS Authentication Support is disabled.");
        }
    }
    
    /**
     *
     * <b>The function</b> setNoAuthentication sets No Authentication  for the APIs
     *
     */
    public static void setNoAuthentication(){
        // Only need to do this once - synch the check/set'
        if(isSet){
            return;
        }
        synchronized ( lock )
        {
            if(isSet){
                return;
            }
            // Marks setup as done without installing an Authenticator, so later setters do
            // nothing.
            isSet = true;
        }
    }

    /**
     *
     * <b>The function</b> setAuthentication sets the Authentication for the APIs
     * using an instance of the given Authenticator class via Authenticator.setDefault()
     *
     * @param extensionClass the Authenticator class name
     */
    public static void setAuthentication(String extensionClass) throws Exception
    {
        // Only need to do this once - synch the check/set'
        if(isSet){
            return;
        }
        synchronized ( lock )
        {
            if(isSet){
                return;
            }
            // Set before the attempt, so a class that fails to load or instantiate is not tried
            // again.
            isSet = true;

        try
            {
        	// The class needs a public no-arg constructor and must extend Authenticator, or
        	// asSubclass throws ClassCastException.
        	Authenticator.setDefault((Authenticator)Class.forName(extensionClass).asSubclass(Authenticator.class).newInstance());
        	Logger.log("FCS.PortabilityUtils: setAuthentication by extensionClass : "+ extensionClass) ;
            }
            catch (Exception e)
            {
        	Logger.log(e);
        	throw e;
            }
        }
    }
    
    /**
     *
     * <b>The function</b> setDefaultAuthentication sets the DEFAULT Authentication for the APIs
     *
     * @param isEncrypt whether network credentials are encrypted
     */
    private static void setDefaultAuthentication(Context ctx, boolean isEncrypt) throws Exception
    {
        // Only need to do this once - synch the check/set'
        if(isSet){
            return;
        }
        synchronized ( lock )
        {
            if(isSet){
                return;
            }
            isSet = true;
    
            Authenticator.setDefault(new FcsAuthenticator(ctx, isEncrypt));
            Logger.log("FCS.PortabilityUtils: setDefaultAuthentication : "+ (isEncrypt? "Encrypt": "Plain")) ;
        }
    }

    /**
     *
     * <b>The function</b> setSimpleAuthentication sets simple/basic Authentication for the APIs
     *
     * @param username the user name
     * @param password the password
     */
    public static void setSimpleAuthentication(String username, String password) throws Exception
    {
        // Only need to do this once - synch the check/set'
        if(isSet){
            return;
        }
        synchronized ( lock )
        {
            if(isSet){
                return;
            }
            isSet = true;

            // Replaces the JVM-wide default Authenticator for all HTTP connections.
            Authenticator.setDefault(new SimpleAuthenticator(username, password));
            Logger.log("FCS.PortabilityUtils: setSimpleAuthentication : username="+ username) ;
        }
    }
}
