package com.calnera.fcs;

import com.calnera.client.fcs.InputStreamSource_3;
import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.fcs.FcsServlet;
import com.calnera.fcs.fcs.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * One file server per test run: the servlet in an embedded Jetty under /fcs, and a file location
 * in a temporary directory.
 */
public final class FcsTestServer {
	public static final String LOCATION = "testlocation";
	private static String baseURL;
	private static Path store;

	public static synchronized String url() throws Exception {
		if (baseURL == null) {
			store = Files.createTempDirectory("fcsstore");
			Server server = new Server(0);
			ServletContextHandler context = new ServletContextHandler("/fcs");
			context.addServlet(FcsServlet.class, "/servlet/fcs/*").setInitOrder(1);
			server.setHandler(context);
			server.start();
			baseURL = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/fcs";
		}
		return baseURL;
	}

	public static Path store() throws Exception {
		url();
		return store;
	}

	/**
	 * A ticket for the action on the test location, built as the self-test builds its tickets.
	 */
	public static JobTicket ticket(String action) throws Exception {
		JobTicket ticket = new JobTicket();
		ticket.setMCSUrl(url());
		ticket.getMCSInfo().setTenant("localtest");
		ticket.getMCSInfo().setUserName("localtest");
		ticket.getMCSInfo().setContextConnect(url());
		ticket.setAction(action);
		ticket.setFcsURL(url() + "/servlet/fcs");
		ticket.addLocation(new Location(LOCATION, LOCATION, store().toString(), "file", url(), "", ""));
		return ticket;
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
