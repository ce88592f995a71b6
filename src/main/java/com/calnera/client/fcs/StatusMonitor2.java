package com.calnera.client.fcs;

/**
 * A status monitor that also receives the transfer's messages.
 */
public interface StatusMonitor2 extends StatusMonitor {

	public void debug(String message);

	public void info(String message);

	public void warn(String warning);
}
