/*
 * In-memory pipe from a producer thread to a reader. FcsIndexOutputStream pushes byte arrays with
 * addBuff and calls notifyAll on this object, and read hands the chunks out in arrival order,
 * blocking until a chunk arrives or notifyEnd has been called. The deque is the state both threads
 * share, and the end flag is volatile so the reader sees it without locking. read returns -1 only
 * once the end has been signalled and the deque is empty.
 */
package com.calnera.fcs.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedDeque;

public class FcsIndexInputStream extends InputStream  {
    private ConcurrentLinkedDeque<byte[]> listBufs = new ConcurrentLinkedDeque<>();
    private IOException exception;
    private volatile boolean endThread = false;

    public void addBuff(byte[] buf) {
        listBufs.add(buf);
    }

    public void notifyEnd(){
        endThread = true;
    }

    @Override
    public int read() throws IOException {
        // Delegates to the array read and masks the byte to 0..255, so a data byte of 0xFF is not
        // mistaken for the -1 end marker.
        byte[] buf = new byte[1];
        int ret = read(buf);
        if(ret<=0){
            return ret;
        }
        return buf[0] & 0xFF;
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        byte[] buf = listBufs.pollFirst();
        synchronized (this){
            // Waits in one-second slices, so an end flag set without a notify is still noticed
            // within about a second.
            while (buf == null && !endThread) {
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                buf = listBufs.pollFirst();
            }
        }
        if (exception != null)
            throw exception;
        // After the end flag is seen, polls once more to pick up a chunk added between the last
        // poll and the flag being set.
        if(buf==null && endThread)
            buf = listBufs.pollFirst();
        if(buf==null)
            return -1;
        // put back the part that does not fit into the caller's buffer
        if(buf.length > len){
            byte[] newBuf = new byte[buf.length - len];
            System.arraycopy(buf, len, newBuf, 0, buf.length - len);
            listBufs.addFirst(newBuf);
        }else{
            len = buf.length;
        }
        System.arraycopy(buf, 0, bytes, off, len);
        return len;
    }
}
