package com.calnera.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.InputStreamSource_3;
import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.FcsSecurity;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.fcs.FCSTenantFilter;
import com.calnera.fcs.fcs.FcsServlet;
import com.calnera.fcs.fcs.Location;
import com.calnera.fcs.tools.FcsAsymmetricKeySetup;

import cas.CasLoginServlet;
import cas.CasSignInFilter;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.eclipse.jetty.ee10.servlet.security.ConstraintMapping;
import org.eclipse.jetty.ee10.servlet.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.Constraint;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceFactory;

/**
 * One file server per test run: the servlet in an embedded Jetty under /fcs, and a file location
 * in a temporary directory.
 */
public final class FcsTestServer {
	public static final String LOCATION = "testlocation";
	private static String baseURL;
	private static Path store;

	static {
		// Lets the tests send an Origin header, as a browser does.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}

	public static synchronized String url() throws Exception {
		if (baseURL == null) {
			store = Files.createTempDirectory("fcsstore");
			baseURL = start();
		}
		return baseURL;
	}

	/**
	 * Starts one more server and returns its base URL.
	 */
	public static String start() throws Exception {
		return start(0);
	}

	/**
	 * Starts one more server on the port, any free one for 0, and returns its base URL.
	 */
	public static String start(int port) throws Exception {
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler("/fcs");
		context.addFilter(FCSTenantFilter.class, "/servlet/fcs/*", EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(CasSignInFilter.class, "/servlet/fcs/mediaCAS", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(FcsServlet.class, "/servlet/fcs/*").setInitOrder(1);
		context.addServlet(TenantEcho.class, "/servlet/fcs/echotenant");
		context.addServlet(CasLoginServlet.class, "/cas/login");
		ServletHolder rest = context.addServlet(org.glassfish.jersey.servlet.ServletContainer.class, "/resources/fcsservices/*");
		rest.setInitParameter("jakarta.ws.rs.Application", "com.calnera.fcs.rest.FCSRestServicesModeler");
		context.setSessionHandler(new SessionHandler());
		context.setSecurityHandler(login(server));
		server.setHandler(context);
		server.start();
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/fcs";
	}

	/**
	 * The container's BASIC login on /resources/* and /servlet/fcs/mediaCAS, with the users of
	 * conf/realm.properties, as web.xml sets it up for the web application.
	 */
	private static ConstraintSecurityHandler login(Server server) {
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec("/resources/*");
		mapping.setConstraint(Constraint.from("fcsadmin"));
		ConstraintMapping cas = new ConstraintMapping();
		cas.setPathSpec("/servlet/fcs/mediaCAS");
		cas.setConstraint(Constraint.ANY_USER);
		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		security.setAuthenticator(new BasicAuthenticator());
		security.setLoginService(new HashLoginService("fcs", ResourceFactory.of(server).newResource(Path.of("conf/realm.properties"))));
		security.addConstraintMapping(mapping);
		security.addConstraintMapping(cas);
		return security;
	}

	/**
	 * Makes key pairs with the key setup tool, adds a storage config on root to keydefine.xml,
	 * and loads them with the given extra settings.
	 */
	public static Path keys(Path root, Map<String, String> settings) throws Exception {
		Path keys = Files.createTempDirectory("fcskeys");
		FcsAsymmetricKeySetup.run(keys.toString(), "secret123", System.getProperty("java.home") + "/bin");
		Path keydefine = keys.resolve("keydefine.xml");
		Files.writeString(keydefine, Files.readString(keydefine).replace("</keydefine>",
				"<config><path>" + root + "</path><protocol>file</protocol></config><podid>pod1</podid></keydefine>"));
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(keys.resolve("framework.properties"))) {
			props.load(in);
		}
		props.putAll(settings);
		FcsResources.setExtraProps(props);
		FcsSecurity.loadKeyCache(true);
		return keys;
	}

	public static Path store() throws Exception {
		url();
		return store;
	}

	/**
	 * A ticket for the action on the test location, built as the self-test builds its tickets.
	 */
	public static JobTicket ticket(String action) throws Exception {
		return ticket(action, url(), location());
	}

	public static JobTicket ticket(String action, String server, Location location) throws Exception {
		JobTicket ticket = new JobTicket();
		ticket.setMCSUrl(server);
		ticket.getMCSInfo().setTenant("localtest");
		ticket.getMCSInfo().setUserName("localtest");
		ticket.getMCSInfo().setContextConnect(server);
		ticket.setAction(action);
		ticket.setFcsURL(server + "/servlet/fcs");
		ticket.addLocation(location);
		return ticket;
	}

	public static Location location() throws Exception {
		return new Location(LOCATION, LOCATION, store().toString(), "file", url(), "", "");
	}

	/**
	 * Checks the files in and returns the receipt's responses.
	 */
	public static List<CheckinResponse> checkin(Map<String, byte[]> files) throws Exception {
		JobTicket ticket = ticket("checkin");
		for (int i = 0; i < files.size(); i++)
			ticket.addRequest(new CheckinData(LOCATION, LOCATION, true, ""));
		String receipt = FcsClient.checkin(ticket.getExportStr(), ticket.getActionURL(), "", null, files(files), null, null, true, null, false);
		return new JobReceipt<CheckinResponse>(receipt, CheckinResponse::new).getResponses();
	}

	/**
	 * Sends a request to the servlet and returns the connection, its answer not yet read.
	 */
	public static HttpURLConnection call(String method, String action, Map<String, String> headers) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(action.startsWith("http") ? action : url() + "/servlet/fcs/" + action).openConnection();
		conn.setRequestMethod(method);
		for (Map.Entry<String, String> h : headers.entrySet())
			conn.setRequestProperty(h.getKey(), h.getValue());
		return conn;
	}

	/**
	 * Posts a form to the action and returns the answer without the keep-alive bytes before it.
	 */
	public static String post(String action, Map<String, String> form) throws Exception {
		HttpURLConnection conn = call("POST", action, Map.of());
		conn.setDoOutput(true);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet())
			sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		try (OutputStream out = conn.getOutputStream()) {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		return body(conn).trim();
	}

	public static String body(HttpURLConnection conn) throws Exception {
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * File contents by name, from pairs of name and text.
	 */
	public static Map<String, byte[]> contents(String... nameAndText) {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		for (int i = 0; i < nameAndText.length; i += 2)
			files.put(nameAndText[i], nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
		return files;
	}

	/**
	 * In-memory files to check in, by name.
	 */
	public static InputStreamSource_3 files(Map<String, byte[]> files) {
		String[] names = files.keySet().toArray(new String[0]);
		return new InputStreamSource_3() {
			int i = 0;

			public boolean hasNext() {
				return i < names.length;
			}

			public String getFileName() {
				return names[i];
			}

			public String getFormat() {
				return "generic";
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(files.get(names[i]));
			}

			public void next() {
				i++;
			}

			public long getFileSize() {
				return files.get(names[i]).length;
			}

			public void reset() {
				i = 0;
			}

			public String getCorelationID() {
				return "";
			}
		};
	}

	/**
	 * Answers with the tenant header that reaches it.
	 */
	public static class TenantEcho extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print(req.getHeader("x-forwarded-tenant-id"));
		}
	}

	/**
	 * Collects checked out files by name.
	 */
	public static class Sink implements OutputStreamSource {
		public final Map<String, ByteArrayOutputStream> received = new LinkedHashMap<String, ByteArrayOutputStream>();

		public OutputStream getNextOutputStream(String name, boolean zip) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			received.put(name, out);
			return out;
		}
	}
}
