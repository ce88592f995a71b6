/*
 * Checks that a delete ticket has not yet removed the stored file when the call returns, and that
 * the server's background delete loop removes it later. The max ticket age property and the loop
 * wait are both set low first, so the removal can happen within the polling window at the end.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.FcsTestServer;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.DeleteData;
import com.calnera.fcs.common.JobTicket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class DelayedDeleteTest {

	@Test
	public void unforcedDeleteRunsFromTheDeleteLoop() throws Exception {
		System.setProperty("ematrix.max_ticket_age", "1");
		// The static loop wait is set to 200 so the loop can run many times inside the polling
		// window below.
		Delete.delete_loop_wait = 200;
		CheckinResponse f = FcsTestServer.checkin(Map.of("late.txt", "delete me later".getBytes())).get(0);
		Path stored;
		try (var files = Files.walk(FcsTestServer.store())) {
			stored = files.filter(p -> p.toString().endsWith(f.getHashName())).findFirst().get();
		}
		JobTicket ticket = FcsTestServer.ticket("delete");
		ticket.addRequest(new DeleteData(FcsTestServer.LOCATION, FcsTestServer.LOCATION, f.getHashName()));
		FcsClient.sendTicket("delete", ticket.getExportStr(), ticket.getActionURL(), "", null, null);
		assertTrue(Files.exists(stored));
		// At most 100 sleeps of 100 ms, about ten seconds; the loop stops as soon as the file is
		// gone.
		for (int i = 0; i < 100 && Files.exists(stored); i++)
			Thread.sleep(100);
		assertFalse(Files.exists(stored));
	}
}
