package com.calnera.client.fcs;

import java.io.IOException;
import java.io.InputStream;

/**
 * The files of a checkin, read one after another.
 */
public interface InputStreamSource_2 {

	public boolean hasNext();

	public String getFileName();

	public String getFormat();

	public InputStream getInputStream() throws IOException;

	public void next();
}
