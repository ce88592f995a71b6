/*
 * Tests the media service's download of a single checked-in file through URLs built from
 * FileURLData. It covers whole-file GET with ETag and conditional requests, HEAD, single and
 * multiple byte ranges, CAS-mode URLs tied to a user and tenant, and expired or ticketless
 * requests. The 1000-byte file is checked in once before all tests, and each request builds a
 * fresh URL from its hash name.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.FcsTestServer;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.FileURLData;
import com.calnera.fcs.common.FileURLDatePolicy;
import com.calnera.fcs.common.FileURLDurationPolicy;
import com.calnera.fcs.common.FileURLPolicy;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class MediaTest {
	/**
	 * Filled in checkin with the repeating alphabet: byte n is the letter at n mod 26, so bytes 0
	 * and 26 are both a.
	 */
	private static final byte[] CONTENT = new byte[1000];
	private static CheckinResponse file;

	@BeforeAll
	public static void checkin() throws Exception {
		for (int i = 0; i < CONTENT.length; i++)
			CONTENT[i] = (byte) ('a' + i % 26);
		file = FcsTestServer.checkin(Map.of("picture.txt", CONTENT)).get(0);
	}

	private static String mediaURL(FileURLPolicy policy) throws Exception {
		return mediaURL(policy, "localtest");
	}

	/**
	 * Builds the export string of a FileURLData for the checked-in file, using the test server URL
	 * as server and as servlet base and marked with the current version; callers pass the result
	 * to FcsTestServer.call as the path to request.
	 */
	private static String mediaURL(FileURLPolicy policy, String user) throws Exception {
		String url = FcsTestServer.url();
		FileURLData data = new FileURLData("picture.txt", file.getHashName(), FcsTestServer.location(), CONTENT.length, url, false, policy,
				url + "/servlet/fcs", url, user, "localtest", "", new HashMap<String, String>(), "");
		data.setVersion(FcsVersion.getCurrentVersion());
		return data.getExportString();
	}

	private static HttpURLConnection get(String method, Map<String, String> headers) throws Exception {
		// Each call builds a fresh URL under a duration policy of 60000.
		return FcsTestServer.call(method, mediaURL(new FileURLDurationPolicy(60000)), headers);
	}

	@Test
	public void wholeFileAndEtag() throws Exception {
		HttpURLConnection conn = get("GET", Map.of());
		assertEquals(200, conn.getResponseCode());
		assertArrayEquals(CONTENT, conn.getInputStream().readAllBytes());
		// With no Origin header the ETag is the fixed MATRIX_ETAG value.
		assertEquals(Media.MATRIX_ETAG, conn.getHeaderField("ETag"));

		assertEquals(304, get("GET", Map.of("If-None-Match", Media.MATRIX_ETAG)).getResponseCode());
		String origin = "http://page.example";
		// With an Origin header the expected ETag is instead the Mime64 encoding of the origin
		// string, so each origin gets its own tag.
		String etag = Mime64.encode(origin.getBytes(StandardCharsets.UTF_8));
		conn = get("GET", Map.of("Origin", origin));
		assertEquals(etag, conn.getHeaderField("ETag"));
		// A conditional request gets 304 when it sends the tag that matches its own origin.
		assertEquals(304, get("GET", Map.of("Origin", origin, "If-None-Match", etag)).getResponseCode());

		conn = get("HEAD", Map.of());
		assertEquals(200, conn.getResponseCode());
		assertEquals(1000, conn.getContentLengthLong());
		// HEAD reports the full 1000-byte length but sends no body.
		assertEquals(0, conn.getInputStream().readAllBytes().length);
	}

	@Test
	public void casURLServesItsUserOnly() throws Exception {
		FileURLPolicy policy = new FileURLDurationPolicy(60000);
		policy.setCASMode(true);
		// In CAS mode the URL uses the mediaCAS path with the tenant as a query parameter, and it
		// is built for the user admin.
		String url = mediaURL(policy, "admin");
		assertTrue(url.contains("/mediaCAS?") && url.contains("&tenant=localtest"), url);
		Map<String, String> admin = Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		HttpURLConnection conn = FcsTestServer.call("GET", url, admin);
		assertEquals(200, conn.getResponseCode());
		assertArrayEquals(CONTENT, conn.getInputStream().readAllBytes());
		// Changing the tenant in the query gives 400 even with admin's credentials, and so does
		// asking as another user below.
		assertEquals(400, FcsTestServer.call("GET", url.replace("tenant=localtest", "tenant=other"), admin).getResponseCode());
		String guest = "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes(StandardCharsets.UTF_8));
		assertEquals(400, FcsTestServer.call("GET", url, Map.of("Authorization", guest)).getResponseCode());
	}

	@Test
	public void ranges() throws Exception {
		HttpURLConnection conn = get("GET", Map.of("Range", "bytes=100-199"));
		assertEquals(206, conn.getResponseCode());
		// Both ends are inclusive: bytes=100-199 is the 100 bytes at indexes 100 through 199.
		assertEquals("bytes 100-199/1000", conn.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(CONTENT, 100, 200), conn.getInputStream().readAllBytes());

		// Two ranges give a multipart body; -5 is a suffix range, the last five bytes of 1000, so
		// 995-999.
		conn = get("GET", Map.of("Range", "bytes=0-9, -5"));
		assertEquals(206, conn.getResponseCode());
		assertTrue(conn.getContentType().startsWith("multipart/byteranges"));
		String body = FcsTestServer.body(conn);
		assertTrue(body.contains("Content-Range: bytes 0-9/1000\r\n"), body);
		assertTrue(body.contains("Content-Range: bytes 995-999/1000\r\n"), body);
		// Bytes 0-9 of the repeating alphabet are abcdefghij.
		assertTrue(body.contains("\r\n\r\nabcdefghij\r\n"), body);

		conn = get("GET", Map.of("Range", "bytes=5000-"));
		// A start past the 1000-byte end gives 416 and a Content-Range that states only the total
		// length.
		assertEquals(416, conn.getResponseCode());
		assertEquals("bytes */1000", conn.getHeaderField("Content-Range"));
	}

	@Test
	public void refusedURLs() throws Exception {
		// A date policy set 60000 ms before now gives 410.
		HttpURLConnection conn = FcsTestServer.call("GET", mediaURL(new FileURLDatePolicy(System.currentTimeMillis() - 60000)), Map.of());
		assertEquals(410, conn.getResponseCode());
		// A bare media path with no ticket is refused as a bad request.
		conn = FcsTestServer.call("GET", "media", Map.of());
		assertEquals(400, conn.getResponseCode());
		assertTrue(FcsTestServer.body(conn).contains("Missing ticket"));
	}
}
