package com.calnera.client.fcs;

/**
 * Receives the progress of a transfer.
 */
public interface StatusMonitor {

	public void start(long totalBytes, int totalFiles);

	public void startFile(String fileName, long fileBytes);

	public void updateStatus(int bytes);

	public void endFile();

	public void end();
}
