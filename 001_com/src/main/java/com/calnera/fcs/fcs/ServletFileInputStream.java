package com.calnera.fcs.fcs;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream to read a file embedded in a MIME message.
 */
class ServletFileInputStream extends InputStream {

    /**
     * An underlying stream.
     */
    private FcsCheckinMultipartInputStreamHandler in;

    /**
     * Boundary string of MIME message.
     */
    private String boundary;
    private FcsMultipartRequest multipartRequest;

    /**
     * Set when the previous line ended in CR/LF that was held back; it is
     * returned at the start of the next read() unless the boundary follows.
     */
    private boolean rnflag = false;

    /**
     * Construct an input stream.
     */
    public ServletFileInputStream(FcsCheckinMultipartInputStreamHandler in, String boundary, FcsMultipartRequest multipartRequest) {


        this.in = in;

        this.boundary = boundary;
        this.multipartRequest = multipartRequest;
    }

    /**
     * Reads one line of the file contents, holding back a trailing CR/LF
     * until it is known not to precede the boundary line.
     */
    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        int n = 0;

        if (rnflag) {
            rnflag = false;
            // The held CR/LF takes the first two slots, leaving two fewer bytes for the line.
            len = len - 2;
            buf[off++] = '\r';
            buf[off++] = '\n';
            n += 2;
        }

        int nn = in.readLine(buf, off, len);

        if (nn < 1) {
            // Nothing read or end of stream.
            return nn;
        }

        // The end of the file contents is next to the boundary.
        if (nn > 2 && buf[off] == '-' && buf[off + 1] == '-') {
            // Returning -1 discards the CR/LF copied above, because the line break before the
            // boundary belongs to the delimiter, not the file.
            if (new String(buf, off, nn, multipartRequest.getStringEncoding()).startsWith(boundary)) {
                return -1;
            }
        }

        // A trailing CR/LF is not counted yet. It is emitted on the next call only if that line
        // isn't the boundary.
        if (nn >= 2 && buf[off + nn - 2] == '\r' && buf[off + nn - 1] == '\n') {
            n += (nn - 2);
            rnflag = true;
        } else {
            n += nn;
        }

        return n;
    }

    /**
     * Read a byte.
     */
    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        int nn = read(buf);
        if (nn == -1) {
            return nn;
        }
        return buf[0] & 0xff;
    }

}
