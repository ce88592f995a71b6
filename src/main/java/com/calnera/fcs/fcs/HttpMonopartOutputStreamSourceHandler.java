/*
 * Writes a single item as a plain HTTP body. getNextOutputStream sets the content type, range or
 * size, length, optional CSP and correlation headers and Content-Disposition, then returns a
 * wrapper over _out that does not close it. finish appends a checksum footer when network
 * checksums are on and closes _out. getMimeType must run before setContentDisposition, because it
 * can switch the disposition mode that the header uses.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

class HttpMonopartOutputStreamSourceHandler extends HttpOutputStreamSourceHandler{

    static final String attachment="attachment";
    static final String inline="inline";
    /**
     * Holds either "attachment" or "inline"; it starts from the constructor flag and becomes the
     * first token of the Content-Disposition header.
     */
    protected String contentDispostionMode;
    public HttpMonopartOutputStreamSourceHandler(HttpServletRequest req,
            HttpServletResponse resp, FcsContext ctx,boolean attachment) throws IOException {
        super(req,resp,ctx);
        if(attachment){
            contentDispostionMode=HttpMonopartOutputStreamSourceHandler.attachment;
        }else{
            contentDispostionMode=HttpMonopartOutputStreamSourceHandler.inline;
        }
    }
    @Override
    protected String getMimeType(String filename){
        String mt = super.getMimeType(filename);
        if("application/octet-stream".equals(mt)){
            // There is no point at reverting back to the default
            // content-disposition 'inline' if it cannot be processed.
            contentDispostionMode=HttpMonopartOutputStreamSourceHandler.attachment;
        }
        return mt;
    }
    /**
     * Builds a header such as attachment; filename*=utf-8''<encoded>; filename="<encoded>". The
     * RFC 5987 extended form is included unless disabled, and the plain filename goes through
     * encodeFileName for this request.
     */
    protected void setContentDisposition(String filename, boolean partial) throws UnsupportedEncodingException{
        String filenameext="";
        if(!FcsResources.disableRFC5987()){
            filenameext = "; filename*=utf-8''"+ FcsResources.encodeFilename(filename);
        }
        filename=encodeFileName(_req, filename);
        boolean quote = true;

        // Only ranged responses look at the client's "fcsversion" header; an unrecognised version
        // keeps the quotes.
        if(partial){
            FcsVersion fcsClientVersion = FcsVersion.getFcsVersionFromString(_context.getRequestObject().getHeader("fcsversion"));
            if(!fcsClientVersion.isUnknown()){
                if(fcsClientVersion.IsStrictlyOlderVersionThan(FcsVersion.R417)){
                    // Range requests from clients older than R417 get the filename unquoted.
                    quote = false;
                }
            }
        }
        if(quote){
            filename = "\""+ filename + "\"";
        }
        _resp.setHeader("Content-Disposition",contentDispostionMode + filenameext +"; filename=" + filename );
    }
    
    
    @Override
    public OutputStream getNextOutputStream(String filename, boolean multiPart) throws IOException {
        _resp.setContentType(getMimeType(filename));
        Item currentItem = _context.getCurrentItem();
        
        long size = currentItem.getSize();
        // Example: a 1000-byte item with start 100 and end 199 gets "bytes 100-199/1000" and a
        // length of 100. MxContentSize is sent only for whole items.
        if(currentItem.isPartial()){
            _resp.setHeader("Content-Range", "bytes " + currentItem.start() + '-' + currentItem.end()+ '/' + size);
            size = currentItem.end() -  currentItem.start()+1;
        }else{
            _resp.setHeader("MxContentSize", Long.toString(size));
        }
        // With network checksums on, no length is declared, because finish appends a checksum
        // footer after the body.
        if(!_context.isNetworkChecksum()){
            // A size of zero declares no length at all.
            if(size > 0){
                if(size<Integer.MAX_VALUE){
                    _resp.setContentLength((int)size);    
                }
                else{
                    // setContentLength takes an int, so sizes of Integer.MAX_VALUE and above go
                    // into a raw header instead.
                    _resp.setHeader("Content-length",Long.toString(size));
                    
                }
            }
        }
        if(FcsResources.useCSP()){
            _resp.setHeader("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; media-src 'self'; sandbox" );
        }
        String corelationID=currentItem.getCorelationID();
        if (!FcsResources.isNull(corelationID) ) {
        	_resp.setHeader("X-CorelationID", corelationID);
        }
        setContentDisposition(filename, currentItem.isPartial());
        _previousItem = currentItem;
        return new HttpOutputStream(_out);
    }
    @Override
    public void finish() throws IOException {
        // The footer is written to _out, so it has to come before the close.
        writeChecksum();
        _out.close();
    }

    /**
     * Writes nothing until an item has been handed out and network checksums are on. It then adds
     * a blank line and, if the item's checksum is available, a boundary line, a "checksumfooter"
     * form-data header and the checksum value.
     */
    protected void writeChecksum() throws IOException{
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
        }
    }

    
}
