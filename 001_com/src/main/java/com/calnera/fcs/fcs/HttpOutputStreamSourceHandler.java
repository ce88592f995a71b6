/*
 * Base for the servlet-side writers that send stored items back in an HTTP response, with a static
 * factory that picks the zip, multipart or monopart subclass. The choice comes from the zipStream
 * request parameter, the stream handler type held in the context, and the forceMultipart flag. The
 * constructor wraps the servlet output stream in a ProbeOutputStream and a BufferedOutputStream,
 * and all writing goes through that shared _out. _previousItem and _boundary are left for
 * subclasses to set. finish() reads both to append a network checksum footer part for that item,
 * then closes the stream, so it belongs after the last item.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;
import com.calnera.fcs.fcs.probe.ProbeOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HttpOutputStreamSourceHandler implements
        OutputStreamSource {

    protected HttpServletResponse _resp;

    protected HttpServletRequest _req;

    protected OutputStream _out = null;

    protected FcsContext _context;

    protected Item _previousItem = null;
    protected boolean _partial;

    /**
     * Starts empty, so a footer written before a subclass sets a boundary opens with a bare "--"
     * line.
     */
    protected String _boundary = "";

    protected HttpOutputStreamSourceHandler(HttpServletRequest request,
            HttpServletResponse response, FcsContext context, boolean partial)
            throws IOException {
        _req = request;
        _resp = response;
        _context = context;
        _partial = partial;

        // Set while nothing has been written, so the header still reaches the client before the
        // body commits the response.
        if (_context.isNetworkChecksum())
            _resp.setHeader("networkcheckoutchecksum", "true");

        // Output is buffered over the probe stream and reaches the client only when the buffer
        // fills or finish() closes it.
        _out = new BufferedOutputStream(new ProbeOutputStream(response
                .getOutputStream(), context));

    }

    public static HttpOutputStreamSourceHandler getHandler(
            HttpServletRequest request, HttpServletResponse response,
            FcsContext context, boolean forceMultipart, boolean forceNoZip) throws IOException {

    	Boolean nozip = null, zip = null;
    	String h;
        // Accepts "true" or "false" in any case, with surrounding spaces trimmed; any other value
        // leaves nozip null, as if the parameter were absent.
        String zipStream = FcsServlet.getParam(request, "zipStream", null);
    	if(null!=zipStream)
    	{
    		String t = zipStream.trim();
    		if(t.equalsIgnoreCase("false")) nozip = false;
    		else if (t.equalsIgnoreCase("true")) nozip = true;
    	}
        // Only "zip" and "http" set zip; any other non-empty type leaves it null.
        h = context.getTicket().getStreamHandlerType();
    	if(!Resources.isNull(h))
    	{
    		if("zip".equals(h))
    		{
    			zip = true;
    		}
    		else if("http".equals(h))
    		{
    			zip = false;
    		}
    	}
    	
        // Picks the multipart handler only when zip mode is off; in zip mode the flag is passed on
        // to the zip handler.
        boolean streamclass = forceMultipart;

    	response.setHeader("__total_bytes__", context.getTicket().getTotalTransferBytes());
    	response.setHeader("__file_count__", context.getTicket().getFileCount()+"");

    	boolean usezip;

    	// Each source decides alone when the other is null, and no source at all means no zip.
    	// Example: zipStream=true with handler type "http" gives true&&false, so the monopart or
    	// multipart path is taken.
    	if(null==zip && null==nozip) usezip = false;
    	else if(null==zip) usezip = nozip;
    	else if(null==nozip) usezip = zip;
    	else usezip = zip&&nozip;
    	// otherwise, if both not null, then use 'zip&&nozip'.

        HttpOutputStreamSourceHandler handler = null;

        if (usezip) {
            Logger.log(context, "Zip mode requested OK");
            handler =  new ZipOutputStreamSourceHandler(request, response,
                    context, forceNoZip, streamclass, false);
        } else if (streamclass) {
            Logger.log(context, "Multipart mode requested OK");
            handler =  new HttpMultipartOutputStreamSourceHandler(request,
                    response, context, false);
        } else {
            Logger.log(context, "Monopart mode requested OK");
            handler =  new HttpMonopartOutputStreamSourceHandler(request, response,
                    context, forceNoZip, false);
        }
        return handler;
    }

    /**
     * The footer is written before close, because close flushes the buffer and ends the body.
     */
    public void finish() throws IOException {

        writeChecksum();
        _out.close();

    }

    /**
     * Falls back to application/octet-stream when Resources has no type for the name.
     */
    protected String getMimeType(String hdrFilename) {
        String contentType = Resources.getMimeType(hdrFilename);
        if (Resources.isNull(contentType))
            contentType = "application/octet-stream";
        return contentType;
    }

    protected void writeln() throws IOException {
        writeln("");
    }

    protected void writeln(String s) throws IOException {
        // Lines end in CRLF as multipart bodies expect; ISO-8859-1 gives one byte per char below
        // 256, and other chars become '?'.
        byte[] b = (s + "\r\n").getBytes("ISO-8859-1");
        _out.write(b);
    }

    protected void writeChecksum() throws IOException {

        // Only the last item's checksum is written. Nothing is written if no item was sent,
        // network checksums are off, or the item built no checksum input stream.
        if (_previousItem != null && _context.isNetworkChecksum()) {
            String chkSum = _previousItem.getNetworkCheckSumFromInputStream();

            if (chkSum != null) {
                Logger.log(_context, "Adding Network Checksum footer : "
                        + chkSum);
                // The footer is a form-data part named checksumfooter opened with the current
                // boundary; no closing boundary is written here.
                writeln("--" + _boundary);
                writeln("Content-Disposition: form-data; name=\"checksumfooter\"");
                writeln(chkSum);
            }
        }

    }

}
