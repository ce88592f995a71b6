/*
 * Runs the server against keys generated into the store directory, with key printing and key
 * exchange allowed and an NFS count file named. It then tests key reloads followed by the
 * self-test, link_dir symlinks, the printkey page and a public key exchange with itself.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.FcsTestServer;
import com.calnera.fcs.common.FcsSecurity;
import com.calnera.fcs.common.GetPublicKeyData;
import com.calnera.fcs.common.GetPublicKeyResponse;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.LinkDirData;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.tools.FcsTest;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server with key pairs made by the key setup tool, and a storage config in keydefine.xml.
 */
public class KeysTest {
	@BeforeAll
	public static void setUp() throws Exception {
		// The count file says 2; linkDir below expects, next to the prefix links, one link named 2
		// into the root path with 2 appended.
		Path nfsCount = Files.createTempFile("NFSCount", "");
		Files.writeString(nfsCount, "2\n");
		FcsTestServer.keys(FcsTestServer.store(), Map.of("ematrix.fcs.allow_fcs_printkey", "true", "ematrix.fcs.allow_fcs_keyexchange", "true",
				"ematrix.fcs.nfscount_file", nfsCount.toString()));
	}

	@Test
	public void selfTestPassesAfterKeyReloads() throws Exception {
		// Reloading twice checks that a second reload on keys already loaded also succeeds and
		// still leaves exactly one storage config.
		for (int i = 0; i < 2; i++)
			assertEquals("Key Reloaded.", FcsTestServer.body(FcsTestServer.call("GET", "keyreload", Map.of())).trim());
		assertEquals(1, FcsSecurity.getConfigs().size());
		// pod1 is also the directory that the link_dir location below is placed in.
		assertEquals("pod1", FcsSecurity.getExtra("podid"));
		FcsTest.run(FcsTestServer.url());
	}

	@Test
	public void linkDirLinksThePrefixesOfTheStorageRoot() throws Exception {
		Path root = FcsTestServer.store();
		Files.writeString(root.resolve("prefix_list.txt"), "pfa,pfb");
		// The location sits at pod1/linked under the root, so each prefix link must point to
		// root/prefix/pod1/linked; with a root of /s, pfa points to /s/pfa/pod1/linked.
		Path loc = root.resolve("pod1/linked");
		JobTicket ticket = FcsTestServer.ticket("link_dir");
		ticket.addLocation(new Location("linked", "linked", loc.toString(), "file", FcsTestServer.url(), "", ""));
		ticket.addRequest(new LinkDirData("linked", "linked"));
		FcsClient.sendTicket("link_dir", ticket.getExportStr(), ticket.getActionURL(), "", null, null);
		assertEquals(root.resolve("pfa/pod1/linked"), Files.readSymbolicLink(loc.resolve("pfa")));
		assertEquals(root.resolve("pfb/pod1/linked"), Files.readSymbolicLink(loc.resolve("pfb")));
		// This target is built by appending 2 to the root path as a string, not as a child: a root
		// of /s gives /s2/pod1/linked.
		assertEquals(Path.of(root + "2/pod1/linked"), Files.readSymbolicLink(loc.resolve("2")));
	}

	@Test
	public void printkeyAndKeyExchange() throws Exception {
		String alias = FcsSecurity.getPrivateKeyAlias();
		// With printkey allowed, the page must show the private key alias.
		assertTrue(FcsTestServer.body(FcsTestServer.call("GET", "printkey", Map.of())).contains(alias));

		// The request offers this server's own public key under the peer name peer, so the reply
		// can be checked against local values.
		GetPublicKeyData request = new GetPublicKeyData(FcsXMLUtils.newDocumentBuilder().newDocument(), "peer", FcsSecurity.getPublicKeyString());
		HttpURLConnection conn = FcsTestServer.call("POST", "getpublickey", Map.of());
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			// The ticket goes in the POST body as a form-encoded jobTicket field.
			out.write(("jobTicket=" + URLEncoder.encode(request.getExportStr(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		}
		GetPublicKeyResponse response = new GetPublicKeyResponse(FcsTestServer.body(conn).trim());
		assertEquals(alias, response.getPublicKeyAlias());
		// The exchange must return this server's own alias and AES key.
		assertEquals(FcsSecurity.getAESKey(), response.getAESKey());
	}
}
