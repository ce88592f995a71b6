/*
 * Drives the sync, purge, integrity check and validate jobs and the file lookup resources through
 * RestClient against the shared test server, with a kernel settings file written once in kernel.
 * Job paths are templates whose %s becomes status, run or abort. run starts a job and polls status
 * until the saved previous result has a start no earlier than the second the job began in. Most
 * job tests create a store and location of their own through storeAndLocation, so their
 * directories start empty. The settings file is also read and appended to directly, to see what
 * the server keeps in it.
 */
package com.calnera.fcs.rest;

import static com.calnera.fcs.rest.RestClient.json;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.fcs.FcsTestServer;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the REST resources on the files of stores and locations. The kernel places the
 * files a.txt, on disk, and gone.txt, not on disk, of object 1 in the store main, which has the
 * location mainnear, and r.txt of object 2 in the store kept, which holds it as a replica, as does
 * its location keptnear.
 */
class FileJobsTest {
	/**
	 * Its length, 10 bytes, is the size recorded in the settings and the size expected from the
	 * jobs.
	 */
	private static final byte[] A = "first file".getBytes(StandardCharsets.UTF_8);
	/**
	 * Looks up two files of object 1: a.txt, which is on disk, and gone.txt, which is recorded but
	 * never written to the store.
	 */
	private static final String FILES = "[{\"id\":\"1\",\"format\":\"generic\",\"filename\":\"a.txt\"},{\"id\":\"1\",\"format\":\"generic\",\"filename\":\"gone.txt\"}]";
	/**
	 * Directory of the location mainnear; the store integrity test puts gone.txt here only for the
	 * length of that test.
	 */
	private static Path near;
	/**
	 * JUnit makes a new instance for each test, so each test starts with a new client and its
	 * token is reset to none.
	 */
	private final RestClient rest = new RestClient();
	private static Path settingsFile;
	/**
	 * Index 0 is the directory of the store kept and index 1 that of its location keptnear.
	 */
	private static Path[] kept;

	@BeforeAll
	static void kernel() throws Exception {
		Path main = Files.createTempDirectory("restmain");
		write(main, "1/generic/a.txt", A);
		near = Files.createTempDirectory("restnear");
		kept = new Path[] { Files.createTempDirectory("kept"), Files.createTempDirectory("keptnear") };
		// The replicas sit at s/r.txt and n/r.txt, not at the recorded path 2/generic/r.txt, so
		// the jobs must find them through their replica entries.
		write(kept[0], "s/r.txt", A);
		write(kept[1], "n/r.txt", A);
		String url = FcsTestServer.url();
		// The store STORE, named by the FCSAdminUIPolicy entry, gets a temp directory of its own.
		// The site paris is declared with an empty description so that storeAndLocation can place
		// locations in it. gone.txt is recorded with size 4, which the store integrity test
		// matches.
		String settings = "person.admin.system=TRUE\nenv.SERVICE_URL=" + url + "\npolicy.FCSAdminUIPolicy.store=STORE\nsite.paris.description=\n"
				+ "store.STORE.fcsurl=" + url + "\nstore.STORE.path=" + Files.createTempDirectory("restreports") + "\n"
				+ "store.main.fcsurl=" + url + "\nstore.main.path=" + main + "\nstore.main.locations=mainnear\nlocation.mainnear.path=" + near + "\n"
				+ "bus.1.type=Doc\nbus.1.name=doc\nbus.1.revision=A\nbus.1.vault=v\nbus.1.policy=Doc\n"
				+ "bus.1.file.0=generic|a.txt|main|1/generic/a.txt|" + A.length + "|\nbus.1.file.1=generic|gone.txt|main|1/generic/gone.txt|4|\n"
				+ "store.kept.path=" + kept[0] + "\nstore.kept.locations=keptnear\nlocation.keptnear.path=" + kept[1] + "\n"
				+ "bus.2.type=Doc\nbus.2.name=doc2\nbus.2.revision=A\nbus.2.vault=v\nbus.2.policy=Doc\nbus.2.file.0=generic|r.txt|kept|2/generic/r.txt|" + A.length + "|\n"
				+ "bus.2.replica.0=generic|r.txt|kept|s/r.txt\nbus.2.replica.1=generic|r.txt|keptnear|n/r.txt\n";
		settingsFile = Files.createTempFile("kernel", ".properties");
		Files.writeString(settingsFile, settings);
		System.setProperty("kernel.settings", settingsFile.toString());
	}

	@BeforeEach
	void token() throws Exception {
		// The list call gives this test's new client the CSRF token that the later POST and GET
		// calls send.
		rest.list("sites");
	}

	private static void write(Path dir, String name, byte[] content) throws Exception {
		Files.createDirectories(dir.resolve(name).getParent());
		Files.write(dir.resolve(name), content);
	}

	/**
	 * A new store and its location near in the site paris, with their directories.
	 */
	private Path[] storeAndLocation(String store) throws Exception {
		// The store must be created before the location that names it; the location goes into the
		// site paris from the settings.
		Path[] dirs = { Files.createTempDirectory(store), Files.createTempDirectory(store + "near") };
		rest.call("POST", "stores", "{\"name\":\"" + store + "\",\"description\":\"\",\"url\":\"\",\"path\":\"" + dirs[0] + "\"}");
		rest.call("POST", "locations", "{\"name\":\"" + store + "near\",\"description\":\"\",\"url\":\"\",\"path\":\"" + dirs[1] + "\",\"store\":\"" + store + "\",\"site\":\"paris\"}");
		return dirs;
	}

	private JsonObject status(String operation) throws Exception {
		return json(rest.call("GET", String.format(operation, "status"), null));
	}

	/**
	 * Starts the operation in a later second than that of its saved result, since saved times are
	 * whole seconds; gives the second, in milliseconds, that the run starts in or after.
	 */
	private long start(String operation) throws Exception {
		// Saved start times are whole seconds in milliseconds. For example, with saved at 12000
		// and the clock at 12950, the loop waits, and at 13010 it goes on with 13000.
		long saved = Long.parseLong(status(operation).getJsonObject("previous").getString("start"));
		while (System.currentTimeMillis() / 1000 * 1000 <= saved)
			Thread.sleep(50);
		// Taken before the run request, so the start that the run saves is never earlier than this
		// value.
		long second = System.currentTimeMillis() / 1000 * 1000;
		assertEquals(200, rest.call("GET", String.format(operation, "run"), null).statusCode());
		return second;
	}

	/**
	 * Waits until the result of the run started in the given second or later is saved, and gives it.
	 */
	private JsonObject finished(String operation, long second) throws Exception {
		// Up to 300 polls 100 ms apart, about 30 seconds, before the test fails.
		for (int i = 0; i < 300; i++) {
			JsonObject previous = status(operation).getJsonObject("previous");
			if (Long.parseLong(previous.getString("start")) >= second)
				return previous;
			Thread.sleep(100);
		}
		throw new AssertionError(operation + " did not end");
	}

	private JsonObject run(String operation) throws Exception {
		return finished(operation, start(operation));
	}

	@Test
	void syncCopiesTheStoreToTheLocation() throws Exception {
		Path[] dirs = storeAndLocation("synced");
		write(dirs[0], "a.txt", A);
		write(dirs[0], "sub/b.bin", new byte[5000]);
		JsonObject result = run("locations/syncednear/sync/%s/synced");
		assertEquals("succeeded", result.getString("result"));
		// Both files are copied: 10 plus 5000 gives 5010 bytes.
		assertEquals(Integer.toString(A.length + 5000), result.getString("size"));
		assertEquals("2", result.getString("count"));
		assertArrayEquals(A, Files.readAllBytes(dirs[1].resolve("a.txt")));
		assertArrayEquals(new byte[5000], Files.readAllBytes(dirs[1].resolve("sub/b.bin")));
	}

	@Test
	void abortStopsARunningSync() throws Exception {
		Path[] dirs = storeAndLocation("aborted");
		// Enough files that the sync is still running when the abort arrives.
		for (int i = 0; i < 500; i++)
			write(dirs[0], "f" + i, A);
		String sync = "locations/abortednear/sync/%s/aborted";
		long second = start(sync);
		// Waits until the current run has copied at least one file, so the abort stops a run
		// already in progress.
		while (status(sync).getJsonObject("current").getString("count").equals("0"))
			Thread.sleep(5);
		rest.call("GET", String.format(sync, "abort"), null);
		JsonObject result = finished(sync, second);
		assertEquals("aborted", result.getString("result"));
		// The saved count must equal the files actually present at the location after the abort.
		long copied = dirs[1].toFile().list().length;
		assertTrue(copied < 500);
		assertEquals(Long.toString(copied), result.getString("count"));
	}

	@Test
	void purgeRemovesTheReplicasOfTheStore() throws Exception {
		Path[] dirs = storeAndLocation("purged");
		// a.txt is the same in the store and the location, b.txt differs at the location with one
		// byte, and c.txt is written only at the location below.
		for (Path dir : dirs) {
			write(dir, "a.txt", A);
			write(dir, "b.txt", dir == dirs[0] ? A : new byte[1]);
		}
		write(dirs[1], "c.txt", A);
		JsonObject result = run("locations/purgednear/purge/%s/purged");
		assertEquals(Integer.toString(A.length), result.getString("size"));
		// Only a.txt matches the store's copy, so only it is removed: one file of 10 bytes.
		assertEquals("1", result.getString("count"));
		assertFalse(Files.exists(dirs[1].resolve("a.txt")));
		assertTrue(Files.exists(dirs[1].resolve("b.txt")) && Files.exists(dirs[1].resolve("c.txt")) && Files.exists(dirs[0].resolve("a.txt")));
	}

	@Test
	void purgeAndIntegrityCheckFindTheReplicasUnderTheirNames() throws Exception {
		assertEquals("0", run("stores/kept/integritycheck/%s/kept").getString("count"));
		// Moving the store's replica away makes the check report one missing file; it is moved
		// back before the purge.
		Files.move(kept[0].resolve("s/r.txt"), kept[0].resolve("r.moved"));
		assertEquals("1", run("stores/kept/integritycheck/%s/kept").getString("count"));
		Files.move(kept[0].resolve("r.moved"), kept[0].resolve("s/r.txt"));
		JsonObject purged = run("locations/keptnear/purge/%s/kept");
		assertEquals(Integer.toString(A.length), purged.getString("size"));
		assertEquals("1", purged.getString("count"));
		assertFalse(Files.exists(kept[1].resolve("n/r.txt")));
		assertArrayEquals(A, Files.readAllBytes(kept[0].resolve("s/r.txt")));
		// After the purge the settings file no longer holds a replica entry at keptnear.
		assertFalse(Files.readString(settingsFile).contains("|keptnear|"));
		assertEquals("0", run("stores/kept/integritycheck/%s/kept").getString("count"));
	}

	@Test
	void validateCountsTheBytesTheOtherSideLacks() throws Exception {
		Path[] dirs = storeAndLocation("validated");
		write(dirs[0], "a.txt", A);
		write(dirs[1], "b.txt", new byte[5]);
		// validateTo gives the 10 bytes of a.txt that the location lacks, and validateFrom the 5
		// bytes of b.txt that the store lacks.
		assertEquals(Integer.toString(A.length), rest.call("GET", "locations/validatednear/validateTo/validated", null).body());
		assertEquals("5", rest.call("GET", "locations/validatednear/validateFrom/validated", null).body());
	}

	@Test
	void storeIntegrityCheckReportsTheRecordedFilesItLacks() throws Exception {
		// gone.txt is written at the location mainnear, not at the store, so the store's check
		// still finds the recorded file missing.
		write(near, "1/generic/gone.txt", new byte[4]);
		try {
			JsonObject result = run("stores/main/integritycheck/%s/main");
			assertEquals("1", result.getString("count"));
			assertEquals("true", result.getString("hasreport"));
			// The body is a URL that is then fetched from the test server; its report has one line
			// of path and size.
			String report = rest.call("GET", "stores/main/integritycheck/getreport/main", null).body();
			assertEquals("1/generic/gone.txt 4\n", FcsTestServer.body(FcsTestServer.call("GET", report, Map.of())));
		} finally {
			// Removed again so that the file lookups of other tests still see gone.txt as absent.
			Files.delete(near.resolve("1/generic/gone.txt"));
		}
	}

	@Test
	void fileLocationsAndURLs() throws Exception {
		// a.txt gets status 0 with geo CENTRAL; gone.txt gets status 2, and its entry in the URL
		// list is the same status with no URL.
		assertEquals("[{\"status\":0,\"geo\":\"CENTRAL\"},{\"status\":2}]", rest.call("POST", "fcs/filelocation", FILES).body());
		JsonArray urls = Json.createReader(new StringReader(rest.call("POST", "fcs/fileurls", FILES).body())).readArray();
		assertArrayEquals(A, FcsTestServer.call("GET", urls.getJsonObject(0).getString("fileurl"), Map.of()).getInputStream().readAllBytes());
		assertEquals("{\"status\":2}", urls.getJsonObject(1).toString());
		HttpResponse<String> empty = rest.call("POST", "fcs/filelocation", "[{\"id\":\"\",\"format\":\"generic\",\"filename\":\"a.txt\"}]");
		// An empty id is rejected with 400, and the message starts with the index 0 of the bad
		// entry.
		assertEquals(400, empty.statusCode());
		assertEquals("0 id is empty", empty.body());
	}

	@Test
	void theServerReadsAndKeepsWhatAnotherProcessCommitted() throws Exception {
		String file = "[{\"id\":\"3\",\"format\":\"generic\",\"filename\":\"c.txt\"}]";
		// Object 3 is not in the settings yet, and the lookup gives status 1.
		assertEquals("[{\"status\":1}]", rest.call("POST", "fcs/filelocation", file).body());
		// Appending to the file from the test, rather than through the server, models another
		// process committing object 3.
		Files.writeString(settingsFile, "bus.3.type=Doc\nbus.3.name=doc3\nbus.3.revision=A\nbus.3.vault=v\nbus.3.policy=Doc\n"
				+ "bus.3.file.0=generic|c.txt|main|1/generic/a.txt|" + A.length + "|\n", StandardOpenOption.APPEND);
		assertEquals("[{\"status\":0,\"geo\":\"CENTRAL\"}]", rest.call("POST", "fcs/filelocation", file).body());
		assertEquals(200, rest.call("POST", "sites", "{\"name\":\"lyon\",\"description\":\"\"}").statusCode());
		// Creating a site makes the server write the settings, and the appended entry must still
		// be there afterwards.
		assertTrue(Files.readString(settingsFile).contains("bus.3.file.0="));
	}
}
