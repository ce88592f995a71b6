/*
 * Exercises the file server's checkout, delete and check-in servlets through FcsClient, with
 * tickets built by FcsTestServer. Files checked in come back as CheckinResponse objects whose hash
 * names, sizes and checksums feed the checkout and delete tickets, and stored() finds their bytes
 * on disk by walking the store. The tests cover multipart and zipped checkout, forced delete for
 * plain and file-in-file storage, a replayed ticket and a stored file whose bytes no longer match
 * its checksum.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.FcsTestServer;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.DeleteData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

public class CheckinCheckoutTest {

	/**
	 * The round-trip test checks that responses come back in the LinkedHashMap's order.
	 */
	private static List<CheckinResponse> checkin(Map<String, byte[]> files) throws Exception {
		return FcsTestServer.checkin(files);
	}

	/**
	 * checksum is true where the server is expected to check each file against its recorded
	 * checksum on the way out; the file-in-file read-back sets it false.
	 */
	private static JobTicket checkoutTicket(List<CheckinResponse> files, boolean checksum) throws Exception {
		JobTicket ticket = FcsTestServer.ticket("checkout");
		for (CheckinResponse r : files)
			ticket.addRequest(new CheckoutData(FcsTestServer.LOCATION, FcsTestServer.LOCATION, r.getHashName(), r.getFileName(), "", r.getSizeInLong(), "", r.getChecksum(), checksum, false, new HashMap<String, String>()));
		return ticket;
	}

	/**
	 * Returns the first path ending with the hash name, or null when none does.
	 */
	private static Path stored(CheckinResponse r) throws Exception {
		try (var files = Files.walk(FcsTestServer.store())) {
			return files.filter(p -> p.toString().endsWith(r.getHashName())).findFirst().orElse(null);
		}
	}

	@Test
	public void checkinCheckoutDeleteRoundTrip() throws Exception {
		// Accented letters and a check mark outside Latin-1, so the name's encoding is checked
		// through check-in, both checkouts and the zip entry.
		String name = "résumé ✓.txt";
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put(name, "first file".getBytes(StandardCharsets.UTF_8));
		files.put("b.bin", new byte[70000]);
		// A nonzero last byte makes a truncated or zero-padded copy differ.
		files.get("b.bin")[69999] = 7;
		List<CheckinResponse> responses = checkin(files);
		assertEquals(2, responses.size());
		assertEquals(name, responses.get(0).getFileName());
		assertEquals("b.bin", responses.get(1).getFileName());
		assertEquals(70000, responses.get(1).getSizeInLong());
		assertArrayEquals(files.get(name), Files.readAllBytes(stored(responses.get(0))));

		FcsTestServer.Sink multipart = new FcsTestServer.Sink();
		JobTicket out = checkoutTicket(responses, true);
		FcsClient.checkout(out.getExportStr(), out.getActionURL(), "", null, multipart, null);
		assertArrayEquals(files.get(name), multipart.received.get(name).toByteArray());
		assertArrayEquals(files.get("b.bin"), multipart.received.get("b.bin").toByteArray());

		FcsTestServer.Sink zipped = new FcsTestServer.Sink();
		out = checkoutTicket(responses, true);
		// With zipStream true the sink gets a single stream: a zip with one entry per file, in
		// ticket order.
		FcsClient.checkout(out.getExportStr(), out.getActionURL(), "", Map.of("zipStream", "true"), zipped, null);
		assertEquals(1, zipped.received.size());
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zipped.received.values().iterator().next().toByteArray()))) {
			ZipEntry e = zin.getNextEntry();
			assertEquals(name, e.getName());
			assertArrayEquals(files.get(name), zin.readAllBytes());
			assertEquals("b.bin", zin.getNextEntry().getName());
			assertArrayEquals(files.get("b.bin"), zin.readAllBytes());
		}

		Path a = stored(responses.get(0));
		// Only the first file's hash name goes into the delete ticket.
		JobTicket delete = FcsTestServer.ticket("delete");
		DeleteData d = new DeleteData(FcsTestServer.LOCATION, FcsTestServer.LOCATION, responses.get(0).getHashName());
		d.setForce();
		delete.addRequest(d);
		FcsClient.sendTicket("delete", delete.getExportStr(), delete.getActionURL(), "", null, null);
		// A forced delete runs on the delete pool, right after the answer.
		for (int i = 0; i < 50 && Files.exists(a); i++)
			Thread.sleep(100);
		assertFalse(Files.exists(a));
	}

	@Test
	public void fileInFileEntryIsDeleted() throws Exception {
		Location fif = FcsTestServer.location();
		// Location copy with file-in-file on, so entries are packed into one container file.
		fif.setFileInFile(true);
		JobTicket in = FcsTestServer.ticket("checkin", FcsTestServer.url(), fif);
		Map<String, byte[]> files = FcsTestServer.contents("e.txt", "first entry", "f.txt", "second entry");
		for (int i = 0; i < files.size(); i++)
			in.addRequest(new CheckinData(FcsTestServer.LOCATION, FcsTestServer.LOCATION, true, ""));
		String receipt = FcsClient.checkin(in.getExportStr(), in.getActionURL(), "", null, FcsTestServer.files(files), null, null, true, null, false);
		List<CheckinResponse> responses = new JobReceipt<CheckinResponse>(receipt, CheckinResponse::new).getResponses();
		// The part of the hash name after ':' is the container's path in the store; its size is
		// taken before the delete.
		File container = FcsTestServer.store().resolve(responses.get(1).getHashName().split(":")[1]).toFile();
		long size = container.length();

		JobTicket delete = FcsTestServer.ticket("delete", FcsTestServer.url(), fif);
		DeleteData d = new DeleteData(FcsTestServer.LOCATION, FcsTestServer.LOCATION, responses.get(1).getHashName());
		d.setForce();
		delete.addRequest(d);
		FcsClient.sendTicket("delete", delete.getExportStr(), delete.getActionURL(), "", null, null);
		// Polls until the container's length changes, at most about 5 seconds.
		for (int i = 0; i < 50 && container.length() == size; i++)
			Thread.sleep(100);
		// The last entry is cut off the container; the first one, with its 24-byte header, stays.
		assertEquals(24 + "first entry".length(), container.length());
		FcsTestServer.Sink sink = new FcsTestServer.Sink();
		// Checksum checking off for this read of the remaining entry.
		JobTicket out = checkoutTicket(responses.subList(0, 1), false);
		FcsClient.checkout(out.getExportStr(), out.getActionURL(), "", null, sink, null);
		assertEquals("first entry", sink.received.get("e.txt").toString(StandardCharsets.UTF_8));
	}

	@Test
	public void replayedTicketIsRefused() throws Exception {
		List<CheckinResponse> responses = checkin(Map.of("c.txt", "replay".getBytes(StandardCharsets.UTF_8)));
		JobTicket out = checkoutTicket(responses, false);
		String ticket = out.getExportStr();
		// The first use succeeds; the same export string sent again fails with HTTP 410.
		FcsClient.checkout(ticket, out.getActionURL(), "", null, new FcsTestServer.Sink(), null);
		FcsException e = assertThrows(FcsException.class, () -> FcsClient.checkout(ticket, out.getActionURL(), "", null, new FcsTestServer.Sink(), null));
		assertEquals(410, e.getHttpCode());
	}

	@Test
	public void storedFileWithOtherChecksumIsRefused() throws Exception {
		List<CheckinResponse> responses = checkin(Map.of("d.txt", "original".getBytes(StandardCharsets.UTF_8)));
		// The stored bytes are overwritten while the ticket still carries the checksum of
		// original.
		Files.write(stored(responses.get(0)), "tampered".getBytes(StandardCharsets.UTF_8));
		JobTicket out = checkoutTicket(responses, true);
		FcsException e = assertThrows(FcsException.class, () -> FcsClient.checkout(out.getExportStr(), out.getActionURL(), "", null, new FcsTestServer.Sink(), null));
		assertTrue(e.getMessage().contains("Checksum error on d.txt"), e.getMessage());
	}
}
