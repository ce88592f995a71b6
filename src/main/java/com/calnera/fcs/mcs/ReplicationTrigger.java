package com.calnera.fcs.mcs;

import java.util.ArrayList;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;

/**
 * A class named by a location's replication trigger: before files are replicated it may replicate
 * them another way, and returns the source files to copy from, at the index of each source.
 */
public interface ReplicationTrigger {
	ArrayList<BusinessObjectProxy> check(Context context, String ticketURL, ArrayList<BusinessObjectProxy> srcBOPs, ArrayList<BusinessObjectProxy> destBOPs)
			throws Exception;
}
