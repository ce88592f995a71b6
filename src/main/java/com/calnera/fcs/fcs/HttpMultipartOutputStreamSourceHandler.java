/*
 * Streams several items as one multipart response. The constructor picks multipart/byteranges or
 * multipart/mixed with a time-based boundary, and replaces _out with a gzip or zstd stream when
 * Accept-Encoding asks for one. Each getNextOutputStream call first ends the previous part with
 * writeChecksum, then writes a boundary line and part headers. finish ends the last part, writes
 * the closing delimiter and closes _out.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClientUtils;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

class HttpMultipartOutputStreamSourceHandler extends HttpOutputStreamSourceHandler {

    public HttpMultipartOutputStreamSourceHandler(HttpServletRequest req, HttpServletResponse resp, FcsContext ctx, boolean ranged) throws IOException {
        super(req, resp, ctx);
        
        _boundary = "mx"+System.currentTimeMillis();

        if(ranged){
            _resp.setContentType("multipart/byteranges; boundary="+_boundary);
        } else{
            _resp.setContentType("multipart/mixed; boundary="+_boundary);
        }
        
        String accept_encoding =  req.getHeader("Accept-Encoding");

        // Both checks are substring matches, and gzip wins when both encodings are listed.
        if(accept_encoding!= null && accept_encoding.indexOf("gzip")>=0) {
        		
            HttpGZipOutputStreamSourceHandler.FcsGZIPOutputStream  gz = new HttpGZipOutputStreamSourceHandler.FcsGZIPOutputStream(_out);
            gz.setLevel(FcsResources.getZipCompressionLevel());
            // Because _out is replaced, every HttpOutputStream handed out later writes through the
            // compressor.
            _out = gz;
            _resp.setHeader("Content-Encoding","gzip");
    		_context.getProbe().setZip(true);
            Logger.log("Sending Multipart Gzip");
        } else if(accept_encoding!= null && accept_encoding.contains("zstd") && FcsClientUtils.getZstdoutctor() != null){
            try {
                // The zstd stream is built reflectively from the constructor FcsClientUtils
                // supplies, wrapping the current _out.
                _out=(OutputStream) FcsClientUtils.getZstdoutctor().newInstance(_out);
                _resp.setHeader("Content-Encoding","zstd");
                _context.getProbe().setZip(true);
                Logger.log("Sending Multipart Zstd");
            } catch (Exception e) {
                // The zstd stream could not be created; the response is sent uncompressed.
            }
        }
        
    }

    @Override
    public void finish() throws IOException {
        writeChecksum();
        // The closing delimiter follows the last part's footer. Closing a compressed _out writes
        // its trailer.
        writeln("--"+_boundary+"--");
        // Close the stream. If it is GZipped,
        // the finished method will write some footer bytes.
        _out.close();
    }


    @Override
    public OutputStream getNextOutputStream(String filename, boolean multiPart) throws IOException {
        // On the first call _previousItem is null, so nothing is written before the first
        // boundary.
        writeChecksum();
        Item currentItem = _context.getCurrentItem(); 
        writeln("--"+_boundary);

        String corelationID=currentItem.getCorelationID();
        
        if (!FcsResources.isNull(corelationID) ) {
        	writeln("X-CorelationID: "+corelationID);
        }
        writeln("Content-type: " +getMimeType(filename));
        writeln("Content-Disposition: attachment; filename=\""+ encodeFileName(_req, filename) +"\"");
        if(currentItem.isPartial()){
            writeln("Content-Range: bytes " + currentItem.start() + '-' + currentItem.end()+ '/' + currentItem.getSize());
        } 
        // The length always comes from start and end; for example, start 0 and end 499 give 500.
        writeln("Content-length: "+ (currentItem.end() -  currentItem.start() + 1));
        writeln();
        _previousItem = currentItem;
        return new HttpOutputStream(_out);
    }

    /**
     * Unlike the single-part version, it still writes a blank line without network checksums,
     * ending the previous body before the next boundary.
     */
    protected void writeChecksum()throws IOException{
        if(_previousItem != null){
            if(_context.isNetworkChecksum()){
                writeln();
                
                String networkCheckSumFromInputStream = _previousItem.getNetworkCheckSumFromInputStream();
                if(networkCheckSumFromInputStream != null){
                    Logger.log(_context,"Adding Network Checksum footer : " + networkCheckSumFromInputStream);
                    writeln("--"+_boundary);
                    writeln("Content-Disposition: form-data; name=\"checksumfooter\"");
                    writeln();
                    writeln(networkCheckSumFromInputStream);
                }
            }
            else{
                writeln();
            }
        }
    }
}
