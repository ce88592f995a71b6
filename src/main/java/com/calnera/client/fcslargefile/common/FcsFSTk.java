package com.calnera.client.fcslargefile.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File system operations of large-file transfers, with one toolkit per kind of OS.
 */
public abstract class FcsFSTk {

	public static FcsFSTk getFcsFSTk() {
		if (System.getProperty("os.name", "").toLowerCase().startsWith("windows"))
			return new FcsWinFSTk();
		return new FcsUnixFSTk();
	}

	/**
	 * Makes the file the server's own, through the chown script when one is set, and readable.
	 */
	public abstract void takeOwnership(String path, String chownScript) throws IOException;

	/**
	 * Makes the file readable by everyone.
	 */
	public abstract void allowRead(String path) throws IOException;

	/**
	 * Creates target as a hard link to source.
	 */
	public void createLink(File source, File target) throws IOException {
		Files.createLink(target.toPath(), source.toPath());
	}

	public void copyFile(File source, File target, boolean deleteSource) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (deleteSource)
			Files.delete(source.toPath());
	}

	public void setWritable(String path) throws IOException {
		if (!new File(path).setWritable(true))
			throw new IOException("Cannot make " + path + " writable");
	}
}
