package com.calnera.client.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * HTTP client of the FCS servlet: sends tickets, checks files in and checks them out.
 */
public class FcsClient {
	private static final String FCS_PARAM_PREFIX = "__fcs__";

	/**
	 * Per-file form fields of a checkin, suffixed with the file's index and sent with the FCS
	 * prefix.
	 */
	public static final String FILENAME_FIELD_NAME = "_filename_";
	public static final String FORMAT_FIELD_NAME = "_format_";
	public static final String CORELATION_FIELD_NAME = "_corelationid_";
	public static final String CORRELATION_FIELD_NAME = "_correlationid_";

	private static final int BUFFER_SIZE = 64 * 1024;
	private static final long REFRESH_PERIOD = 5 * 60 * 1000L;

	public static String resolveFcsParam(String name) {
		return name.startsWith(FCS_PARAM_PREFIX) ? name : FCS_PARAM_PREFIX + name;
	}

	/**
	 * Posts the ticket to the action and returns the reply without the keep-alive bytes that
	 * precede it. The reply's headers go into responseHeaders, named "ds_" and the lower-case
	 * header name.
	 *
	 * @param mcsURL the address of the issuing server; the request does not need it
	 */
	public static String sendTicket(String action, String ticket, String url, String cookies, Map<String, String> responseHeaders, String mcsURL) throws Exception {
		HttpURLConnection conn = open(actionURL(url, action), cookies, null);
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put(resolveFcsParam("jobTicket"), ticket);
		postForm(conn, form);
		return readReply(conn, responseHeaders);
	}

	/**
	 * Asks the server at url for its version, which it gives in the fcsversion header of a ping.
	 */
	public static String pingVersion(String url, String cookies) throws Exception {
		HttpURLConnection conn = open(actionURL(url, "ping"), cookies, null);
		checkStatus(conn);
		conn.getInputStream().close();
		return conn.getHeaderField("fcsversion");
	}

	public static String checkin(String ticket, String url, String cookies, Map<String, String> params, InputStreamSource_2 source, String refreshURL) throws Exception {
		return checkin(ticket, url, cookies, params, source, refreshURL, null);
	}

	public static String checkin(String ticket, String url, String cookies, Map<String, String> params, InputStreamSource_2 source, String refreshURL, StatusMonitor monitor) throws Exception {
		return checkin(ticket, url, cookies, params, source, refreshURL, monitor, false, null, false);
	}

	/**
	 * Sends the files of the source as one multipart form, the ticket first, and returns the
	 * receipt.
	 *
	 * @param noHTML asks for the plain receipt even when the ticket names a browser page
	 * @param extra request headers, such as networkcheckinchecksum
	 * @param zip sends all files in one zip archive
	 */
	public static String checkin(String ticket, String url, String cookies, Map<String, String> params, InputStreamSource_2 source, String refreshURL, StatusMonitor monitor,
			boolean noHTML, Map<String, String> extra, boolean zip) throws Exception {
		boolean rewind = source instanceof InputStreamSource_3;
		List<String[]> files = new ArrayList<String[]>();
		List<Long> sizes = new ArrayList<Long>();
		List<InputStream> opened = new ArrayList<InputStream>();
		long total = 0;
		for (; source.hasNext(); source.next()) {
			files.add(new String[] { source.getFileName(), source.getFormat(), rewind ? ((InputStreamSource_3) source).getCorelationID() : "" });
			long size = rewind ? ((InputStreamSource_3) source).getFileSize() : -1;
			sizes.add(size);
			total = (total < 0 || size < 0) ? -1 : total + size;
			if (!rewind)
				opened.add(source.getInputStream());
		}
		if (rewind)
			((InputStreamSource_3) source).reset();

		boolean networkChecksum = !zip && extra != null && "true".equalsIgnoreCase(extra.get("networkcheckinchecksum"));
		String boundary = "----FcsBoundary" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = open(actionURL(url, "checkin"), cookies, extra);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setRequestProperty("x-MxEncoding", "UTF-8");
		conn.setDoOutput(true);
		conn.setChunkedStreamingMode(BUFFER_SIZE);
		Timer refresher = startRefresher(refreshURL, cookies);
		try {
			if (monitor != null)
				monitor.start(total, files.size());
			try (OutputStream body = conn.getOutputStream()) {
				writeField(body, boundary, resolveFcsParam("jobTicket"), ticket);
				writeField(body, boundary, resolveFcsParam("nohtml"), Boolean.toString(noHTML));
				writeField(body, boundary, resolveFcsParam("zipStream"), Boolean.toString(zip));
				if (params != null) {
					for (Map.Entry<String, String> p : params.entrySet())
						writeField(body, boundary, p.getKey(), p.getValue());
				}
				// The server reads every file's format and correlation id when it meets the first
				// file part, so they all come first.
				for (int i = 0; i < files.size(); i++) {
					String[] f = files.get(i);
					writeField(body, boundary, resolveFcsParam(FILENAME_FIELD_NAME + i), f[0]);
					writeField(body, boundary, resolveFcsParam(FORMAT_FIELD_NAME + i), f[1] == null ? "" : f[1]);
					if (f[2] != null && !f[2].isEmpty())
						writeField(body, boundary, resolveFcsParam(CORELATION_FIELD_NAME + i), f[2]);
				}
				ZipOutputStream zos = null;
				if (zip && !files.isEmpty()) {
					writePartHeader(body, boundary, "file", "files.zip");
					zos = new ZipOutputStream(new NonClosingOutputStream(body), StandardCharsets.UTF_8);
				}
				for (int i = 0; i < files.size(); i++) {
					String name = files.get(i)[0];
					InputStream in = rewind ? source.getInputStream() : opened.get(i);
					if (monitor != null)
						monitor.startFile(name, sizes.get(i));
					try {
						if (zos != null) {
							zos.putNextEntry(new ZipEntry(name));
							transport(monitor, in, zos);
							zos.closeEntry();
						} else {
							writePartHeader(body, boundary, "file" + i, name);
							FcsCheckSumOutputStream cs = networkChecksum ? new FcsCheckSumOutputStream(body, null) : null;
							transport(monitor, in, cs != null ? cs : body);
							body.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
							if (cs != null)
								writeField(body, boundary, "checksumfooter", cs.getDigestInHEX());
						}
					} finally {
						in.close();
					}
					if (monitor != null)
						monitor.endFile();
					if (rewind)
						source.next();
				}
				if (zos != null) {
					zos.finish();
					body.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
				}
				// Proves that the body was sent whole, since a chunked body has no length.
				writeField(body, boundary, resolveFcsParam("doneWithFile"), "true");
				body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			String receipt = readReply(conn, null);
			if (monitor != null)
				monitor.end();
			return receipt;
		} finally {
			for (InputStream in : opened)
				in.close();
			if (refresher != null)
				refresher.cancel();
		}
	}

	public static void checkout(String ticket, String url, String cookies, Map<String, String> params, OutputStreamSource sink, String refreshURL) throws Exception {
		checkout(ticket, url, cookies, params, sink, refreshURL, null);
	}

	public static void checkout(String ticket, String url, String cookies, Map<String, String> params, OutputStreamSource sink, String refreshURL, StatusMonitor monitor) throws Exception {
		checkout(ticket, url, cookies, params, sink, refreshURL, monitor, false, null);
	}

	/**
	 * Checks out the ticket's files into the streams of the sink. A zipped reply is handed on
	 * whole, as one stream for which the sink is told that it is a zip, unless noHTML is set: then
	 * each file of the zip gets its own stream.
	 *
	 * @param noHTML asks for plain error text even when the ticket names a browser page
	 * @param extra request headers, such as networkcheckoutchecksum
	 */
	public static void checkout(String ticket, String url, String cookies, Map<String, String> params, OutputStreamSource sink, String refreshURL, StatusMonitor monitor,
			boolean noHTML, Map<String, String> extra) throws Exception {
		HttpURLConnection conn = open(actionURL(url, "checkout"), cookies, extra);
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put(resolveFcsParam("jobTicket"), ticket);
		form.put(resolveFcsParam("nohtml"), Boolean.toString(noHTML));
		if (params != null)
			form.putAll(params);
		Timer refresher = startRefresher(refreshURL, cookies);
		try {
			postForm(conn, form);
			checkStatus(conn);
			if (monitor != null)
				monitor.start(headerLong(conn, "__total_bytes__"), (int) headerLong(conn, "__file_count__"));
			String contentType = conn.getContentType() == null ? "" : conn.getContentType();
			try (InputStream in = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE)) {
				if ("true".equals(conn.getHeaderField("__fcs_server_zip__"))) {
					if (noHTML) {
						ZipInputStream zin = new ZipInputStream(in);
						for (ZipEntry e; (e = zin.getNextEntry()) != null;)
							if (!e.isDirectory())
								receiveFile(zin, sink, e.getName(), -1, false, monitor, null);
					} else
						receiveFile(in, sink, dispositionName(conn.getHeaderField("Content-Disposition")), -1, true, monitor, null);
				} else if (contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/")) {
					receiveMultipart(in, contentType, sink, monitor, "true".equals(conn.getHeaderField("networkcheckoutchecksum")));
				} else {
					long expected = headerLong(conn, "MxContentSize");
					long n = receiveFile(in, sink, dispositionName(conn.getHeaderField("Content-Disposition")), -1, false, monitor, null);
					if (expected >= 0 && n != expected)
						throw new FcsException("Checkout incomplete: received " + n + " of " + expected + " bytes", 500);
				}
			}
			if (monitor != null)
				monitor.end();
		} finally {
			if (refresher != null)
				refresher.cancel();
		}
	}

	/**
	 * Downloads one file of the given size from a URL that serves byte ranges, over several
	 * channels at once: channel i writes its range into outs[i], then the ranges are read back
	 * from ins[i] in order into the sink's stream.
	 */
	public static void checkoutRange(String url, String cookies, OutputStreamSource sink, String fileName, String refreshURL, StatusMonitor monitor, long size,
			List<? extends OutputStream> outs, List<? extends InputStream> ins, int nbChan, boolean zip, Map<String, String> extra) throws Exception {
		long chunk = (size + nbChan - 1) / nbChan;
		List<Thread> threads = new ArrayList<Thread>();
		List<Exception> failures = new ArrayList<Exception>();
		Timer refresher = startRefresher(refreshURL, cookies);
		try {
			if (monitor != null) {
				monitor.start(size, 1);
				monitor.startFile(fileName, size);
			}
			for (int i = 0; i < nbChan && i * chunk < size; i++) {
				final long start = i * chunk;
				final long end = Math.min(size, start + chunk) - 1;
				final OutputStream out = outs.get(i);
				Thread t = new Thread(() -> {
					try {
						HttpURLConnection conn = open(url, cookies, extra);
						conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
						if (zip)
							conn.setRequestProperty("__fcs_server_zip__", "true");
						checkStatus(conn);
						try (InputStream in = conn.getInputStream(); OutputStream o = out) {
							InputStream data = in;
							if ("true".equals(conn.getHeaderField("__fcs_server_zip__"))) {
								ZipInputStream zin = new ZipInputStream(in);
								zin.getNextEntry();
								data = zin;
							}
							long n = transport(monitor, data, o);
							if (n != end - start + 1)
								throw new FcsException("Range " + start + "-" + end + " incomplete: " + n + " bytes", 500);
						}
					} catch (Exception e) {
						synchronized (failures) {
							failures.add(e);
						}
					}
				}, "FcsClient-range-" + i);
				threads.add(t);
				t.start();
			}
			for (Thread t : threads)
				t.join();
			if (!failures.isEmpty()) {
				for (int i = 0; i < threads.size(); i++) {
					try {
						outs.get(i).close();
					} catch (IOException e) {
						failures.get(0).addSuppressed(e);
					}
					try {
						ins.get(i).close();
					} catch (IOException e) {
						failures.get(0).addSuppressed(e);
					}
				}
				throw failures.get(0);
			}
			OutputStream dest = sink.getNextOutputStream(fileName, false);
			if (dest == null)
				throw new FcsException("Aborted: no output for " + fileName, 500);
			try (OutputStream d = dest) {
				for (int i = 0; i < threads.size(); i++) {
					try (InputStream in = ins.get(i)) {
						transport(null, in, d);
					}
				}
			}
			if (monitor != null) {
				monitor.endFile();
				monitor.end();
			}
		} finally {
			if (refresher != null)
				refresher.cancel();
		}
	}

	/**
	 * Copies in to out until the end of in, reporting each chunk to the monitor. Neither stream
	 * is closed.
	 */
	public static long transport(StatusMonitor monitor, InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		long total = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			total += n;
			if (monitor != null)
				monitor.updateStatus(n);
		}
		return total;
	}

	/**
	 * With networkChecksum, the server follows each file with its checksum, which must match the
	 * bytes received.
	 */
	private static void receiveMultipart(InputStream in, String contentType, OutputStreamSource sink, StatusMonitor monitor, boolean networkChecksum) throws Exception {
		String boundary = "--" + headerParam(contentType, "boundary");
		String line;
		do {
			line = readLine(in);
			if (line == null)
				throw new FcsException("Checkout incomplete: no part received", 500);
		} while (!line.equals(boundary));
		String lastChecksum = null;
		while (true) {
			Map<String, String> headers = new LinkedHashMap<String, String>();
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ENGLISH), line.substring(colon + 1).trim());
			}
			if (line == null)
				throw new FcsException("Checkout incomplete: part cut short", 500);
			String disposition = headers.getOrDefault("content-disposition", "");
			if (disposition.contains("name=\"checksumfooter\"")) {
				String sent = readLine(in);
				if (sent == null || lastChecksum == null || !sent.trim().equalsIgnoreCase(lastChecksum))
					throw new FcsException("Network checksum error: server checksum is " + sent + ", client checksum is " + lastChecksum, 500);
			} else {
				long length = Long.parseLong(headers.getOrDefault("content-length", "-1"));
				String[] checksum = networkChecksum ? new String[1] : null;
				receiveFile(in, sink, dispositionName(disposition), length, false, monitor, checksum);
				lastChecksum = checksum == null ? null : checksum[0];
				if (!"".equals(readLine(in)))
					throw new FcsException("Checkout incomplete: part not ended", 500);
			}
			line = readLine(in);
			if (line == null)
				throw new FcsException("Checkout incomplete: reply cut short", 500);
			if (line.equals(boundary + "--"))
				return;
			if (!line.equals(boundary))
				throw new FcsException("Checkout reply malformed at: " + line, 500);
		}
	}

	/**
	 * Copies one file, of the given length or up to the end of in when it is negative, into the
	 * sink's next stream, and returns the number of bytes. checksum[0], when asked for, receives the
	 * checksum of the bytes.
	 */
	private static long receiveFile(InputStream in, OutputStreamSource sink, String name, long length, boolean zip, StatusMonitor monitor, String[] checksum) throws Exception {
		if (monitor != null)
			monitor.startFile(name, length);
		OutputStream out = sink.getNextOutputStream(name, zip);
		if (out == null)
			throw new FcsException("Aborted: no output for " + name, 500);
		FcsCheckSumOutputStream cs = checksum != null ? new FcsCheckSumOutputStream(out, null) : null;
		OutputStream target = cs != null ? cs : out;
		long total = 0;
		try {
			byte[] buf = new byte[BUFFER_SIZE];
			while (length < 0 || total < length) {
				int n = in.read(buf, 0, length < 0 ? buf.length : (int) Math.min(buf.length, length - total));
				if (n == -1) {
					if (length >= 0)
						throw new FcsException("Checkout incomplete: " + name + " received " + total + " of " + length + " bytes", 500);
					break;
				}
				target.write(buf, 0, n);
				total += n;
				if (monitor != null)
					monitor.updateStatus(n);
			}
		} finally {
			out.close();
		}
		if (cs != null)
			checksum[0] = cs.getDigestInHEX();
		if (monitor != null)
			monitor.endFile();
		return total;
	}

	private static HttpURLConnection open(String url, String cookies, Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setUseCaches(false);
		conn.setRequestProperty("fcsversion", FcsVersion.getCurrentVersionString());
		if (cookies != null && !cookies.isEmpty())
			conn.setRequestProperty("Cookie", cookies);
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet())
				conn.setRequestProperty(h.getKey(), h.getValue());
		}
		return conn;
	}

	/**
	 * The URL of the action: the given URL when it already ends with it, else the action appended.
	 */
	private static String actionURL(String url, String action) {
		String path = url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url;
		if (path.endsWith("/" + action))
			return url;
		return FcsXMLUtils.buildURL(url, action);
	}

	private static void postForm(HttpURLConnection conn, Map<String, String> form) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (e.getValue() == null)
				continue;
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		conn.setFixedLengthStreamingMode(data.length);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(data);
		}
	}

	private static void checkStatus(HttpURLConnection conn) throws IOException {
		int status = conn.getResponseCode();
		if (status >= 400) {
			InputStream err = conn.getErrorStream();
			String msg = err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8).trim();
			throw new FcsException(msg.isEmpty() ? "HTTP " + status : msg, status);
		}
	}

	/**
	 * Reads a text reply. The keep-alive bytes that a long job sends before its answer (digits as
	 * raw chars 0 to 9, and line feeds) are skipped, and an error written after them is thrown.
	 */
	private static String readReply(HttpURLConnection conn, Map<String, String> responseHeaders) throws IOException {
		try {
			checkStatus(conn);
		} finally {
			if (responseHeaders != null) {
				for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
					if (h.getKey() != null && !h.getValue().isEmpty())
						responseHeaders.put("ds_" + h.getKey().toLowerCase(Locale.ENGLISH), h.getValue().get(0));
				}
			}
		}
		String body;
		try (InputStream in = conn.getInputStream()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		int i = 0;
		while (i < body.length() && body.charAt(i) <= '\n')
			i++;
		body = body.substring(i).trim();
		if (body.startsWith("Error "))
			throw new FcsException(body, 500);
		return body;
	}

	private static void writeField(OutputStream body, String boundary, String name, String value) throws IOException {
		String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + (value == null ? "" : value) + "\r\n";
		body.write(part.getBytes(StandardCharsets.UTF_8));
	}

	private static void writePartHeader(OutputStream body, String boundary, String name, String fileName) throws IOException {
		String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName.replace('"', '_')
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
		body.write(part.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads one line of bytes up to a line feed, a byte a character as HTTP headers are, without
	 * its line end; null at the end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			line.write(b);
		if (b == -1 && line.size() == 0)
			return null;
		String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/**
	 * The file name of a Content-Disposition value: the RFC 5987 form when there is one, else the
	 * plain one, whose bytes are UTF-8.
	 */
	private static String dispositionName(String disposition) {
		if (disposition == null)
			return "";
		String ext = headerParam(disposition, "filename*");
		if (ext != null && ext.toLowerCase(Locale.ENGLISH).startsWith("utf-8''"))
			return URLDecoder.decode(ext.substring(7).replace("+", "%2B"), StandardCharsets.UTF_8);
		String name = headerParam(disposition, "filename");
		if (name == null)
			return "";
		return new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	private static String headerParam(String header, String param) {
		for (String p : header.split(";")) {
			p = p.trim();
			if (p.regionMatches(true, 0, param + "=", 0, param.length() + 1)) {
				String v = p.substring(param.length() + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
					v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return null;
	}

	private static long headerLong(HttpURLConnection conn, String name) {
		String v = conn.getHeaderField(name);
		try {
			return v == null ? -1 : Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Calls the refresh URL now and then while a transfer runs, so that the page's session stays
	 * alive.
	 */
	private static Timer startRefresher(String refreshURL, String cookies) {
		if (refreshURL == null || refreshURL.isEmpty())
			return null;
		Timer timer = new Timer("FcsClient-refresher", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = open(refreshURL, cookies, null);
					conn.getResponseCode();
					conn.disconnect();
				} catch (IOException e) {
					Logger.log("Refresh of " + refreshURL + " failed: " + e, Logger.WARN);
				}
			}
		}, REFRESH_PERIOD, REFRESH_PERIOD);
		return timer;
	}

	/**
	 * Keeps the request or reply stream open when a part written into it is closed.
	 */
	private static final class NonClosingOutputStream extends FilterOutputStream {
		NonClosingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void close() throws IOException {
			flush();
		}
	}
}
