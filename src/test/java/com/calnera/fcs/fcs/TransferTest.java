/*
 * Tests file transfers on the test servers: checkout and checkin in one call, with several files
 * zipped or one file renamed; joining byte ranges of stored files; multi-copy from the local store
 * and from a second server by checkout, by media URL and by push; reference links to outside
 * files; and large-file checkin and checkout through staging directories. Most tests check files
 * in, build tickets whose checkout data comes from out, send them, and read the result back from
 * the store root by hash name.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.FcsTestServer;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FileCopyData;
import com.calnera.fcs.common.FileURLData;
import com.calnera.fcs.common.FileURLDurationPolicy;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.RefFileData;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

public class TransferTest {
	private static final String L = FcsTestServer.LOCATION;

	/**
	 * Stored files are expected directly under the root, at their hash name.
	 */
	private static Path stored(Path root, String hash) {
		return root.resolve(hash);
	}

	/**
	 * Copies the hash, name, size and checksum of a checkin response; path is the folder the file
	 * takes inside a zip, and start and end, when not null, pick an inclusive byte range.
	 */
	private static CheckoutData out(CheckinResponse r, String path, Long start, Long end) {
		return new CheckoutData(L, L, r.getHashName(), r.getFileName(), path, r.getSizeInLong(), "", r.getChecksum(), true, false, new HashMap<String, String>(), "", start, end);
	}

	/**
	 * Parses receipt text into the checkin responses it carries.
	 */
	private static List<CheckinResponse> receipt(String text) throws Exception {
		return new JobReceipt<CheckinResponse>(text, CheckinResponse::new).getResponses();
	}

	@Test
	public void checkoutAndCheckinZipsSeveralFiles() throws Exception {
		List<CheckinResponse> src = FcsTestServer.checkin(FcsTestServer.contents("a.txt", "alpha", "b.txt", "beta"));
		JobTicket checkout = FcsTestServer.ticket("checkout");
		// Two checkout requests make the result a zip: the first file goes under my docs/deep and
		// the second at the zip root.
		checkout.addRequest(out(src.get(0), "my docs/deep", null, null));
		checkout.addRequest(out(src.get(1), "", null, null));
		JobTicket checkin = FcsTestServer.ticket("checkin");
		// The checkin side stores whatever the checkout side produces as one new file.
		checkin.addRequest(new CheckinData(L, L, true, ""));
		CheckinResponse zip = receipt(FcsTestServer.post("checkoutAndCheckin",
				Map.of("__fcs__checkoutTicket", checkout.getExportStr(), "__fcs__checkinTicket", checkin.getExportStr()))).get(0);
		byte[] stored = Files.readAllBytes(stored(FcsTestServer.store(), zip.getHashName()));
		// The reported size is the size of the stored zip, not the sum of the inputs.
		assertEquals(stored.length, zip.getSizeInLong());
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(stored))) {
			assertEquals("my docs/deep/a.txt", z.getNextEntry().getName());
			assertEquals("alpha", new String(z.readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("b.txt", z.getNextEntry().getName());
		}

		checkout = FcsTestServer.ticket("checkout");
		// One file with an output file name gives that file stored as copy.txt, not a zip.
		checkout.setOutputFileName("copy.txt");
		checkout.addRequest(out(src.get(1), "", null, null));
		checkin = FcsTestServer.ticket("checkin");
		checkin.addRequest(new CheckinData(L, L, true, ""));
		CheckinResponse copy = receipt(FcsTestServer.post("checkoutAndCheckin",
				Map.of("__fcs__checkoutTicket", checkout.getExportStr(), "__fcs__checkinTicket", checkin.getExportStr()))).get(0);
		assertEquals("copy.txt", copy.getFileName());
		assertEquals("beta", Files.readString(stored(FcsTestServer.store(), copy.getHashName())));
	}

	@Test
	public void mergerangeJoinsRangesAndDeletesSources() throws Exception {
		// p2 has two filler bytes in front, so the range 2 to 7 picks out second.
		List<CheckinResponse> parts = FcsTestServer.checkin(FcsTestServer.contents("p1", "first-", "p2", "xxsecond"));
		JobTicket merge = FcsTestServer.ticket("mergerange");
		// The checkin request comes first; the checkout requests follow in the order their bytes
		// are joined.
		merge.addRequest(new CheckinData(L, L, true, ""));
		merge.addRequest(out(parts.get(0), "", null, null));
		// Ends are inclusive: bytes 2 through 7 of xxsecond are the six bytes second, so the
		// result is 6 + 6 = 12 bytes.
		merge.addRequest(out(parts.get(1), "", 2L, 7L));
		CheckinResponse merged = receipt(FcsClient.sendTicket("mergerange", merge.getExportStr(), merge.getActionURL(), "", null, null)).get(0);
		assertEquals("first-second", Files.readString(stored(FcsTestServer.store(), merged.getHashName())));
		assertEquals(12, merged.getSizeInLong());
		// The first source is gone after the merge.
		assertFalse(Files.exists(stored(FcsTestServer.store(), parts.get(0).getHashName())));

		List<CheckinResponse> small = FcsTestServer.checkin(FcsTestServer.contents("s", "tiny"));
		JobTicket past = FcsTestServer.ticket("mergerange");
		past.addRequest(new CheckinData(L, L, true, ""));
		// A range that starts past the end of the 4-byte file must fail.
		past.addRequest(out(small.get(0), "", 100L, 200L));
		assertThrows(FcsException.class, () -> FcsClient.sendTicket("mergerange", past.getExportStr(), past.getActionURL(), "", null, null));
	}

	@Test
	public void multiCopyLocalAndRemote() throws Exception {
		// A second server acts as the remote side; its base URL is used below.
		String other = FcsTestServer.start();
		byte[] big = new byte[100000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) i;
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put("big.bin", big);
		CheckinResponse src = FcsTestServer.checkin(files).get(0);
		// Copies go to a copies folder under the store root, which each ticket gets as a separate
		// dest location.
		Path destRoot = Files.createDirectories(FcsTestServer.store().resolve("copies"));
		Location dest = new Location("dest", "dest", destRoot.toString(), "file", FcsTestServer.url(), "", "");

		HashMap<String, String> local = new HashMap<String, String>();
		// An embedded map that holds only a url to this same server is the local case.
		local.put("url", FcsTestServer.url() + "/servlet/fcs");
		assertArrayEquals(big, Files.readAllBytes(destRoot.resolve(copy(dest, src, local).getHashName())));

		// The checkout ticket is built for the other server with the test location.
		JobTicket remoteCheckout = FcsTestServer.ticket("checkout", other, FcsTestServer.location());
		remoteCheckout.addRequest(out(src, "", null, null));
		HashMap<String, String> remote = new HashMap<String, String>();
		remote.put("url", other + "/servlet/fcs/checkout");
		// The other server's checkout ticket goes in the map under the resolved jobTicket
		// parameter name.
		remote.put(FcsClient.resolveFcsParam("jobTicket"), remoteCheckout.getExportStr());
		assertArrayEquals(big, Files.readAllBytes(destRoot.resolve(copy(dest, src, remote).getHashName())));

		FileURLData media = new FileURLData("big.bin", src.getHashName(), FcsTestServer.location(), big.length, other, false, new FileURLDurationPolicy(60000),
				other + "/servlet/fcs", other, "localtest", "localtest", "", new HashMap<String, String>(), "");
		media.setVersion(FcsVersion.getCurrentVersion());
		// The same copy with an FdlUrl media URL from the other server added to the map must yield
		// the same bytes.
		remote.put("FdlUrl", media.getExportString());
		assertArrayEquals(big, Files.readAllBytes(destRoot.resolve(copy(dest, src, remote).getHashName())));

		JobTicket remoteCheckin = FcsTestServer.ticket("checkin", other, dest);
		remoteCheckin.addRequest(new CheckinData("dest", "dest", true, ""));
		HashMap<String, String> push = new HashMap<String, String>();
		push.put("url", other + "/servlet/fcs/checkin");
		push.put(FcsClient.resolveFcsParam("jobTicket"), remoteCheckin.getExportStr());
		// pushingMode true with a checkin ticket for the other server into dest is the push case;
		// the result must still land in destRoot.
		push.put("pushingMode", "true");
		assertArrayEquals(big, Files.readAllBytes(destRoot.resolve(copy(dest, src, push).getHashName())));
	}

	/**
	 * Sends a multiCopy ticket that copies src into dest, with the given map set as the copy
	 * data's embedded ticket, and returns the first checkin response of the receipt.
	 */
	private static CheckinResponse copy(Location dest, CheckinResponse src, HashMap<String, String> embedded) throws Exception {
		JobTicket ticket = FcsTestServer.ticket("multiCopy");
		ticket.addLocation(dest);
		// File count and total bytes describe the one file being copied.
		ticket.setFileCount(1);
		ticket.setTotalTransferBytes(src.getSizeInLong());
		FileCopyData data = new FileCopyData(L, "copy", "dest", "dest");
		data.addToFilesMap(src.getFileName(), src.getHashName(), src.getSizeInLong(), src.getChecksum(), true, false, Map.of("boid", "1.2.3", "format", "generic"));
		data.setEmbededTicket(embedded);
		ticket.addRequest(data);
		return receipt(FcsClient.sendTicket("multiCopy", ticket.getExportStr(), ticket.getActionURL(), "", null, null)).get(0);
	}

	@Test
	public void refFileLinksAnOutsideFile() throws Exception {
		Path outside = Files.createTempFile("outside", ".txt");
		Files.writeString(outside, "referenced");
		JobTicket ticket = FcsTestServer.ticket("refFile");
		// The referenced file lies outside the store; the stored entry must be a symbolic link
		// that reads the outside content.
		ticket.addRequest(new RefFileData(L, L, outside.toString(), "c1", "ref.txt", "generic"));
		CheckinResponse ref = receipt(FcsClient.sendTicket("refFile", ticket.getExportStr(), ticket.getActionURL(), "", null, null)).get(0);
		Path stored = stored(FcsTestServer.store(), ref.getHashName());
		assertTrue(Files.isSymbolicLink(stored));
		assertEquals("referenced", Files.readString(stored));

		JobTicket missing = FcsTestServer.ticket("refFile");
		// A reference to a path that does not exist must fail.
		missing.addRequest(new RefFileData(L, L, outside + ".absent", "c1", "ref.txt", "generic"));
		assertThrows(FcsException.class, () -> FcsClient.sendTicket("refFile", missing.getExportStr(), missing.getActionURL(), "", null, null));
	}

	@Test
	public void largeFilesThroughAStagingDirectory() throws Exception {
		Path stage = Files.createTempDirectory("stage");
		Files.writeString(stage.resolve("big.bin"), "large content");
		Map<String, String> form = new HashMap<String, String>();
		// The __lffcs__ fields describe one staged file, index 0, in the stage directory, checked
		// in with type link.
		form.put("__lffcs__step", "checkin");
		form.put("__lffcs__ciType", "link");
		form.put("__lffcs__stageBaseDir", stage.toString());
		form.put("__lffcs__stageFileNumber", "1");
		form.put("__lffcs__stageDir_0", stage.toString());
		form.put("__lffcs__stageFilename_0", "big.bin");
		form.put("__lffcs__stageOriginalFilename_0", "orig.bin");
		form.put("__lffcs__stageFileFormat_0", "generic");
		// The logical name, not the staged or original name, becomes the checked-in file name.
		form.put("__lffcs__logicalFilename_0", "logical.bin");
		JobTicket checkin = FcsTestServer.ticket("checkinLF");
		checkin.addRequest(new CheckinData(L, L, true, ""));
		form.put("__fcs__jobTicket", checkin.getExportStr());
		CheckinResponse in = receipt(FcsTestServer.post("checkinLF", form)).get(0);
		assertEquals("logical.bin", in.getFileName());
		Path stored = stored(FcsTestServer.store(), in.getHashName());
		// Equal unix:ino values show the stored path and the staged file resolve to the same file,
		// so nothing was copied; the unix view needs a Unix-like file system.
		assertEquals(Files.getAttribute(stage.resolve("big.bin"), "unix:ino"), Files.getAttribute(stored, "unix:ino"));

		Path back = Files.createTempDirectory("stageback");
		// The map is cleared and refilled for the checkout step, which copies the file into the
		// stage directory as out.bin.
		form.clear();
		form.put("__lffcs__step", "checkout");
		form.put("__lffcs__coType", "copy");
		form.put("__lffcs__stageBaseDir", back.toString());
		form.put("__lffcs__stageFileNumber", "1");
		form.put("__lffcs__stageDir_0", back.toString());
		form.put("__lffcs__stageFilename_0", "out.bin");
		JobTicket checkout = FcsTestServer.ticket("checkoutLF");
		checkout.setFileCount(1);
		checkout.addRequest(out(in, "", null, null));
		form.put("__fcs__jobTicket", checkout.getExportStr());
		String answer = FcsTestServer.post("checkoutLF", form);
		// The answer names the file by its logical name under filename_0.
		assertTrue(answer.contains("filename_0=\"logical.bin\""), answer);
		assertEquals("large content", Files.readString(back.resolve("out.bin")));

		// A fresh ticket is built because a sent ticket is refused if it is used again, as the
		// validations test in StorageTest shows.
		JobTicket again = FcsTestServer.ticket("checkoutLF");
		again.addRequest(out(in, "", null, null));
		form.put("__lffcs__stageBaseDir", back.resolve("absent").toString());
		form.put("__fcs__jobTicket", again.getExportStr());
		// A stage base directory that does not exist makes the server answer CO_KO.
		assertEquals("CO_KO", FcsTestServer.post("checkoutLF", form));
	}
}
