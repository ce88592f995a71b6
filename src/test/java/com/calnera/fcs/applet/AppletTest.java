/*
 * Drives each applet through an AppletHost: a set of key=value params builds the host, named steps
 * act as the user or the page, and the results are checked against files the test server stores or
 * the applet writes. Check-in and checkout tickets are built here and handed to the applet as
 * params. Check-in receipts come back through the getResult step and are parsed into
 * CheckinResponse lists. Local input files are written under the per-test temporary directory. The
 * last test calls FcsClient directly, with no host, to see a declined save and a throwing monitor
 * each stop a transfer.
 */
package com.calnera.fcs.applet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.StatusMonitor;
import com.calnera.fcs.FcsTestServer;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;

import browser.AppletHost;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The applets' jobs, each run in the browser stand-in against the test server. All but the last
 * need a display: .ci/run gives them one with xvfb-run.
 */
public class AppletTest {

	/**
	 * JUnit creates a fresh directory for each test and removes it afterwards; file() writes into
	 * it, and the download tests make their out directory under it.
	 */
	@TempDir
	Path dir;

	/**
	 * Skips the test, rather than failing it, when there is no display. Each param is split at its
	 * first '=', so a value may itself hold '=' or '|': "files=a.txt|b.txt" gives key files and
	 * value a.txt|b.txt. The applet name is prefixed with the applet package before the host opens
	 * it.
	 */
	private static AppletHost host(String applet, String... params) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "The applets need a display");
		Properties p = new Properties();
		for (String param : params)
			p.setProperty(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		AppletHost host = new AppletHost(p);
		host.open("com.calnera.fcs.applet." + applet);
		return host;
	}

	/**
	 * Creates any missing parent directories first, so a name such as other/a.txt works, and
	 * returns the written file's path.
	 */
	private Path file(String name, String content) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}

	/**
	 * Adds one CheckinData request per expected file, with both locations set to the test server's
	 * location; the exported string is what an applet gets as its __fcs__jobTicket param.
	 */
	private static String checkinTicket(int files) throws Exception {
		JobTicket ticket = FcsTestServer.ticket("checkin");
		for (int i = 0; i < files; i++)
			ticket.addRequest(new CheckinData(FcsTestServer.LOCATION, FcsTestServer.LOCATION, true, ""));
		return ticket.getExportStr();
	}

	/**
	 * Builds one CheckoutData per earlier check-in response, reusing its hash name, size and
	 * checksum. A non-null name replaces every file's name, which is how tests ask for an unusual
	 * or escaping name; null keeps each original name.
	 */
	private static String checkoutTicket(List<CheckinResponse> files, String name) throws Exception {
		JobTicket ticket = FcsTestServer.ticket("checkout");
		for (CheckinResponse r : files)
			ticket.addRequest(new CheckoutData(FcsTestServer.LOCATION, FcsTestServer.LOCATION, r.getHashName(), name == null ? r.getFileName() : name, "", r.getSizeInLong(), "",
					r.getChecksum(), false, false, new HashMap<String, String>()));
		return ticket.getExportStr();
	}

	/**
	 * Walks the whole store and reads the first path ending with the hash name; get() throws if
	 * none matches. try-with-resources closes the walk stream, which holds directory handles.
	 */
	private static String stored(CheckinResponse r) throws Exception {
		try (var files = Files.walk(FcsTestServer.store())) {
			return Files.readString(files.filter(p -> p.toString().endsWith(r.getHashName())).findFirst().get());
		}
	}

	/**
	 * Submits, then runs the getStatus!=1 step, which must also return 0, then parses the
	 * getResult text. The tests pair response 0 with the first file dropped, so they rely on the
	 * receipt keeping drop order.
	 */
	private static List<CheckinResponse> upload(AppletHost host) throws Exception {
		assertEquals(0, host.step("submit"));
		assertEquals(0, host.step("getStatus!=1"));
		return new JobReceipt<CheckinResponse>((String) host.step("getResult"), CheckinResponse::new).getResponses();
	}

	@Test
	public void uploadChecksInTheDroppedFiles() throws Exception {
		Path a = file("a.txt", "first"), b = file("b.txt", "second");
		AppletHost host = host("DocumentUploadApplet", "__fcs__jobTicket=" + checkinTicket(2), "fcsURL=" + FcsTestServer.url() + "/servlet/fcs/checkin");
		// Both paths go into one drop step, joined by '|'; true means the applet took them.
		assertTrue((Boolean) host.step("drop:" + a + "|" + b));
		List<CheckinResponse> files = upload(host);
		assertEquals("first", stored(files.get(0)));
		assertEquals("second", stored(files.get(1)));
	}

	@Test
	public void uploadRefusesANameAlreadyInTheTable() throws Exception {
		// No ticket or URL is passed, because this test never submits.
		AppletHost host = host("DocumentUploadApplet");
		assertTrue((Boolean) host.step("drop:" + file("a.txt", "first")));
		// Same name a.txt from another directory: the drop returns false and the table still
		// counts one file.
		assertFalse((Boolean) host.step("drop:" + file("other/a.txt", "other")));
		assertEquals(1, host.step("getFileCount"));
	}

	@Test
	public void updateChecksInTheReplacements() throws Exception {
		Path a = file("a2.txt", "new a"), b = file("b2.txt", "new b");
		// files names three entries but updates gives only two replacement paths, and two
		// responses are expected back.
		AppletHost host = host("DocumentUpdateApplet", "__fcs__jobTicket=" + checkinTicket(2), "fcsURL=" + FcsTestServer.url() + "/servlet/fcs/checkin",
				"files=a.txt|b.txt|c.txt", "updates=" + a + "|" + b);
		// Just by opening with these params, before any step, the page has received exactly one
		// checkinFile() call.
		assertEquals(List.of("checkinFile()"), host.received());
		List<CheckinResponse> files = upload(host);
		assertEquals(2, files.size());
		assertEquals("new a", stored(files.get(0)));
		assertEquals("new b", stored(files.get(1)));
	}

	@Test
	public void downloadChecksOutIntoOutDir() throws Exception {
		// A nonzero last byte makes a truncated or zero-padded copy differ from the original.
		byte[] data = new byte[70000];
		data[69999] = 7;
		List<CheckinResponse> files = FcsTestServer.checkin(Map.of("data.bin", data));
		Path out = Files.createDirectory(dir.resolve("out"));
		// The name holds '+', a space and '%41', all of which URL encoding or decoding would
		// alter; the file must land under exactly this name.
		AppletHost host = host("FileDownloadApplet", "jobTicket=" + checkoutTicket(files, "a+b c%41.bin"), "fcsURL=" + FcsTestServer.url() + "/servlet/fcs/checkout",
				"outDir=" + out, "action=checkout");
		host.step("doWork");
		host.step("await:closeWindow");
		assertEquals("document.body.className = 'download-complete'", host.received().get(0));
		assertArrayEquals(data, Files.readAllBytes(out.resolve("a+b c%41.bin")));

		// Second run: the target name already exists, and answering No at the prompt must leave
		// the existing content untouched.
		Files.writeString(out.resolve("mine.txt"), "mine");
		host = host("FileDownloadApplet", "jobTicket=" + checkoutTicket(files, "mine.txt"), "fcsURL=" + FcsTestServer.url() + "/servlet/fcs/checkout",
				"outDir=" + out, "action=checkout");
		host.step("doWork");
		host.step("answer:No");
		host.step("await:closeWindow");
		assertEquals("mine", Files.readString(out.resolve("mine.txt")));
	}

	@Test
	public void downloadSavesEachFileWhereTheUserSays() throws Exception {
		// Names with a space, accented letters and '&'; the null name below keeps each of them.
		List<CheckinResponse> files = FcsTestServer.checkin(FcsTestServer.contents("a b.txt", "a", "résumé.txt", "b", "c&d.txt", "c"));
		Path out = Files.createDirectory(dir.resolve("out"));
		AppletHost host = host("FileDownloadApplet", "jobTicket=" + checkoutTicket(files, null), "fcsURL=" + FcsTestServer.url() + "/servlet/fcs/checkout",
				"outDir=" + out, "action=download");
		host.step("doWork");
		// With action download, a Save answer is given for each of the three files, then No to the
		// next prompt.
		for (int i = 0; i < 3; i++)
			host.step("answer:Save");
		host.step("answer:No");
		host.step("await:closeWindow");
		assertEquals("a", Files.readString(out.resolve("a b.txt")));
		assertEquals("b", Files.readString(out.resolve("résumé.txt")));
		assertEquals("c", Files.readString(out.resolve("c&d.txt")));
	}

	@Test
	public void downloadRefusesANameOutsideOutDir() throws Exception {
		List<CheckinResponse> files = FcsTestServer.checkin(Map.of("x.txt", "x".getBytes(StandardCharsets.UTF_8)));
		Path out = Files.createDirectory(dir.resolve("out"));
		// ../x.txt would resolve to dir itself, one level above out.
		AppletHost host = host("FileDownloadApplet", "jobTicket=" + checkoutTicket(files, "../x.txt"), "fcsURL=" + FcsTestServer.url() + "/servlet/fcs/checkout",
				"outDir=" + out, "action=checkout");
		host.step("doWork");
		// The answer step returns the dialog's text, which must start with Invalid file name.
		assertTrue(((String) host.step("answer:OK")).startsWith("Invalid file name"));
		host.step("await:closeWindow");
		assertFalse(Files.exists(dir.resolve("x.txt")));
	}

	@Test
	public void deleteRemovesTheListedFiles() throws Exception {
		Path a = file("a.txt", "a"), b = file("b c.txt", "b");
		// The applet works on opening, with no step run. The list also holds a path that does not
		// exist; only the two real files are checked to be gone.
		host("DocumentDeleteApplet", "filePath=" + a + "|" + b + "|" + dir.resolve("missing.txt"));
		assertFalse(Files.exists(a));
		assertFalse(Files.exists(b));
	}

	@Test
	public void directoryChooserShowsTheInitialDirectory() throws Exception {
		AppletHost host = host("DirectoryChooserApplet", "initialDirectory=" + dir);
		assertEquals(dir.toString(), host.step("getDirectory"));
		host.step("browseDirectories");
		// Cancel returns "in " followed by the directory the chooser was showing, so this also
		// checks initialDirectory reached the dialog.
		assertEquals("in " + dir, host.step("answer:Cancel"));
	}

	@Test
	public void declinedSaveAndAbortStopTheTransfer() throws Exception {
		List<CheckinResponse> files = FcsTestServer.checkin(Map.of("y.txt", "y".getBytes(StandardCharsets.UTF_8)));
		// The sink returns null for each file, which declines the save; checkout then throws an
		// FcsException whose message starts with Abort.
		FcsException declined = assertThrows(FcsException.class,
				() -> FcsClient.checkout(checkoutTicket(files, null), FcsTestServer.url() + "/servlet/fcs/checkout", "", null, (name, zip) -> null, null));
		assertTrue(declined.getMessage().startsWith("Abort"));

		// Throws on the first progress update. end throws AssertionError, which is not a
		// RuntimeException, so reaching end after the abort would make the assertThrows below
		// fail.
		StatusMonitor abort = new StatusMonitor() {
			public void start(long totalBytes, int totalFiles) {
			}

			public void startFile(String fileName, long fileBytes) {
			}

			public void updateStatus(int bytes) {
				throw new RuntimeException("user abort");
			}

			public void endFile() {
			}

			public void end() {
				throw new AssertionError("end after an abort");
			}
		};
		// The monitor's own exception reaches the caller, message unchanged.
		RuntimeException e = assertThrows(RuntimeException.class, () -> FcsClient.checkin(checkinTicket(1), FcsTestServer.url() + "/servlet/fcs/checkin", "", null,
				FcsTestServer.files(Map.of("z.txt", "z".getBytes(StandardCharsets.UTF_8))), null, abort));
		assertEquals("user abort", e.getMessage());
	}
}
