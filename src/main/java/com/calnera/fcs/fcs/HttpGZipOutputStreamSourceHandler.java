/*
 * Serves a single item gzip-compressed. For each stream request it sets the range, type, encoding,
 * size and correlation headers and the Content-Disposition, then returns a gzip stream at the
 * configured level. That gzip stream wraps an HttpOutputStream over the shared output.
 * FcsGZIPOutputStream exists only to reach the deflater's level, which GZIPOutputStream keeps in a
 * protected field.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsResources;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class HttpGZipOutputStreamSourceHandler extends HttpMonopartOutputStreamSourceHandler {
    public static  class FcsGZIPOutputStream extends GZIPOutputStream{

		public FcsGZIPOutputStream(OutputStream out) throws IOException {
			super(out);
		}
		public void setLevel(int level){
			def.setLevel(level);
		}
		
	}

    protected HttpGZipOutputStreamSourceHandler(HttpServletRequest req,
            HttpServletResponse resp, FcsContext ctx, boolean attachment) throws IOException {
        super(req,resp,ctx,attachment);
        // The probe is optional, so zip use is recorded only when one is attached.
        if(ctx.getProbe() != null){
        	ctx.getProbe().setZip(true);
        }
        
    }
    @Override
    public OutputStream getNextOutputStream(String filename, boolean multiPart)
            throws IOException {
        Item currentItem = _context.getCurrentItem(); 
        // MxContentSize carries the full uncompressed item size even for a partial item, and no
        // Content-Length is set here.
        long totalSize = currentItem.getSize();
        if(currentItem.isPartial()){
            _resp.setHeader("Content-Range", "bytes " + currentItem.start() + '-' + currentItem.end()+ '/' + currentItem.getSize());
        }
        _resp.setContentType(getMimeType(filename));
        _resp.setHeader("Content-Encoding", "gzip");
        _resp.setHeader("MxContentSize", Long.toString(totalSize));
        String corelationID=currentItem.getCorelationID();
        if (!FcsResources.isNull(corelationID) ) {
        	_resp.setHeader("X-CorelationID", corelationID);
        }
        
        setContentDisposition(filename, currentItem.isPartial());
        
        _previousItem = currentItem;
        // Closing the returned stream writes the gzip trailer through HttpOutputStream, whose
        // close is empty, so _out stays open for finish.
        FcsGZIPOutputStream gzo= new FcsGZIPOutputStream(new HttpOutputStream(_out));
        gzo.setLevel(FcsResources.getZipCompressionLevel());
        return gzo;
    }
}
