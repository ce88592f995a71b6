/*
 * Tests the service endpoints of the default test server: ping, about and the fcsInit reply, key
 * services refused without the allow settings, status that can be set only from loopback, exec
 * tickets, the tenant query parameter, ticket timestamps and the error page a failed checkout
 * sends the browser to.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.FcsTestServer;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.ExecData;
import com.calnera.fcs.common.ExecResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsSecurity;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.copy.Security;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

public class ServicesTest {

	/**
	 * A class that an exec ticket names.
	 */
	public static class Target {
		/**
		 * Set from the first constructor argument of the exec ticket and put in front of each
		 * method argument.
		 */
		private final String prefix;

		/**
		 * Called with the ticket's constructor arguments, so args must hold at least one element.
		 */
		public Target(Context ctx, String[] args) {
			prefix = args[0];
		}

		public String[] tag(Context ctx, String[] args) {
			// Throws unless the server passes Context.NULL_CONTEXT, so a passing exec test shows
			// that the server calls with that context.
			if (ctx != Context.NULL_CONTEXT)
				throw new IllegalStateException("no null context");
			String[] ret = new String[args.length];
			// With prefix x- and arguments a and b the result is x-a and x-b.
			for (int i = 0; i < args.length; i++)
				ret[i] = prefix + args[i];
			return ret;
		}
	}

	@Test
	public void pingAboutAndInit() throws Exception {
		assertTrue(FcsTestServer.body(FcsTestServer.call("GET", "ping", Map.of())).startsWith("System Current Time: "));
		String about = FcsTestServer.body(FcsTestServer.call("GET", "about", Map.of()));
		assertTrue(about.contains(FcsVersion.getCurrentVersionString()) && about.contains("System Current Time: "), about);

		long before = System.currentTimeMillis();
		HashMap<String, String> headers = new HashMap<String, String>();
		// The empty headers map collects response headers; ds_fcsversion is read from it below.
		String init = FcsClient.sendTicket("fcsInit", "", FcsTestServer.url() + "/servlet/fcs/fcsInit", null, headers, null);
		// The reply is Mime64 text that is decrypted and then inflated to XML; its mcsServerTime
		// must fall between the times read before and after the call.
		String xml = FcsXMLUtils.inflate(Security.deCrypt(Mime64.decode(init)));
		long serverTime = FcsXMLUtils.getElementValueLong(FcsXMLUtils.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getDocumentElement(), "mcsServerTime");
		assertTrue(serverTime >= before && serverTime <= System.currentTimeMillis());
		assertEquals(FcsVersion.getCurrentVersionString(), headers.get("ds_fcsversion"));
	}

	@Test
	public void keyServicesAreGated() throws Exception {
		assertEquals("Key Reloaded.", FcsTestServer.body(FcsTestServer.call("GET", "keyreload", Map.of())).trim());
		// Without the allow settings that KeysTest uses, printkey answers HIDDEN and getpublickey
		// fails with 500.
		assertEquals("HIDDEN", FcsTestServer.body(FcsTestServer.call("GET", "printkey", Map.of())).trim());
		HttpURLConnection conn = FcsTestServer.call("GET", "getpublickey", Map.of());
		assertEquals(500, conn.getResponseCode());
		assertTrue(FcsTestServer.body(conn).contains("Key exchange not allowed"));
	}

	@Test
	public void statusIsSetFromLoopbackOnly() throws Exception {
		assertEquals(200, FcsTestServer.call("GET", "setstatus?status=false", Map.of()).getResponseCode());
		assertEquals(500, FcsTestServer.call("GET", "getstatus", Map.of()).getResponseCode());
		FcsTestServer.call("GET", "setstatus?status=true", Map.of()).getResponseCode();
		assertEquals(200, FcsTestServer.call("GET", "getstatus", Map.of()).getResponseCode());

		InetAddress other = null;
		// Picks a non-loopback IPv4 address of this host; when there are several, the last one
		// found is kept.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(ni.getInetAddresses()))
				if (a instanceof Inet4Address && !a.isLoopbackAddress())
					other = a;
		// Skips the rest of the test when the host has no such address.
		assumeTrue(other != null);
		String url = FcsTestServer.url().replace("127.0.0.1", other.getHostAddress());
		// The same call from a non-loopback address still returns 200 but must leave the status
		// unchanged, so getstatus still gives 200.
		assertEquals(200, ((HttpURLConnection) new URL(url + "/servlet/fcs/setstatus?status=false").openConnection()).getResponseCode());
		assertEquals(200, FcsTestServer.call("GET", "getstatus", Map.of()).getResponseCode());
	}

	@Test
	public void execCallsTheNamedMethod() throws Exception {
		JobTicket ticket = FcsTestServer.ticket("exec");
		// Names Target with constructor argument x- and method tag with arguments a and b; the
		// return data in the receipt must be the array the method returned.
		ticket.addRequest(new ExecData(FcsTestServer.LOCATION, FcsTestServer.LOCATION, Target.class.getName(), new String[] { "x-" }, "tag", new String[] { "a", "b" }));
		String receipt = FcsClient.sendTicket("exec", ticket.getExportStr(), ticket.getActionURL(), "", null, null);
		Object ret = new JobReceipt<ExecResponse>(receipt, ExecResponse::new).getResponses().get(0).getReturnData();
		assertArrayEquals(new String[] { "x-a", "x-b" }, (String[]) ret);

		JobTicket missing = FcsTestServer.ticket("exec");
		// A method name that Target lacks: sendTicket still returns, and the failure only appears
		// as an FcsException when the receipt is parsed.
		missing.addRequest(new ExecData(FcsTestServer.LOCATION, FcsTestServer.LOCATION, Target.class.getName(), new String[] { "" }, "absent", new String[0]));
		String failed = FcsClient.sendTicket("exec", missing.getExportStr(), missing.getActionURL(), "", null, null);
		assertThrows(FcsException.class, () -> new JobReceipt<ExecResponse>(failed, ExecResponse::new));
	}

	@Test
	public void tenantParameterBecomesHeader() throws Exception {
		// echotenant must return exactly the tenant value from the query.
		String echo = FcsTestServer.body(FcsTestServer.call("GET", "echotenant?tenant=acme", Map.of()));
		assertEquals("acme", echo);
	}

	@Test
	public void ticketKeepsItsTimestampAfterToString() throws Exception {
		JobTicket ticket = FcsTestServer.ticket("checkout");
		// Calling toString before export checks that it does not drop newTimeStamp from the export
		// made afterwards.
		ticket.toString();
		String xml = FcsSecurity.deCrypt2(ticket.getExportStr(), null);
		assertTrue(xml.contains("<newTimeStamp>"), xml);
	}

	@Test
	public void errorGoesToTheTicketsErrorPage() throws Exception {
		JobTicket ticket = FcsTestServer.ticket("checkout");
		ticket.getMCSInfo().setURL("http://app.example/app");
		ticket.getMCSInfo().setErrorPage("failed.jsp");
		// Asks to check out a hash name that is not stored, so the checkout fails.
		ticket.addRequest(new CheckoutData(FcsTestServer.LOCATION, FcsTestServer.LOCATION, "absent/file", "f.txt", "", 3, "", "", false, false, new HashMap<String, String>()));
		String html = FcsTestServer.post("checkout", Map.of("__fcs__jobTicket", ticket.getExportStr()));
		// The returned HTML must hold, URL-encoded, the ticket's URL and error page joined by a
		// slash and followed by an ErrorMessage parameter.
		assertTrue(html.contains(URLEncoder.encode("http://app.example/app/failed.jsp?ErrorMessage=", StandardCharsets.UTF_8)), html);
	}
}
