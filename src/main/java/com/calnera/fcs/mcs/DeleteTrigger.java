package com.calnera.fcs.mcs;

import com.calnera.fcs.backend.KernelHandler;

import java.util.ArrayList;

import matrix.db.Context;

/**
 * A class named by a location's delete trigger: before the removals queued for the location are
 * sent, it returns the ones to carry out.
 */
public interface DeleteTrigger {
	ArrayList<KernelHandler.FileTransaction> deleteCheck(Context context, ArrayList<KernelHandler.FileTransaction> removals) throws Exception;
}
