/*
 * Tests storage maintenance tickets: rechecksum, fileping, paged liststorage, atime checks, file
 * comparison, copying, deleting and moving tenant trees, file system and transfer validation,
 * refusal of a reused or unreadable ticket, and disk space. Most tests build a ticket with the
 * helpers below, send it with FcsClient and parse the receipt into a list of typed responses, so a
 * failed action shows up as an FcsException from send.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.FcsTestServer;
import com.calnera.fcs.common.AtimeCheckData;
import com.calnera.fcs.common.AtimeCheckResponse;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CompareFileData;
import com.calnera.fcs.common.CompareFileResponse;
import com.calnera.fcs.common.CopyTenantFilesData;
import com.calnera.fcs.common.CopyTenantFilesResponse;
import com.calnera.fcs.common.DeleteTenantFilesData;
import com.calnera.fcs.common.DeleteTenantFilesResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FilePingData;
import com.calnera.fcs.common.FilePingResponse;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.ListStorageData;
import com.calnera.fcs.common.LsStorageResponse;
import com.calnera.fcs.common.MoveTenantData;
import com.calnera.fcs.common.RechecksumData;
import com.calnera.fcs.common.RechecksumResponse;
import com.calnera.fcs.common.RequestData;
import com.calnera.fcs.common.RequestResponse;
import com.calnera.fcs.common.ValidateFsData;
import com.calnera.fcs.common.ValidateResponse;
import com.calnera.fcs.common.ValidateTransferData;
import com.calnera.fcs.common.ValidateTransfertTargetData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

public class StorageTest {
	/**
	 * Passed as both of the first two arguments of most request data built here.
	 */
	private static final String L = FcsTestServer.LOCATION;

	/**
	 * Adds the requests in the given order, and the responses are read back by that order.
	 */
	private static JobTicket ticket(String action, RequestData... requests) throws Exception {
		JobTicket ticket = FcsTestServer.ticket(action);
		for (RequestData r : requests)
			ticket.addRequest(r);
		return ticket;
	}

	/**
	 * The constructor reference must build the response type that the action returns, since every
	 * response in the receipt is parsed with it.
	 */
	private static <T extends RequestResponse> List<T> send(String action, Supplier<T> type, RequestData... requests) throws Exception {
		JobTicket ticket = ticket(action, requests);
		return new JobReceipt<T>(FcsClient.sendTicket(action, ticket.getExportStr(), ticket.getActionURL(), "", null, null), type).getResponses();
	}

	@Test
	public void rechecksumAndFileping() throws Exception {
		CheckinResponse f = FcsTestServer.checkin(FcsTestServer.contents("r.txt", "rechecksum me")).get(0);
		RechecksumResponse r = send("rechecksum", RechecksumResponse::new, new RechecksumData(L, L, f.getHashName())).get(0);
		// Recomputing the stored file's checksum must give the checksum that the checkin reported.
		assertEquals(f.getChecksum(), r.getChecksum());

		// One ticket with two requests, an existing file and a path that is not stored; responses
		// come back in that order.
		List<FilePingResponse> ping = send("fileping", FilePingResponse::new, new FilePingData(L, L, f.getHashName()), new FilePingData(L, L, "no/such/file"));
		assertTrue(ping.get(0).getExisten());
		// 13 is the byte length of rechecksum me.
		assertEquals(13, ping.get(0).getSize());
		assertFalse(ping.get(1).getExisten());
	}

	@Test
	public void liststoragePagesOldEntries() throws Exception {
		// A new directory under the store root holds three files, a, b and c, which are listed
		// under the directory's name as prefix.
		Path dir = Files.createTempDirectory(FcsTestServer.store(), "ls");
		for (String n : new String[] { "a", "b", "c" })
			Files.writeString(dir.resolve(n), n);
		String prefix = dir.getFileName().toString();
		// A page size of 2 returns a and b and names c as the entry to resume from.
		LsStorageResponse page = send("liststorage", LsStorageResponse::new, new ListStorageData(L, L, prefix, FcsTestServer.store().toString(), "", 2, 0)).get(0);
		assertEquals(2, page.getEntries().size());
		assertEquals(prefix + "/a", page.getEntries().get(0).getEntry());
		assertEquals(prefix + "/c", page.getNextEntry());
		// Resuming from c returns c alone, and an empty next entry marks the end.
		page = send("liststorage", LsStorageResponse::new, new ListStorageData(L, L, prefix, FcsTestServer.store().toString(), page.getNextEntry(), 2, 0)).get(0);
		assertEquals(prefix + "/c", page.getEntries().get(0).getEntry());
		assertEquals("", page.getNextEntry());
		// With 3600000 instead of 0 as the last argument, the files just written are left out, so
		// nothing is listed.
		page = send("liststorage", LsStorageResponse::new, new ListStorageData(L, L, prefix, FcsTestServer.store().toString(), "", 2, 3600000)).get(0);
		assertEquals(0, page.getEntries().size());
	}

	@Test
	public void atimeCheckAndCompareFile() throws Exception {
		List<CheckinResponse> f = FcsTestServer.checkin(FcsTestServer.contents("x.txt", "same", "y.txt", "other", "z.txt", "same"));
		AtimeCheckResponse atime = send("atimeCheck", AtimeCheckResponse::new,
				new AtimeCheckData(L, L, List.of(f.get(0).getHashName(), "no/such/file"), 3600000)).get(0);
		// One value per hash joined by |: -1 for the file just checked in and 1 for the path that
		// is not stored.
		assertEquals("-1|1", atime.getResult());

		// x and z share the content same and y differs; equal content gets the same bucket number,
		// so the expected buckets are 0, 1, 0.
		List<CompareFileResponse> groups = send("compareFile", CompareFileResponse::new, new CompareFileData(L, L, f.get(0).getHashName()),
				new CompareFileData(L, L, f.get(1).getHashName()), new CompareFileData(L, L, f.get(2).getHashName()));
		assertEquals(List.of(0, 1, 0), List.of(groups.get(0).getBucket(), groups.get(1).getBucket(), groups.get(2).getBucket()));
	}

	@Test
	public void tenantTrees() throws Exception {
		Path base = Files.createTempDirectory("tenants");
		// Tenant trees live at base/p1/<tenant>; copying t1 must recreate its whole subtree under
		// the target tenant.
		Files.createDirectories(base.resolve("p1/t1/sub"));
		Files.writeString(base.resolve("p1/t1/sub/f.txt"), "tenant file");
		assertEquals("t2", send("copytenantfile", CopyTenantFilesResponse::new, new CopyTenantFilesData(L, L, "p1", base.toString(), "t1", "t2")).get(0).getToTenantUid());
		assertEquals("tenant file", Files.readString(base.resolve("p1/t2/sub/f.txt")));
		// Copying again to t10, whose name begins with t1, must still produce a separate full
		// copy.
		assertEquals("t10", send("copytenantfile", CopyTenantFilesResponse::new, new CopyTenantFilesData(L, L, "p1", base.toString(), "t1", "t10")).get(0).getToTenantUid());
		assertEquals("tenant file", Files.readString(base.resolve("p1/t10/sub/f.txt")));

		assertEquals("t1", send("deletetenantfile", DeleteTenantFilesResponse::new, new DeleteTenantFilesData(L, L, "p1", base.toString(), "t1")).get(0).getTenantUid());
		assertFalse(Files.exists(base.resolve("p1/t1")));
		assertTrue(Files.exists(base.resolve("p1/t2/sub/f.txt")));
		// A tenant id that climbs out of the tree with .. must be refused with FcsException.
		assertThrows(FcsException.class, () -> send("deletetenantfile", DeleteTenantFilesResponse::new, new DeleteTenantFilesData(L, L, "p1", base.toString(), "../p1")));

		// The destination location is pods/podB/store and the source is pods/podA/store/t2; the
		// move must place t2's files under t3 in podB's store and remove the source.
		Path dst = Files.createTempDirectory("pods").resolve("podB/store");
		Files.createDirectories(dst);
		Path src = dst.getParent().resolveSibling("podA/store/t2");
		Files.createDirectories(src);
		Files.writeString(src.resolve("g.txt"), "moved");
		JobTicket move = FcsTestServer.ticket("move_tenant");
		move.addLocation(new Location("pods", "pods", dst.toString(), "file", FcsTestServer.url(), "", ""));
		move.addRequest(new MoveTenantData("pods", "pods", "t2", "t3", "podA", "podB"));
		FcsClient.sendTicket("move_tenant", move.getExportStr(), move.getActionURL(), "", null, null);
		assertEquals("moved", Files.readString(dst.resolve("t3/g.txt")));
		assertFalse(Files.exists(src));
	}

	@Test
	public void validations() throws Exception {
		assertEquals("SUCCEEDED", send("validateFS", ValidateResponse::new, new ValidateFsData(L, L)).get(0).getResponse());

		HashMap<String, String> first = new HashMap<String, String>();
		HashMap<String, String> second = new HashMap<String, String>();
		// Each embedded map points at this server and carries its own validateTransferTarget
		// ticket under the resolved jobTicket parameter name.
		for (HashMap<String, String> m : List.of(first, second)) {
			m.put("url", FcsTestServer.url() + "/servlet/fcs");
			m.put(FcsClient.resolveFcsParam("jobTicket"), ticket("validateTransferTarget", new ValidateTransfertTargetData(L, L)).getExportStr());
		}
		List<ValidateResponse> transfer = send("validateTransfer", ValidateResponse::new, new ValidateTransferData(L, L, first), new ValidateTransferData(L, L, second));
		// Two transfer requests still yield a single response.
		assertEquals(1, transfer.size());
		assertEquals("SUCCEEDED", transfer.get(0).getResponse());

		JobTicket once = ticket("validateFS", new ValidateFsData(L, L));
		// The same exported string is sent twice: the first send succeeds and the second is
		// refused.
		String replayed = once.getExportStr();
		FcsClient.sendTicket("validateFS", replayed, once.getActionURL(), "", null, null);
		assertThrows(FcsException.class, () -> FcsClient.sendTicket("validateFS", replayed, once.getActionURL(), "", null, null));
		for (String action : new String[] { "validateFS", "validateTransfer", "validateTransferTarget" }) {
			// A string that is not an exported ticket fails to decrypt on each of the three
			// validate actions.
			FcsException unreadable = assertThrows(FcsException.class, () -> FcsClient.sendTicket(action, "not a ticket", FcsTestServer.url() + "/servlet/fcs", "", null, null));
			assertTrue(unreadable.getMessage().contains("Failed to decrypt"), unreadable.getMessage());
		}
	}

	@Test
	public void diskSpaceStatus() throws Exception {
		DiskSpaceStatus.DiskSpaceStatusResponse space = send("getDiskSpaceStatus", DiskSpaceStatus.DiskSpaceStatusResponse::new, new DiskSpaceStatus.DiskSpaceStatusData(L, L)).get(0);
		// The reported size is the total space of the file store that holds the store root.
		assertEquals(Files.getFileStore(FcsTestServer.store()).getTotalSpace(), space.getSize());
		assertTrue(space.getAvailable() > 0);
	}
}
