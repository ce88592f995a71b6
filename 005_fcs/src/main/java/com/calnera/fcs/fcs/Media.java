/*
 * Streams a stored file to the client for the media verbs, honoring HTTP conditional and range
 * requests. The arg parameter becomes a FileURLData ticket; an ETag derived from the Origin
 * header, or a fixed one when none is sent, drives 304 replies and decides whether If-Range lets a
 * Range header through. Parsed ranges become clones of one default CheckoutData, an output handler
 * is picked by zip mode, range count and gzip settings, and Checkout.checkoutInternal writes
 * through it before finish. doIt returns null, so FcsServlet writes no receipt afterwards.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsRangeCheckout;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.FileURLData;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.RequestResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public class Media implements Dispatche
{
    /**
     * Cache lifetime in seconds for media responses; 86400 is one day.
     */
    private static final int STATIC_EXPIRATION_INTERVAL = 86400; // 60 * 60 * 24
    
	/**
	 * ETag used when the request has no Origin; the quotes are part of the value, as HTTP entity
	 * tags require.
	 */
	public static final String MATRIX_ETAG = "\"MATRIX_ETAG\"";

	private static final String X_REQUESTED_WITH_HEADER = "x-requested-with";
	
	private static final String X_REQUESTED_WITH_PARAM = "xrequestedwith";
	
	private static final String XML_HTTP_REQUEST = "xmlhttprequest";
	
    public Media()
    {
    }

    /**
     * Conditional headers are checked before the ticket is parsed, so a 304 needs no valid arg. An
     * If-Range that does not match the tag clears partial, turning a range request into a full
     * response.
     */
    @SuppressWarnings("null")
	@Override
	public JobReceipt<RequestResponse> doIt(FcsServlet servlet, String verb, FcsContext context, HttpServletRequest req, HttpServletResponse resp) throws FcsException
    {
		FileURLData ticket = null;
		String partial = null;
		String tick = null;
		try {
			String etag = req.getHeader("If-None-Match");
			String ifRange = req.getHeader("If-Range");
			partial = req.getHeader("Range");
			String origin = req.getHeader("Origin");
			if (partial == null) {
				partial = "";
			}
			String serverZipString = req.getHeader("__fcs_server_zip__");
			boolean isServerZip = "true".equals(serverZipString);
			{
				// Network checksums stay off for server-side zip output even when the client asks
				// for them.
				boolean networkChecksum = false;
				String serverNetworkChecksum = req.getHeader("networkcheckoutchecksum");
				if ("true".equals(serverNetworkChecksum) && !isServerZip) {
					networkChecksum = true;
				}
				context.setNetworkChecksum(networkChecksum);
			}
			if (origin != null) {
				// The tag for a request with Origin is the Mime64 encoding of the Origin bytes, so
				// each origin has its own tag and a tag stored for another origin does not match.
				if (etag != null
						&& etag.equals(Mime64.encode(origin.getBytes(StandardCharsets.UTF_8)))) {
					resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return null;
				}
				if (ifRange != null && !ifRange.equals(Mime64.encode(origin.getBytes(StandardCharsets.UTF_8)))) {
					partial = "";
				}
			} else {
				if (etag != null && etag.equals(MATRIX_ETAG)) {
					resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return null;
				}
				if (ifRange != null && !MATRIX_ETAG.equals(ifRange)) {
					partial = "";
				}
			}
			// A missing ticket fails with HTTP 400 through the catch below.
			tick = req.getParameter("arg");
			if (tick == null) {
				throw new FcsException("Missing ticket", 400);
			}
			ticket = new FileURLData(context, tick);
			Logger.log(context, "Range: " + partial);
			String _o = req.getParameter("o");
			// o=1 asks for a CORS header naming the "null" origin.
			if (_o != null && _o.equals("1")) {
				resp.setHeader("Access-Control-Allow-Origin", "null");
			}
			boolean isAttachModel = ticket.isAttachmentMode();
			Location l = ticket.getLocationInfo();
			context.addLocation(l);
			
			final ArrayList<CheckoutData> values = new ArrayList<>();
			
			// Template for every entry, with start and end left at -1; each parsed range becomes a
			// clone of it with its own bounds.
			final CheckoutData defaultcheckoutdata = new CheckoutData(l.getName(),
					l.getStorename(), ticket.getHashName(), ticket
							.getFileName(), "", ticket.getSize(), "", "", false,false, ticket
							.getAdditionalInfo(), ticket.getFileNameOverride(), -1L, -1L);
			if (!FcsResources.isNull(partial)) {
				parseContentRange(partial, ticket, values, defaultcheckoutdata);
				if(values.isEmpty()) {
					Logger.log(context, "Range Header " + partial + " contains no valid range", 3);
					resp.setHeader("Content-Range", "bytes */" + ticket.getSize());
					resp.setStatus(416);
					return null;
				}
				resp.setStatus(206);
			} else {				
				values.add(defaultcheckoutdata);
			}
			resp.setHeader("Cache-Control",
					"max-age=" + STATIC_EXPIRATION_INTERVAL + ", s-maxage=0");
			resp.setHeader("Accept-Ranges", "bytes");
			// The ETag sent matches what the conditional checks above compare against.
			if (origin == null) {
				resp.setHeader("ETag", MATRIX_ETAG);
			} else {
				resp.setHeader("ETag",
						Mime64.encode(origin.getBytes(StandardCharsets.UTF_8)));
			}
			if(FcsResources.useCSP())
			{
				resp.setHeader("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; sandbox");
			}
			
			
			HttpOutputStreamSourceHandler hsh = null;
			// Server zip takes precedence and is told whether several ranges were asked for;
			// otherwise several ranges need a multipart body, and a single part is gzipped only
			// when isGZip allows it.
			if (isServerZip){
				hsh = new ZipOutputStreamSourceHandler(req, resp, context, false,values.size()>1);		
			} else if(values.size()>1) {
				hsh = new HttpMultipartOutputStreamSourceHandler(req, resp, context, true);
			}else {
				if(isGZip(req,ticket.getFileName())) {
					hsh = new HttpGZipOutputStreamSourceHandler(req, resp, context, isAttachModel);
				} else {
					hsh = new HttpMonopartOutputStreamSourceHandler(req, resp, context, isAttachModel);
				}
			}
			Checkout.checkoutInternal(values.iterator(), context, hsh);
			hsh.finish();
			return null;
		} catch (Exception e) {
			// For failures other than client aborts, the ticket, or the raw arg when parsing
			// failed, and the Range value are logged before the exception is wrapped.
			if (e.getMessage() == null || (e.getMessage().indexOf("ClientAbortException") == -1)) {
				if (ticket != null) {
					Logger.log(ticket.toString(),4);
				} else if (tick != null) {
					Logger.log(tick, 4);
				} 
				if (partial != null) {
					Logger.log("Range: " + partial, 4);
				}
			}
			throw new FcsException(e);
		}
    }
    
	/**
	 * Parses a "bytes=" Range value against ticket.getSize() and appends one clone of
	 * defaultcheckoutdata per usable range, in request order; any other prefix adds nothing. A
	 * non-numeric bound makes Long.parseLong throw, which doIt wraps. With size 1000: "0-499"
	 * gives 0..499, "500-" gives 500..999, "-200" gives 800..999, "-2000" gives 0..999, "900-5000"
	 * gives 900..999, while "1000-", "5-3" and "-0" are dropped.
	 */
	private void parseContentRange(final String partial, FileURLData ticket,
			final ArrayList<CheckoutData> values,
			final CheckoutData defaultcheckoutdata) {
        String [] rangesPart = partial.split("=");
        // meaning Range: start-end|,start-end|
        if(rangesPart.length!=2)
        {
        	return;
        }
        if(!rangesPart[0].equals("bytes"))
        {
            return;
        }
        String [] ranges = rangesPart[1].split(",", -1);
        
        for (String r : ranges) {
        //Trim sp and htab
            r = FcsRangeCheckout.trimOWS(r);
            // The -1 limit keeps empty pieces, so "5-" splits into "5" and "" and "-5" into "" and
            // "5", which the branches below tell apart.
            String [] range = r.split("-", -1);
            // meaning [token - token] 
            if(range.length!=2)
            {
                continue;
            }
            
            String rangeStartStr =range[0];
            String rangeEndStr = range[1];
            
            long tmpRangeStart=0;
            // no limit specified
            long tmpRangeEnd=ticket.getSize()-1;

            if(rangeEndStr.isEmpty())
            {
            	if(rangeStartStr.isEmpty()){
            		//range = [(null,null)] is invalid
            		continue;
            	} else {
            		//range = [(start,null)]
            		tmpRangeStart=Long.parseLong(rangeStartStr);
            	}
            }
            else if(rangeStartStr.isEmpty())
            { 
            	// range= [(null,end)] 
            	// mean that we want end bytes from the range
            	long end = Long.parseLong(rangeEndStr);
            	// if end is non 0 ranger is valid
            	if(end==0l) {
            		continue;
            	}
            	// if end is gt then ranger we use all the file
            	tmpRangeStart = tmpRangeEnd-end+1;//+1 to have the count
            	// A suffix longer than the file starts at byte 0.
            	if(tmpRangeStart<0l) {
            		tmpRangeStart=0l;
            	}

            }else
            {
            	//[start, end]
            	tmpRangeStart=Long.parseLong(rangeStartStr);
            	tmpRangeEnd=Long.parseLong(rangeEndStr);
            	if(tmpRangeEnd<tmpRangeStart) {
            		continue;
            	}
            	if(tmpRangeEnd>ticket.getSize()-1) {//the limit is end at filesize-1 as the first index id zero
            		tmpRangeEnd=ticket.getSize()-1;
            	}

            }
            //if the range start outside the range we ignore this range
            if(tmpRangeStart<ticket.getSize()) {
            	// Each range gets its own copy so setting bounds leaves the template and earlier
            	// entries untouched.
            	CheckoutData tmpcd = (CheckoutData)defaultcheckoutdata.clone();
            	tmpcd.setStart(tmpRangeStart);
            	tmpcd.setEnd(tmpRangeEnd);
            	// we add the range
            	values.add(tmpcd);
            }
        	
        }
    }
    /**
     * getGZipOnMedia selects the mode: 0 never, 2 whenever the client accepts gzip and the file is
     * not already compressed, 1 only when in addition the x-requested-with header or
     * xrequestedwith parameter contains xmlhttprequest in any case; any other value gives false.
     * The Accept-Encoding check is a plain substring search for gzip.
     */
    private boolean isGZip(HttpServletRequest request ,String fileName) {
    	int gzipOnMedia = FcsResources.getGZipOnMedia();
    	if (gzipOnMedia == 0) {
			return false;
		}
    	//Accept-Encoding: br;q=1.0, gzip;q=0.8, *;q=0.1
    	String encoding = request.getHeader("Accept-Encoding");
    	if (encoding == null || encoding.indexOf("gzip") < 0) {
			return false;
		}
    	
    	//don't gzip already compressed files
    	if (FcsResources.isalreadycompressed(fileName)) {
			return false;
		}
    	//Only for gzip always
    	if (gzipOnMedia == 2) {
			
    		return true;
    	}
    	//only if xmlhttprequest
    	if (gzipOnMedia == 1) {
			String reqType = request.getHeader(X_REQUESTED_WITH_HEADER);
			if (reqType != null && reqType.toLowerCase(Locale.ENGLISH).contains(XML_HTTP_REQUEST) ) {
	    		return true;
	    	}
			reqType = request.getParameter(X_REQUESTED_WITH_PARAM);
			if (reqType != null && reqType.toLowerCase(Locale.ENGLISH).contains(XML_HTTP_REQUEST) ) {
	    		return true;
	    	}
    	}
    	return false;
	}
}
