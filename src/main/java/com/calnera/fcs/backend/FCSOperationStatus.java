package com.calnera.fcs.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * The admin operations that run in the background: sync and purge of a store's locations.
 */
public class FCSOperationStatus {
	private static final String TOTAL_BYTES = "Total bytes: ";
	private static final String VALIDATE = " validate size";

	/**
	 * Copies to the destination, file by file, the files of the source that it lacks or holds with
	 * another size; a source or destination equal to the store is the store itself.
	 */
	public static void runSync(Context ctx, String taskId, String store, String src, String dst) throws Exception {
		List<String> args = new ArrayList<String>();
		String command = syncCommand(args, store, store.equals(src) ? null : src, store.equals(dst) ? null : dst);
		eachFile(ctx, taskId, command, args);
	}

	/**
	 * Removes from the location, file by file, the replicas of the files that the store holds
	 * with the same size.
	 */
	public static void runPurge(Context ctx, String taskId, String store, String loc) throws Exception {
		eachFile(ctx, taskId, "purge store $1 location $2", new ArrayList<String>(List.of(store, loc)));
	}

	/**
	 * Lists the files with the command's validate form, then runs the command on each file until
	 * the operation is aborted, adding each file done to its status.
	 */
	private static void eachFile(Context ctx, String taskId, String command, List<String> args) throws MatrixException {
		OperationStatus.RunningStatus status = (OperationStatus.RunningStatus) OperationStatus.getStatus(taskId);
		List<String> files = lines(MQLCommand.exec(ctx, command + VALIDATE, args.toArray(new String[0])));
		for (String file : files.subList(0, files.size() - 1)) {
			if (status.isAborted()) {
				return;
			}
			List<String> one = new ArrayList<String>(args);
			one.add(file.substring(0, file.lastIndexOf(' ')));
			List<String> done = lines(MQLCommand.exec(ctx, command + " file $" + one.size(), one.toArray(new String[0])));
			String total = done.get(done.size() - 1);
			status.add(Long.parseLong(total.substring(total.indexOf(TOTAL_BYTES) + TOTAL_BYTES.length())), done.size() - 1);
		}
	}

	private static List<String> lines(String reply) {
		return Arrays.asList(reply.split("\n"));
	}

	static String sync(Context ctx, String store, String src, String dst, boolean validate) throws MatrixException {
		List<String> args = new ArrayList<String>();
		String command = syncCommand(args, store, src, dst);
		if (validate) {
			command += VALIDATE;
		}
		return MQLCommand.exec(ctx, command, args.toArray(new String[0]));
	}

	private static String syncCommand(List<String> args, String store, String src, String dst) {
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
		return command;
	}
}
