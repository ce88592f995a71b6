package com.calnera.client.fcslargefile.client;

import java.io.File;

/**
 * One file of a large-file transfer: its names and its place in the staging directory.
 */
public class FcsLFFileInfo {
	private final String originalFileName;
	private final String fileFormat;
	private final String logicalFileName;
	private final File stagingFile;

	public FcsLFFileInfo(String originalFileName, String fileFormat, String logicalFileName, File stagingFile) {
		this.originalFileName = originalFileName;
		this.fileFormat = fileFormat;
		this.logicalFileName = logicalFileName;
		this.stagingFile = stagingFile;
	}

	public String getFileFormat() {
		return fileFormat;
	}

	public String getLogicalFileName() {
		return logicalFileName;
	}

	public File getStagingFile() {
		return stagingFile;
	}
}
