package com.calnera.fcs.common;

import java.util.Comparator;

/**
 * Orders processed jobs by their timestamp, the oldest first, or the newest first when built with
 * false.
 */
public class JobProxyComparator implements Comparator<JobProxy> {
	private final boolean ascending;

	public JobProxyComparator(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public int compare(JobProxy a, JobProxy b) {
		int c = Long.compare(a._timeStamp, b._timeStamp);
		return ascending ? c : -c;
	}
}
