package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.MCSInfo;
import com.calnera.fcs.common.MLCHandler;
import com.calnera.fcs.common.PortabilityUtils;
import com.calnera.fcs.common.Resources;
import com.calnera.servlet.Framework;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * FcsServlet class receives and interpret the requests.
 */
@WebServlet("/servlet/fcs/*")
public class FcsServlet extends HttpServlet {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 7530288093005851699L;

	/** The Constant DISPATCH_TARGETS. */
	private static final HashMap<String, Class<? extends Dispatche>> DISPATCH_TARGETS;

	/** Characters escaped as HTML character references: apostrophe, double quote, ampersand, less-than and greater-than. */
	private final static int[] replaceChar = new int[] {
			39,
			34,
			38,
			60,
			62
	};

	static {

		// Maps the first path segment after /servlet/fcs/ to the class that handles it. checkin
		// and checkinRange share Checkin. Names not listed fall back to Generic unless an
		// extension class is registered for them.
		DISPATCH_TARGETS = new HashMap<String, Class<? extends Dispatche>>();
		DISPATCH_TARGETS.put("checkout", Checkout.class);
		DISPATCH_TARGETS.put("checkin", Checkin.class);
		DISPATCH_TARGETS.put("checkinRange", Checkin.class);
		DISPATCH_TARGETS.put("dynamicImage", DynamicImage.class);
		DISPATCH_TARGETS.put("media", Media.class);
		DISPATCH_TARGETS.put("checkinLF", CheckinLargeFile.class);
		DISPATCH_TARGETS.put("checkoutLF", CheckoutLargeFile.class);
		DISPATCH_TARGETS.put("rechecksum", Rechecksum.class);		
		DISPATCH_TARGETS.put("fileping", FilePing.class);		
		
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// Stores the servlet context in Resources once, before any request is served.
		Resources.setServletContext(config.getServletContext());
	}

	@Override
	protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Adds the CORS headers before the default OPTIONS handling, so preflight replies carry
		// them too.
		addCommonHeaders(request, response);
		super.doOptions(request, response);
	}

	/**
	 * Do head.
	 *
	 * @param request the request
	 * @param response the response
	 */
	public void doHead(HttpServletRequest request, HttpServletResponse response) {
		// HEAD replies carry only the version and CORS headers and have no body.
		addCommonHeaders(request, response);
	}

	/**
	 * Do get.
	 *
	 * @param request the request
	 * @param response the response
	 * @throws ServletException the servlet exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST are handled the same way.
		doPost(request, response);
	}

	/**
	 * Do post.
	 * <p>
	 * The doPost method extract the action type from the HTTP request and find
	 * in the dispatchTargets map the appropriate dispatchClass to process the
	 * request. If no corresponding entry is found in the Map, the default class
	 * (Generic) is used.
	 *
	 * @param request the HTTP request
	 * @param response the HTTP response
	 * @throws ServletException the servlet exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// Created outside the try so that the catch and finally blocks can clean up the items and
		// dispose it.
		FcsContext ctx = new FcsContext(request, response);
		PortabilityUtils.setUpAuth(null);
		// initialize the target method to invoke.
		String methodName = "";

		try {
			// check it is MCS client and send Warning to connector stream
			String userAgent = request.getHeader("User-Agent");
			// Only clients whose User-Agent contains "MatrixOne" get the version warning. A
			// missing fcsversion header is passed on as null.
			if ( null != userAgent && (userAgent.indexOf("MatrixOne") != -1)) {
				String fcsVersionStr = request.getHeader("fcsversion");
				FcsVersion ver = FcsVersion.getFcsVersionFromString(fcsVersionStr);
					MLCHandler.doRequestWarning(ver);
			}
			// Headers go out before dispatch so they come before any body the target writes.
			addCommonHeaders(request, response);

			/*
			 * Retrieve the action type and the associated interface.
			 */
			methodName = request.getPathInfo();
			// A request to /servlet/fcs with no path after it fails here and is reported through
			// handleError.
			if (methodName == null) {
				throw new FcsException("Missing action");
			}

			// Drops the leading slash, so "/checkout/a.txt" becomes "checkout". A path of "/"
			// yields "", which has no entry in the map. A slash at index 0, as in "//x", is not
			// cut because of the "> 0" test.
			methodName = methodName.substring(1);
			// Keep only the action name, dropping anything after the first slash.
			int slashInMethod = methodName.indexOf("/");
			if (slashInMethod > 0) {
				methodName = methodName.substring(0, slashInMethod);
			}
			
			final Class<? extends Dispatche> dispatchTarget;

			// An extension registered under "ematrix.fcs.action" may replace the built-in class.
			// The built-in entry, possibly null, is passed as the third argument.
			dispatchTarget = (Class<? extends Dispatche>) Resources.findExtensionClass("ematrix.fcs.action", methodName,  DISPATCH_TARGETS.get(methodName));

			final Class<? extends Dispatche> target;
			if (dispatchTarget != null) {
				target = dispatchTarget;
			} else {
				target = Generic.class;
			}

			ctx.getProbe().setVerb(methodName);
			/*
			 * Instantiate the interface and invoke the function.
			 */
			JobReceipt receipt = target.newInstance().doIt(this, methodName, ctx, request, response);
			// A null receipt means the target has already written the whole response.
			if (receipt == null) {
				return;
			}
			sendResponse(ctx, request, response, receipt);

		} catch (Throwable e) {
			// On any failure, every item created so far is removed. Each removal error is ignored
			// so the error report still goes out.
			try {
				for (Item item : ctx.getItems()) {
					try {
						item.remove();
					} catch (Exception ie) {
					}
				}
			} catch (Exception ie) {
			}
			// Other throwables are wrapped so handleError always receives an FcsException.
			if (e instanceof FcsException) {
				handleError(request, response, (FcsException) e, ctx, methodName);
			} else {
				handleError(request, response, new FcsException(e), ctx, methodName);
			}

		} finally {
			// Runs on success, on error and on the early return for a null receipt.
			ctx.dispose();
			response = null;
		}
	}

	/**
	 * Only "true", in any case, gives true. Any other non-empty value gives false, and an absent
	 * or empty value gives def.
	 */
	public static boolean getParamBoolean(HttpServletRequest request, String parm, boolean def) {
		String ret = getParam(request, parm, "");
		if (Resources.isNull(ret)) {
			return def;
		}
		return ret.equalsIgnoreCase("true");
	}

	public static String getParam(HttpServletRequest request, String parm, String def) {

		// The resolved parameter name is tried first, then the name as given.
		String resolvedAndChirpedParam = FcsClient.resolveFcsParam(parm);
		String ret = request.getParameter(resolvedAndChirpedParam);
		if (Resources.isNull(ret)) {
			// fall back to the unresolved form of the parameter name.
			ret = request.getParameter(parm);
		}
		if (Resources.isNull(ret)) {
			return def;
		}
		return ret;
	}

	/**
	 * Handle error.
	 * <p>
	 * The handleError method generates an Out-Of-Band FCS exception message
	 * based on the FcsException, the error page and the parameters passed on
	 * the request.
	 *
	 * @param request the HTTP request
	 * @param response the HTTP response used to write the message to the client
	 * @param e the FcsException to post
	 * @param ctx the Context calling this method
	 * @param methodName the method name of the incoming request
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ServletException the servlet exception
	 */
	protected void handleError(HttpServletRequest request, HttpServletResponse response, FcsException e, FcsContext ctx, String methodName)
			throws IOException, ServletException {
		// If the checkIn action failed we still need to write an Out Of Band
		// error message. So we will go on.
		if (response.isCommitted() && !(methodName.equals("copy") || methodName.equals("multiCopy") || methodName.equals("checkin"))) {
			return;
		}

		try {
			ctx.stopCheckinKeepAliveThread();
			String errorPage = ctx.getErrorPage();
			String message = e.toString();
			String strToPopup = message + ".";
			// reset() also clears headers, so the common headers are added again below.
			if (!response.isCommitted()) {
				response.reset();
			}
			addCommonHeaders(request, response);
			if (!Resources.isNull(errorPage)) {
				String arg = errorPage + "?ErrorMessage=" + Resources.encode(strToPopup);
				if (getParamBoolean(request, "attachment", false)) {
					arg += "&requestPopup=true";
				}

				// URLEncoder output holds no apostrophe, so it can sit inside the single-quoted
				// script string. The browser undoes it with decodeURIComponent.
				String encodedArg = URLEncoder.encode(arg, "UTF-8");

				StringBuffer s = new StringBuffer();
				appendLine(s, "<html>");
				appendLine(s, "<body>");
				appendLine(s, "<script>");
				appendLine(s, "document.location=decodeURIComponent('" + encodedArg + "');");
				appendLine(s, "</script>");
				appendLine(s, "</body>");
				appendLine(s, "</html>");

				response.setContentType("text/html");

				PrintWriter writter = response.getWriter();
				writter.print(s.toString());
			} else {
				String strToPrint = "Error " + strToPopup;

				// With no error page, the status comes from the exception code and the body is the
				// plain message.
				response.setStatus(e.getCode());

				response.setContentType("text/html");
				try {
					PrintWriter writter = response.getWriter();
					writter.print(strToPrint);
					writter.close();

				} catch (Exception e2) {
					// getWriter fails once the output stream has been taken, for example by the
					// dispatch target. In that case the message is written to the stream instead.
					ServletOutputStream sos = response.getOutputStream();
					sos.println(strToPrint);
					sos.close();
				}

			}

		} catch (Exception exc) {
			// catch exception and give up ..
		}
	}

	/**
	 * Send response.
	 * <p>
	 * The sendResponse method generates the OOB response back to the client
	 * once the receipt has been generated correctly.
	 * <p>
	 * If the client is a browser, there is no way for the servlet to intercept
	 * the 302 response followed by the redirection to the MSC. The receipt is
	 * therefore encapsulated into an html form with parameters (form fields)
	 * which values are the ones of the receipt parameters of the response.
	 * <p>
	 * If the client is no more a browser but the same type of client as the
	 * client who sent the request, then the OOB response is set directly in the
	 * http response.
	 *
	 * @param ctx the context of the request
	 * @param request the HTTP request
	 * @param response the HTTP response used to write back to the client
	 * @param receipt the receipt used to generate the response
	 * @throws Exception the exception
	 */
	private void sendResponse(FcsContext ctx, HttpServletRequest request, HttpServletResponse response, JobReceipt receipt) throws Exception {

		Logger.log(ctx, "FcsServlet is done, returning receipt");
		String receiptStr = receipt.getExportStr();
		Logger.log(ctx, "{}", receipt);

		// Stop the keepAlive thread if active
		ctx.stopCheckinKeepAliveThread();
		StringBuffer buffy = new StringBuffer();

		MCSInfo mci = receipt.getMCSInfo();

		String charset = Framework.getCharacterEncoding(request);
		// Browser agents get a form that submits itself, posting the receipt to the processing
		// URL. Other clients get the raw receipt as text.
		if (mci.isBrowserAgent()) {
		
			appendLine(buffy, "<html><body>");

			// Attribute values are single-quoted, so every value passes through htmlRef.
			appendLine(buffy, "<form action='" + htmlRef(mci.getProcessingURL()) + "' method='post' name='responseForm'>");
			appendLine(buffy, "<input type='hidden' name='" + FcsClient.resolveFcsParam("jobReceipt") + "' value='" + htmlRef(receiptStr) + "'>");
			
			// itemCount is the number of responses in the receipt.
			appendLine(buffy, "<input type='hidden' name='" + FcsClient.resolveFcsParam("itemCount") + "' value='" + receipt.getResponses().size() + "'>");
			
			for (FcsContext.UserParam param : receipt.getExtraRequestParams()) {
				
				appendLine(buffy, "<input type='hidden' name='" + htmlRef(param.getName()) + "' value='" + htmlRef(param.getValue()) + "'>");
				
			}
			appendLine(buffy, "</form>");

			appendLine(buffy, "<script>");
			appendLine(buffy, "document.forms['responseForm'].submit();");
			appendLine(buffy, "</script>");

			appendLine(buffy, "</body></html>");
			response.setContentType("text/html; charset=" + charset);		
		} else {
			appendLine(buffy, receiptStr);
			response.setContentType("text/plain; charset=" + charset);
		}
		
		// The length is counted in bytes of the request charset, not in characters. For example,
		// "é" is 2 bytes in UTF-8.
		int buffLen = buffy.toString().getBytes(charset).length;			
		response.setContentLength(buffLen);
		
		PrintWriter writter = response.getWriter();
		writter.print(buffy.toString());
		
		writter.close();
	}
	
	/**
	 * append a line to the buffer with the line separator...
	 * 
	 * @param b
	 * @param l
	 */
	private static void appendLine(StringBuffer b, String l) {
		// Always ends with "\n", whatever the platform line separator is.
		b.append(l + "\n");

	}

	/**
	 * Replaces ' " & < > with numeric references, so "a<b" becomes "a&#60;b". Null gives "". When
	 * the loop ends with j == replaceChar.length, no character matched and the original is kept.
	 */
	private String htmlRef(String s) {
		StringBuffer ret = new StringBuffer();
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				char chr = s.charAt(i);
				int j = 0;
				for (j = 0; j < replaceChar.length; j++) {
					if (replaceChar[j] == chr) {
						ret.append("&#" + replaceChar[j] + ";");
						break;
					}
				}
				if (j == replaceChar.length) {					
					ret.append(chr);
				}
			}
		}
		return ret.toString();
	}
	
	/**
	 * Handle exception: rethrows it as an FcsException.
	 * @param e
	 * @throws FcsException
	 */
	public static void handleException(Exception e) throws FcsException {
		if (e instanceof FcsException) {
			throw ((FcsException) e);
		}		
		throw new FcsException(e);
	}
	
	public void addCommonHeaders(HttpServletRequest request, HttpServletResponse response) {
		response.addHeader("fcsversion", FcsVersion.getCurrentVersionString());

		// this parameter affects the response attributes when a web client
		// is requesting the content.
		//
		String corsPattern = Resources.getAllowOrigin();
		// String.matches requires the whole Origin to match the pattern. A matching origin is
		// echoed back, and X-Requested-With is the only extra header allowed.
		String origin = request.getHeader("Origin");
		if (!Resources.isNull(corsPattern) && !Resources.isNull(origin)) {
			if (origin.matches(corsPattern) ) {
				response.addHeader("Access-Control-Allow-Origin", origin);
				response.addHeader("Access-Control-Allow-Headers", "X-Requested-With");
			}
		}

	}

}
