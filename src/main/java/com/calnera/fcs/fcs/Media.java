/*
 * Serves one stored file over HTTP for the ticket passed in the arg parameter, honouring
 * conditional and byte-range requests. doIt answers 304 when If-None-Match matches the ETag,
 * ignores the range when If-Range does not match, and turns the Range header into one CheckoutData
 * per valid range through parseContentRange. It then picks a zip, multipart, gzip or plain output
 * handler and streams the data through Checkout.checkoutInternal. The ETag is either a fixed
 * constant or the Mime64 encoding of the Origin header.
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

public class Media implements Dispatche {

    /**
     * In seconds; sent as the Cache-Control max-age.
     */
    private static final int STATIC_EXPIRATION_INTERVAL = 24 * 60 * 60; // 1 day

    /**
     * Quoted ETag used when the request has no Origin header.
     */
    public static final String MATRIX_ETAG = "\"MATRIX_ETAG\"";

    private static final String X_REQUESTED_WITH_HEADER = "x-requested-with";
    private static final String X_REQUESTED_WITH_PARAM = "xrequestedwith";
    private static final String XML_HTTP_REQUEST = "xmlhttprequest";

    public Media() {
    }

    @Override
    public JobReceipt<RequestResponse> doIt(FcsServlet servlet, String ticket, FcsContext fcsContext, HttpServletRequest request, HttpServletResponse response) throws FcsException {
        FileURLData ticketData = null;
        String verb = null;
        String range = null;
        try {
            String etag = request.getHeader("If-None-Match");
            String ifRange = request.getHeader("If-Range");
            range = request.getHeader("Range");
            String actag = request.getHeader("Origin");
            if (range == null)
                range = "";

            // A client that declares zip support gets a zip handler, and network checksums are
            // then turned off.
            boolean zipSupported = "true".equals(request.getHeader("__fcs_server_zip__"));

            fcsContext.setNetworkChecksum("true".equals(request.getHeader("networkcheckoutchecksum")) && !zipSupported);

            if (actag != null) {
              // if the etag header is provided and matches the requested Etag then the
              // resource is not modified.
                if (etag != null && etag.equals(Mime64.encode(actag.getBytes(StandardCharsets.UTF_8)))) {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return null;
                } else if (ifRange != null && !ifRange.equals(Mime64.encode(actag.getBytes(StandardCharsets.UTF_8))))
                    // if the If-Range header is provided and the etag does not match then return
                    // entire resource
                    range = "";
            } else {
                // if the etag header is provided and matches the requested Etag then the
                // resource is not modified.
                if (etag != null && etag.equals(MATRIX_ETAG)) {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return null;
                } else if (ifRange != null && !MATRIX_ETAG.equals(ifRange))
                    // if the If-Range header is provided and the etag does not match then return
                    // entire resource
                    range = "";
            }
            verb = request.getParameter("arg");
            if (verb == null) {
                // The exception carries status 400.
                throw new FcsException("Missing ticket", HttpServletResponse.SC_BAD_REQUEST);
            }

            ticketData = new FileURLData(fcsContext, verb);

            Logger.log(fcsContext, "Range: " + range);

            boolean isAttachment = ticketData.isAttachmentMode();
            Location location = ticketData.getLocationInfo();

            fcsContext.addLocation(location);

            ArrayList<CheckoutData> checkouts = new ArrayList<>();
            // Describes the whole file with start and end set to -1; a range request clones it
            // once per accepted range.
            CheckoutData test = new CheckoutData(location.getName(), location.getStorename(), ticketData.getHashName(), ticketData.getFileName(), "", ticketData.getSize(), "", "", false, false, ticketData.getAdditionalInfo(), ticketData.getFileNameOverride(), -1l, -1l);

            if (!FcsResources.isNull(range)) {
                // Preparing the list of checkoutdata required to do the range download.
                parseContentRange(range, ticketData, checkouts, test);

                if (checkouts.isEmpty()) {
                    Logger.log(fcsContext, "Range Header " + range + " contains no valid range", 3);
                    response.setHeader("Content-Range", "bytes */" + ticketData.getSize());
                    response.setStatus(416);
                    return null;
                } else {
                    // 206 is set before the headers and the handler are chosen.
                    response.setStatus(206);
                }

            } else {
                checkouts.add(test);
            }
            response.setHeader("Cache-Control", "max-age=" + STATIC_EXPIRATION_INTERVAL + ", s-maxage=0");
            response.setHeader("Accept-Ranges", "bytes");
            response.setHeader("ETag", actag == null ? MATRIX_ETAG : Mime64.encode(actag.getBytes(StandardCharsets.UTF_8)));

            if (FcsResources.useCSP())
                response.setHeader("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; sandbox");

            HttpOutputStreamSourceHandler outputStreamSource = null;

            // Several ranges go out as multipart unless zip is in use; gzip is considered only for
            // a single-part response.
            if (zipSupported)
                outputStreamSource = new ZipOutputStreamSourceHandler(request, response, fcsContext, false, checkouts.size() > 1);
            else if (checkouts.size() > 1)
                outputStreamSource = new HttpMultipartOutputStreamSourceHandler(request, response, fcsContext, true);
            else {
                if (isGZip(request, ticketData.getFileName()))
                    outputStreamSource = new HttpGZipOutputStreamSourceHandler(request, response, fcsContext, isAttachment);
                else
                    outputStreamSource = new HttpMonopartOutputStreamSourceHandler(request, response, fcsContext, isAttachment);
            }

            Checkout.checkoutInternal(checkouts.iterator(), fcsContext, outputStreamSource);

            outputStreamSource.finish();

        } catch (Exception e) {
            // Client aborts are not logged; any other failure logs the ticket data, or else the
            // verb, and the range at level 4 before being wrapped.
            if (e.getMessage() == null || e.getMessage().indexOf("ClientAbortException") == -1) {
                if (ticketData != null)
                    Logger.log(ticketData.toString(), 4);
                else if (verb != null)
                    Logger.log(verb, 4);
                if (range != null)
                    Logger.log("Range: " + range, 4);
            }
            throw new FcsException(e);
        }

        return null;
    }

    /**
     * Parses a "bytes=" Range header into clones of test with start and end set, skipping parts
     * that are malformed. Example for a 1000-byte file: "bytes=0-99,-200,900-" gives 0..99,
     * 800..999 and 900..999; "500-2000" is clipped to 500..999; "1000-" is dropped because its
     * start is not below the size.
     */
    private void parseContentRange(String range, FileURLData ticketData, ArrayList<CheckoutData> checkouts, CheckoutData test) {
        // Only a single "=" with text on both sides gives two parts; "bytes=" alone gives one part
        // and is ignored.
        String[] contentRange = range.split("=");
        if (contentRange.length != 2)
            return;
        // only bytes range
        if (!contentRange[0].equals("bytes"))
            return;
        long start;
        long end;

        // The -1 limit keeps empty pieces, so in "bytes=0-1," the empty piece has no dash and is
        // skipped.
        for (String rs : contentRange[1].split(",", -1)) {
            rs = FcsRangeCheckout.trimOWS(rs);
            String[] r = rs.split("-", -1);
            // if not start-end, start- or -n
            if (r.length != 2)
                continue;
            String strStart = r[0];
            String strEnd = r[1];
            start = 0;
            end = ticketData.getSize() - 1;

            if (strEnd.isEmpty()) {
                // start-
                if (strStart.isEmpty()) {
                    continue;
                }
                // A non-numeric value throws NumberFormatException, which doIt wraps in an
                // FcsException.
                start = Long.parseLong(strStart);

            } else if (strStart.isEmpty()) {
                // -n : last n bytes
                long len = Long.parseLong(strEnd);
                if (len == 0)
                    continue;
                // Asking for more bytes than the file has makes the range start at 0.
                start = end - len + 1;
                if (start < 0)
                    start = 0;
            } else {
                start = Long.parseLong(strStart);
                end = Long.parseLong(strEnd);
                // Reversed ranges are skipped, and an end past the file is clipped to the last
                // byte.
                if (end < start)
                    continue;
                else if (end > ticketData.getSize() - 1)
                    end = ticketData.getSize() - 1;
            }

            // Drops any range that starts at or after the file size.
            if (start < ticketData.getSize()) {
                CheckoutData t = test.clone();
                t.setStart(start);
                t.setEnd(end);
                checkouts.add(t);
            }
        }
    }

    /**
     * The gzip setting decides: 0 never compresses; 2 compresses whenever the client accepts gzip
     * and the file is not already compressed; 1 additionally requires the request to look like an
     * XMLHttpRequest, by header or by parameter. Any other value returns false.
     */
    private boolean isGZip(HttpServletRequest request, String fileName) {
        int gzipSupport = FcsResources.getGZipOnMedia();
        if (gzipSupport == 0)
            return false;
        String acceptEncoding = request.getHeader("Accept-Encoding");
        // Matches "gzip" anywhere in the header, without reading q-values.
        if ((acceptEncoding == null) || (acceptEncoding.indexOf("gzip") < 0)) {
            return false;
        }
        if (FcsResources.isalreadycompressed(fileName))
            return false;
        if (gzipSupport == 2)
            return true;
        if (gzipSupport == 1) {
            // Try to recover xmlhttp request from the headers or parameters
            String xRequestedWith = request.getHeader(X_REQUESTED_WITH_HEADER);
            if (xRequestedWith != null && xRequestedWith.toLowerCase(Locale.ENGLISH).contains(XML_HTTP_REQUEST)) {
                return true;
            }
            xRequestedWith = request.getParameter(X_REQUESTED_WITH_PARAM);
            if (xRequestedWith != null && xRequestedWith.toLowerCase(Locale.ENGLISH).contains(XML_HTTP_REQUEST)) {
                return true;
            }
        }
        return false;
    }
}
