/*
 * Holds connection details as child elements of an XML element named "mcs". These include the
 * connect string, cookies, a base URL and page names, user name and tenant. Each getter and setter
 * reads or writes one named child through MxXMLUtils, and the URL helpers join the base url with a
 * page. connect turns the connect string into a matrix Context, trying several credential sources
 * in order. execJPO and execJPOLocal run a JPO over that Context and destroy it afterwards.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;
import com.calnera.jdom.Element;
import com.calnera.servlet.Framework;
import com.calnera.util.MxXMLUtils;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.JPOInvocationParams;

public class MCSInfo implements XMLTags
{
    public static final String GLOBAL_TENANT = "global";
    
	private Element _root;
	
	public MCSInfo ()
	{
		_root = new Element("mcs");
	}
	
	/**
	 * Wraps the given element directly, so later setters change that same element.
	 */
	public MCSInfo ( Element element)
	{
		_root = element;
	}
	
	/**
	 * True only when the url element holds a non-empty value.
	 */
	public boolean isBrowserAgent ()
	{
		String  url = getURL ();
		return (url != null && !url.equals (""));
	}
	
	public void setUserName (String userName)
	{
		MxXMLUtils.setElementValue (_root, "username", userName);
	}
	
	public String getUserName ()
	{
		return MxXMLUtils.getElementValue ( _root,  "username");
	}

	
	/**
	 * Reads the contextConnect element rather than the id element that setID writes; Kiosk uses
	 * this value as its agent key.
	 */
	public String getID ()
	{
		// ID in the existing MCS infrastructure is a connection string.  So
		//  this can be used to get the connect string for jdbc.
		return getContextConnect ();
	}
	
	public String getTargetPage ()
	{
		return MxXMLUtils.getElementValue ( _root,  "targetPage");
	}
	
	public String getErrorPage ()
	{
		return MxXMLUtils.getElementValue ( _root,  "errorPage");
	}
	
	public String getProcessingPage ()
	{
		return MxXMLUtils.getElementValue ( _root,  "processingPage");
	}
	
	public String getContextConnect ()
	{
		return MxXMLUtils.getElementValue (_root,  "contextConnect");
	}
	
	public String getCookieString ()
	{
		return MxXMLUtils.getElementValue ( _root,  "cookies");
	}
	
	/**
	 * Joins the stored base url with the given page via MxXMLUtils.buildURL; getTargetURL,
	 * getErrorURL and getProcessingURL pass their page elements here.
	 */
	public String getURL (String page)
	{
		return  MxXMLUtils.buildURL (getURL (), page);
	}
	
	public String getURL ()
	{
		return MxXMLUtils.getElementValue ( _root,  "url");
	}
	
	public void setID (String iD)
	{
		MxXMLUtils.setElementValue (_root,  "id", iD);
	}
	
	public void setURL (String url)
	{
		MxXMLUtils.setElementValue (_root,  "url", url);
	}
	
	public void setTargetPage (String  targetPage)
	{
		MxXMLUtils.setElementValue (_root,  "targetPage", targetPage);
	}
	
	public void setProcessingPage (String  processingPage)
	{
		MxXMLUtils.setElementValue (_root,  "processingPage", processingPage);
	}
	
	public void setCookieString (String cookieString)
	{
		MxXMLUtils.setElementValue (_root,  "cookies", cookieString);
	}
	
	public void setErrorPage (String errorPage)
	{
		MxXMLUtils.setElementValue (_root,  "errorPage", errorPage);
	}
	
	public void setContextConnect (String contextConnect)
	{
		MxXMLUtils.setElementValue (_root,  "contextConnect", contextConnect);
	}
	
	public String getTargetURL ()
	{
		return getURL (getTargetPage ());
	}
	
	public String getErrorURL ()
	{
		return getURL (getErrorPage ());
	}
	
	public String getProcessingURL ()
	{
		return getURL (getProcessingPage ());
	}
	
	public Element getRoot ()
	{
		return _root;
	}
	
	@Override
	public String toString ()
	{
		return MxXMLUtils.toString ( _root, false);
	}
	
	
	public Context connect (FcsContext fcsContext) throws Exception
	{
		return connect (getContextConnect (),  getCookieString (), fcsContext, null);
	}
	
	
	/**
	 * fcsContext must be non-null, since getFcsURL is called before any check; a connect string
	 * that Resources.isNull treats as empty returns null with no connection attempt.
	 */
	public static Context connect (String connectString, String cookieString, FcsContext fcsContext, String requestCookieString) throws Exception
	{
		Context	ctx = null;
		
		String localFCSURL = fcsContext.getFcsURL();
		
		if ( Resources.isNull(connectString))
		{
			return null;
		}
		
		// The logged-in Framework session is reused only when this FCS's own URL starts with the
		// connect string.
		if ( !Resources.isNull(localFCSURL) && (localFCSURL  != null && localFCSURL.startsWith (connectString)))
		{
			HttpServletRequest	httpRequest = fcsContext.getRequestObject();
			//
			// If available, try to use the logged-in Framework context
			//
			if (httpRequest != null &&  Framework.isLoggedIn (httpRequest))
			{
				ctx = Framework.getMainContext (httpRequest.getSession(true));
			}
		}
		
		// A failed connect with the stored cookie string is swallowed, so the next source is
		// tried.
		if (ctx == null && cookieString != null && !cookieString.equals(""))
		{
			Context externalCtx = new Context (connectString);
			externalCtx.getSession().setCookieString (cookieString);
			try {
				externalCtx.connect ();
				ctx = externalCtx;
			}	catch (Exception e)
			{
				
			}			
		}
		if (connectString != null && !"".equals(connectString))
		{
			// Next it tries the cookies carried by the FCS context; a failure here is also
			// swallowed.
			if ( ctx == null && fcsContext != null )
			{
				Context externalCtx = new Context (connectString);
				externalCtx.getSession().setCookies ( fcsContext.getCookies() );
				try {
					externalCtx.connect ();
					ctx = externalCtx;
				}	catch (Exception e)
				{
					
				}	
			}
			
			// Last resort: the plain connect string plus any request cookies; unlike the earlier
			// attempts, a failure here propagates to the caller.
			if (ctx == null)
			{
				Context externalCtx = new Context (connectString);
				if(requestCookieString!=null && !requestCookieString.equals("")){
					externalCtx.setCookies(requestCookieString);
				}
				externalCtx.connect ();
				ctx = externalCtx;
			}
		}
		
		if (ctx != null)
		{
			// Use a separate frame context for the MCS connection
			ctx = ctx.getFrameContext("MCSInfo");
			
			// The derived frame context is connected separately before it is returned.
			ctx.connect ();
		}
			
		
		return ctx;
	}
	
	/**
	 * Builds a temporary MCSInfo from the given connect string and cookies, plus an FcsContext
	 * around the request, then delegates to the instance execJPO.
	 */
	public static Object execJPO (HttpServletRequest requestObject, String connectString, String cookieString, JPOInvocationParams params) throws FcsException
	{
		// Dummy up an McsInfo
		MCSInfo  mcsInfo = new MCSInfo ();
		mcsInfo.setContextConnect (connectString);
		mcsInfo.setCookieString (cookieString);
		
		// than call the local instance JPO exec
		return mcsInfo.execJPO (new FcsContext(requestObject,null), params);
	}
	
	/**
	 * Any failure is wrapped in FcsException. Because destroy runs in finally, an exception from
	 * it replaces the result, but not an earlier exception.
	 */
	public Object execJPO (FcsContext fcsContext, JPOInvocationParams params) throws FcsException
	{
		// ctx stays null if connect throws, so the finally block then has nothing to destroy.
		Context	ctx = null;
		Throwable failure = null;
		try
		{
			// Connect
			ctx = connect (fcsContext);
			
			// call into remote system
			return JPO.invoke (ctx, params.getProgName(), params.getConstructArgs(), 
										params.getMethodName(), params.getMethodArgs(), params.getReturnClass()); 
			
		}
		catch ( Throwable e)
		{
			failure = e;
			throw new FcsException(e);
		}
		finally
		{
			if ( ctx != null)
			{
				try {
					ctx.destroy();
				} catch (Exception e) {
					if (failure == null)
					{
						// A destroy failure after a successful invoke is reported as FcsException,
						// and the JPO result is discarded.
						throw new FcsException( e );
					}
				}
			}
		}
	}
	
	/**
	 * A failed-to-null connection falls back to Context.NULL_CONTEXT. An FcsException is rethrown
	 * unwrapped. A connected context is destroyed afterwards.
	 */
	public Object execJPOLocal (FcsContext fcsContext, JPOInvocationParams params) throws FcsException
	{
		Context ctx = null;
		Throwable failure = null;
		try
		{
			// Connect
			ctx = connect (fcsContext);
			
			if (ctx == null)
			{
				// Lets invokeLocal run when no connect source gives a context; the finally block
				// skips destroying this shared constant.
				ctx = Context.NULL_CONTEXT;
			}
			// call into remote system
			return JPO.invokeLocal (ctx, params); 
			
		}
		catch ( Throwable e)
		{
			failure = e;
			if ( e instanceof FcsException)
			{
				// FcsException passes through unchanged; any other throwable is wrapped exactly
				// once.
				throw (FcsException)e;
			}
			else
			{
				throw new FcsException(e);
			}
		}
		finally
		{
			if ( ctx != null && ctx != Context.NULL_CONTEXT)
			{
				try {
					ctx.destroy();
				} catch (Exception e) {
					if (failure == null)
					{
						throw new FcsException( e );
					}
				}
			}
		}
	}
        
    /**
     * Tenant name from the tenant element; GLOBAL_TENANT holds the value "global" for comparisons
     * elsewhere.
     */
    public String getTenant()
    {
        return MxXMLUtils.getElementValue(_root, "tenant");
    }
    
    public void setTenant(String tenant)
    {
        MxXMLUtils.setElementValue(_root, "tenant", tenant);
    }

}
