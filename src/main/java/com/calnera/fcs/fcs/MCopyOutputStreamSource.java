/*
 * Walks the file entries of one copy request with a single shared index that serves as both an
 * output source and an input source. On the output side, getNextOutputStream opens the stream for
 * the current entry and advances the index itself. On the input side, getInputStream, getFileName
 * and getFileSize read the current entry without moving, and the caller advances with next. The
 * correlation ID is the current index, and reset rewinds to the first entry.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.InputStreamSource_3;
import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FileCopyData;
import com.calnera.fcs.common.FileMapItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class MCopyOutputStreamSource implements OutputStreamSource,
		InputStreamSource_3 {
	private List<FileMapItem> files;
	private int index = 0;
	private FcsContext fcsContext;

	public MCopyOutputStreamSource(FcsContext context,FileCopyData fileData) throws FcsException {
		fcsContext = context;
		if (null != fileData) {
			files = fileData.getFiles();
		}
	}

	@Override
	public OutputStream getNextOutputStream(String fileName,
			boolean directConnection) throws IOException {
		// Bounds are checked before the post-increment, so a list of two entries allows exactly
		// two calls.
		if (index < 0 || files.size() <= index) {
			throw new IOException("Index out of bounds for file : " + fileName
					+ ", too many call to getNextOutputStream");
		}
		FileMapItem fileItem;
		fileItem = files.get(index++);
		try {
			return fileItem.getOutputStream(fcsContext, fileName);
		} catch (FcsException e) {
			// The message is kept, but the FcsException itself is not attached.
			throw new IOException(e.getMessage());
		}

	}
	/**
	 * Returns null rather than throwing when i is outside the list.
	 */
	public FileMapItem getMapItem(int i) {
		FileMapItem file = null;
		if (i < 0 || files.size() <= i) {
			file = null;
		} else {
			file = files.get(i);
		}
		return file;
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		InputStream os = null;
		if (index < 0 || files.size() <= index) {
			throw new IOException(
					"Index out of bounds too many call to getInputStream");
		}
		FileMapItem tmp = files.get(index);
		try {
			os = tmp.getInputStream(fcsContext);
		} catch (FcsException e) {
			throw new IOException(e.getMessage());
		}

		return os;
	}

	@Override
	public String getFileName() {
		// There is no bounds check here, so callers should confirm hasNext before calling.
		return files.get(index).getSrcFileName();
	}

	@Override
	public boolean hasNext() {
		return index < files.size();
	}

	@Override
	public String getFormat() {
		return null;
	}

	public long getFileSize(){
		return files.get(index).getFileSize();
	}

	@Override
	public void next() {
		index++;	
	}

	public void reset() {
		index = 0;
	}

	@Override
	public String getCorelationID() {
		return Integer.toString(index);
	}
}
