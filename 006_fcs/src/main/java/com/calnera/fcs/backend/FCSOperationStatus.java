package com.calnera.fcs.backend;

import com.calnera.fcs.common.FcsException;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * The admin operations that run in the background: sync and purge of a store's locations.
 */
public class FCSOperationStatus {
	private static final String TOTAL_BYTES = "Total bytes: ";

	/**
	 * Copies to the destination the files of the source that it lacks or holds with another size;
	 * a source or destination equal to the store is the store itself.
	 */
	public static void runSync(Context ctx, String taskId, String store, String src, String dst) throws Exception {
		OperationStatus.RunningStatus status = (OperationStatus.RunningStatus) OperationStatus.getStatus(taskId);
		if (status.isAborted()) {
			return;
		}
		String[] lines = sync(ctx, store, store.equals(src) ? null : src, store.equals(dst) ? null : dst, false).split("\n");
		String total = lines[lines.length - 1];
		status.add(Long.parseLong(total.substring(total.indexOf(TOTAL_BYTES) + TOTAL_BYTES.length())), lines.length - 1);
	}

	public static void runPurge(Context ctx, String taskId, String store, String loc) throws Exception {
		throw new FcsException("Purge of location " + loc + " of store " + store + " is not available");
	}

	static String sync(Context ctx, String store, String src, String dst, boolean validate) throws MatrixException {
		List<String> args = new ArrayList<String>();
		args.add(store);
		String command = "sync store $1 from";
		if (src == null) {
			command += " store";
		} else {
			args.add(src);
			command += " location $" + args.size();
		}
		command += " to";
		if (dst == null) {
			command += " store";
		} else {
			args.add(dst);
			command += " location $" + args.size();
		}
		if (validate) {
			command += " validate size";
		}
		return MQLCommand.exec(ctx, command, args.toArray(new String[0]));
	}
}
