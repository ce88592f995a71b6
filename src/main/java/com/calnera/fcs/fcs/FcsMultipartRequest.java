package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsClientUtils;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.fcs.probe.ProbeServletInputStream;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;

/**
 * Multipart request parser in which each file input stream is wrapped by an FCS InputStream.
 *
 */
public class FcsMultipartRequest {
	private final Checkin _checkinHandler;
	private final FcsContext _context;
	private byte[] readBuffer;
	private boolean checkinEnd;
	private byte[] boundary;
	private String boundaryStr;
	/**
	 * Filled as parts are read, so a file part only sees the parameters that came before it.
	 */
	private HashMap<String, ArrayList<String>> parameters = new HashMap<>();

	protected HttpServletRequest req;

	public FcsMultipartRequest(final FcsContext aContext, final HttpServletRequest request, final Checkin checkinHandler) throws IOException {
		req = request;
		_context = aContext;
		_checkinHandler = checkinHandler;
		// One 100 KiB buffer is shared by every copy loop and released at the end of readRequest.
		readBuffer = new byte[102400];
		checkinEnd = false;
	}

	/**
	 * Reads a zip stream and saves each of its entries as a checkin file.
	 *
	 * @param in
	 * @throws IOException
	 * @throws FcsException
	 */

	private void readZipAndSaveFile(final InputStream in) throws IOException, FcsException {
		int i = 0;
		final ZipInputStream zis = new ZipInputStream(in, StandardCharsets.UTF_8);
		try {
			while (zis.getNextEntry() != null) {
				// Entries are named by the form fields in entry order, starting at 0. The names stored
				// in the zip itself are ignored, and any path is cut off.
				String fileName = _checkinHandler.getParam(this, FcsClient.FILENAME_FIELD_NAME + i++, "");
				final int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
				if (sep > -1) {
					fileName = fileName.substring(sep + 1);
				}
				readAndSaveFile(zis, fileName);
			}
		} finally {
			zis.close();
		}
		// Consume multipart
		while (in.read(readBuffer) != -1) {
			// Consume the remainder of stream
		}
	}

	private void readAndSaveFile(final InputStream in, final String fileName) throws FcsException, IOException {
		long size = 0;
		final Item file = _checkinHandler.fileStart(this, fileName);
		if (file == null) {
			while (in.read(readBuffer) != -1) {
				// Skip the data of a file that is not checked in
			}
			return;
		}
		try (OutputStream out = new BufferedOutputStream(file.getOutputStream(fileName))) {
			InputStream input = in;
			if (file.isValidateMediaType()) {
				// Tika's detect relies on mark/reset, so buffering lets the bytes it inspects
				// still be copied to the output.
				input = new BufferedInputStream(input);
				checkType(input, fileName);
			}
			int count;
			while ((count = input.read(readBuffer, 0, readBuffer.length)) != -1) {
				out.write(readBuffer, 0, count);
				size = size + count;
			}
			// The output stream closes before fileEnd runs, because fileEnd is called outside the
			// try block.
			file.setSize(size);
		}
		_checkinHandler.fileEnd(file);
	}

	public void doIt() throws IOException, FcsException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		InputStream deflatorStream = null;
		final ServletInputStream in = req.getInputStream();
		try {
			final InputStream socketStream = new ProbeServletInputStream(in, _context);
			final String contentEncoding = req.getHeader("Content-Encoding");
			// Only the exact value "zstd" is decoded; any other encoding is read as-is.
			if ((contentEncoding != null) && contentEncoding.equals("zstd")) {
				final Constructor constr = FcsClientUtils.getZstdinctor();
				deflatorStream = (InputStream) constr.newInstance(socketStream);
				_context.getProbe().setZip(true);
			} else {
				deflatorStream = socketStream;
			}

			readRequest(deflatorStream);
		} finally {
			if (deflatorStream != null) {
				deflatorStream.close();
			}
		}
	}

	protected void readRequest(final InputStream socketStream) throws IOException, FcsException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		// Check if the posted content is encoded as multipart data
		final String contentType = req.getContentType();

		if (contentType == null) {
			throw new FcsException("Can't get content type", 400);
		}
		final String contentTypeLC = contentType.toLowerCase(Locale.ENGLISH);
		// The prefix check is case-insensitive; parameters after the type are not checked.
		if (!contentTypeLC.startsWith("multipart/form-data") && !contentTypeLC.startsWith("multipart/x-form-data-zip")) {
			throw new FcsException("Posted content type isn't multipart/form-data", 400);
		}

		String mEncoding = req.getHeader("x-MxEncoding");
		// A name listed in EncodingTable is mapped to its Java name; any other value passes
		// through unchanged.
		if (!FcsResources.isNull(mEncoding)) {
			mEncoding = getJavaEncoding(mEncoding);
		}

		// Get the boundary string. Should be in the header according to the standard
		boundaryStr = extractBoundary(contentType);
		if (boundaryStr == null) {
			throw new FcsException("Separation boundary was not specified", 400);
		}
		// Stored as ASCII bytes so isEndMarker can compare raw file data.
		boundary = boundaryStr.getBytes(StandardCharsets.US_ASCII);

		final FcsCheckinMultipartInputStream socketData = new FcsCheckinMultipartInputStream(socketStream, mEncoding);

		// Skips the preamble up to the first boundary line.
		while (true) {
			final String nextLine = socketData.readLine();
			if (nextLine == null) {
				throw new FcsException("Separation boundary not found", 400);
			}
			if (nextLine.startsWith(boundaryStr)) {
				break;
			}
		}
		// checkinEnd is set by readParameter or isEndMarker once the closing "--" boundary is
		// seen.
		while (!checkinEnd) {
			readNextPart(socketData);
		}

		// Explicitly set to null to free up for GC
		readBuffer = null;
	}

	private static String getJavaEncoding(final String mEncoding) {
		String encoding = mEncoding;
		// check if encoding is one of character sets, if it is, map it to java encoding
		final int idx = EncodingTable.CHARACTER_SETS.indexOf(encoding);
		if (idx != -1) {
			encoding = EncodingTable.JAVA_ENCODINGS.get(idx);
		}
		return encoding;
	}

	private String extractBoundary(final String contentType) {
		final int index = contentType.indexOf("boundary=");
		if (index == -1) {
			return null;
		}
		// The value ends at the next ';' and is trimmed, then quotes that wrap it are removed:
		// boundary="abc" gives "--abc".
		String boundary = contentType.substring(index + 9); // 9 for "boundary="
		final int semi = boundary.indexOf(';');
		if (semi != -1) {
			boundary = boundary.substring(0, semi);
		}
		boundary = boundary.trim();
		if ((boundary.length() > 1) && boundary.startsWith("\"") && boundary.endsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}

		return "--" + boundary; // start delimiters always begin with "--"
	}

	protected void readNextPart(final FcsCheckinMultipartInputStream socketData) throws IOException, FcsException {

		String fileName = null;
		String paramName = null;
		String line;
		// Headers end at the first empty line; if content-disposition repeats, the last one wins.
		while (((line = socketData.readLine()) != null) && (line.length() != 0)) {
			// cope with multiple headers.
			if (line.toLowerCase(Locale.ENGLISH).startsWith("content-disposition")) {
				// extract fileName if it exists, should be of the form:
				// content-disposition: form-data; name="nameGoesHere";
				// filename="fileNameGoesHere"
				final String[] disposition = extractDispositionInfo(line);
				paramName = disposition[1];
				fileName = disposition[2];
			}
		}
		if (line == null) {
			throw new FcsException("Unexpected end of multipart data", 400);
		}
		if (FcsResources.isNull(fileName)) {
			final String value = readParameter(socketData);
			// check if it is a network checksum footer
			if ("checksumfooter".equals(paramName)) {
				final String clientChecksum = value.trim();
				final Item currentItem = _context.getCurrentItem();
				final String serverChecksum = currentItem.getNetworkCheckSumFromOutputStream();
				if (!clientChecksum.equals(serverChecksum)) {
					throw new FcsException(
							"MultipartRequest: Network Checksum Error - server checksum is " + serverChecksum + ", client checksum is " + clientChecksum
									+ ", for file " + currentItem.getFileName());
				}
			} else {
				// it is a normal parameter
				ArrayList<String> list = parameters.get(paramName);
				if (list == null) {
					list = new ArrayList(1);
					parameters.put(paramName, list);
				}
				list.add(value);
			}
		} else {
			final ServletFileInputStream in = new ServletFileInputStream(socketData, this);
			// The first file part triggers ticket parsing inside isZip.
			if (_checkinHandler.isZip(this)) {
				_context.getProbe().setZip(true);
				Logger.log(_context, "Checkin in ZIP mode");
				readZipAndSaveFile(in);
			} else {
				readAndSaveFile(in, fileName);
			}
		}

	}

	/**
	 * Lines are joined with CRLF and the last CRLF is dropped, so "a" then "b" gives "a\r\nb".
	 * Returns null when nothing was read.
	 */
	protected String readParameter(final FcsCheckinMultipartInputStream socketData) throws IOException {
		final StringBuffer sbuf = new StringBuffer();
		String line;
		while ((line = socketData.readLine()) != null) {
			if (!line.startsWith(boundaryStr)) {
				sbuf.append(line + "\r\n"); // add the \r\n in case a part is > 1 line
			} else {
				// we've hit a boundary, this part is done
				if (line.startsWith("--", boundaryStr.length())) { // stop comparing at end of b
					checkinEnd = true;
				}
				break; // either way, get out
			}
		}
		if (sbuf.length() == 0) {
			return null; // nothing read
		}
		sbuf.setLength(sbuf.length() - 2); // cut off the trailing \r\n before returning
		return sbuf.toString();
	}

	/**
	 * Expects "content-disposition: " with exactly one space and a semicolon. The disposition is
	 * compared in lower case, while name and filename keep their original case.
	 */
	public static String[] extractDispositionInfo(final String line) throws IOException {
		// Return the line's data as an array: disposition, name, filename
		final String[] retval = new String[3];

		final String origline = line;
		final String lowerOrigLine = origline.toLowerCase();

		// extract the disposition
		int start, end;
		final String condisp = "content-disposition: ";
		final String lowerCondisp = condisp.toLowerCase();
		start = lowerOrigLine.indexOf(lowerCondisp);
		end = lowerOrigLine.indexOf(";");
		if ((start == -1) || (end == -1)) {
			Logger.log("Content disposition corrupt: " + origline, 4);
			throw new IOException("Content disposition corrupt");
		}
		final String disposition = lowerOrigLine.substring(start + lowerCondisp.length(), end);
		if (!disposition.equals("form-data")) {
			Logger.log("Invalid content disposition: " + disposition, 4);
			throw new IOException("Invalid content disposition");
		}

		// extract the name
		start = lowerOrigLine.indexOf("name=\"", end); // start at last semicolon
		end = lowerOrigLine.indexOf("\"", start + 7); // skip name=\"
		if ((start == -1) || (end == -1)) {
			Logger.log("Content disposition corrupt: " + origline, 4);
			throw new IOException("Content disposition corrupt");
		}
		final String name = origline.substring(start + 6, end);
		String filename = null;

		// see if there's a filename, this is optional
		start = origline.indexOf("filename=\"", end + 2); // start after name
		end = origline.indexOf("\"", start + 10); // skip filename=\"
		if ((start != -1) && (end != -1)) {
			// Any path in the filename is cut off, so "C:\dir\a.txt" gives "a.txt".
			filename = origline.substring(start + 10, end);
			// The filename may contain a full path. Cut to just the filename.
			final int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
			if (slash > -1) {
				filename = filename.substring(slash + 1); // past last slash
			}
		}

		retval[0] = disposition;
		retval[1] = name;
		retval[2] = filename;
		return retval;
	}

	/**
	 * Returns the parameters.
	 * @return HashMap
	 */
	public HashMap<String, ArrayList<String>> getParameters() {
		return parameters;
	}

	/**
	 * Returns the parameter related to field.
	 * @param name
	 * @return Parameter
	 */
	public String getParameter(final String name) {
		String item = null;
		final ArrayList<String> fileList = parameters.get(name);
		if ((fileList != null) && (fileList.size() > 0)) {
			// The last value sent for a name wins.
			item = fileList.get(fileList.size() - 1);
		}
		return item;
	}

	public boolean isEndMarker(final byte[] buffer, final int offset, final int remain) {
		// With fewer than boundary.length bytes left this returns false, even when those bytes
		// match the start of the boundary.
		if (remain < boundary.length) {
			return false;
		}
		for (int i = 0; i < boundary.length; i++) {
			if (buffer[i + offset] != boundary[i]) {
				return false;
			}
		}
		// Two '-' bytes right after the boundary mark the closing delimiter, but only when both
		// are already in the buffer.
		if ((remain >= (boundary.length + 2)) && (buffer[offset + boundary.length] == '-') && (buffer[offset + boundary.length + 1] == '-')) {
			checkinEnd = true;
		}
		return true;
	}

	public void checkType(final InputStream in, final String fileName) throws FcsException {
		try {
			final MimeTypes mimeType = FcsTika.getMimeTypes();
			final Metadata metadata = new Metadata();
			metadata.add("resourceName", fileName);
			final MediaType mediaType = mimeType.detect(in, metadata);
			Logger.log(_context, "media type for " + fileName + ": " + mediaType.toString());
			final List<String> extensions = mimeType.forName(mediaType.toString()).getExtensions();
			final int pointPos = fileName.lastIndexOf('.');
			// The extension keeps its dot and is lower-cased: "Report.PDF" gives ".pdf". A name
			// with no dot, a trailing dot, or only a leading dot gives null and fails the check.
			final String extension = ((pointPos > 0) && (pointPos < fileName.length() - 1)) ? fileName.substring(pointPos).toLowerCase() : null;
			if (!extensions.contains(extension)) {
				final String message = "Media Type check Failed : " + extension + " not contained in " + extensions;
				throw new FcsException(message, 400, -2);
			}
			Logger.log(extension + " contained in " + extensions);
		} catch (final FcsException ex) {
			throw ex;
		} catch (final Exception ex) {
			throw new FcsException(ex);
		}
	}

}
