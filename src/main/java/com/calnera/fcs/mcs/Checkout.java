package com.calnera.fcs.mcs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;

/**
 * Asks the kernel where the copies of files stand.
 */
public class Checkout extends McsBase {

	/**
	 * The files that have a copy at another location than their store, grouped by that location,
	 * each as the pair of the file in its store and its copy, replicated or not.
	 */
	public static Map<String, List<BusinessObjectProxy.BopInOutPair>> getReplicationStatus(Context context, ArrayList<BusinessObjectProxy> bops) throws Exception {
		return BusinessObjectProxy.checkAndGroupReplicationList(context, bops, null);
	}
}
