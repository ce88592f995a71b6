/*
 * Front servlet for every path under /servlet/fcs. It takes the first path segment as the verb,
 * picks a Dispatche class from the static table or falls back to Generic, and runs a new instance
 * of it for each request. A returned receipt is written back as a self-submitting HTML form, as
 * XML or as plain text. A thrown error goes through handleError, which redirects to the context's
 * error page or writes an error body. init starts the shared pools once and opens the gate that
 * waitInit blocks on, and destroy shuts the pools down.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.MCSInfo;
import com.calnera.fcs.common.MLCHandler;
import com.calnera.fcs.common.PortabilityUtils;
import com.calnera.fcs.common.RequestResponse;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.fcs.probe.Probe;
import com.calnera.fcs.fcs.probe.ProbeCentral;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@WebServlet(value = "/servlet/fcs/*", loadOnStartup=1)
public class FcsServlet extends HttpServlet
{
	/**
	 * These are the verbs with their own handler; any other verb is served by Generic, and three
	 * verbs share Media.
	 */
	private static final HashMap<String,Class<? extends Dispatche>> dispatchTargets = new HashMap<>();
    private static final    int[]        replaceChar = {39,34,38,60,62};  //' " & < >

    /**
     * initlock guards the init flag and is the monitor that waitInit waits on.
     */
    private static Object initlock = new Object();
    private static boolean init = false;

    static 
	{
		dispatchTargets.put("checkout", Checkout.class);
		dispatchTargets.put("checkin", Checkin.class);
		dispatchTargets.put("dynamicImage", Media.class);
		dispatchTargets.put("media", Media.class);
		dispatchTargets.put("mediaCAS", Media.class);
	}
    public void init(ServletConfig servletConfig) throws ServletException
	{
    	FcsResources.setServletContext(servletConfig.getServletContext());
    	setUpAuth();
        synchronized (initlock){
        	// Both flags are static, so the pools start only on the first init in the class loader
        	// even if init runs again.
        	if(!init) {
        		Delete.initpool();
        		FcsExecutorService.initpool();
        	}
        	// notifyAll and setting init happen under the same lock, so a thread that takes the
        	// lock afterwards sees true and does not wait.
        	initlock.notifyAll();
        	init = true;
        }
        try {
            // Loading ProbeCentral registers its metric and status MBeans.
            Class.forName(ProbeCentral.class.getName());
        }
        catch(ClassNotFoundException e) {
            Logger.log(e);
        }
        try {
            // When enabled, the provider is loaded by name through reflection; any failure,
            // including an absent class, is only logged and startup goes on. FCS_BC is set only
            // after the provider was added.
            if(FcsResources.useBC()) {
                Class<? extends Provider>    bcp = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").asSubclass(Provider.class);

   		        Security.addProvider(bcp.getDeclaredConstructor().newInstance());
                System.setProperty("FCS_BC", "true");
                Logger.log("BouncyCastleProvider loaded", 2);
            }
        } 
        catch(Exception e) {  
            Logger.log("BouncyCastleProvider not loaded", 2);
        }
	}
    
    public void destroy()
    {
        // This shuts down the same two pools that init started.
        Delete.shutdown();
        FcsExecutorService.shutdown();
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        String action = req.getPathInfo();
        addCommonHeaders(req, resp);
        if(action==null) {
            return;
        }
        // For the path /getstatus/x the leading slash is dropped and the text before the next
        // slash is kept, giving getstatus.
        action = action.substring(1);
        int i = action.indexOf("/");
        if(i > 0) {
            action = action.substring(0,i);
        }
        if("getstatus".equals(action)) {
            // The base doHead runs doGet, here doPost, with the body dropped, so getstatus answers
            // OPTIONS with the headers of a real request.
            super.doHead(req, resp);
        }
        else {
            super.doOptions(req, resp);
        }
    }

    @Override
    public void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        String action = req.getPathInfo();
        if(action==null) {
            addCommonHeaders(req, resp);
            return;
        }
        action = action.substring(1);
        int i = action.indexOf("/");
        if(i > 0) {
            action = action.substring(0,i);
        }
        // Only media and dynamicImage run their real handler through the base doHead, so their
        // headers are reported; other verbs get only the common headers.
        if("media".equals(action) || "dynamicImage".equals(action)) {
            super.doHead(req, resp);
        }
        else {
            addCommonHeaders(req, resp);
        }
    }
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	// GET and POST share one path.
    	doPost(request, response);
    }
    
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
        // One context is used per request, and it is disposed in finally with the final status.
        FcsContext      ctx = new FcsContext(request, response);
        PortabilityUtils.setUpAuth(null);
        String   action = "";
        // The status stays a failure unless the handler and the response both finish without
        // throwing.
        Probe.Status    baStatus = Probe.Status.E_FAIL;
        
        try {
            //get action, checkout or checkin
            String userAgent = request.getHeader("User-Agent");
            if ( userAgent != null && userAgent.indexOf("MatrixOne")!=-1)
            {
                // For clients whose user agent contains the checked marker, the client's
                // fcsversion header is passed to MLCHandler first.
                MLCHandler.doRequestWarning(FcsVersion.getFcsVersionFromString(request.getHeader("fcsversion")));
            }
            addCommonHeaders(request, response);

            action = request.getPathInfo();
            if(action==null) {
                // A null path info means no verb was given and it becomes a 404. For /checkout/abc
                // the verb is checkout; for /checkout indexOf gives -1 and the whole rest is kept.
                throw new FcsException("Missing action", HttpServletResponse.SC_NOT_FOUND);
            }
            action = action.substring(1);
            int i = action.indexOf("/");
            if(i > 0) {
                action = action.substring(0,i);
            }
            Class<? extends Dispatche> target = dispatchTargets.get(action);
            if(target == null) {
                target = Generic.class;
            }
            
            ctx.getProbe().setVerb(action);
            ctx.getProbe().setIpClient(request.getHeader("X-Forwarded-For"));
            // A new handler instance is made for each request, so handlers keep no state between
            // requests. A null receipt means the handler has already written the response itself,
            // as Checkout does.
            JobReceipt<? extends RequestResponse> receipt = target.getDeclaredConstructor().newInstance().doIt(this, action, ctx, request, response);
            // The protocol is disposed before the receipt is sent.
            ctx.disposeProtocol();
            if(receipt != null){
                sendResponse(ctx, request, response, receipt);
            }
            baStatus = Probe.Status.S_OK;
        }
        catch (Throwable t) {
            //if any of the checkin items throws an exception, the rest of the items need to be deleted properly
        	try {
                // The items this request checked in are removed, each in its own try, so one
                // failed removal does not stop the rest. Errors here are swallowed, so the
                // original error is the one reported.
                for(Item item: ctx.getCheckinItems()) {
                    try {
                        item.remove(true, false, null);
                    }
                    catch(Exception e)  {}
                }
            }
        	catch(Throwable tt) {

            }
            //a client that went away is not counted as a failure
            if (t.getMessage()!= null && (t.getMessage().contains("Connection reset by peer")||t.getMessage().contains("Broken pipe")||t.getMessage().contains("ClientAbortException"))){
                baStatus = Probe.Status.S_FALSE;
            }
        	if(t instanceof FcsException) {
        	    FcsException e = (FcsException)t;
        	    // An FcsException with any HTTP code other than 500 also counts as S_FALSE. Only a
        	    // 500 or a throwable of another type keeps E_FAIL, and then only when its message
        	    // names no dropped connection.
        	    if(e.getHttpCode() != 500) {
        	        baStatus = Probe.Status.S_FALSE;
        	    }
        		handleError(request, response, e, ctx, action);
        	}
            else {
            	// Other throwables are wrapped, so handleError always receives an FcsException.
            	handleError(request, response, new FcsException(t), ctx, action);
            }
        }
		finally
		{
			try
			{
				// A failure while disposing is only logged and does not replace the response
				// already sent.
				ctx.dispose(baStatus);
			}
			catch(FcsException fe)
			{
				Logger.log(fe);
			}
            ctx = null;
		}
	}
	
	//when the attribute must be parsed as boolean
	public static boolean getParamBoolean(HttpServletRequest request,String name,boolean defaultVal)
	{
	    // A missing or empty parameter gives the default; any other value is true only for true in
	    // any letter case, so yes gives false.
	    String param = getParam(request, name, "");
        if(FcsResources.isNull(param)){
            return defaultVal;
	    }
	    else {
	        return param.equalsIgnoreCase("true");
	    }
	}
	
    //when the attribute must be parsed as String
    public static String getParam(HttpServletRequest request,String name,String defaultVal)
    {
        // The resolved name is tried first and then the plain name; a value that
        // FcsResources.isNull accepts falls through to the next choice and finally to the default.
        String param = request.getParameter(FcsClient.resolveFcsParam(name));
        if(FcsResources.isNull(param)){
            param = request.getParameter(name);
        }
        if(FcsResources.isNull(param)) {
            return defaultVal;
        }
        else {
            return param;
        }
    }
	protected void handleError(HttpServletRequest request, HttpServletResponse response, FcsException e, FcsContext ctx, String action) throws IOException, ServletException
	{
        try 
        {
        	
    		String errorPage = ctx.getErrorPage();
    		String msg = e.getMessage() + ".";
    		JobTicket jt = ctx.getTicket();
    		if(jt != null)
            {
    		    Logger.log(jt.toString(), 4);
            }
    		if(response.isCommitted()) {
    		    // Once the response is committed for a streaming verb, part of the body has
    		    // already gone out, so nothing more is written; for other verbs the error text is
    		    // still written.
    		    if(action.equals("checkout") || action.equals("media") || action.equals("mediaCAS") || action.equals("dynamicImage") || action.equals("fcsInit") || action.equals("about") || action.equals("checkinLF") || action.equals("checkoutLF")) {
    		        return;
    		    }
            }
    		ctx.stopCheckinKeepAliveThread();
            if(!response.isCommitted()) {
                // reset clears the headers set so far, so the common headers are added again
                // below.
                response.reset();
            }
            addCommonHeaders(request, response);
            String payload;
    		// An error page is used only when one is set and the request did not ask for nohtml.
    		if(!FcsResources.isNull(errorPage) && !ctx.isNoHTML())
    		{
    		    // The message is encoded into ErrorMessage, and then the whole URL is URL-encoded
    		    // again so that it can sit inside the script's string literal, which
    		    // decodeURIComponent turns back.
    		    errorPage = (errorPage + "?ErrorMessage=" + FcsResources.encode(msg));
    			
    			 if (getParamBoolean(request, "attachment", false))
    				 errorPage += "&requestPopup=true";
    			 
    			errorPage = URLEncoder.encode(errorPage, "UTF-8");
                //return a HTML page with a script to redirect to the errorPage if enabled
                StringBuffer   html = new StringBuffer();
                appendLine(html, "<html>");
                appendLine(html, "<body>");
                appendLine(html, "<script>");
                appendLine(html, "document.location=decodeURIComponent('" + errorPage + "');");
                appendLine(html, "</script>");
                appendLine(html, "</body>");
                appendLine(html, "</html>");
                payload = html.toString();
                response.setContentType("text/html");
                response.getWriter().print(payload);
    		}
			else
			{
			    // XML is sent only when xml_answer is true and the Accept header starts with
			    // text/xml.
			    if(FcsServlet.isXMLResponse(request)) {
			        //return an XML to inform the client that we are aware of the parameter return xml
			        Document    d = FcsXMLUtils.newDocumentBuilder().newDocument();
			        Element     root = d.createElement("response");
			        d.appendChild(root);
			        FcsXMLUtils.setElementValue(root, "error_message", msg);
			        FcsXMLUtils.setElementValue(root, "status", e.getStatusCode());
			        payload = FcsXMLUtils.toString(root, true, false).toString();
			        response.setContentType("text/xml");
			    }
			    else {
			        // Angle brackets become parentheses, so the message a<b> is sent as Error
			        // a(b).
			        payload = "Error " + msg.replaceAll("<", "(").replaceAll(">", ")");
                    response.setContentType("text/plain");
			    }
			    // The HTTP status comes from the exception; only this branch sets it, and the
			    // error-page branch does not.
			    response.setStatus(e.getHttpCode());
			    try {
			        //first attempt to set the content to be "text"...
		            PrintWriter w = response.getWriter();
		            w.print(payload);
		            w.close();
		        }
			    catch (Exception ioe) {
		            //if exception is thrown, then use the binary stream
			        ServletOutputStream out = response.getOutputStream();
			        out.println(payload);
			        out.close();
			    }
			}
        }
        catch (Exception ex) {
            // A failure while reporting an error is only logged.
            Logger.log(ex);
        }
	}
    
	private void sendResponse(FcsContext ctx, HttpServletRequest request, HttpServletResponse response,
	        JobReceipt<? extends RequestResponse> receipt) throws Exception 
	{
		Logger.log(ctx, "FcsServlet is done, returning receipt");
		String jobReceipStr =  receipt.getExportStr();
		ctx.stopCheckinKeepAliveThread();//Stop the check in keep alive thread before sending the response
	    StringBuffer html = new StringBuffer();
		MCSInfo mcsInfo = receipt.getMCSInfo();
        String   charset = getCharacterEncoding(request);
        // A browser client, unless nohtml is set, gets a page that posts the receipt, the item
        // count and the extra user params to the processing URL. Each value goes through htmlRef
        // because it sits inside a quoted attribute.
        if(mcsInfo.isBrowserAgent() && !ctx.isNoHTML())
		{
            appendLine(html, "<html><body>");
			appendLine(html, "<form action='" + htmlRef(mcsInfo.getProcessingURL()) + "' method='post' name='responseForm'>");
			appendLine(html, "<input type='hidden' name='" + FcsClient.resolveFcsParam("jobReceipt") + "' value='" + htmlRef(jobReceipStr) + "'>");
	        appendLine(html, "<input type='hidden' name='" + FcsClient.resolveFcsParam("itemCount") + "' value='" + receipt.getItemsCount() + "'>");
			for(FcsContext.UserParam uparam: ctx.getExtraUserParams())
			    appendLine(html, "<input type='hidden' name='" + htmlRef(uparam.getName()) + "' value='" + htmlRef(uparam.getValue()) + "'>");
			appendLine(html, "</form>");
            appendLine(html, "<script>");
            appendLine(html, "document.forms['responseForm'].submit();");
			appendLine(html, "</script>");
			appendLine(html, "</body></html>");
            response.setContentType("text/html; charset=" + charset);
		}
		else
		{
			//check for xml answer
		    boolean isSPADESAgent = isXMLResponse(request);
		    // Other clients get XML with status 0 when isXMLResponse holds, and otherwise the bare
		    // receipt string.
		    if (isSPADESAgent)
			{
				Document    d = FcsXMLUtils.newDocumentBuilder().newDocument();
				Element root = d.createElement("response");
				d.appendChild(root);
				FcsXMLUtils.setElementValue(root, "receipt", jobReceipStr);
				FcsXMLUtils.setElementValue(root, "status", 0L);
				appendLine(html, FcsXMLUtils.toString(root, true, false).toString());
	            response.setContentType("text/xml; charset=" + charset);
			}
            else {
                appendLine(html, jobReceipStr);
				response.setContentType("text/plain; charset=" + charset);
            }
		}
		// The content length is the byte count in the response charset, not the character count,
		// so multi-byte characters are counted in full.
		response.setContentLength(html.toString().getBytes(charset).length);
		PrintWriter out = response.getWriter();
		try{
			out.print(html.toString());
			out.close();
		}catch(Throwable e){
			// A write failure is only logged, and the request still counts as a success.
			Logger.log(e);
		}
	}

	protected static boolean isXMLResponse(HttpServletRequest request)
	{
	    String xml_answer = request.getParameter("xml_answer");
        String accept = request.getHeader("Accept");
        // A missing xml_answer or Accept header gives false.
        return (xml_answer != null && (Boolean.parseBoolean(xml_answer)) && accept != null && accept.startsWith("text/xml"));
	}
  
	private static void appendLine(StringBuffer sb, String line)
	{
		sb.append(line + "\n");
	}

	private String htmlRef(String s)
	{
		StringBuffer    buff = new StringBuffer();
		if(s != null) {
			// Each character listed in replaceChar becomes a numeric reference from its code, so
			// a<b becomes a&#60;b. The inner loop reaches the end only when no entry matched, and
			// that is when the plain character is copied. A null input gives an empty string.
			for(int i = 0; i < s.length(); i++) {
				char    c = s.charAt(i);
				int     j = 0;
				for (; j < replaceChar.length; j++) {
					if(replaceChar[j] == c) {
						buff.append("&#" + replaceChar[j] + ";");
						break;
					}
				}
				if(j == replaceChar.length) {
					buff.append(c);
				}
			}
		}
		return(buff.toString());                       
	}
    
	public static void handleException(Exception e) throws FcsException 
	{
	    // An FcsException is rethrown as it is and anything else is wrapped, so callers get an
	    // FcsException in both cases.
	    if(e instanceof FcsException) {
	        throw (FcsException)e;
	    }
	    else {
	        throw new FcsException(e);
	    }
	}

    public void addCommonHeaders(HttpServletRequest request, HttpServletResponse response)
    {
        response.addHeader("fcsversion", FcsVersion.getCurrentVersionString());
        String allowOrigin = FcsResources.getAllowOrigin();
		String origin = request.getHeader("Origin");
        // CORS headers are set only when there is an Origin, the configured value is not empty and
        // the Origin matches it as a regular expression over the whole string. The caller's own
        // origin is echoed back, because credentials are allowed.
        if(!FcsResources.isNull(origin) && !FcsResources.isNull(allowOrigin) && origin.matches(allowOrigin)) {
            //allow CORS
            response.setHeader("Access-Control-Allow-Origin",  origin);
            response.setHeader("access-control-allow-credentials", "true");
            response.setHeader("access-control-allow-methods", "GET,POST,OPTIONS,HEAD,PUT,DELETE,PATCH");
            response.setHeader("access-control-allow-headers", "accept,x-requested-method,range,origin,x-requested-with,x-request,cache-control,content-type,last-modified,x-utc-offset,SecurityContext,X-DS-CSRFTOKEN,keep-alive");
            response.setHeader("access-control-max-age",       "600");
		}
    }

    private void setUpAuth()
    {
        PortabilityUtils.setUpAuth(FcsResources.get("MX_MATRIXINSTALL", null));
    } 
    
    //Request encoding, else the configured ematrix.encoding, else the platform default
    protected static String getCharacterEncoding(HttpServletRequest request)
    {
    	String encoding = request.getCharacterEncoding();
        if(encoding == null || encoding.equals(""))
        {
            encoding = FcsResources.get("ematrix.encoding", "");
            if ((encoding==null) || (encoding.equals(""))){
                encoding = System.getProperty("file.encoding");
            }
        }
        return encoding;
    }
    
    /**
     * Blocks until the servlet has been initialized.
     * @throws InterruptedException
     */
	public static void waitInit() throws InterruptedException
	{
    	synchronized (initlock){
        	// Returns at once if init has already run; otherwise it waits for the notifyAll in
        	// init.
        	if(!init){
        		initlock.wait();
        	}
		}
		
	}
    
}
