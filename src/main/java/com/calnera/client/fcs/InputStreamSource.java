package com.calnera.client.fcs;

import java.io.IOException;
import java.io.InputStream;

/**
 * The files of a checkin without formats.
 */
@Deprecated
public interface InputStreamSource {

	public boolean hasNext();

	public String getFileName();

	public InputStream getInputStream() throws IOException;

	public void next();
}
