/*
 * Wraps an OutputStream to total the milliseconds its writes block and the bytes passed to it. On
 * close it stores both totals in the context's probe when that probe is a FileProbe. The
 * three-argument constructor seeds the wait with time already spent in an earlier operation.
 */
package com.calnera.fcs.fcs.probe;

import com.calnera.fcs.fcs.FcsContext;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;


public class ProbeOutputStream extends FilterOutputStream {

    private FcsContext ctx;
    private long writewait = 0;
    private long writesize = 0;


    /**
     * @param out       Original OutputStream
     * @param writewait Time already used in Previous Operation (if any)
     * @param ctx       context whose probe receives the write statistics
     */

    public ProbeOutputStream(OutputStream out, long writewait, FcsContext ctx) {
        // Chains to the two-argument constructor first, which sets the wrapped stream and context,
        // then seeds the accumulated wait.
        this(out, ctx);
        this.writewait = writewait;
    }

    public ProbeOutputStream(OutputStream out, FcsContext ctx) {
        super(out);
        this.ctx = ctx;
    }


    public void write(int b) throws IOException {
        long st = System.currentTimeMillis();
        out.write(b);
        writewait += (System.currentTimeMillis() - st);
        writesize++;
    }

    public void write(byte[] buff) throws IOException {
        write(buff, 0, buff.length);
    }

    /**
     * Overridden so the whole array reaches the wrapped stream in one call; FilterOutputStream's
     * own version writes byte by byte. The count grows by len once the write returns.
     */
    public void write(byte[] buff, int offset, int len) throws IOException {

        long st = System.currentTimeMillis();
        out.write(buff, offset, len);
        writewait += (System.currentTimeMillis() - st);
        writesize += len;
    }

    public void close() throws IOException {

        long st = System.currentTimeMillis();

        out.close();

        long et = System.currentTimeMillis();

        // The time spent closing counts toward the write time; any other probe type gets nothing.
        Probe pb = ctx.getProbe();
        if (pb instanceof FileProbe) {
            FileProbe fp = (FileProbe) pb;
            fp.setWriteTime(et - st + writewait);
            fp.setWriteSize(writesize);
        }
    }


}
