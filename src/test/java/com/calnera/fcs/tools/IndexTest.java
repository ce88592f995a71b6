/*
 * Tests the file index tools: the test server's fileindex job in both of its modes, the cloud
 * index generator's sub-index and consolidation runs, and two key store tools. Each index is read
 * back by files, which flattens its file elements into paths relative to the root with their
 * sizes, so the tests compare maps rather than XML. The test tree holds names with spaces, an
 * ampersand and angle brackets.
 */
package com.calnera.fcs.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.FcsTestServer;
import com.calnera.fcs.common.IndexGenData;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.copy.FcsXMLUtils;
import com.calnera.fcs.fcs.Location;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IndexTest {

	/**
	 * Every file element of an index, as its path from the root to its size.
	 */
	private static Map<String, Long> files(Path index) throws Exception {
		Map<String, Long> files = new HashMap<String, Long>();
		NodeList list = FcsXMLUtils.newDocumentBuilder().parse(index.toFile()).getElementsByTagName("file");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			String path = e.getAttribute("name");
			// Walks up through the enclosing dir elements, prefixing each name, and stops at the
			// first ancestor that is not a dir. For example, file f.txt inside dir deep inside dir
			// c gives c/deep/f.txt.
			for (Element p = (Element) e.getParentNode(); p.getTagName().equals("dir"); p = (Element) p.getParentNode())
				path = p.getAttribute("name") + "/" + path;
			files.put(path, Long.parseLong(e.getAttribute("size")));
		}
		return files;
	}

	/**
	 * The names hold &, <, > and spaces, which the index has to escape in XML and keep in the
	 * paths. The contents give sizes of 5, 7 and 3 bytes.
	 */
	private static Path tree(Path root) throws Exception {
		Files.createDirectories(root.resolve("a & b"));
		Files.createDirectories(root.resolve("c d/deep"));
		Files.writeString(root.resolve("a & b/f<1>.txt"), "12345");
		Files.writeString(root.resolve("c d/deep/file 2.txt"), "1234567");
		Files.writeString(root.resolve("top.txt"), "123");
		return root;
	}

	private static Map<String, Long> fileindex(Path root, boolean paral) throws Exception {
		Path index = root.resolve("store_index.xml");
		// The earlier index is removed so that the wait below cannot end on a complete file left
		// by a previous run in the same root.
		Files.deleteIfExists(index);
		JobTicket ticket = FcsTestServer.ticket("fileindex");
		ticket.addLocation(new Location("idx", "idx", root.toString(), "file", FcsTestServer.url(), "", ""));
		ticket.addRequest(new IndexGenData("idx", "", paral, 2));
		FcsClient.sendTicket("fileindex", ticket.getExportStr(), ticket.getActionURL(), "", null, null);
		// Polls up to 100 times every 100 ms, about 10 s, until the index exists and holds its
		// closing store tag. After that, the file is parsed whether or not the job finished.
		for (int i = 0; i < 100 && !(Files.exists(index) && Files.readString(index).contains("</store>")); i++)
			Thread.sleep(100);
		return files(index);
	}

	@Test
	public void fileindexInBothModes() throws Exception {
		Path root = tree(Files.createTempDirectory(FcsTestServer.store(), "idx"));
		Map<String, Long> paral = fileindex(root, true);
		assertEquals(5L, paral.get("a & b/f<1>.txt"));
		assertEquals(7L, paral.get("c d/deep/file 2.txt"));
		Map<String, Long> system = fileindex(root, false);
		assertEquals(5L, system.get("a & b/f<1>.txt"));
		assertEquals(7L, system.get("c d/deep/file 2.txt"));
		// Only this mode is checked for the top-level file.
		assertEquals(3L, system.get("top.txt"));
	}

	@Test
	public void cloudSubindexThenConsolidation() throws Exception {
		Path root = Files.createTempDirectory("cloud");
		FcsTestServer.keys(root, Map.of());
		// The store is g1/s1. prefix_list.txt names p1, and FCSCurrentEBSPrefix.txt names p1 and
		// p2.
		tree(root.resolve("g1/s1"));
		Files.writeString(root.resolve("prefix_list.txt"), "p1");
		Files.writeString(root.resolve("FCSCurrentEBSPrefix.txt"), "p1,p2");
		Files.createDirectories(root.resolve("p1/g1/s1"));
		Files.writeString(root.resolve("p1/g1/s1/in prefix.txt"), "1234");
		// p1 under the store is a symbolic link to p1/g1/s1. p2 is a real folder that holds only a
		// prepared sub_index.xml with one stale entry.
		Files.createSymbolicLink(root.resolve("g1/s1/p1"), root.resolve("p1/g1/s1"));
		Files.createDirectories(root.resolve("g1/s1/p2"));
		Files.writeString(root.resolve("g1/s1/p2/sub_index.xml"), "<subindex name=\"p2\" creation=\"1\">\n<file name=\"stale\" size=\"1\" date=\"1\" />\n</subindex>\n");

		// The subindex run writes a sub_index.xml both in the store and in the linked prefix
		// folder, but no store_index.xml yet.
		FcsIndexGenCloud.main(new String[] { "subindex" });
		assertTrue(Files.exists(root.resolve("g1/s1/sub_index.xml")));
		assertTrue(Files.exists(root.resolve("p1/g1/s1/sub_index.xml")));
		assertFalse(Files.exists(root.resolve("g1/s1/store_index.xml")));

		// Run without arguments, the generator consolidates. The store's index then lists the
		// prefix's file under p1/ and leaves out the stale entry of p2's prepared sub-index.
		FcsIndexGenCloud.main(new String[0]);
		Map<String, Long> index = files(root.resolve("g1/s1/store_index.xml"));
		assertEquals(5L, index.get("a & b/f<1>.txt"));
		assertEquals(3L, index.get("top.txt"));
		assertEquals(4L, index.get("p1/in prefix.txt"));
		assertFalse(index.containsKey("p2/stale"));
	}

	@Test
	public void refusedPasswordWritesNoKeystore() throws Exception {
		// A password with a non-alphanumeric character must leave the folder without a key store
		// or a properties file.
		Path dir = Files.createTempDirectory("refused");
		FcsAsymmetricKeySetup.run(dir.toString(), "not-alnum!", System.getProperty("java.home") + "/bin");
		assertFalse(Files.exists(dir.resolve("keystore.keystore")));
		assertFalse(Files.exists(dir.resolve("framework.properties")));
	}

	@Test
	public void longKeystoreListingIsPrinted() throws Exception {
		Path file = Files.createTempDirectory("listing").resolve("many.keystore");
		FcsKeyStore.keytoolpath = System.getProperty("java.home") + "/bin/keytool";
		FcsKeyStore.createPrivateKey(file.toString(), "key", "secret123");
		KeyStore store = KeyStore.getInstance("JCEKS");
		try (InputStream in = Files.newInputStream(file)) {
			store.load(in, "secret123".toCharArray());
		}
		// Adds 3000 extra entries, each holding the certificate of key, so that the printed
		// listing is long.
		for (int i = 0; i < 3000; i++)
			store.setCertificateEntry("alias" + i, store.getCertificate("key"));
		FcsKeyStore.savekeystore(file.toString(), store, "secret123");
		// System.out is replaced to capture the listing and is restored in finally, so later
		// output is printed normally even when the timeout fails the test.
		PrintStream out = System.out;
		ByteArrayOutputStream listing = new ByteArrayOutputStream();
		System.setOut(new PrintStream(listing));
		try {
			// assertTimeoutPreemptively runs the call in another thread and abandons it after 60
			// s, so a listing that hangs fails the test instead of blocking the run.
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> FcsKeyStore.printStore(file.toString(), "secret123"));
		} finally {
			System.setOut(out);
		}
		// alias2999 is the last alias added, so finding it shows the listing reached the end of
		// the store.
		assertTrue(listing.toString().contains("alias2999,"));
	}
}
