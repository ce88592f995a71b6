/*
 * Writes a kernel settings file once, pointing the stores and locations at the shared test server
 * and at files under a temp root, then checks the lookups of FcsMcsServices and a copy ticket
 * built by CopyStart and sent through FcsClient. The settings path reaches the kernel only through
 * the kernel.settings system property, so kernel must run before any Context connects. The tests
 * share the temp root, and the replica files at near are written by the tests themselves, not by
 * the setup.
 */
package com.calnera.fcs.mcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.FcsTestServer;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.JobReceipt;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web tier's calls against the kernel stand-in and the test server: the store main with its
 * location near in the site of admin, the store archive without properties, and objects 1 and 2
 * with a file each in main, object 3 with a file in main and its replica in near, object 4 with two
 * files in main.
 */
public class McsServicesTest {
	/**
	 * Its 5000 bytes match the size recorded for plan.bin and p.bin; kernel sets one byte so that
	 * the copied content is not all zero.
	 */
	private static final byte[] PLAN = new byte[5000];
	private static final byte[] NOTES = "notes".getBytes(StandardCharsets.UTF_8);
	/**
	 * Set once in kernel and read by every test to build expected absolute paths.
	 */
	private static Path root;

	@BeforeAll
	public static void kernel() throws Exception {
		root = Files.createTempDirectory("mcs");
		PLAN[7] = 7;
		Files.createDirectories(root.resolve("main/ab/cd"));
		Files.write(root.resolve("main/ab/cd/plan"), PLAN);
		Files.write(root.resolve("main/ab/cd/notes"), NOTES);
		String url = FcsTestServer.url();
		// Each file entry lists format, file name, store, path under the store and size, with size
		// 5 matching NOTES. The replica entry of object 3 puts c.txt at ef/gh/copy in near. The
		// Windows directory is written with two backslashes in the file so that it reads back as
		// D:\lf, which lfRootDirectories expects. Bob's site is left empty.
		String settings = "person.admin.site=paris\nperson.bob.site=\nsite.paris.locations=near\nfcssetting.bucketsync=on\nfcssetting.syncmaxsize=100\n"
				+ "store.main.fcsurl=" + url + "\nstore.main.path=" + root.resolve("main") + "\nstore.main.prefix=/srv/main\nstore.main.locations=near\n"
				+ "store.main.property.unixLFRootWorkingDir=/lf/work\nstore.main.property.windowsLFRootStagingDir=D:\\\\lf\n"
				+ "location.near.fcsurl=" + url + "\nlocation.near.path=" + root.resolve("near") + "\nlocation.near.prefix=/srv/near\n"
				+ "location.near.property.unixLFRootWorkingDir=/lf/near\nstore.archive.fcsurl=" + url + "\nstore.archive.path=" + root.resolve("archive") + "\n"
				+ "bus.1.type=Doc\nbus.1.name=d\nbus.1.revision=A\nbus.1.vault=v\nbus.1.policy=Doc\nbus.1.file.0=generic|plan.bin|main|ab/cd/plan|5000|\n"
				+ "bus.2.type=Doc\nbus.2.name=e\nbus.2.revision=A\nbus.2.vault=v\nbus.2.policy=Doc\nbus.2.file.0=generic|n#1.txt|main|ab/cd/notes|5|\n"
				+ "bus.3.type=Doc\nbus.3.name=f\nbus.3.revision=A\nbus.3.vault=v\nbus.3.policy=Doc\nbus.3.file.0=generic|c.txt|main|ab/cd/notes|5|\nbus.3.replica.0=generic|c.txt|near|ef/gh/copy\n"
				+ "bus.4.type=Doc\nbus.4.name=g\nbus.4.revision=A\nbus.4.vault=v\nbus.4.policy=Doc\nbus.4.file.0=generic|p.bin|main|ab/cd/plan|5000|\nbus.4.file.1=generic|q.txt|main|ab/cd/notes|5|\n";
		Path file = Files.createTempFile("kernel", ".properties");
		Files.writeString(file, settings);
		// Must be set before context() connects, since the kernel reads its settings from this
		// path.
		System.setProperty("kernel.settings", file.toString());
	}

	/**
	 * Gives a freshly connected Context for the named person on each call.
	 */
	private static Context context(String user) throws Exception {
		Context context = new Context();
		context.setUser(user);
		context.connect();
		return context;
	}

	/**
	 * Returns a new mutable list each call, holding the files of objects 1 and 2 in that order, so
	 * tests can add entries and set overrides without affecting one another.
	 */
	private static ArrayList<BusinessObjectProxy> bops() {
		return new ArrayList<BusinessObjectProxy>(List.of(new BusinessObjectProxy("1", "generic", "plan.bin"), new BusinessObjectProxy("2", "generic", "n#1.txt")));
	}

	@Test
	public void preferedLocation() throws Exception {
		// Admin's site paris has the location near, which main also lists, so near comes back;
		// bob's site is empty and he gets the store main itself.
		assertEquals("near", FcsMcsServices.getPreferedLocation(context("admin"), "main", null));
		assertEquals("main", FcsMcsServices.getPreferedLocation(context("bob"), "main", null));
	}

	@Test
	public void capturedFilePath() throws Exception {
		BusinessObjectProxy notes = bops().get(1);
		assertEquals(root.resolve("main/ab/cd/notes").toString(), FcsMcsServices.getCapturedFilePath(context("admin"), "main", "main", notes));
		// Object 2 records no replica at near, so the lookup gives an empty string rather than a
		// path.
		assertEquals("", FcsMcsServices.getCapturedFilePath(context("admin"), "main", "near", notes));
		Files.createDirectories(root.resolve("near/ef/gh"));
		Files.write(root.resolve("near/ef/gh/copy"), NOTES);
		// Object 3's replica entry names ef/gh/copy, and the file is written there just before the
		// lookup.
		assertEquals(root.resolve("near/ef/gh/copy").toString(), FcsMcsServices.getCapturedFilePath(context("admin"), "main", "near", new BusinessObjectProxy("3", "generic", "c.txt")));
	}

	@Test
	public void prefixFromCapturedFilePath() throws Exception {
		assertEquals("/r/p", FcsMcsServices.getPrefixFromCapturedFilePath("/r/p/ab/cd/f.dat"));
		// The tenant_x segment is dropped as well, so both paths give the same prefix.
		assertEquals("/r/p", FcsMcsServices.getPrefixFromCapturedFilePath("/r/p/tenant_x/ab/cd/f.dat"));
		assertEquals("", FcsMcsServices.getPrefixFromCapturedFilePath(""));
	}

	@Test
	public void lfRootDirectories() throws Exception {
		// The five fields are joined by bars. For admin the values come from location near:
		// /lf/near first and the prefix /srv/near last. For bob, through the overload with false,
		// they come from the store main, with D:\lf in the fourth field and an empty fifth. The
		// store archive has no properties, so all five fields are empty.
		assertEquals("/lf/near||||/srv/near", FcsMcsServices.getLFRootDirectories(context("admin"), "main").toString());
		assertEquals("/lf/work|||D:\\lf|", FcsMcsServices.getLFRootDirectories(context("bob"), "main", false).toString());
		assertEquals("||||", FcsMcsServices.getLFRootDirectories(context("admin"), "archive").toString());
	}

	@Test
	public void lfRootDirectoriesOfFiles() throws Exception {
		// For bob each file in main gets the store's directories, with the store's disk path as
		// the last field.
		String main = "/lf/work|||D:\\lf|" + root.resolve("main");
		assertEquals(List.of(main, main), FcsMcsServices.getLFRootDirectories(context("bob"), "main", bops()).stream().map(Object::toString).toList());
		Files.createDirectories(root.resolve("near/ab/cd"));
		// Only plan is copied to near, so of the four files only those stored at ab/cd/plan exist
		// there.
		Files.write(root.resolve("near/ab/cd/plan"), PLAN);
		ArrayList<BusinessObjectProxy> atNear = bops();
		atNear.addAll(List.of(new BusinessObjectProxy("4", "generic", "p.bin"), new BusinessObjectProxy("4", "generic", "q.txt")));
		atNear.forEach(bop -> bop.setLocationOverride("near"));
		assertEquals(List.of("/lf/near||||/srv/near", "/lf/near||||", "/lf/near||||/srv/near", "/lf/near||||"), FcsMcsServices.getLFRootDirectories(context("admin"), "main", atNear).stream().map(Object::toString).toList());
	}

	@Test
	public void copyStart() throws Exception {
		// Each row gives the destination, the flag passed to doIt and the location the responses
		// must report.
		for (String[] destination : new String[][] { { "near", "false", "near" }, { "archive", "true", "archive" } }) {
			TicketWrapper ticket = CopyStart.doIt(context("admin"), null, "main", destination[0], Boolean.parseBoolean(destination[1]), null, bops());
			// The ticket's export string goes to its own action URL as a multiCopy job, and the
			// receipt text is parsed into one CheckinResponse per copied file.
			String receipt = FcsClient.sendTicket("multiCopy", ticket.getExportString(), ticket.getActionURL(), null, null, null);
			Map<String, byte[]> copied = new HashMap<String, byte[]>();
			for (CheckinResponse copy : new JobReceipt<CheckinResponse>(receipt, CheckinResponse::new).getResponses()) {
				assertEquals(destination[2], copy.getLocation());
				// Each copy is read back by its hash name under the destination's directory and
				// keyed by its file name, so both files can be compared below.
				copied.put(copy.getFileName(), Files.readAllBytes(root.resolve(destination[2]).resolve(copy.getHashName())));
			}
			assertArrayEquals(PLAN, copied.get("plan.bin"));
			assertArrayEquals(NOTES, copied.get("n#1.txt"));
		}
		// An unknown destination store fails inside doIt with a MatrixException, before any ticket
		// is sent.
		MatrixException unknown = assertThrows(MatrixException.class, () -> CopyStart.doIt(context("admin"), null, "main", "nowhere", true, null, bops()));
		assertTrue(unknown.getMessage().contains("store 'nowhere' does not exist"));
	}
}
