package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsResources;

/**
 * Default implementation of the interface ChannelNumberChooser, returning the
 * configured channel number for every file.
 */
public class DefaultChannelNumberChooser implements ChannelNumberChooser {
	/**
	 * Every argument is ignored; all files get the same configured channel count.
	 */
	public int getNumberOfChannel(String name, String hashName, String checksum,
			long size, String protcol) {
		return FcsResources.getChannelNumberValue();
	}
}
