/*
 * Writes a small kernel settings file with the store main holding one six-byte file, recorded
 * under a name with a space and an ampersand, and points SERVICE_URL at the test server. It then
 * checks the location list from FcsAbstractionM1Provider, the media URL built by FCSRedirectURL
 * and the redirect it leads to, and sign-in through CASClient and the server's /cas login form.
 */
package com.calnera.fcs.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnera.fcs.FcsTestServer;

import jakarta.json.Json;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import matrix.db.Context;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST side's classes that other programs call: the host's provider of the admin abstraction,
 * the media URLs of other services, and the sign-in client.
 */
public class HostCallsTest {
	@BeforeAll
	public static void kernel() throws Exception {
		Path store = Files.createTempDirectory("hoststore");
		Files.createDirectories(store.resolve("ab"));
		// The six bytes of report match the size 6 in the file entry of object 1.
		Files.writeString(store.resolve("ab/r1"), "report");
		String settings = "person.admin.system=TRUE\nstore.main.fcsurl=" + FcsTestServer.url() + "\nstore.main.path=" + store
				+ "\nstore.main.locations=near,far\nbus.1.type=Doc\nbus.1.name=d\nbus.1.revision=A\nbus.1.vault=v\nbus.1.policy=Doc\n"
				+ "bus.1.file.0=generic|r t&1.txt|main|ab/r1|6|\n";
		Path file = Files.createTempFile("kernel", ".properties");
		Files.writeString(file, settings);
		System.setProperty("kernel.settings", file.toString());
		// The media URL checked in redirectURL starts with this value.
		System.setProperty("SERVICE_URL", FcsTestServer.url());
	}

	@Test
	public void adminAbstraction() throws Exception {
		FcsAbstractionM1Provider provider = new FcsAbstractionM1Provider();
		// Locations come back in the order listed in store.main.locations; an unknown person makes
		// the call throw.
		assertEquals(List.of("near", "far"), provider.getAdminAbstraction("admin", null, "secret", "", "admin").getLocations("main"));
		assertThrows(Exception.class, () -> provider.getAdminAbstraction("nobody", null, null, null, null));
	}

	@Test
	public void redirectURL() throws Exception {
		Context context = new Context("");
		context.setUser("admin");
		context.connect();
		String url = FCSRedirectURL.getURL(context, "1", "generic", "r t&1.txt");
		// In the query the space becomes + and the ampersand %26, so the file name survives as one
		// parameter.
		assertEquals(FcsTestServer.url() + "/resources/fcsservices/fcs/mediaURL?boid=1&format=generic&filename=r+t%261.txt", url);
		// Redirects are followed, so the body is the stored file's content rather than the
		// redirect response.
		HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
		assertEquals("report", http.send(request, BodyHandlers.ofString()).body());
	}

	@Test
	public void casLogon() throws Exception {
		String url = FcsTestServer.url() + "/cas";
		CASClient.logon(url, "guest", "guest");
		// A wrong password fails with the message Error Code 200.
		assertEquals("Error Code 200", assertThrows(Exception.class, () -> CASClient.logon(url, "guest", "wrong")).getMessage());
		HttpClient http = HttpClient.newHttpClient();
		// A GET on /login returns JSON whose lt value is needed in the form posted below.
		String lt = Json.createReader(new StringReader(http.send(HttpRequest.newBuilder(URI.create(url + "/login")).build(), BodyHandlers.ofString()).body()))
				.readObject().getString("lt");
		HttpRequest post = HttpRequest.newBuilder(URI.create(url + "/login")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("lt=" + lt + "&username=guest&password=guest")).build();
		assertEquals(302, http.send(post, BodyHandlers.discarding()).statusCode());
		// Sending the same request a second time gives 200 rather than the 302 of the first send.
		assertEquals(200, http.send(post, BodyHandlers.discarding()).statusCode());
	}
}
