/*
 * Calls the backend handlers by JPO.invoke with XML forms or packed arguments, and checks both
 * what the kernel records, read back with print bus queries, and the bytes found in store and
 * location directories. kernel() runs once before any test: it shortens the ticket age and delete
 * loop wait, makes temporary directories, writes a properties file naming the user's site, stores,
 * locations and ten business objects, and points kernel.settings at it. Tests that check files in
 * use distinct object ids, and object 6, under policy Other, serves as the copy target. The
 * import, ping and remove tests work on store main by hash name, with no object.
 */
package com.calnera.fcs.backend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.FcsTestServer;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.StreamMngmtPolicy;
import com.calnera.fcs.copy.MxXMLUtils;
import com.calnera.fcs.fcs.Delete;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.MQLCommand;
import matrix.db.TicketParam;
import matrix.db.TicketWrapper;
import matrix.util.JPOInvocationParams;
import matrix.util.MatrixException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The handlers called as the kernel calls them, against the servlet: the store main on the test
 * server with its locations mirror (on the same server under another name, so copies to it go
 * through the network) and edge (which replicates through the store), the store
 * other, the store sited with its location near in the site of the user and its location far
 * without a file server. Deletes run within seconds.
 */
public class HandlersTest {
	/**
	 * Insertion order is kept, so file names in a form follow the order files are sent, and the
	 * hash names mreplicate returns line up with FILES.values().
	 */
	private static final Map<String, byte[]> FILES = new LinkedHashMap<String, byte[]>();
	/**
	 * Directories backing stores main and other; store is also given as the path of location far.
	 */
	private static Path store;
	private static Path other;
	/**
	 * Directories of locations mirror and edge, read by hash name to check replicated copies.
	 */
	private static final Map<String, Path> LOCATIONS = new HashMap<String, Path>();

	@BeforeAll
	public static void kernel() throws Exception {
		// Every property is set here, once, before any test connects a context.
		System.setProperty("ematrix.max_ticket_age", "2");
		Delete.delete_loop_wait = 200;
		FILES.put("a.txt", "first file".getBytes(StandardCharsets.UTF_8));
		// A short text file and a 70000-byte all-zero file.
		FILES.put("b.bin", new byte[70000]);
		store = Files.createTempDirectory("backendstore");
		other = Files.createTempDirectory("backendother");
		// One key=value per line: user admin's site paris holds location near, and policies Doc
		// and Other send objects to stores main and other.
		StringBuilder settings = new StringBuilder("person.admin.site=paris\nsite.paris.locations=near\npolicy.Doc.store=main\npolicy.Other.store=other\n");
		settings.append("fcssetting.bucketsync=on\nfcssetting.syncmaxsize=100\n");
		// Store main records checksums in the database, which assertCheckedIn checks, and lists
		// mirror and edge as its locations.
		settings.append("store.main.fcsurl=" + FcsTestServer.url() + "\nstore.main.path=" + store + "\nstore.main.dbchecksum=true\nstore.main.locations=mirror,edge\n");
		settings.append("store.other.fcsurl=" + FcsTestServer.url() + "\nstore.other.path=" + other + "\n");
		for (String location : new String[] { "mirror", "edge" }) {
			LOCATIONS.put(location, Files.createTempDirectory(location));
			settings.append("location." + location + ".fcsurl=" + (location.equals("mirror") ? FcsTestServer.url().replace("127.0.0.1", "localhost") : FcsTestServer.url()) + "\nlocation." + location + ".path=" + LOCATIONS.get(location) + "\n");
		}
		settings.append("location.edge.replicationtrigger=" + ReplicateThroughStore.class.getName() + "\n");
		// Store sited has no path of its own; near gets only a URL and far only a path, the main
		// store's directory.
		settings.append("store.sited.locations=near,far\nlocation.near.fcsurl=" + FcsTestServer.url() + "\nlocation.far.path=" + store + "\n");
		// Objects 1 to 10, named doc1 to doc10 in vault v; only object 6 has policy Other.
		for (int i = 1; i <= 10; i++)
			settings.append("bus." + i + ".type=Doc\nbus." + i + ".name=doc" + i + "\nbus." + i + ".revision=A\nbus." + i + ".vault=v\nbus." + i + ".policy=" + (i == 6 ? "Other" : "Doc") + "\n");
		Path file = Files.createTempFile("kernel", ".properties");
		Files.writeString(file, settings);
		System.setProperty("kernel.settings", file.toString());
	}

	/**
	 * A new connected context for admin on each call, so calls share no transaction unless one
	 * context is passed in.
	 */
	private static Context context() throws Exception {
		Context context = new Context();
		context.setUser("admin");
		context.connect();
		return context;
	}

	private static Object call(String handler, String method, String... args) throws Exception {
		return call(context(), handler, method, args);
	}

	private static Object call(Context context, String handler, String method, String... args) throws Exception {
		// Handler names are simple class names in the backend package, invoked with no constructor
		// arguments; callers cast the returned Object themselves.
		return JPO.invoke(context, "com.calnera.fcs.backend." + handler, new String[0], method, args, Object.class);
	}

	private static String list(String oid, String... names) {
		return bops("list", oid, names);
	}

	/**
	 * Builds one proxy per name, all in format generic, and serialises them under the given
	 * element; list() uses list, and copies name their targets with copyList.
	 */
	private static String bops(String element, String oid, String... names) {
		List<BusinessObjectProxy> bops = new ArrayList<BusinessObjectProxy>();
		for (String name : names)
			bops.add(new BusinessObjectProxy(oid, "generic", name));
		return MxXMLUtils.toString(BusinessObjectProxy.getBopElement(element, bops), true);
	}

	private static void checkin(String oid) throws Exception {
		checkin(oid, "main");
	}

	/**
	 * Checks the files into the object in the location of the store main with
	 * processCheckinStart and processCheckinEnd.
	 */
	private static void checkin(String oid, String location) throws Exception {
		// locationOverride picks the location the ticket sends files to; the ticket's export
		// string and action URL go straight to FcsClient, and its receipt is handed to
		// processCheckinEnd.
		TicketWrapper ticket = (TicketWrapper) call("CheckinHandler", "processCheckinStart",
				"<form><params/><store>main</store><locationOverride>" + location + "</locationOverride>" + list(oid, FILES.keySet().toArray(new String[0])) + "</form>");
		String receipt = FcsClient.checkin(ticket.getExportString(), ticket.getActionURL(), "", null, FcsTestServer.files(FILES), null);
		call("CheckinHandler", "processCheckinEnd", "<form><receipt>" + receipt + "</receipt></form>");
	}

	/**
	 * Checks the files of the object out with processCheckout and the form's elements.
	 */
	private static void assertCheckout(String oid, String elements) throws Exception {
		// elements goes before the file list, for example a locationOverride to read through
		// another location.
		TicketWrapper ticket = (TicketWrapper) call("CheckoutHandler", "processCheckout", "<form><params/>" + elements + list(oid, FILES.keySet().toArray(new String[0])) + "</form>");
		FcsTestServer.Sink sink = new FcsTestServer.Sink();
		FcsClient.checkout(ticket.getExportString(), ticket.getActionURL(), "", null, sink, null);
		// Each file must come back byte for byte under its own name; a missing name makes get
		// return null and the test fail.
		for (Map.Entry<String, byte[]> f : FILES.entrySet())
			assertArrayEquals(f.getValue(), sink.received.get(f.getKey()).toByteArray());
	}

	/**
	 * Each file of the object: the store and locations that hold it.
	 */
	private static void assertHeldBy(String oid, String places) throws Exception {
		// The synchronized select dumps the places comma-separated, e.g. main,mirror, and every
		// file of FILES must give the same string.
		for (String name : FILES.keySet())
			assertEquals(places, MQLCommand.exec(context(), "print bus $1 select $2 dump", new String[] { oid, "format[generic].file[" + name + "].synchronized" }));
	}

	private static void assertCheckedIn(String oid) throws Exception {
		assertCheckedIn(oid, "main", store);
	}

	private static void assertCheckedIn(String oid, String storeName, Path path) throws Exception {
		for (Map.Entry<String, byte[]> f : FILES.entrySet()) {
			String file = "format[generic].file[" + f.getKey() + "].";
			// Four values dumped with '|' between them; split with -1 keeps trailing empty fields
			// so the indexes stay fixed.
			String[] data = MQLCommand.exec(context(), "print bus $1 select $2 $3 $4 $5 dump $6",
					new String[] { oid, file + "store", file + "hashname", file + "size", file + "checksum", "|" }).split("\\|", -1);
			assertEquals(storeName, data[0]);
			// The hash name is a path relative to the store directory passed in.
			assertArrayEquals(f.getValue(), Files.readAllBytes(path.resolve(data[1])));
			assertEquals(Integer.toString(f.getValue().length), data[2]);
			// Only the length is checked: 32 characters, the width of a hex MD5 like the one md5()
			// makes.
			assertEquals(32, data[3].length());
		}
	}

	@Test
	public void checkinFlow() throws Exception {
		// Two-call flow: a check-in ticket for a count of 2 files, then processCheckin with the
		// receipt and the object's file list.
		TicketWrapper ticket = (TicketWrapper) call("CheckinHandler", "processPreCheckin", "<form><params/><store>main</store><count>2</count></form>");
		String receipt = FcsClient.checkin(ticket.getExportString(), ticket.getActionURL(), "", null, FcsTestServer.files(FILES), null);
		call("CheckinHandler", "processCheckin", "<form><corelate>false</corelate>" + list("1", "a.txt", "b.bin") + "<receipt>" + receipt + "</receipt></form>");
		assertCheckedIn("1");
		// The same result again, this time through processCheckinStart and processCheckinEnd.
		checkin("2");
		assertCheckedIn("2");
	}

	@Test
	public void checkoutFlow() throws Exception {
		checkin("3");
		assertCheckout("3", "");
		HashMap<String, Object> args = new HashMap<String, Object>();
		// checkoutEligible takes packed arguments; it must be true for a file the object holds and
		// false for a name it lacks.
		args.put("list", new ArrayList<BusinessObjectProxy>(List.of(new BusinessObjectProxy("3", "generic", "a.txt"))));
		assertEquals(true, call("CheckoutHandler", "checkoutEligible", JPO.packArgs(args)));
		args.put("list", new ArrayList<BusinessObjectProxy>(List.of(new BusinessObjectProxy("3", "generic", "none.txt"))));
		assertEquals(false, call("CheckoutHandler", "checkoutEligible", JPO.packArgs(args)));
	}

	@Test
	public void copyIntoAnotherStore() throws Exception {
		checkin("5");
		String[] names = FILES.keySet().toArray(new String[0]);
		// Files of object 5 under list and targets on object 6 under copyList, in one form; 6's
		// policy puts the copies in store other.
		call("CheckoutHandler", "processCopy", "<form>" + list("5", names) + bops("copyList", "6", names) + "</form>");
		assertCheckedIn("6", "other", other);
	}

	@Test
	public void copyFromALocationWithoutServerIsAddressed() throws Exception {
		// A source proxy addressed to store sited and location far, which has a path but no URL;
		// both the copy and multi-copy tickets must still point at the test server's copy servlet.
		List<BusinessObjectProxy> from = List.of(new BusinessObjectProxy("5", "generic", "a.txt", "h/a", false, false, "sited", "far", "0", "10"));
		List<BusinessObjectProxy> to = List.of(new BusinessObjectProxy("6", "generic", "a.txt"));
		StreamMngmtPolicy policy = new StreamMngmtPolicy();
		for (JobTicket ticket : List.of(CopyHandler.createCopyTicket(context(), "", from, to, true, policy), MCopyHandler.createMCopyTicket(context(), "", from, to, true, policy)))
			assertEquals(FcsTestServer.url() + "/servlet/fcs/copy", ticket.getActionURL());
	}

	@Test
	public void checkinIntoALocationWithoutServerIsRefused() throws Exception {
		// The same location far refuses a check-in, with its name in the message.
		MatrixException refused = assertThrows(MatrixException.class, () -> call("CheckinHandler", "processCheckinStart",
				"<form><params/><store>sited</store><locationOverride>far</locationOverride>" + list("10", "a.txt") + "</form>"));
		assertTrue(refused.getMessage().contains("far is not FCS enabled"), refused.getMessage());
	}

	@Test
	public void replicationOnCheckout() throws Exception {
		checkin("7");
		// Reading through mirror leaves the files held by both main and mirror.
		assertCheckout("7", "<locationOverride>mirror</locationOverride>");
		assertHeldBy("7", "main,mirror");
	}

	@Test
	public void replicationThroughStore() throws Exception {
		// Checked in at mirror only; reading through edge, whose trigger replicates through the
		// store, leaves them in main, mirror and edge.
		checkin("8", "mirror");
		assertHeldBy("8", "mirror");
		assertCheckout("8", "<locationOverride>edge</locationOverride>");
		assertHeldBy("8", "main,mirror,edge");
	}

	/**
	 * The hash name, size and checksum of the object's file as the kernel records it.
	 */
	private static String[] record(String oid, String name) throws Exception {
		String file = "format[generic].file[" + name + "].";
		// Gives [hash name, size, checksum]; -1 keeps an empty trailing field.
		return MQLCommand.exec(context(), "print bus $1 select $2 $3 $4 dump $5", new String[] { oid, file + "hashname", file + "size", file + "checksum", "|" }).split("\\|", -1);
	}

	@Test
	public void replicate() throws Exception {
		checkin("9", "mirror");
		for (String name : FILES.keySet()) {
			String[] f = record("9", name);
			// Arguments: both object ids, format and file name, the pairs main/mirror and
			// main/edge, then hash name, size, an empty value and checksum. The result is the
			// copy's hash name inside edge's directory.
			String hashName = (String) call("KernelHandler", "replicate", "9", "9", "generic", name, "main", "mirror", "main", "edge", f[0], f[1], "", f[2]);
			assertArrayEquals(FILES.get(name), Files.readAllBytes(LOCATIONS.get("edge").resolve(hashName)));
		}
		assertHeldBy("9", "main,mirror,edge");
		assertCheckout("9", "<locationOverride>edge</locationOverride>");
	}

	@Test
	public void mreplicate() throws Exception {
		checkin("10");
		// Header of store main, location mirror, zip and the file count, then eight values per
		// file; note size comes before hash name here, unlike replicate.
		List<String> args = new ArrayList<String>(List.of("main", "mirror", "zip", Integer.toString(FILES.size())));
		for (String name : FILES.keySet()) {
			String[] f = record("10", name);
			args.addAll(List.of("10", "10", "generic", name, f[1], f[0], "", f[2]));
		}
		// One hash name per file, '|'-separated, in the order the files were listed.
		String[] hashNames = ((String) call("KernelHandler", "mreplicate", args.toArray(new String[0]))).split("\\|");
		int i = 0;
		for (byte[] content : FILES.values())
			assertArrayEquals(content, Files.readAllBytes(LOCATIONS.get("mirror").resolve(hashNames[i++])));
		assertHeldBy("10", "main,mirror");
		assertCheckout("10", "<locationOverride>mirror</locationOverride>");
	}

	@Test
	public void staticFileURL() throws Exception {
		checkin("4");
		String form = "<form><params/>" + list("4", "a.txt") + "%s</form>";
		// Without isMedia the URL points at dynamicImage; with isMedia and an expiration of 60000,
		// at media.
		String image = ((String[]) call("CheckoutHandler", "processGetStaticFileURL", String.format(form, "")))[0];
		String media = ((String[]) call("CheckoutHandler", "processGetStaticFileURL", String.format(form, "<isMedia expiration=\"60000\"/>")))[0];
		assertTrue(image.contains("/servlet/fcs/dynamicImage?arg="));
		assertTrue(media.contains("/servlet/fcs/media?arg="));
		for (String url : new String[] { image, media })
			assertArrayEquals(FILES.get("a.txt"), FcsTestServer.call("GET", url, Map.of()).getInputStream().readAllBytes());
	}

	@Test
	public void preferredLocation() throws Exception {
		// Store main gives main; sited gives near, from the user's site paris; an override naming
		// sited itself gives sited.
		assertEquals("main", call("CommonFunctions", "processGetPreferredLocation", "<form><store>main</store></form>"));
		assertEquals("near", call("CommonFunctions", "processGetPreferredLocation", "<form><store>sited</store></form>"));
		assertEquals("sited", call("CommonFunctions", "processGetPreferredLocation", "<form><store>sited</store><locationOverride>sited</locationOverride></form>"));
	}

	@Test
	public void remoteExec() throws Exception {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("params", new TicketParam());
		args.put("store", "main");
		// The handler runs CommonFunctions.getServerTime through store main; its result must fall
		// between the two local clock readings.
		args.put("execArgs", new JPOInvocationParams(CommonFunctions.class.getName(), "CommonFunctions", new String[0], "getServerTime", new String[0]));
		long before = System.currentTimeMillis();
		long time = (Long) call("CommonFunctions", "processRemoteExec", JPO.packArgs(args));
		assertTrue(time >= before && time <= System.currentTimeMillis());
	}

	/**
	 * Imports a local file with the text into the store main and returns its hash name, size and
	 * checksum.
	 */
	private static String[] importFile(String text) throws Exception {
		Path file = Files.createTempFile("import", ".txt");
		Files.writeString(file, text);
		// The result is hash name|size|checksum, split into three.
		return ((String) call("KernelHandler", "importer", file.toString(), "", "main", "")).split("\\|");
	}

	private static String md5(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static void awaitDeleted(Path file) throws Exception {
		// Polls up to 100 times every 100 ms, about 10 seconds, before asserting.
		for (int i = 0; i < 100 && Files.exists(file); i++)
			Thread.sleep(100);
		assertFalse(Files.exists(file));
	}

	@Test
	public void importAndExport() throws Exception {
		String[] imported = importFile("imported text");
		assertEquals("imported text", Files.readString(store.resolve(imported[0])));
		// 13 is the byte length of imported text.
		assertEquals("13", imported[1]);
		assertEquals(md5("imported text"), imported[2]);
		Path out = Files.createTempDirectory("export").resolve("renamed.txt");
		// Takes the output path, another file name, hash, size, store, an empty value and
		// checksum; the file is written at out, named renamed.txt.
		call("KernelHandler", "exporter", out.toString(), "imported.txt", imported[0], imported[1], "main", "", imported[2]);
		assertEquals("imported text", Files.readString(out));
	}

	@Test
	public void removeWithAbortThenCommit() throws Exception {
		String kept = importFile("kept")[0];
		String removed = importFile("removed")[0];
		Context context = context();
		// The first removal runs in a transaction that is aborted, so kept must survive; the
		// second runs in one that is committed.
		context.start(true);
		call(context, "KernelHandler", "fcsRemoveFile", kept, "main", "");
		context.abort();
		context.start(true);
		call(context, "KernelHandler", "fcsRemoveFile", removed, "main", "ADMINISTRATION");
		// Before commit the file is still on disk; it goes only after commit, asynchronously,
		// hence awaitDeleted.
		assertTrue(Files.exists(store.resolve(removed)));
		context.commit();
		awaitDeleted(store.resolve(removed));
		assertTrue(Files.exists(store.resolve(kept)));
	}

	@Test
	public void ping() throws Exception {
		String[] f = importFile("ping me");
		assertEquals("true", call("KernelHandler", "fcsFilePing", f[0], "main", "", f[1]));
		// Each entry is store|location|hash|size; a match gives true, an unknown file false, a
		// wrong size invalid, joined by '|' in entry order.
		assertEquals("true|false|invalid", call("KernelHandler", "fcsFilePingList", "main|main|" + f[0] + "|" + f[1], "main|main|no/such/file|1", "main|main|" + f[0] + "|99"));
	}

	@Test
	public void rechecksumAndAtime() throws Exception {
		String first = importFile("first")[0];
		String second = importFile("second")[0];
		assertEquals(md5("first"), call("KernelHandler", "fcsFileRechecksum", first, "main", ""));
		// The list form takes store|location|hash entries and returns the checksums joined by '|'.
		assertEquals(md5("first") + "|" + md5("second"), call("KernelHandler", "fcsFileRechecksumList", "main|main|" + first, "main|ADMINISTRATION|" + second));
		// With 3600, the existing file gives -1 and the missing one 1, in argument order.
		assertEquals("-1|1", call("KernelHandler", "fcsAtimeCheck", "main", "", "3600", first, "no/such/file"));
	}

	@Test
	public void orphans() throws Exception {
		Path orphan = Files.createDirectories(store.resolve("orphans")).resolve("left.dat");
		Files.writeString(orphan, "no record names me");
		// The scan of directory orphans returns paths relative to the store, each preceded by '|',
		// so the string starts with an empty field.
		assertEquals("|orphans/left.dat", call("KernelHandler", "fcsOrphanFile", "orphans", "", "main", "", "10", "0"));
		call("KernelHandler", "fcsRemoveOrphan", "orphans/left.dat", "main", "");
		awaitDeleted(orphan);
	}

	@Test
	public void kernelFileMistakes() throws Exception {
		Path out = Files.createTempDirectory("export").resolve("none.txt");
		// Export of an unknown hash fails, naming the hash, and writes nothing.
		MatrixException unknown = assertThrows(MatrixException.class, () -> call("KernelHandler", "exporter", out.toString(), "none.txt", "no/such/hash", "5", "main", "", ""));
		assertTrue(unknown.getMessage().contains("no/such/hash"));
		assertFalse(Files.exists(out));
		Path file = Files.createTempFile("import", ".txt");
		// Import into store sited at far finds no location with a file server.
		MatrixException noServer = assertThrows(MatrixException.class, () -> call("KernelHandler", "importer", file.toString(), "", "sited", "far"));
		assertTrue(noServer.getMessage().contains("Can't find appropriate FCS enabled location"));
	}
}
