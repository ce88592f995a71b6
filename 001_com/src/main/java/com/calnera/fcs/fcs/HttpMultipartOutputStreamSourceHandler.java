package com.calnera.fcs.fcs;

import com.calnera.fcs.common.Resources;
import com.calnera.servlet.ServletUtil;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class HttpMultipartOutputStreamSourceHandler extends  HttpOutputStreamSourceHandler {

	/**
	 * @param req
	 * @param resp
	 * @param ctx
	 * @param partial
	 * @throws IOException
	 */
	public HttpMultipartOutputStreamSourceHandler(HttpServletRequest req, HttpServletResponse resp, FcsContext ctx, boolean partial)
			throws IOException {
		super(req, resp, ctx, partial);

		// The boundary is "mx" followed by the current millisecond count.
		_boundary = "mx" + System.currentTimeMillis();

		// Set the multipart content type with its boundary.
		if (partial) {
			// Partial transfers use multipart/byteranges; full transfers use multipart/mixed.
			_resp.setContentType("multipart/byteranges; boundary=" + _boundary);
		} else {
			_resp.setContentType("multipart/mixed; boundary=" + _boundary);
		}		
	}

	public void finish() throws IOException {
		// The last item's checksum is written before the closing "--boundary--" delimiter.
		writeChecksum();
		writeln();
		writeln("--" + _boundary + "--");

		_out.close();
	}

	/**
	 * @param encoding
	 * @return next OutputStream
	 * @throws IOException
	 *             every non-first item sent as next part.
	 */
	public OutputStream getNextOutputStream(String encoding, boolean isLargeFile) throws IOException {

		// write the previous item's checksum
		writeChecksum();
		final Item item = _context.getCurrentItem();

		writeln();
		// Each part starts with a line break and then the boundary delimiter.
		writeln("--" + _boundary);

		// add header if necessary for corelation
		String corelationID = item.getCorelationID();
		if (!Resources.isNull(corelationID)) {
			writeln("X-CorelationID: " + corelationID);
		}

		writeln("Content-type: " + getMimeType(encoding));

		encoding = ServletUtil.encodeFileName(_req, encoding);

		// Parts are always attachments with a quoted file name, whatever the client version.
		writeln("Content-Disposition: attachment; filename=\"" + encoding + "\"");

		if (_partial) {
			writeln("Content-Range: " + item.start() + "-" + item.end() + "/" + item.getSize());
		} else {
			writeln("Content-length: " + item.getSize());
		}
		// end of the items header
		writeln();

		_previousItem = item;

		return new HttpOutputStream(_out);
	}	

}
