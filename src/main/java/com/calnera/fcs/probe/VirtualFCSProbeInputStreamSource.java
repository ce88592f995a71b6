/*
 * Presents a set holding a single virtual file of fixed name, format and size. Callers check
 * hasNext, take getInputStream, then call next; reset returns the set to its start.
 */
package com.calnera.fcs.probe;

import com.calnera.client.fcs.InputStreamSource_3;

import java.io.IOException;
import java.io.InputStream;

public class VirtualFCSProbeInputStreamSource implements InputStreamSource_3 {
    
    /** index of the current file in the file set */
    private int _fileCount = 0;
    private long _fileSize = 0;
    private String _fileName = null;
    private String _fileFormat = null;
    
    public VirtualFCSProbeInputStreamSource(String fileName, String fileFormat, long size) {
        super();
        _fileCount = 0;
        _fileName = fileName;
        _fileFormat = fileFormat;
        _fileSize = size;
        reset();        
    }
    
    public InputStream getInputStream() throws IOException {
        
        // Each call builds a new stream, so a repeated read starts from the first byte again.
        return new VirtualFCSProbeInputStream(_fileSize);
    }
    
    public String getFileName() {
        
    	return _fileName;
    }

    public boolean hasNext() {
        
    	// Only index 0 counts as pending, so after one next() this is false until reset() runs.
    	boolean result = _fileCount == 0;
        return result;
    }

    @Override
    public long getFileSize() {
    	return _fileSize;
    }

    @Override
    public String getFormat() {
    	return _fileFormat;
    }
    
    public void next() {
        // No upper bound is checked; further calls keep counting past the single file.
        _fileCount++;
    }
    
    @Override
    public void reset() {
        _fileCount = 0;
    }

	@Override
	public String getCorelationID() {
		return "";
	}
}
