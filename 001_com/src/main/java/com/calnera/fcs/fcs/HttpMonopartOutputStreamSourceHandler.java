package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.Resources;
import com.calnera.servlet.ServletUtil;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class HttpMonopartOutputStreamSourceHandler extends  HttpOutputStreamSourceHandler {

	static final String attachment = "attachment";
	static final String inline = "inline";
	
	protected String contentDispostionMode;

	/**
	 * @param req
	 * @param resp
	 * @param ctx
	 * @param attachmentForContentDisposition
	 * @param partial
	 * @throws IOException
	 */
	public HttpMonopartOutputStreamSourceHandler(HttpServletRequest req, HttpServletResponse resp, FcsContext ctx,
			boolean attachmentForContentDisposition, boolean partial) throws IOException {
		super(req, resp, ctx, partial);
		
		// Inline unless the caller asks for an attachment. getMimeType may still force attachment.
		if (attachmentForContentDisposition) {
			contentDispostionMode = attachment;			
		} else {		
			contentDispostionMode = inline;
		}
	}

	@Override
	protected String getMimeType(final String encoding) {
		// Called before the Content-Disposition header is built, so the override below takes
		// effect for this item.
		final String result = super.getMimeType(encoding);
		if ("application/octet-stream".equals(result)) {
			contentDispostionMode = attachment; // generic binary content is always sent as attachment
		}
		return result;
	}
	
	/**
	 * @param encoding
	 * @return next OutputStream
	 * @throws IOException
	 *             every non-first item sent as next part.
	 */
	public OutputStream getNextOutputStream(String encoding, boolean isLargeFile) throws IOException {

		_resp.setContentType(getMimeType(encoding)); // Might override the Content Disposition for generic binary content.

		final Item item = _context.getCurrentItem();

		final long itemSize = item.getSize();
		if (_partial) {
			// For example "bytes 0-499/1000": the range sent, then the full item size.
			_resp.setHeader("Content-Range", "bytes " + item.start() + "-" + item.end() + "/" + item.getSize());
		} else {
			_resp.setHeader("MxContentSize", Long.toString(itemSize)); // logical size
		}

		// No length is sent when a network checksum is on or the size is 0. setContentLength takes
		// an int, so sizes of Integer.MAX_VALUE and above go as a header string.
		if (!_context.isNetworkChecksum() && itemSize > 0) {
			if (itemSize < Integer.MAX_VALUE) {
				_resp.setContentLength((int) itemSize);
			} else {
				_resp.setHeader("Content-length", Long.toString(itemSize));
			}
		}

		// add header if necessary for corelation
		String corelationID = item.getCorelationID();
		if (!Resources.isNull(corelationID)) {
			_resp.setHeader("X-CorelationID", corelationID);
		}

		encoding = ServletUtil.encodeFileName(_req, encoding);

		boolean formatForCompatibility = true;
		// Partial responses to clients strictly older than R417 get an unquoted file name.
		if (_partial && FcsVersion.getFcsVersionFromString(_context.getRequestObject().getHeader("fcsversion")).IsStrictlyOlderVersionThan(FcsVersion.R417)) {
			formatForCompatibility = false;
		}

		if (formatForCompatibility) {
			// quote the file name
			encoding = "\"" + encoding + "\"";
		}
		
		_resp.setHeader("Content-Disposition", contentDispostionMode + "; filename=" + encoding + "");  // header must be called before .getOutputStream()

		_previousItem = item;

		return new HttpOutputStream(_out);
	}	

}
