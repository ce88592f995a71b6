/*
 * Presents one input stream and its copy data as a source with a single entry. hasNext stays true
 * until next is called once, and reset makes the entry available again. The file name, format and
 * size all come from the copy data.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.InputStreamSource_2;
import com.calnera.fcs.common.CopyData;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the input stream into a single-entry input stream source
 * described by its copy data.
 *
 */
public class CopyInputStreamSource implements InputStreamSource_2 {
  private InputStream in;
  private CopyData copyData;
  /**
   * Set by next and cleared by reset. While it is false, the single entry is still pending.
   */
  private boolean end;
  
  public CopyInputStreamSource(CopyData copyData, InputStream in) {
	  this.in = in;
	  this.copyData = copyData;
	  this.end = false;
  }
  
  @Override
  public InputStream getInputStream() throws IOException {
    return in;
  }

  @Override
  public String getFileName() {
    return copyData.getFileName();
  }

@Override
public boolean hasNext() {
	return !this.end;
}

@Override
public String getFormat() {
	return copyData.getFormat();
}

public long getFileSize() {
	return copyData.getSrcFileSize();
}
@Override
public void next() {
	this.end = true;
}

/**
 * Only clears the flag. getInputStream still returns the same stream object.
 */
public void reset() {
	end = false;
}
}
