/*
 * Producer side of the FcsIndexInputStream pipe: each write passes a byte array to the input
 * stream and wakes any reader waiting on that stream's monitor, and close signals the end of data.
 * getNextOutputStream returns this same stream for every name, so all entries a client writes join
 * one continuous stream.
 */
package com.calnera.fcs.tools;

import com.calnera.client.fcs.OutputStreamSource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class FcsIndexOutputStream extends OutputStream implements OutputStreamSource {

    FcsIndexInputStream inputStream;

    public FcsIndexOutputStream(FcsIndexInputStream inputStream){
        this.inputStream = inputStream;
    }


    @Override
    public OutputStream getNextOutputStream(String name, boolean ignored) {
        return this;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b});
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        inputStream.addBuff(bytes);
        // notifyAll may only be called while holding the input stream's monitor, which is the one
        // its read waits on.
        synchronized (inputStream){
            inputStream.notifyAll();
        }
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        // copyOfRange takes an end index, so off + len selects exactly len bytes.
        write(Arrays.copyOfRange(bytes, off, len + off));
    }

    @Override
    public void close(){
        // Only sets the end flag; a waiting reader sees it at its next one-second wake-up.
        inputStream.notifyEnd();
    }
}
