/*
 * Answers the file server's questions by running MQL commands on one kernel context and splitting
 * each reply into lines; compare reuses the validate form of the sync command.
 */
package com.calnera.fcs.backend;

import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * The file server's view of the database, through a kernel context.
 */
public class FcsAbstractionM1Impl implements FcsAbstraction {
	private final Context ctx;

	public FcsAbstractionM1Impl(Context ctx) {
		this.ctx = ctx;
	}

	public List<String> getLocations(String store) throws Exception {
		// trim drops surrounding whitespace, so a blank reply gives an empty list rather than a
		// list with one empty name.
		String locations = MQLCommand.exec(ctx, "print store $1 select $2 dump $3", new String[] { store, "location", "|" }).trim();
		return locations.isEmpty() ? List.of() : Arrays.asList(locations.split("\\|"));
	}

	public List<String> compare(String store, String source, String destination) throws Exception {
		return Arrays.asList(FCSOperationStatus.sync(ctx, store, source, destination, true).split("\n"));
	}

	public List<String> validateStore(String store) throws Exception {
		return Arrays.asList(MQLCommand.exec(ctx, "validate store $1", new String[] { store }).split("\n"));
	}
}
