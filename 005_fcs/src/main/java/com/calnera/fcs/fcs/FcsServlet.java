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
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@WebServlet(value = "/servlet/fcs/*", loadOnStartup = 1)
public class FcsServlet extends HttpServlet
{
    /**
     * Maps a verb to the Dispatche class instantiated for each request; a new instance is built
     * per call, so a dispatcher keeps no state between requests. Verbs not listed here go to
     * Generic.
     */
    private static final HashMap<String,Class<? extends Dispatche>> verbTargets = new HashMap();
    /**
     * Characters htmlRef turns into numeric character references before values go inside
     * single-quoted HTML attributes.
     */
    private static final int [] replaceChar = {'\'', '\"' };
    /**
     * Monitor for startup: waitInit blocks on it until init has set the flag and notified.
     */
    private static Object initlock=new Object();
    private static boolean init = false;
    static
    {
        verbTargets.put("checkout", Checkout.class);
        verbTargets.put("checkin", Checkin.class);
        verbTargets.put("dynamicImage", Media.class);
        verbTargets.put("media", Media.class);
        verbTargets.put("mediaCAS", Media.class);
    }

    /**
     * Order matters: the servlet context is installed before anything reads FcsResources. The flag
     * is set inside the same synchronized block as notifyAll, so waiters woken in waitInit see it
     * true once they reacquire the lock. The optional crypto provider is loaded by class name, so
     * there is no compile-time dependency on it; when it is absent or fails, the error is only
     * logged and startup continues.
     */
    @Override
	public void init(ServletConfig config) throws ServletException {
		FcsResources.setServletContext(config.getServletContext());
		setUpAuth();
		synchronized (initlock) {
			initlock.notifyAll();
			init = true;
		}
		Delete.initpool();
		FcsExecutorService.initpool();

		try {
			if (FcsResources.useBC()) {
				Class<?> provider = Class
						.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
				Security.addProvider(provider.asSubclass(Provider.class).getDeclaredConstructor().newInstance());
				System.setProperty("FCS_BC","true");
				Logger.log("BouncyCastleProvider loaded", 2);
			}
		} catch (Exception e) {
			Logger.log("BouncyCastleProvider not loaded", 2);
		}

    }

    /**
     * Stops the pools started in init.
     */
    @Override
	public void destroy(){
        Delete.shutdown();
        FcsExecutorService.shutdown();
    }

    /**
     * OPTIONS always gets the common headers. A getstatus verb is answered through HttpServlet's
     * default doHead, which runs doGet and so the full doPost dispatch with the body discarded;
     * other verbs get the container's default OPTIONS reply.
     */
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        String verb = req.getPathInfo();

        addCommonHeaders(req, resp);
        if(verb == null)
        {
            return;
        }
        verb = verb.substring(1); //pathinfo begins with a "/"
        int non_verb = verb.indexOf("/");
        if(non_verb > 0)
        {
            verb = verb.substring(0, non_verb);
        }
        if ("getstatus".equals(verb))
        {
            super.doHead(req, resp);
        }
        else        
        {
            super.doOptions(req, resp);
        }
    }

    /**
     * HEAD on media or dynamicImage runs the real dispatch through HttpServlet's default doHead,
     * so headers such as ETag, Accept-Ranges and Content-Range are computed without a body; every
     * other verb, and a missing path, only get the common headers.
     */
    @Override
	public void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        String verb = req.getPathInfo();
        if(verb == null)
        {
            addCommonHeaders(req, resp);
            return;
        }
        verb = verb.substring(1); //pathinfo begins with a "/"
        int non_verb = verb.indexOf("/");
        if(non_verb > 0)
        {
            verb = verb.substring(0, non_verb);
        }
        if ("media".equals(verb))
        {
            super.doHead(req, resp);
        }
        else if ("dynamicImage".equals(verb)) 
        {
        	super.doHead(req, resp);
        }        
        else
        {
            addCommonHeaders(req, resp);
        }
    }

    /**
     * GET and POST share one handler, so parameters may arrive in the query string or the form
     * body.
     */
    @Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doPost(req, resp);
    }

    /**
     * Builds an FcsContext, derives the verb, records it and X-Forwarded-For on the probe, then
     * calls the dispatcher. The probe status starts as E_FAIL and becomes S_OK only when dispatch
     * and response writing both finish; the finally block disposes the context with whatever
     * status was reached.
     */
    @Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        FcsContext context = new FcsContext(req, resp);
        // Called with a null machine type on each request, unlike init, which passes the
        // MX_MATRIXINSTALL resource.
        setUpAuth(null);
        String verb = "";
        Probe.Status probeStatus = Probe.Status.E_FAIL ;
        try
        {
            // Clients whose User-Agent carries the marker checked here get a version warning based
            // on the fcsversion header they sent.
            String agent = req.getHeader("User-Agent");
            if (agent != null && agent.indexOf("MatrixOne") != -1) 
            	MLCHandler.doRequestWarning(FcsVersion.getFcsVersionFromString(req.getHeader("fcsversion")));
            addCommonHeaders(req, resp);
            verb = req.getPathInfo();
            if(verb == null)
            {
                // No path after the servlet mapping means no verb; handleError turns this into a
                // 404.
                throw new FcsException("Missing action", 404);
            }
            verb = verb.substring(1);
            // Only the first segment is the verb: "/media/abc" gives "media", and "/" gives an
            // empty verb that falls to Generic. A slash at index 0, as in "//x", is not cut,
            // leaving "/x".
            int non_verb = verb.indexOf("/");
            if(non_verb > 0)
            {
                verb = verb.substring(0, non_verb);
            }
            Class dispatcher = verbTargets.get(verb);
            if(dispatcher == null)
            {
                dispatcher = Generic.class;
            }
            context.getProbe().setVerb(verb);
            context.getProbe().setIpClient(req.getHeader("X-Forwarded-For"));
            // The protocol is disposed before the receipt is written; a null receipt means the
            // dispatcher wrote the response itself, as Media does.
            JobReceipt receipt =  ((Dispatche) dispatcher.getDeclaredConstructor().newInstance()).doIt(this, verb, context, req, resp);
            context.disposeProtocol();
            if(receipt != null)
            {
                sendResponse(context, req, resp, receipt);
            }
            probeStatus = Probe.Status.S_OK;

        }
        catch (final Throwable e)
        {
            try
            {
                // Removes items received during the failed request; each removal failure, and any
                // failure walking the list, is swallowed so the error response is still sent.
                for(final Item item : context.getCheckinItems())
                {
                    try
                    {
                    	item.remove(true, false, null);
                    }
                    catch (final Exception e2){
                    	//Ignore
                     }

                }
            }
            catch (final Throwable e1)
            {
           	//Ignore
            }
        	// Client disconnects are recorded as S_FALSE rather than E_FAIL, as is any
        	// FcsException whose HTTP code is not 500; everything else keeps E_FAIL.
        	if (e.getMessage() != null && (e.getMessage().contains("Connection reset by peer") || e.getMessage().contains("Broken pipe")|| e.getMessage().contains("ClientAbortException")) ) {
        		probeStatus = Probe.Status.S_FALSE;
        	}

            if(e instanceof FcsException)
            {
            	FcsException fcse = (FcsException)e;
            	if (fcse.getHttpCode() != 500) {
            		probeStatus = Probe.Status.S_FALSE;
            	}            	
                handleError(req, resp, (FcsException) e, context, verb);
            }
            else
            {   
            	// Other throwables are wrapped so handleError always has an HTTP code and a status
            	// code.
            	handleError(req, resp, new FcsException(e), context, verb);
            }
        }
        finally {
            try {
				context.dispose(probeStatus);
			} catch (FcsException e) {
				Logger.log(e);
			}
			context = null;
        }
    }


    /**
     * Only a case-insensitive "true" yields true; any other value such as "yes" or "1" yields
     * false, and a value rejected by FcsResources.isNull returns the default.
     */
    public static boolean getParamBoolean(HttpServletRequest request, String name, boolean defaultvalue)
    {
        String val = getParam(request, name, "");
        if(FcsResources.isNull(val))
        {
            return defaultvalue;
        }
        return val.equalsIgnoreCase("true");
    }

    /**
     * Tries the name as mapped by FcsClient.resolveFcsParam first, then the name as given, and
     * returns the default when FcsResources.isNull rejects both.
     */
    public static String getParam(HttpServletRequest request, String name, String defaultvalue)
    {
        String newName = FcsClient.resolveFcsParam(name);
        String value = request.getParameter(newName);
        if(FcsResources.isNull(value))
        {
            value = request.getParameter(name);
        }
        if(FcsResources.isNull(value))
        {
            return defaultvalue;
        }
        return value;
    }

    /**
     * Once the response is committed for checkout, fcsInit, about, checkinLF or checkoutLF,
     * nothing more is written. Otherwise the response is reset if still possible and the error
     * goes out as a script redirect to the context's error page, or as XML or plain text with the
     * exception's HTTP code. Any failure in here is only logged.
     */
    protected void handleError(HttpServletRequest req, HttpServletResponse resp, FcsException e, FcsContext context, String verb) throws IOException, ServletException
    {
		try {
			String errorPage = context.getErrorPage();
			String message = e.getMessage() + '.';
			JobTicket job = context.getTicket();
			if (job != null) {
				Logger.log(job.toString(), 4);
			}
			if (resp.isCommitted() && verb.equals("checkout"))
				return;
			if (resp.isCommitted() && (verb.equals("fcsInit") || verb.equals("about")|| verb.equals("checkinLF")
                    || verb.equals("checkoutLF")))
				return;
            context.stopCheckinKeepAliveThread();
			// reset also clears headers already set, which is why the common headers are added
			// again right after.
			if (!resp.isCommitted()) { 
				resp.reset();
			}
			addCommonHeaders(req, resp);
			if (!FcsResources.isNull(errorPage) && !context.isNoHTML()) {
				errorPage += "?ErrorMessage=" + FcsResources.encode(message);
				boolean attachment = getParamBoolean(req, "attachment", false);
				if (attachment) {
					errorPage += "&requestPopup=true"; 
				}
				// The whole page URL, message included, is percent-encoded so it can sit inside a
				// single-quoted JavaScript string; the script decodes it with decodeURIComponent
				// before navigating.
				String escapedErrorPage = java.net.URLEncoder.encode(errorPage, "UTF-8");
				StringBuffer result = new StringBuffer();
				appendLine(result, "<html>");
				appendLine(result, "<body>");
				appendLine(result, "<script>");
				appendLine(result, "document.location=decodeURIComponent('" + escapedErrorPage + "');");
				appendLine(result, "</script>");
				appendLine(result, "</body>");
				appendLine(result, "</html>");
				resp.setContentType("text/html");
				resp.getWriter().print(result.toString());
			} else {
				String out = "Error " + message;
				if (isXMLResponse(req)) {
					Document doc = FcsXMLUtils.newDocumentBuilder().newDocument();
					Element element = doc.createElement("response");
					doc.appendChild(element);
					FcsXMLUtils.setElementValue(element, "error_message", message);
					FcsXMLUtils.setElementValue(element, "status", e.getStatusCode());
					out = FcsXMLUtils.toString(element, true, false).toString();
					resp.setContentType("text/xml");
				} else {
					// Angle brackets become parentheses so the plain-text message carries no
					// markup: "Error a<b>." becomes "Error a(b).".
					out = out.replaceAll("<", "(").replaceAll(">", ")");
					resp.setContentType("text/plain");
				}
				resp.setStatus(e.getHttpCode());
				// getWriter throws if the output stream was already obtained for this response;
				// the fallback writes the same text through that stream.
				try {
					PrintWriter writer = resp.getWriter();
					writer.print(out);
					writer.close();
				} catch (Exception f) {
					ServletOutputStream os = resp.getOutputStream();
					os.println(out);
					os.close();
				}
			}
		} catch (Exception e1) {
			Logger.log(e1);
		}
	}

    /**
     * Renders the receipt in one of three forms and sets the content length from the encoded bytes
     * rather than the character count, so a character such as "é" counts as two bytes in UTF-8.
     */
    private void sendResponse(FcsContext context, HttpServletRequest req, HttpServletResponse resp, JobReceipt<? extends RequestResponse> receipt) throws Exception
    {

    	Logger.log(context , "FcsServlet is done, returning receipt");
        String receiptStr = receipt.getExportStr();
        context.stopCheckinKeepAliveThread();

        StringBuffer out = new StringBuffer();

        MCSInfo mcsInfo = receipt.getMCSInfo();
        String encoding = getCharacterEncoding(req);

        // Browser agents get an auto-submitting HTML form; requests with "xml_answer=true" get an XML response
        if(mcsInfo.isBrowserAgent() && !context.isNoHTML())
        {
            // The form posts the receipt, item count and extra user parameters to the processing
            // URL; every value goes through htmlRef because it sits inside a single-quoted
            // attribute.
            appendLine(out, "<html><body>");
            appendLine(out, "<form action='" + htmlRef(mcsInfo.getProcessingURL()) + "' method='post' name='responseForm'>");
            appendLine(out, "<input type='hidden' name='" + FcsClient.resolveFcsParam("jobReceipt") + "' value='" + htmlRef(receiptStr) + "'>");
            appendLine(out, "<input type='hidden' name='" + FcsClient.resolveFcsParam("itemCount") + "' value='" + receipt.getItemsCount() + "'>");

            for(Iterator<FcsContext.UserParam> i = context.getExtraUserParams().iterator(); i.hasNext(); )
            {
                FcsContext.UserParam userParam = (FcsContext.UserParam)i.next();
                appendLine(out, "<input type='hidden' name='" + htmlRef(userParam.getName()) + "' value='" + htmlRef(userParam.getValue()) + "'>");
            }

            appendLine(out, "</form>");
            appendLine(out, "<script>");

            appendLine(out, "document.forms['responseForm'].submit();");
            appendLine(out, "</script>");
            appendLine(out, "</body></html>");
            resp.setContentType("text/html; charset=" + encoding);
        }
        else if(isXMLResponse(req))
        {
            Document doc = FcsXMLUtils.newDocumentBuilder().newDocument();
            Element element = doc.createElement("response");
            doc.appendChild(element);
            FcsXMLUtils.setElementValue(element, "receipt", receiptStr);
            // Status 0 marks success in the XML form, where handleError writes e.getStatusCode()
            // instead.
            FcsXMLUtils.setElementValue(element, "status", 0L);
            appendLine(out, FcsXMLUtils.toString(element, true, false).toString());
            resp.setContentType("text/xml");
        }
        else
        {
            appendLine(out, receiptStr);
            resp.setContentType("text/plain");
        }
        resp.setCharacterEncoding(encoding);
        resp.setContentLength(out.toString().getBytes(encoding).length);
        PrintWriter writer = resp.getWriter();
        try 
        {
            writer.print(out.toString());
            writer.close();
        }
        catch (Throwable e)
        {
            Logger.log(e);
        }
    }

    /**
     * Both are needed: xml_answer must parse as true and Accept must start with text/xml; either
     * alone yields false.
     */
    protected static boolean isXMLResponse(HttpServletRequest request)
    {
        String param = request.getParameter("xml_answer");
        String accept = request.getHeader("Accept");
        if(param!=null && Boolean.parseBoolean(param) && accept!=null && accept.startsWith("text/xml"))
        {
	        return true;
        }
        return false;
      }

    private static void appendLine(StringBuffer out, String line)
    {
        out.append(line + "\n");
    }

    /**
     * Copies the string, replacing each character listed in replaceChar with a decimal reference
     * built from its int code, so ' becomes &#39; and " becomes &#34;; null gives "". After the
     * inner loop j equals replaceChar.length only when no match broke out early, which is when the
     * character is copied as is.
     */
    private String htmlRef(String in)
    {
        StringBuffer out = new StringBuffer();
        if(in != null)
        {
            for(int i = 0; i < in.length(); i++)
            {
                char c = in.charAt(i);
                int j = 0;
                do
                {
                    if(j >= replaceChar.length)
                    {
                        break;
                    }
                    if(replaceChar[j] == c)
                    {
                        out.append("&#" + replaceChar[j] + ";");
                        break;
                    }
                    j++;
                } while(true);
                if(j == replaceChar.length)
                {
                    out.append(c);
                }
            }

        }
        return out.toString();
    }

    /**
     * Rethrows an FcsException unchanged and wraps anything else, so callers propagate a single
     * exception type.
     */
    public static void handleException(Exception e) throws FcsException
    {
        if(e instanceof FcsException)
        {
            throw (FcsException)e;
        }
        else
        {
            throw new FcsException(e);
        }
    }

    /**
     * fcsversion goes on every response. Origin is echoed back when it is the literal "null" or
     * matches the configured pattern in full, since String.matches anchors at both ends; otherwise
     * no CORS header is set.
     */
    public void addCommonHeaders(HttpServletRequest req, HttpServletResponse resp)
    {
        String fcsversion = FcsVersion.getCurrentVersionString();
        resp.addHeader("fcsversion", fcsversion);
        String allowOrigin = FcsResources.getAllowOrigin();
        String reqOrigin = req.getHeader("Origin");
        if (!FcsResources.isNull(reqOrigin) && ("null".equals(reqOrigin) || (!FcsResources.isNull(allowOrigin) && reqOrigin.matches(allowOrigin)))) {
        	resp.addHeader("Access-Control-Allow-Origin", reqOrigin);
		}
    }

    private void setUpAuth()
    {
        String machineType = FcsResources.get("MX_MATRIXINSTALL", null);
    	setUpAuth(machineType);
    }
    private void setUpAuth(String machineType)
    {
        PortabilityUtils.setUpAuth(machineType);
    }

    /**
     * Falls back from the request's encoding to the ematrix.encoding resource, then to the JVM's
     * file.encoding property.
     */
    protected static String getCharacterEncoding(HttpServletRequest req)
    {
        String encoding = req.getCharacterEncoding();
        if(encoding == null || encoding.equals(""))
        {
        	encoding = FcsResources.get("ematrix.encoding", "");
            if(encoding == null || encoding.equals(""))
            {
                encoding = System.getProperty("file.encoding");
            }
        }
        return encoding;
    }

    /**
     * Blocks the caller until init has run, and returns at once if it already has.
     */
    public static void waitInit() throws InterruptedException {
    	synchronized (initlock) {
    		if (!init) 		
    		{
    			initlock.wait();
    		}
    	}
    	
    }
    
    
}
