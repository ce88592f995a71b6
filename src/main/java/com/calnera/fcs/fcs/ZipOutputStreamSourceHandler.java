package com.calnera.fcs.fcs;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.JobTicket;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class delivers an output stream to the checkout queue. More exactly it
 * provides an output stream on a servlet response. The main difference
 * between this one and its base class is that the generated stream is in a
 * Zip format.
 */
public class ZipOutputStreamSourceHandler extends HttpMonopartOutputStreamSourceHandler {

    /**
     * Created on the first getNextOutputStream call. Later calls add entries to the same archive.
     */
    ZipOutputStream zipStream;
    boolean _encodeFileNames = false;
    boolean _multiFile = false;

    /**
     * Creates a output stream source handler based on http servlet
     * request/response.
     *
     * @param request
     *            The servlet request.
     * @param response
     *            the servlet response.
     * @param fcsContext
     *            The FCS context.
     * @param autoCommit
     *            passed to the base handler.
     * @param multiFile
     *            true if multiple files could be zipped in this stream. Change
     *            the naming strategy for file name in zip header.
     * @throws IOException
     *             if the base handler cannot be created.
     */
    public ZipOutputStreamSourceHandler(HttpServletRequest request, HttpServletResponse response,
            FcsContext fcsContext, boolean autoCommit, boolean multiFile) throws IOException {
        super(request, response, fcsContext, autoCommit);
        _multiFile = multiFile;
        _context.getProbe().setZip(true);
    }

    /**
     * The ticket's output file name is used as is. Otherwise a single-file stream uses the entry
     * name, and a multi-file one uses "mx" plus a random UUID. A name not ending in ".zip" is cut
     * at its first dot and gets ".zip", so "report.v2.txt" becomes "report.zip".
     */
    public static String getZipFileName(JobTicket ticket, String zipFileName, boolean multiFile) {
        String filename = null;

        if (ticket != null)
            filename = ticket.getOutputFileName();

        if (FcsResources.isNull(filename)) {
            if (!multiFile)
                filename = zipFileName;
            else
                filename = "mx" + UUID.randomUUID().toString();
            if (!filename.endsWith(".zip")) {
                int idx = filename.indexOf(".");
                // idx > 0 keeps a name that only starts with a dot whole, so ".cfg" becomes
                // ".cfg.zip".
                if (idx > 0)
                    filename = filename.substring(0, idx);
                filename += ".zip";
            }
        }
        return filename;
    }

    /**
     * Generates a zipped stream to feed the related output stream.
     *
     * @param name
     *            The entry name, also the suggested zip name in case the
     *            current ticket has no output file name.
     * @param done
     *            not used here.
     * @return The created output stream to feed.
     */
    @Override
    public OutputStream getNextOutputStream(String name, boolean done) throws IOException {

        // create the zip stream
        Item item = _context.getCurrentItem();
        if (zipStream == null) {
            String encoding = FcsResources.getFilenameInZipEncoding();
            // A client header opts into UTF-8 entry names, overriding the configured encoding. The
            // names are then also Mime64-encoded below.
            _encodeFileNames = "true".equalsIgnoreCase(_req.getHeader("__fcs_zip_encode_filenames__"));
            if (_encodeFileNames) {
                encoding = StandardCharsets.UTF_8.name();
            }

            // put out header
            String filename = getZipFileName(_context.getTicket(), name, _multiFile);
            // Headers and status are set before the zip stream writes anything to the response.
            _resp.setContentType(getMimeType(filename));
            setContentDisposition(filename, item.isPartial());
            _resp.setHeader("__fcs_server_zip__", "true");
            if (item.isPartial()) {
                // For example, start 0, end 1023 and size 4096 give "bytes 0-1023/4096".
                _resp.setHeader("Content-Range",
                        "bytes " + item.start() + "-" + item.end() + "/" + item.getSize());
                _resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            }

            zipStream = new ZipOutputStream(_out, Charset.forName(encoding));
            zipStream.setLevel(FcsResources.getZipCompressionLevel());
            // From here on _out is the zip stream, so each returned HttpOutputStream writes into
            // the current entry.
            _out = zipStream;
        }

        // create the entry
        String shortName = item.getPath();
        // A non-empty item path places the entry in that folder, for example "docs/a.txt".
        if (shortName != null && !shortName.equals(""))
            name = shortName + "/" + name;
        if (_encodeFileNames)
            name = Mime64.encode(name.getBytes("UTF8"));

        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.DEFLATED);
        // Opening a new entry closes the previous one.
        zipStream.putNextEntry(entry);
        return new HttpOutputStream(_out);
    }
}
