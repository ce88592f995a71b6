/*
 * Base for probes that count file transfers: each subclass decides whether reads and writes count
 * as disk or network, and addFile records per-file sizes in call order.
 */
package com.calnera.fcs.fcs.probe;

import java.util.ArrayList;

public abstract class FileProbe extends Probe {
	private ArrayList<Long> fileSizes = new ArrayList<Long>();
	public FileProbe(Probe original) {
		super(original);
	}
	
	public ArrayList<Long> getFileSizes() {
		return fileSizes;
	}
	
	public void addFile(long size) {
		fileSizes.add(size);
	}
	
	public abstract void addReadTime(long time);
	public abstract void addWriteTime(long time);
	public abstract void addReadSize(long size);
	public abstract void addWriteSize(long size);
}
