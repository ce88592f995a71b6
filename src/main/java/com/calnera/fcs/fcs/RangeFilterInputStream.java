/*
 * Wraps a stream so that at most a given number of bytes can be read or skipped from it, reporting
 * end of stream once that count is spent. It can also leave the wrapped stream open when closed.
 */
package com.calnera.fcs.fcs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RangeFilterInputStream extends FilterInputStream 
{
    private long limit;
    private boolean doNotClose = false;

    protected RangeFilterInputStream(InputStream in, long length)
    {
        super(in);
        this.limit = length;
    }

    public RangeFilterInputStream(InputStream in, long length, boolean doNotClose)
    {
        this(in, length);
        this.doNotClose = doNotClose;
    }

    // ----- OVERRIDES
    @Override
    public int read() throws IOException
    {
        if (limit <= 0)
            return -1;
        limit--;
        return super.read();
    }

    @Override
    public int read(byte b[]) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException
    {
        if (limit <= 0)
            return -1;
        int n;
        // When limit exceeds the int range, the cast would overflow and len is the smaller value
        // anyway, so len passes unchanged. Otherwise, for example, limit 10 and len 8192 read at
        // most 10 bytes.
        n = super.read(b, off, limit > 0x7fffffff?len:(int)Math.min(limit, len));
        if (n > 0)
            limit -= n;
        return n;
    }

    @Override
    public long skip(long len) throws IOException
    {
        if (limit <= 0)
            return 0;
        long nb = super.skip(limit > 0x7fffffffL?len:Math.min(limit, len) );
        limit -= nb;
        return nb;
    }

    @Override
    public void close() throws IOException
    {
        if (!doNotClose)
            super.close();
    }

}
