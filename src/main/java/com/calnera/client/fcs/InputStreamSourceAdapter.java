/*
 * Adapts the older source to the newer interface: each call except getFormat goes unchanged to the
 * wrapped source, so that source's file order and streams are used as they are.
 */
package com.calnera.client.fcs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Presents an {@link InputStreamSource} as an {@link InputStreamSource_2} with empty formats.
 */
@Deprecated
public class InputStreamSourceAdapter implements InputStreamSource_2 {
	private final InputStreamSource source;

	public InputStreamSourceAdapter(InputStreamSource source) {
		this.source = source;
	}

	public boolean hasNext() {
		return source.hasNext();
	}

	public String getFileName() {
		return source.getFileName();
	}

	/**
	 * Gives the empty string, not null, for every file, since the wrapped source carries no
	 * format.
	 */
	public String getFormat() {
		return "";
	}

	public InputStream getInputStream() throws IOException {
		return source.getInputStream();
	}

	public void next() {
		source.next();
	}
}
