/*
 * Serves a media download: it checks the conditional request headers, decodes the `arg` parameter
 * into request data and rejects expired URLs. It then turns any Range header into one checkout
 * item per byte range, or one item for the whole file. Next it picks a zip, multipart or
 * single-part output handler and streams the items through `Checkout.checkoutInternal` before
 * calling `finish`. Every path returns null, and failures leave as `FcsException`.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsRangeCheckout;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.ImageRequestData;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.Kiosk;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.MediaRequestData;
import com.calnera.fcs.common.Resources;
import com.calnera.jdl.bosLocationSt;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Media implements Dispatche {
    public static final String MATRIX_ETAG = "MATRIX_ETAG";

    @Override
    public JobReceipt doIt(FcsServlet fcsServlet, String jobId, FcsContext context, HttpServletRequest req,
                           HttpServletResponse resp) throws FcsException {
        try {

            String sIfNoneMatch = req.getHeader("If-None-Match");
            String sIfRange = req.getHeader("If-Range");
            String sIfModifiedSince = req.getHeader("If-Modified-Since");
            String sRange = req.getHeader("Range");
            if (sRange == null) {
                sRange = "";
            }
            String zip = req.getHeader("__fcs_server_zip__");
            boolean bServzerZip = "true".equals(zip);

            boolean bSeedValueRequested = "true".equals(req.getHeader("networkcheckoutchecksum"));
            // The network checksum is only turned on when the client asks for it and the response
            // is not zipped.
            context.setNetworkChecksum(bSeedValueRequested && !bServzerZip);

            // Any If-Modified-Since value gives 304, whatever date it carries, because the media
            // is treated as never changing.
            if (!Resources.isNull(sIfModifiedSince)) {
                resp.setStatus(304);
                return null;
            }
            // A matching ETag gives 304 only when no range is asked for; a ranged request with
            // that ETag still gets content.
            if (MATRIX_ETAG.equals(sIfNoneMatch) && sRange.isEmpty()) {
                resp.setStatus(304);
                return null;
            }
            // An If-Range whose ETag differs clears the range, so the whole file is sent instead
            // of a part.
            if (sIfRange != null) {
                if (!MATRIX_ETAG.equals(sIfRange)) {
                    sRange = "";
                }
            }

            resp.setHeader("Accept-Ranges", "bytes");


            String arg = req.getParameter("arg");
            MediaRequestData mediaRequestData = new MediaRequestData(arg);
            bosLocationSt location = mediaRequestData.getLocationInfo();

            // The location is registered on the context before checkout, which runs later with
            // this context.
            Location locationInfo = new Location(location, false);
            context.addLocation(locationInfo);


            ArrayList<CheckoutData> list = new ArrayList<CheckoutData>();

            // Template item that covers the whole file; parseContentRange clones it once per valid
            // range.
            CheckoutData checkoutData = new CheckoutData(location.locationName,
                    location.storeName, mediaRequestData.getHashName(),
                    mediaRequestData.getFileName(), "", mediaRequestData.getSize(), false);

            context.setDebug(mediaRequestData.getDebug());
            Logger.log(context, mediaRequestData.toString());

            // An expired URL is thrown as 404; the catch below rethrows an `FcsException`
            // unchanged.
            if (Kiosk.isExpired(context, mediaRequestData.getTimeStamp(),
                    mediaRequestData.getExpiration(), mediaRequestData.getIsTimeStampMLC())) {
                throw new FcsException("the url has expired.", 404);
            }

            boolean isPartial = false;
            if (!Resources.isNull(sRange)) {
                parseContentRange(sRange, mediaRequestData, list, checkoutData);
                if (list.isEmpty()) {
                    Logger.log(context, "Range Header " + sRange + " contains no valid range", 3);
                    resp.setHeader("Content-Range", "bytes */" + mediaRequestData.getSize());
                    resp.setStatus(416);
                    return null;
                }


                isPartial = true;
                resp.setStatus(206);
            } else {
                list.add(checkoutData);
            }

            resp.setHeader("ETag", MATRIX_ETAG);
            DynamicImage.setStaticHeader(resp);

            HttpOutputStreamSourceHandler out = null;
            // A zip request wins over everything else; more than one range uses multipart, and
            // otherwise single-part output is marked partial when a range was parsed.
            if (bServzerZip) {
                out = new ZipOutputStreamSourceHandler(req, resp, context, false, list.size() > 1, true);
            } else if (list.size() > 1) {
                out = new HttpMultipartOutputStreamSourceHandler(req, resp, context, true);
            } else {
                out = new HttpMonopartOutputStreamSourceHandler(req, resp, context, false, isPartial);
            }
            Iterator<CheckoutData> iterator = list.iterator();

            Checkout.checkoutInternal(iterator, context, out);
            // finish must follow checkoutInternal so the handler can finish the response after the
            // last item.
            out.finish();
            return null;
        } catch (FcsException fe) {
            throw fe;
        } catch (Exception e) {
            // Other failures, including a NumberFormatException from a bad range number, are
            // wrapped in `FcsException`.
            throw new FcsException(e);
        }
    }


    /**
     * Adds one clone per valid range and does not merge overlaps or duplicates; for size 1000,
     * "bytes=0-99,900-,-50" gives [0,99], [900,999] and [950,999].
     */
    private void parseContentRange(String sRange, ImageRequestData mediaRequestData, ArrayList<CheckoutData> list, CheckoutData checkoutData) {
        String[] requests = sRange.split("=");
        if (requests.length != 2) {
            return;
        }
        if (!requests[0].equals("bytes")) {
            return;
        }
        // The -1 limit keeps empty pieces such as a trailing comma; they split into one part and
        // are skipped.
        String[] list2 = requests[1].split(",", -1);
        for (String range : list2) {
            range = FcsRangeCheckout.trimOWS(range);
            String[] limits = range.split("-", -1);
            if (limits.length == 2) {
                String start = limits[0];
                String rawend = limits[1];
                long startVal = 0;
                long endVal = mediaRequestData.getSize() - 1;
                // An open end such as "500-" runs to size-1, and a bare "-" is skipped.
                if (rawend.isEmpty()) {
                    if (!start.isEmpty()) {
                        startVal = Long.parseLong(start);
                    } else {
                        continue;
                    }
                } else {
                    if (start.isEmpty()) {
                        // A suffix "-300" with size 1000 starts at 700, a suffix longer than the
                        // file starts at 0, and "-0" is skipped.
                        long suffixLen = Long.parseLong(rawend);
                        long offset = mediaRequestData.getSize();
                        startVal = offset - suffixLen;
                        if (suffixLen == 0) {
                            continue;
                        }
                        if (startVal < 0) {
                            startVal = 0;
                        }
                    } else {
                        startVal = Long.parseLong(start);
                        endVal = Long.parseLong(rawend);
                        // Reversed ranges are dropped, and an end past the file is clamped;
                        // "100-5000" with size 1000 becomes [100,999].
                        if (endVal < startVal) {
                            continue;
                        }
                        if (endVal > mediaRequestData.getSize() - 1) {
                            endVal = mediaRequestData.getSize() - 1;
                        }
                    }
                }
                // A start at or past the size is dropped, so "2000-" with size 1000 adds nothing.
                if (startVal < mediaRequestData.getSize()) {
                    CheckoutData clone = checkoutData.clone();
                    clone.setStart(startVal);
                    clone.setEnd(endVal);
                    list.add(clone);
                }
            }


        }


    }
}
