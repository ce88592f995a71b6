package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.fcs.probe.ProbeServletInputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Loading a multipart request
 */

public class FcsMultipartRequest {

    protected HttpServletRequest req;

    private boolean checkinEnd;
    private HashMap<String, ArrayList<String>> parameters = new HashMap<>();
    private String boundaryStr;
    private final FcsContext _context;
    private final Checkin _checkinHandler;
    private byte bbuf[]; /** input buffer */
    /**
     * byte representation of the boundary
     */
    private byte boundary[];

    /**
     * Construct a FcsMultipartRequest to handle the specified request.
     *
     * @param req servlet request
     * @throws java.io.IOException
     */
    public FcsMultipartRequest(FcsContext context, HttpServletRequest req, Checkin checkinHandler) throws IOException {
        this.req = req;
        _context = context;
        this._checkinHandler = checkinHandler;
        bbuf = new byte[0x19000];
        checkinEnd = false;
    }

    private void readZipAndSaveFile(InputStream is) throws IOException, FcsException {
        ZipInputStream zis = new ZipInputStream(is, StandardCharsets.UTF_8);
        String fName;
        int i = 0;
        while (zis.getNextEntry() != null) {
            // the file name of each entry comes from the request parameters
            fName = _checkinHandler.getParam(this, FcsClient.FILENAME_FIELD_NAME + i++, "");

            int lp = Math.max(fName.lastIndexOf('/'), fName.lastIndexOf('\\'));
            if (lp > -1) {
                fName = fName.substring(lp + 1);
            }
            readAndSaveFile(zis, fName);
        }
        zis.close();
        while (is.read(bbuf) != -1);//drain the input stream
    }

    private void readAndSaveFile(InputStream _multipartPIS, String decodedFilename) throws FcsException, IOException {
        int res;
        long fileSize = 0;
        Item currentItem = this._checkinHandler.fileStart(this, decodedFilename);

        String name = decodedFilename;
        BufferedOutputStream bos = new BufferedOutputStream(currentItem.getOutputStream(name));
        try {
            while ((res = _multipartPIS.read(bbuf, 0, bbuf.length)) != -1) {
                bos.write(bbuf, 0, res);
                fileSize += res;
            }
        } finally {
            bos.close();
        }
        currentItem.setSize(fileSize);
        this._checkinHandler.fileEnd(currentItem);
    }

    /**
     * Reads the request body through a probing stream.
     * @throws IOException
     * @throws FcsException
     */
    public void doIt() throws IOException, FcsException {
        ServletInputStream is = this.req.getInputStream();
        ServletInputStream pis = new ProbeServletInputStream(is, this._context);
        readRequest(pis);
        pis.close();
    }

    /**
     * Reads the input stream into parts & files.
     *
     * @param in ServletInputStream
     * @throws java.io.IOException
     */
    protected void readRequest(ServletInputStream in) throws IOException, FcsException {
        long size;
        String line;

        // Get the content type
        String type = this.req.getContentType();
        if (type == null) {
            throw new IOException("Can't get content type");
        }

        String origType = type;
        type = type.toLowerCase(Locale.ENGLISH);

        if (!type.startsWith("multipart/form-data") && !type.startsWith("multipart/x-form-data-zip")) {
            throw new IOException("Posted content type isn't multipart/form-data");
        }

        String encoding = this.req.getHeader("x-MxEncoding");
        if (!FcsResources.isNull(encoding)) {
            encoding = getJavaEncoding(encoding);
        }

        String lengthStr = this.req.getHeader("Content-Length");
        if (lengthStr == null) {
            size = -1;
        } else {
            Long tmp = new Long(lengthStr);
            size = tmp;
        }

        this.boundaryStr = extractBoundary(origType);
        if (this.boundaryStr == null) {
            throw new IOException("Separation boundary was not specified");
        }
        boundary = this.boundaryStr.getBytes(StandardCharsets.US_ASCII);
        FcsCheckinMultipartInputStream mpis = new FcsCheckinMultipartInputStream(in, size, encoding);

        // Skip lines up to the first boundary
        line = mpis.readLine();
        while (line != null) {
            if (line.startsWith(this.boundaryStr)) {
                break;
            }
            line = mpis.readLine();
        }

        if (line == null) {
            // Input stream ended unexpectedly
            mpis.close();
            throw new IOException("Corrupt form data: premature ending");
        }

        // Read and process the Parts
        while (!this.checkinEnd) {
            readNextPart(mpis);
        }
        bbuf = null;
    }

    /**
     * Converts from a ematrix.encoding type to a java encoding type.
     *
     * @param encoding ematrix.encoding type
     * @return java encoding type
     */
    private static String getJavaEncoding(String encoding) {
        String result = encoding;
        int i = EncodingTable.CHARACTER_SETS.indexOf(encoding);
        if (i != -1) {
            result = EncodingTable.JAVA_ENCODINGS.get(i);
        }
        return result;
    }


    /**
     * Extracts and returns the boundary token from a line.
     *
     * @param line .
     * @return .
     */
    private String extractBoundary(String line) {
        int index = line.indexOf("boundary=");
        if (index == -1) {
            return null;
        }
        String boundary = line.substring(index + 9); // 9 for "boundary="
        int semi = boundary.indexOf(';');
        if (semi != -1) {
            boundary = boundary.substring(0, semi);
        }
        boundary = boundary.trim();
        if (boundary.length() > 1 && boundary.charAt(0) == '"' && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        // The real boundary is always preceeded by an extra "--"
        boundary = "--" + boundary;
        return boundary;
    }

    /**
     * Reads the next part of the multipart/form-data stream.
     *
     * @param mpis .
     * @throws java.io.IOException
     */
    protected void readNextPart(FcsCheckinMultipartInputStream mpis) throws IOException, FcsException {

        String line, paramName = null, fileName = null;

        while ((line = mpis.readLine()) != null) {
            if (line.length() == 0) {
                // No more lines in this part's header
                break;
            } else if (line.toLowerCase(Locale.ENGLISH).startsWith(
                "content-disposition")) {
                // Parse the content-disposition line
                String[] dispInfo = extractDispositionInfo(line);
                paramName = dispInfo[1];
                fileName = dispInfo[2];
            }
        }

        if (line == null) {
            // No more lines, and didn't find any data
            throw new IOException("Corrupt form data: premature ending");
        }

        if (FcsResources.isNull(fileName)) {
            // It's a parameter part, add it to the vector of values
            String value = readParameter(mpis);

            if ("checksumfooter".equals(paramName)) {
                value = value.trim();
                //make sure everything arrived ok
                Item i = this._context.getCurrentItem();

                String ns = i.getNetworkCheckSumFromOutputStream();
                if (!value.equals(ns)) {
                    throw new FcsException("MultipartRequest: Network Checksum Error - server checksum is " + ns
                        + ", client checksum is " + value + ", for file " + i.getFileName() + ", of format " + i.getFormat());
                }
            } else {

                ArrayList<String> values = this.parameters.get(paramName);
                if (values == null) {
                    values = new ArrayList<>(1); // usually only one value
                    this.parameters.put(paramName, values);
                }
                values.add(value);
            }
            // Else it's a file part;
        } else {
            ServletFileInputStream _multipartPIS = new ServletFileInputStream(mpis, this);
            if (this._checkinHandler.isZip(this)) {
                this._context.getProbe().setZip(true);
                Logger.log(_context, "Checkin in ZIP mode");
                this.readZipAndSaveFile(_multipartPIS);
            } else
                this.readAndSaveFile(_multipartPIS,fileName);

        }
    }

    /**
     * Reads and returns a parameter of the multipart/form-data stream.
     *
     * @param mpis .
     * @return String The parameter value
     * @throws IOException when IO exception occurs
     */
    protected String readParameter(FcsCheckinMultipartInputStream mpis) throws IOException {
        StringBuffer sbuf = new StringBuffer();
        String line;

        while ((line = mpis.readLine()) != null) {
            if (line.startsWith(this.boundaryStr)) {
                if (line.startsWith("--", this.boundaryStr.length())) {
                    this.checkinEnd=true;
                }
                // all done, no CRLF on the last line
                break;
            }
            sbuf.append(line + "\r\n");
        }
        if (sbuf.length() == 0) {
            return null; // no parameter specified
        }

        // Cut off the trailing CRLF before returning
        sbuf.setLength(sbuf.length() - 2);
        return sbuf.toString();
    }

    /**
     * Extracts and returns disposition info from a line, as a {disposition, name, filename}
     * String array. The filename will be null if not specified.
     * @throws IOException
     */
    public static String[] extractDispositionInfo(String line) throws IOException {
        // Return the line's data as an array: disposition, name, filename
        String[] retval = new String[3];

        // Convert the line to a lowercase string.
        // Keep the original line for error messages and for variable names.
        String origline = line;
        line = origline.toLowerCase();

        // Get the content disposition, should be "form-data"
        int start = line.indexOf("content-disposition: ");
        int end = line.indexOf(";");
        if (start == -1 || end == -1) {
            throw new IOException("Content disposition corrupt: "
                + origline);
        }
        String disposition = line.substring(start + 21, end);
        if (!disposition.equals("form-data")) {
            throw new IOException("Invalid content disposition: "
                + disposition);
        }

        // Get the field name
        start = line.indexOf("name=\"", end);
        end = line.indexOf("\"", start + 7);
        if (start == -1 || end == -1) {
            throw new IOException("Content disposition corrupt: "
                + origline);
        }
        String name = origline.substring(start + 6, end);

        // Get the filename, if given
        String filename = null;
        start = origline.indexOf("filename=\"", end + 2);
        end = origline.indexOf("\"", start + 10);
        if (start != -1 && end != -1) { // note the !=
            filename = origline.substring(start + 10, end);
            // The filename may contain a full path.  Cut to just the filename.
            int slash =
                Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
            if (slash > -1) {
                filename = filename.substring(slash + 1); // past last slash
            }
        }

        // Return a String array: disposition, name, filename
        retval[0] = disposition;
        retval[1] = name;
        retval[2] = filename;
        return retval;
    }

    /**
     * Returns all the parameters read from the request.
     *
     * @return key - param name. value - values arraylist of params.
     */
    public HashMap<String, ArrayList<String>> getParameters() {
        return this.parameters;
    }

    /**
     * Returns the last value of the named parameter.
     *
     * @param name .
     * @return String value or null if not defined
     */
    public String getParameter(String name) {
        String value = null;
        ArrayList<String> values = this.parameters.get(name);
        if (values != null && values.size() > 0) {
            value = values.get(values.size() - 1); // return last parameter
        }
        return value;
    }

    /**
     * Checks if the buffer contains the boundary at the given offset. Marks the
     * end of the checkin if it is the closing boundary.
     *
     * @param buffer      buffer to test
     * @param startOffset offset
     * @param bufferSize  size of buffer
     * @return true if the middle of buffer is the end marker
     */
    public boolean isEndMarker(byte buffer[], int startOffset,
                               int bufferSize) {

        if (bufferSize < this.boundary.length) {
            return false;
        }

        for (int i = 0; i < this.boundary.length; i++) {
            if (buffer[i + startOffset] != this.boundary[i]) {
                return false;
            }
        }

        if (bufferSize >= this.boundary.length + 2
            && buffer[startOffset + this.boundary.length] == '-'
            && buffer[startOffset + this.boundary.length + 1] == '-') {
            this.checkinEnd = true;
        }
        return true;
    }
}
