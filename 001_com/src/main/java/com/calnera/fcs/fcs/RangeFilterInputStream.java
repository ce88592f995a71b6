/*
 * Limits a stream to `limit` bytes and reports end of stream (-1) once they have been read.
 */
package com.calnera.fcs.fcs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RangeFilterInputStream extends FilterInputStream {

	private long limit;
	protected RangeFilterInputStream(InputStream in, long limit) {
		super(in);
		this.limit = limit;
	}

	@Override
	public int read() throws IOException {
		if(limit <= 0){
			return -1;
		}
		limit--;
		return super.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
    public int read(byte[] b, int off, int len) throws IOException {
		int ret = 0;
		if(limit <= 0){
			ret = -1;
		}else{
			// When the limit is above int range, `len` cannot exceed it and passes unchanged;
			// otherwise `len` is capped to what remains.
			if(limit > Integer.MAX_VALUE){
				ret = super.read(b, off, len);
			}else{
				len = Math.min((int)limit, len);
				ret = super.read(b, off, len);
			}
			// Only positive counts reduce the limit, so a -1 from the wrapped stream leaves it as
			// it was.
			if(ret > 0){
				limit -= ret;
			}
		}

		return ret;
	}

}
