package com.calnera.fcs.fcs;

/**
 * Chooses how many parallel channels a remote copy of one file uses.
 */
public interface ChannelNumberChooser {

	public int getNumberOfChannel(String name, String hashName, String checksum, long size, String url);
}
