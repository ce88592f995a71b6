/*
 * Chooses and drives the HTTP writer for a file transfer. getHandler combines the zipStream
 * request parameter with the ticket's stream handler type, sets the byte and file count headers,
 * and builds a zip, multipart or monopart subclass. Each subclass writes through _out, a
 * BufferedOutputStream over a ProbeOutputStream over the servlet output, and implements finish.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.fcs.probe.ProbeOutputStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public abstract class HttpOutputStreamSourceHandler implements OutputStreamSource {

	// HTTP stream handling:
	protected HttpServletResponse _resp;
	protected HttpServletRequest _req;
	protected OutputStream _out = null;
	protected FcsContext _context;
	protected Item _previousItem = null;
	protected ProbeOutputStream probeout = null;
	protected String _boundary = "";
	protected static final boolean fixedGrammar = true;

	protected HttpOutputStreamSourceHandler(HttpServletRequest req,
			HttpServletResponse resp, FcsContext context) throws IOException {
		_req = req;
		_resp = resp;
		_context = context;
		if (_context.isNetworkChecksum())
			_resp.setHeader("networkcheckoutchecksum", "true");
		probeout = new ProbeOutputStream(resp.getOutputStream(), context);
		_out = new BufferedOutputStream(probeout);
	}

	public static String encodeFileName(HttpServletRequest request,
			String fileName) throws UnsupportedEncodingException {

		String encodeFileName;
		String locale = request.getLocale().toString();
		String returnFileName = "";
		// Only the exact locale string "ja" takes this branch; a locale such as ja_JP falls
		// through to the UTF-8 path.
		if (locale.equals("ja")) {
			// Japanese locale: Shift-JIS (MS932) bytes carried as ISO-8859-1 chars
			returnFileName = new String(fileName.getBytes("MS932"),
					"ISO-8859-1");
		} else {

			// Each UTF-8 byte becomes one char from 0 to 255, so encoding the result as ISO-8859-1
			// gives back exactly those bytes.
			returnFileName = new String(fileName.getBytes("UTF8"),
					"ISO-8859-1");
		}

		encodeFileName = returnFileName;

		return encodeFileName;
	}

	abstract public void finish() throws IOException;

	public static HttpOutputStreamSourceHandler getHandler(
			HttpServletRequest request, HttpServletResponse response,
			FcsContext ctx,
			boolean multipleItems, boolean hasDirectories) throws IOException
	{
		Boolean requestZip = null;
		String zipStream = FcsServlet.getParam(request, "zipStream",
				null);
		if (null != zipStream) {
			// Matching trims and ignores case; gzip counts as no zip, and any other text leaves
			// requestZip null as if the parameter were absent.
			zipStream = zipStream.trim();
			if (zipStream.equalsIgnoreCase("false")
					|| zipStream.equalsIgnoreCase("gzip"))
				requestZip = false;
			else if (zipStream.equalsIgnoreCase("true"))
				requestZip = true;
		}

		Boolean typeZip = null;

		String ticketZipStream = ctx.getTicket().getStreamHandlerType();
		if (!FcsResources.isNull(ticketZipStream)) {
			if ("zip".equals(ticketZipStream))
				typeZip = true;
			else if ("http".equals(ticketZipStream))
				typeZip = false;
		}
		// Set before the handler is built and any body byte is written, because headers added
		// after the response is committed are ignored.
		response.setHeader("__total_bytes__",
				Long.toString(ctx.getTicket().getTotalTransferBytes()));
		response.setHeader("__file_count__", ""
				+ ctx.getTicket().getFileCount());

		// For example, ticket type zip with zipStream=false gives false, ticket type zip with no
		// parameter gives true, and neither set gives false.
		boolean continueToUseZip = false;

		// Combine the ticket's handler type with the client's request:
		// an unset side defers to the other one, no setting at all means no zip.
		if (typeZip == null && requestZip == null) {
			continueToUseZip = false;
		} else if (typeZip == null) {
			continueToUseZip = requestZip;
		} else if (requestZip == null) {
			continueToUseZip = typeZip;
		} else {
			// Both set: use zip only if both ask for it.
			continueToUseZip = typeZip && requestZip;
		}

		HttpOutputStreamSourceHandler out = null;

		if (continueToUseZip) {
			Logger.log(ctx, "Zip mode requested OK");
			out = new ZipOutputStreamSourceHandler(request, response, ctx,
					hasDirectories, multipleItems);
		} else {
			// Without zip, a single item still goes multipart when network checksums are on; only
			// a single item without checksums gets monopart.
			if (multipleItems || ctx.isNetworkChecksum()) {
				Logger.log(ctx, "Multipart mode requested OK");
				out = new HttpMultipartOutputStreamSourceHandler(request, response,
						ctx, false);
			} else {
				Logger.log(ctx, "Monopart mode requested OK");
				out = new HttpMonopartOutputStreamSourceHandler(request, response,
						ctx, hasDirectories);
			}
		}
		return out;
	}

	protected String getMimeType(String items) {
		String mimeType = FcsResources.getMimeType(items);
		// An item whose type is missing or resolves to text/html is sent as
		// application/octet-stream.
		if (FcsResources.isNull(mimeType) || mimeType.equals("text/html"))
			mimeType = "application/octet-stream";
		return mimeType;
	}

	protected void writeln() throws IOException {
		writeln("");
	}

	protected void writeln(String s) throws IOException {
		// Lines end in CRLF and are encoded one byte per char, chars outside ISO-8859-1 becoming
		// '?'; the bytes stay in the buffer until _out is flushed.
		s += "\r\n";
		byte[] byteArray = s.getBytes("ISO-8859-1");
		_out.write(byteArray);
	}

	public void onError() {
		// Finishes the probe stream itself, not _out, so bytes still held in the
		// BufferedOutputStream are not flushed by this call.
		probeout.finish();

	}

}
