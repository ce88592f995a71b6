package com.calnera.fcs.fcs;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class HttpOutputStream extends FilterOutputStream{
    public HttpOutputStream(OutputStream o){
        super(o);
    }
    /**
     * Item streams wrap the shared servlet stream. Only the handler's finish closes that stream.
     */
    @Override
    public void close() throws IOException{
        // Do not close the servlet stream here.
        // Use finish instead
    }
    /**
     * Forwards the whole block in one call. FilterOutputStream would otherwise write it one byte
     * at a time.
     */
    @Override
    public void write(byte[] b, int off, int len)throws IOException {
        out.write(b, off, len);
    }
    
}
