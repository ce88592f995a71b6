/*
 * Wraps an InputStream to total the milliseconds its reads block and the bytes they return. On
 * close it writes both totals into the context's probe when that probe is a FileProbe. Each read
 * is passed to the wrapped stream and timed with the wall clock.
 */
package com.calnera.fcs.fcs.probe;

import com.calnera.fcs.fcs.FcsContext;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;


public class ProbeInputStream extends FilterInputStream {
    private FcsContext context;
    /**
     * Starts at the wait given to the constructor, so time spent in an earlier operation is
     * included in the reported read time.
     */
    private long readwait = 0;
    private long readsize = 0;

    /**
     *
     * @param in Original InputStream
     * @param wait_time Time already used in Previous Operation (if any)
     * @param ctx context whose probe receives the read statistics
     */
    public ProbeInputStream(InputStream in, long wait_time, FcsContext ctx) {

        super(in);
        this.readwait = wait_time;
        this.context = ctx;
    }

    public int read() throws IOException {

        long st = System.currentTimeMillis();
        int i = in.read();
        readwait += System.currentTimeMillis() - st;
        // A result of -1 marks end of stream and adds nothing to the byte count.
        if (i != -1)
            readsize++;

        return i;
    }

    public int read(byte[] buff) throws IOException {
        return read(buff, 0, buff.length);
    }

    public int read(byte[] buff, int offset, int len) throws IOException {

        long st = System.currentTimeMillis();
        int i = in.read(buff, offset, len);
        readwait += System.currentTimeMillis() - st;
        if (i != -1)
            readsize += i; //-1 means end of stream

        return i;
    }



    public void close() throws IOException {

        long st = System.currentTimeMillis();

        in.close();

        long et = System.currentTimeMillis();

        // Any other probe type gets no figures. The time spent closing is added to the accumulated
        // read wait.
        Probe pb = context.getProbe();
        if (pb instanceof FileProbe) {
            FileProbe fp = (FileProbe) pb;
            fp.setReadTime(et - st + readwait);
            fp.setReadSize(readsize);
        }
    }


}
