package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;
import com.calnera.fcs.fcs.probe.ProbeServletInputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Helper class to implement multipart post requests.
 * 
 */
public class FcsMultipartRequest {
	private final Checkin _checkinHandler;

	private final FcsContext _context;

	private String _cachedChecksum = null;
	private String _cachedHashname = null;

	private HashMap<String, ArrayList<String>> parameters = new HashMap<String, ArrayList<String>>();

	private HttpServletRequest req;

	/**
	 * @param req
	 *            the current servlet request
	 */
	public FcsMultipartRequest(FcsContext context, HttpServletRequest req,
			Checkin checkin) throws IOException {

		this.req = req;
		_context = context;
		_checkinHandler = checkin;
		
	}

	/**
	 * Read the body part and save its content through the checkin handler.
	 * 
	 * @param handler
	 * @param intialBoundary
	 * @param filename
	 * @throws FcsException 
	 * @throws UnsupportedEncodingException 
	 * @throws IOException 
	 */
	protected void readAndSaveFile(
			FcsCheckinMultipartInputStreamHandler handler,
			String intialBoundary, String filename) throws FcsException, UnsupportedEncodingException, IOException {
		if (_checkinHandler.isZip(this)) {
			_context.getProbe().setZip(true);
			Logger.log(_context, "Checkin in ZIP mode");
			readZipAndSaveFile(handler, intialBoundary);
			return;
		}
		
		Item item = _checkinHandler.fileStart(this, filename);
		
		if (item == null) {
			// Ignore this file and skip to the next boundary
			byte[] b1 = new byte[100 * 1024];
			for (int r; (r = handler.readLine(b1, 0, b1.length)) != -1;) {
				if (r > 2 && b1[0] == '-' && b1[1] == '-') {
					if (new String(b1, 0, r, getStringEncoding())
							.startsWith(intialBoundary)) {
						return;
					}
				}
			}
			throw new IOException("Corrupted data stream, can't find boundary");
		}

		OutputStream itemOut = new BufferedOutputStream(item.getOutputStream(filename));
		try {
			item.setSize(readAndSaveFile(handler, intialBoundary, itemOut, true));
		} catch (IOException e) {
			itemOut.close();
			throw e;
		}
		
		if(item.isDBChecksum()) {
			String csum = item.getDBCheckSumFromOutputStream();
			if(csum != null) {
				Logger.log(_context, "Checksum: " + item.getFileName()+", "+item.getHashName()+" Checksum="+csum);
			}
		}
		if(item.isNetworkChecksum()) {
			String csum = item.getNetworkCheckSumFromOutputStream();
			if(csum != null) {
				_cachedChecksum = csum;
				_cachedHashname = item.getHashName();
			}
		}
		
		_checkinHandler.fileEnd(item);
	
	}

	/**
	 * Read the body part and copy its bytes into the given output stream.
	 * 
	 * @param handler
	 * @param intialBoundary
	 * @param out
	 * @param closeIt
	 * @return the number of bytes written
	 * @throws IOException 
	 */
	protected long readAndSaveFile(
			FcsCheckinMultipartInputStreamHandler handler,
			String intialBoundary, OutputStream out, boolean closeIt) throws IOException {
		long totalBytesRead = 0;

		byte[] b = new byte[100 * 1024];
		int read;
		int separatorLen = 0;
		boolean copySeparator = false;
		for (; (read = handler.readLine(b, 0, b.length)) != -1;) {
			if (read > 2 && b[0] == '-' && b[1] == '-'
					&& new String(b, 0, read, getStringEncoding())
							.startsWith(intialBoundary)) {
				break; // Reach ending of body part
			}
			if (copySeparator) {
				// Since the separator is at the right end of the input line,
				// we do not know whether the separator is a real separator
				// or just a part of the input line until we reach another
				// input line. If it's just part of the input line, it is just
				// part of the input stream and not a separator! So copy
				// the last copy omitted separator into the output stream.
				out.write(13);
				out.write(10);
				separatorLen = 0;
				totalBytesRead += 2;
				copySeparator = false;
			}

			if (read >= 2 && b[read - 2] == 13 && b[read - 1] == 10) {
				// Found newline separator character(s)
				separatorLen = 2;
				copySeparator = true;
				// Do not write separator characters now, wait until we know
				// whether this newline belongs to the body part.

				out.write(b, 0, read - separatorLen);
				totalBytesRead += read - separatorLen;
			} else {
				// Copy the whole read line into the output stream
				out.write(b, 0, read);
				totalBytesRead += read;
			}
		}

		out.flush();

		if( closeIt)
			out.close();

		return totalBytesRead;
	}

	private void readZipAndSaveFile( FcsCheckinMultipartInputStreamHandler handler, String boundary )
			throws IOException, FcsException {
		byte[] b = new byte[100 * 1024];

		int nFile = 0;

		ServletFileInputStream servletFIS = null;
		ZipInputStream zipStream = null;
		OutputStream	fileOut;
		servletFIS = new ServletFileInputStream( handler, boundary, this );

		zipStream = new ZipInputStream( servletFIS, Charset.forName( "UTF8" ) );

		try {
			while ( zipStream.getNextEntry() != null ) {
				// The file name of each entry comes from the indexed request parameter
				String filenameIndexStr = _checkinHandler.getParam( this, FcsClient.FILENAME_FIELD_NAME + nFile, "" );
				nFile++;
				String filename = stripPath( filenameIndexStr );

				Item item = _checkinHandler.fileStart( this, filename );
				if (item == null) {
					// Ignore this entry and continue with the next one
					continue;
				}
				fileOut = new BufferedOutputStream(item.getOutputStream(filename));

				long uncompressedFileSize = 0;

				int	readCount;
				try {
					while ((readCount = zipStream.read( b, 0, b.length )) != -1 ) {
						fileOut.write( b, 0, readCount );
						uncompressedFileSize += readCount;
					}
				} finally {
					fileOut.close();
				}

				item.setSize(uncompressedFileSize);
				if(item.isDBChecksum()) {
					String csum = item.getDBCheckSumFromOutputStream();
					if(csum != null) {
						Logger.log(_context, "Checksum: " + item.getFileName() + ", " + item.getHashName() + " Checksum=" + csum);
					}
				}
				if(item.isNetworkChecksum()) {
					String csum = item.getNetworkCheckSumFromOutputStream();
					if(csum != null) {
						_cachedChecksum = csum;
						_cachedHashname = item.getHashName();
					}
				}

				_checkinHandler.fileEnd( item );
			}
		} finally {
			zipStream.close();
		}

		// Read through the remaining data of this part
		while(servletFIS.read(b) != -1);
	}

	/**
	 * Cuts a file name that may contain a full path to just the file name.
	 */
	private static String stripPath(String filename) {
		if (filename == null) {
			return null;
		}
		int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		return slash > -1 ? filename.substring(slash + 1) : filename;
	}

	public void doIt() throws IOException, FcsException {

		ServletInputStream servletIn = req.getInputStream();

		ServletInputStream probeStream = new ProbeServletInputStream(servletIn, _context);
 
		readRequest(probeStream);
		probeStream.close();
	}

	protected void readRequest(ServletInputStream servletIn) throws IOException, FcsException {
		String type = req.getContentType();
		if (type == null) {
			throw new IOException("Can't get content type");
		}

		String ttype = type.toLowerCase();
		if (!ttype.startsWith("multipart/form-data")
				&& !ttype.startsWith("multipart/x-form-data-zip")) {
			throw new IOException("Posted content type isn't multipart/form-data");
		}

		String mxEncoding = req.getHeader("x-MxEncoding");
		if (!Resources.isNull(mxEncoding)) {
			getJavaEncoding(mxEncoding);
		}

		String clength = req.getHeader("Content-Length");
		long clen;
		if (clength == null) {
			clen = -1;
		} else {
			clen = new Long(clength).longValue();
		}

		String intialBoundary = extractBoundary(type);
		if (intialBoundary == null) {
			throw new IOException("Separation boundary was not specified");
		}

		FcsCheckinMultipartInputStreamHandler handler = new FcsCheckinMultipartInputStreamHandler(
				servletIn, intialBoundary, clen, null);
		// Read the first line, should be boundary string
		String line = handler.readLine();
		if (line == null) {
			// Empty body part, no parts sent
			handler.close();
			throw new IOException("Corrupt form data: premature ending");
		}

		if (!line.startsWith(intialBoundary)) {
			handler.close();
			throw new IOException(
					"Corrupt form data: no leading boundary");
		}

		boolean done = false;
		while (!done) {
			done = readNextPart(handler, intialBoundary);
		}
	}

	/**
	 * Maps a character set name to its Java encoding name, or returns the
	 * given name unchanged if it is not in the encoding table.
	 * 
	 * @param s
	 * @return
	 */
	private static String getJavaEncoding(String s) {
		int i;
		String result = s;

		i = EncodingTable.CHARACTER_SETS.indexOf(s);
		if (i != -1) {
			result = (String) EncodingTable.JAVA_ENCODINGS.get(i);
		}

		// not, just trust it
		return result;
	}

	/**
	 * Extract and return the boundary string from the content type.
	 * 
	 * @param type
	 *            Content type
	 * @return String with boundary string to separate the body parts
	 */
	private String extractBoundary(String type) {
		int index = type.indexOf("boundary=");
		if (index == -1) {
			return null; // no boundary
		}
		String boundary = type.substring(index + 9); // 9 for "boundary="
		int semi = boundary.indexOf(';');
		if (semi != -1) {
			boundary = boundary.substring(0, semi);
		}
		boundary = boundary.trim();
		if (boundary.length() >= 2 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		return "--" + boundary;
	}

	protected String getStringEncoding() {
		return Resources.getEncoding();
	}

	/**
	 * Advance to the next part of the request. The name is extracted from the
	 * Content-Disposition header.
	 */
	protected boolean readNextPart(FcsCheckinMultipartInputStreamHandler handler, String boundary)
	throws IOException, FcsException {

		String line = handler.readLine();
		if (line == null) {
			return true;
		}

		String[] dispInfo = extractDispositionInfo(line);
		String name = dispInfo[1];
		String filename = dispInfo[2];

		// Get the content type, or null if none specified
		line = handler.readLine();
		if (line == null) {
			return true;
		}
		String contentType = extractContentType(line);
		String encoding = "application/octet-stream";
		if (contentType != null) {
			encoding = contentType;
			// Read the next line should be empty
			line = handler.readLine();
			if (line == null || line.length() > 0) {
				throw new IOException(
						"Malformed line after content type: " + line);
			}
		} else {
			// Ensure the default encoding value
			encoding = "application/octet-stream";
		}

		if (filename == null) { // This is a parameter, add it to the property
			// str
			String value = readParameter(handler, boundary);
			
			// MD5 checksum sent for checkin in checksum footer
			if ("checksumfooter".equals(name)) {
				if (!value.trim().equals(_cachedChecksum)) {
					// ERROR: Checksums do not match
					throw new FcsException("MultipartRequest: Network Checksum Error - server checksum is "
							+ _cachedChecksum
							+ ", client checksum is "
							+ value
							+ ", for file "
							+ _cachedHashname);
				}
				
			} else {
				ArrayList<String> values = (ArrayList<String>) parameters.get(name);
				if (values == null) {
					values = new ArrayList<String>(1);
					parameters.put(name, values);
				}
				values.add(value);
			}
		} else {
			// This is a file
			readAndSaveFile(handler, boundary, filename); 
		}

		return false; // There are more parts to read
	}

	protected String readParameter(FcsCheckinMultipartInputStreamHandler handler, String boundary)
			throws IOException {
		StringBuffer sbuf = new StringBuffer();
		String line = null;
		while ((line = handler.readLine()) != null
				&& !line.startsWith(boundary)) {
			sbuf.append(line + "\r\n"); // add the \r\n in case of multi-line
			// params
		}
		if (sbuf.length() == 0) {
			return null; // nothing read
		}

		// Cut off the last line's \r\n
		sbuf.setLength(sbuf.length() - 2);
		return sbuf.toString();
	}

	/**
	 * Extracts and returns the content type from a line, or null if the line
	 * was empty. Throws an IOException if the line is malformed.
	 */
	private String extractContentType(String line) throws IOException {
		String contentType = null;
		String origline = line;
		line = origline.toLowerCase();

		// Get the content type, if any
		if (line.startsWith("content-type")) {
			int start = line.indexOf(" ");
			if (start == -1) {
				throw new IOException("Content type corrupt: " + origline);
			}
			contentType = line.substring(start + 1);
		} else if (line.length() != 0) { // no content type, so should be empty
			throw new IOException("Malformed line after disposition: "
					+ origline);
		}

		return contentType;
	}

	/**
	 * Extracts and returns disposition info from a line, as a String array with
	 * elements: disposition, name, filename. Throws an IOException if the line
	 * is malformed.
	 */
	private String[] extractDispositionInfo(String line) throws IOException {
		String[] retval = new String[3];
		String origline = line;

		// Keep the original line for error messages and for variable names.
		line = origline.toLowerCase();

		// Get the content disposition, should be "form-data"
		int start = line.indexOf("content-disposition: ");
		int end = line.indexOf(";");
		if (start == -1 || end == -1) {
			throw new IOException("Content disposition corrupt: " + origline);
		}
		String disposition = line.substring(start + 21, end);
		if (!disposition.equals("form-data")) {
			throw new IOException("Invalid content disposition: " + disposition);
		}

		// Get the field name
		start = line.indexOf("name=\"", end); // start at last semicolon
		end = line.indexOf("\"", start + 7); // skip name=\"
		if (start == -1 || end == -1) {
			throw new IOException("Content disposition corrupt: " + origline);
		}
		String name = origline.substring(start + 6, end);

		// Get the filename, if present
		String filename = null;
		start = line.indexOf("filename=\"", end + 2); // start after name
		end = line.indexOf("\"", start + 10); // skip filename=\"
		if (start != -1 && end != -1) {
			filename = origline.substring(start + 10, end);
			// The filename may contain a full path. Cut to just the filename.
			int slash = Math.max(filename.lastIndexOf('/'), filename
					.lastIndexOf('\\'));
			if (slash > -1) {
				filename = filename.substring(slash + 1); // past last slash
			}
			if (filename.equals("")) {
				filename = "unknown"; // sanity check
			}
		}

		retval[0] = disposition;
		retval[1] = name;
		retval[2] = filename;
		return retval;
	}

	/**
	 * Returns all parameters, mapping each name to the list of its values.
	 * 
	 * @return the parameters read from the request
	 */
	public HashMap<String, ArrayList<String>> getParameters() {
		return parameters;
	}

	/**
	 * Returns the value of the named parameter as a String, or null if the
	 * parameter was not sent or was sent without a value. If the parameter has
	 * multiple values, only the last one is returned.
	 * 
	 * @param name
	 *            the parameter name
	 * @return the parameter value
	 */
	public String getParameter(String name) {
		String value = null;
		ArrayList<String> values = (ArrayList<String>) parameters.get(name);
		if (values != null && values.size() > 0) {
			value = (String) values.get(values.size() - 1);
		}
		return value;
	}
}
