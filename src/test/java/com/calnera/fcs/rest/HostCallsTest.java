package com.calnera.fcs.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnera.fcs.FcsTestServer;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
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

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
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
		Files.writeString(store.resolve("ab/r1"), "report");
		String settings = "person.admin.system=TRUE\nstore.main.fcsurl=" + FcsTestServer.url() + "\nstore.main.path=" + store
				+ "\nstore.main.locations=near,far\nbus.1.type=Doc\nbus.1.name=d\nbus.1.revision=A\nbus.1.vault=v\nbus.1.policy=Doc\n"
				+ "bus.1.file.0=generic|r t&1.txt|main|ab/r1|6|\n";
		Path file = Files.createTempFile("kernel", ".properties");
		Files.writeString(file, settings);
		System.setProperty("kernel.settings", file.toString());
		System.setProperty("SERVICE_URL", FcsTestServer.url());
	}

	@Test
	public void adminAbstraction() throws Exception {
		FcsAbstractionM1Provider provider = new FcsAbstractionM1Provider();
		assertEquals(List.of("near", "far"), provider.getAdminAbstraction("admin", null, "secret", "", "admin").getLocations("main"));
		assertEquals(List.of("near", "far"), provider.getAdminAbstraction("admin", "acme", null, null, null).getLocations("main"));
		assertThrows(Exception.class, () -> provider.getAdminAbstraction("nobody", null, null, null, null));
	}

	@Test
	public void redirectURL() throws Exception {
		Context context = new Context("");
		context.setUser("admin");
		context.connect();
		String url = FCSRedirectURL.getURL(context, "1", "generic", "r t&1.txt");
		assertEquals(FcsTestServer.url() + "/resources/fcsservices/fcs/mediaURL?boid=1&format=generic&filename=r+t%261.txt", url);
		HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
		assertEquals("report", http.send(request, BodyHandlers.ofString()).body());
	}

	/**
	 * A sign-in server that hands out the login ticket LT-1 and accepts the password pw with it.
	 */
	public static class SignIn extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("application/json");
			response.getWriter().write("{\"lt\":\"LT-1\"}");
		}

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			boolean accepted = "LT-1".equals(request.getParameter("lt")) && "pw".equals(request.getParameter("password"));
			response.setStatus(accepted ? HttpServletResponse.SC_FOUND : HttpServletResponse.SC_OK);
		}
	}

	@Test
	public void casLogon() throws Exception {
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler("/cas");
		context.addServlet(SignIn.class, "/login");
		server.setHandler(context);
		server.start();
		try {
			String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cas";
			CASClient.logon(url, "admin", "pw");
			assertEquals("Error Code 200", assertThrows(Exception.class, () -> CASClient.logon(url, "admin", "wrong")).getMessage());
		} finally {
			server.stop();
		}
	}
}
