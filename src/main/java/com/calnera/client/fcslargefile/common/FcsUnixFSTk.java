/*
 * Hands staged files to the server on Unix: an optional external script changes ownership, then
 * POSIX permission bits grant read access.
 */
package com.calnera.client.fcslargefile.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public class FcsUnixFSTk extends FcsFSTk {

	@Override
	public void takeOwnership(String path, String chownScript) throws IOException {
		if (chownScript != null && chownScript.length() != 0) {
			// The path is the script's only argument, and stderr is merged so one read captures
			// all of its output for the error message.
			Process p = new ProcessBuilder(chownScript, path).redirectErrorStream(true).start();
			try {
				// Reading the output to its end before waitFor keeps the script from blocking on a
				// full pipe.
				String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				if (p.waitFor() != 0)
					throw new IOException(chownScript + " failed on " + path + ": " + out);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		if (!new File(path).setReadable(true, true))
			throw new IOException("Cannot make " + path + " readable");
	}

	@Override
	public void allowRead(String path) throws IOException {
		Path p = new File(path).toPath();
		Set<PosixFilePermission> perms = Files.getPosixFilePermissions(p);
		// Adds the three read bits to the current set and leaves the write and execute bits as
		// they were.
		perms.add(PosixFilePermission.OWNER_READ);
		perms.add(PosixFilePermission.GROUP_READ);
		perms.add(PosixFilePermission.OTHERS_READ);
		Files.setPosixFilePermissions(p, perms);
	}
}
