package matrix.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Body stream for MxHttpConnection. It serves bytes left over from header parsing first, then the
 * socket, and closes the socket stream once Content-Length bytes have been counted or end of
 * stream is hit.
 */
class MxHttpInputStream extends FilterInputStream {

    private boolean closed = false;
    private long _expected;
    private long _count = 0;
    private byte[] _remainderBuffer;
    private int _remainderPosition = -1;

    // Constructor
    public MxHttpInputStream(InputStream is, long expected, byte[] remainder) {
        super(is);
        _expected = expected;
        // An empty remainder leaves the buffer null, so hasRemainder() is false from the start.
        if (remainder.length > 0) {
            _remainderBuffer = remainder;
            _remainderPosition = 0;
        }
    }

    /**
     * Closing here closes the underlying socket stream, and every later read returns -1. With 100
     * expected, reads of 60 and then 40 close the stream.
     */
    private final void justRead(int n) throws IOException {
        if (n == -1) {
            close();
            return;
        }

        _count += n;

        // A negative expected length means unknown
        if (_expected >= 0 && _count >= _expected) {
            close();
        }
    }

    private int leftInRemainder() {
        return _remainderBuffer.length - _remainderPosition;
    }

    private boolean hasRemainder() {
        return (_remainderBuffer != null && leftInRemainder() > 0);
    }

    private void bumpRemainder(int value) {
        _remainderPosition += value;
    }

    public synchronized int read() throws IOException {
        if (closed) {
            return -1;
        }

        int c;
        if (hasRemainder()) {
            // Don't re-read the original stream
            c = _remainderBuffer[_remainderPosition] & 0xFF;
            bumpRemainder(1);

        } else {
            c = in.read();
        }

        // Keep track of bytes read
        if (c != -1) {
            justRead(1);
        } else {
            close();
        }

        return c;
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (closed) {
            return -1;
        }

        // Need to read from remainder and orig stream?
        int n;
        if (hasRemainder()) {
            // Do we have enough to go around?
            int p = leftInRemainder();
            if (p > len) {
                p = len;
            }

            // Now first read from remaining'r
            System.arraycopy(_remainderBuffer, _remainderPosition, b, off, p);
            bumpRemainder(p);
            n = p;

            // See if any are left over.
            if ((len - p) > 0 && (_expected < 0 || _count + p < _expected)) {
                // Read the rest from the original input stream
                byte[] tmp = new byte[len - p];
                // This may return fewer bytes than asked, or -1. In either case only what arrived
                // is added to n, which already counts the remainder bytes.
                int m = in.read(tmp, 0, (len - p));

                // Copy over leftovers
                if (m > 0) {
                    System.arraycopy(tmp, 0, b, off + p, m);
                    n = n + m;
                }
            }
        } else {
            // Only read from orig
            n = in.read(b, off, len);
        }

        // Keep track of bytes read
        justRead(n);
        return n;
    }

    public synchronized long skip(long n) throws IOException {
        if (closed) {
            return 0L;
        }

        // Don't skip past the expected length
        long min = ((_expected >= 0 && n > (_expected - _count)) ? (_expected - _count) : n);
        if (hasRemainder() && min > 0) {
            // Skip bytes left over from header parsing first
            int p = leftInRemainder();
            if (min < p) {
                p = (int) min;
            }
            bumpRemainder(p);
            justRead(p);
            return p;
        }
        n = in.skip(min);

        // Keep track of bytes read
        justRead((int) n);
        return n;
    }

    public void close() throws IOException {
        if (closed) {
            return;
        }
        // The flag is set before in.close(), so a second close is a no-op even if the first one
        // threw.
        closed = true;
        in.close();
    }

    // -------------------------------------------------------------------------------------------
    // inherited
    // -------------------------------------------------------------------------------------------

    public synchronized int available() throws IOException {
        return closed ? 0 : in.available();
    }

    public synchronized void mark(int readlimit) {
        if (closed) {
            return;
        }
        super.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
        if (closed) {
            return;
        }
        super.reset();
    }

    public boolean markSupported() {
        if (closed) {
            return false;
        }
        return super.markSupported();
    }
}
