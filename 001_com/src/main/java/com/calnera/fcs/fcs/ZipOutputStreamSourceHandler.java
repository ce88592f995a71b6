/*
 * Streams checkout items as entries of one zip file in the HTTP response. The first call to
 * getNextOutputStream picks the charset for entry names and works out the zip file name. It then
 * sets the content type, Content-Disposition, the zip marker header and, for partial output,
 * Content-Range, and swaps `_out` for a ZipOutputStream. Each call then starts a new deflated
 * entry and returns a stream that writes into it.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Resources;
import com.calnera.servlet.ServletUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* Writes each checkout item as an entry of a single zip file sent in the HTTP response */

public class ZipOutputStreamSourceHandler extends HttpMonopartOutputStreamSourceHandler {
    ZipOutputStream zipStream;
    boolean _encodeFileNames = false;
    boolean _multiFile = false;

    public ZipOutputStreamSourceHandler(
            HttpServletRequest req,
            HttpServletResponse resp,
            FcsContext ctx,
            boolean hasSize,boolean multiFile,boolean partial) throws IOException {

        super(req, resp, ctx, hasSize, partial);
        _multiFile = multiFile;
        _context.getProbe().setZip(true);
    }

    /**
     * An output name from the ticket is used as is. Otherwise the file name is used, or "mx" plus
     * a random UUID for several files, and everything from the first dot on becomes ".zip":
     * "a.tar.gz" becomes "a.zip", "notes" becomes "notes.zip", and ".profile" (dot at 0) becomes
     * ".profile.zip".
     */
    public static String getZipFileName(JobTicket ticket,String filename,boolean multiFile) {
        String result = null;
        if (ticket != null) {
            result = ticket.getOutputFileName();
        }
        if (Resources.isNull(result)) {
            if (!multiFile) {
                result = filename;
            } else {
                result = "mx" + UUID.randomUUID().toString();
            }

            if (!result.endsWith(".zip")) {

                int pos = result.indexOf(".");
                if (pos > 0)
                    result = result.substring(0, pos);
                result += ".zip";

            }
        }

        return result;
    }


    @Override
    public OutputStream getNextOutputStream(String filename, boolean isMoreOutputStream) throws IOException {
        Item item = _context.getCurrentItem();
        if (zipStream == null) {
            // The entry-name charset comes from the Accept-Language prefix. "ja" gives MS932,
            // "zh-cn" in any case gives MS936, other "zh" gives MS950, "ko" gives MS949, and
            // anything else gives UTF8. Encoded names stay UTF8.
            String localeString = "UTF8";
            String encodeFileNames = _req.getHeader("__fcs_zip_encode_filenames__");
            _encodeFileNames = "true".equalsIgnoreCase(encodeFileNames);
            if (!_encodeFileNames) {
                String lang = _req.getHeader("Accept-Language");
                if (lang != null) {
                    if (lang.indexOf("ja") == 0) //ja and ja-jp
                    {
                        localeString = "MS932";
                    } else if (lang.regionMatches(true, 0, "zh-cn", 0, 5))     //Chinese Simplified
                    {
                        localeString = "MS936";
                    } else if (lang.indexOf("zh") == 0)     //Chinese Traditional
                    {
                        localeString = "MS950";
                    } else if (lang.indexOf("ko") == 0)     // Korean
                    {
                        localeString = "MS949";
                    }

                }
            }
            String fileName = getZipFileName(_context.getTicket(),filename, _multiFile);
            _resp.setContentType(getMimeType(fileName));


            String filename_content = ServletUtil.encodeFileName(_req, fileName);

            // Quotes around the file name are left out only for partial requests from clients
            // whose fcsversion is strictly older than R417.
            boolean hasDQ = true;
            if (_partial) {
                String sVersion = _context.getRequestObject().getHeader("fcsversion");
                FcsVersion version = FcsVersion.getFcsVersionFromString(sVersion);
                hasDQ = !(version.IsStrictlyOlderVersionThan(FcsVersion.R417));
            }
            if (hasDQ) {
                filename_content = "\"" + filename_content + "\"";
            }

            _resp.setHeader("Content-Disposition", contentDispostionMode + "; filename=" + filename_content + "");

            _resp.setHeader("__fcs_server_zip__", "true");
            if (_partial) {
                // The range comes from the current item and is set only once, because later calls
                // skip this block.
                _resp.setHeader("Content-Range", "bytes " + item.start() + "-" + item.end() + "/" + item.getSize());
            }

            zipStream = new ZipOutputStream(_out, Charset.forName(localeString));
            // Reassigning `_out` sends all later writes through the zip stream.
            _out = zipStream;
        }
        String path = item.getPath();
        // A non-empty item path nests the entry, for example "docs" and "a.txt" give "docs/a.txt".
        if ((path != null) && !path.equals(""))
            filename = path + "/" + filename;

        if (_encodeFileNames) {

            // Entry names are sent as Base64 of their UTF-8 bytes when the client asks for encoded
            // names.
            filename = Mime64.encode(filename.getBytes("UTF8"));
        }
        ZipEntry zipEntry = new ZipEntry(filename);
        zipEntry.setMethod(ZipEntry.DEFLATED);
        // putNextEntry closes any entry still open, so each returned stream writes only into its
        // own entry.
        zipStream.putNextEntry(zipEntry);
        return new HttpOutputStream(_out);
    }
}
