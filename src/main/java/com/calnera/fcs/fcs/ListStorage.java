/*
 * Serves one page of a storage listing for a job ticket. doIt reads the ticket id, and the first
 * list request names a location whose protocol yields an item tree rooted at path plus prefix.
 * Hash names of items old enough are collected until the requested count is reached. The item
 * after the page becomes the resume token; a later call with that token rebuilds the chain from
 * the prefix down to it so the walk carries on there, and an empty token means the listing is
 * done.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.ListStorageData;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.LsStorageResponse;
import com.calnera.fcs.common.StorageEntryResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

public class ListStorage implements Dispatche {
	
	public static JobReceipt<LsStorageResponse> listStorageInternal(FcsContext fcsContext,String jobTicketId) throws FcsException {
		try {
			JobTicket jobTicket = new JobTicket(jobTicketId, fcsContext);
			JobReceipt<LsStorageResponse> jobReceipt = new JobReceipt<LsStorageResponse>(jobTicket, fcsContext);
			Iterator<?> requests = jobTicket.getRequests(ListStorageData.class).iterator();
			// only the first request is processed
			if (requests.hasNext()) {
				ListStorageData request = (ListStorageData) requests.next();
				Location loc = fcsContext.getLocation(request);
				Protocol store = getProtocol(fcsContext, loc);
				String nextEntry = request.getNextEntry();
				String prefix = request.getPrefix();
				long targetSize = request.getTargetSize();
				long age = request.getAge();
				// The general age override beats both the request value and the EBS override,
				// which applies only to file-protocol stores when no general override is set;
				// values are compared in milliseconds below.
				String ovrAge = FcsResources.get("ematrix.fcs.listStorageAge", null);
				if (ovrAge != null) {
					age = Long.parseLong(ovrAge);
				}
				else {
					// special case for EBS volumes
					if (store instanceof FileProtocol) {
						String ebsAge = FcsResources.get("ematrix.fcs.listStorageEBSAge", null);
						if (ebsAge != null) {
							age = Long.parseLong(ebsAge);
						}
					}
				}
				// Backslashes are turned into slashes before the path becomes the listing root.
				String reqPath = request.getPath().replace('\\', '/');
				File location = new File(reqPath);
				LsStorageResponse res = new LsStorageResponse();
				long currentTime = System.currentTimeMillis();
				File startPath = new File(location, prefix);
				ItemTreeItf itr = null;
				Item last = null;
				// new iterator, not continue
				if (nextEntry.length() == 0) {
					itr = store.getItemTreeItf(startPath);
				}
				else {
					// continue starting iterator at prefix
					// we need to create tree of last Entry starting from root to prefix
					File lastItem = new File(location, nextEntry);
					LinkedList<File> parents = new LinkedList<>();
					// Walks up from the resume entry to startPath, pushing each onto the front:
					// for location /s, prefix a and token a/b/c the list ends as [/s/a/b,
					// /s/a/b/c], root first. The walk relies on the token lying beneath the
					// prefix.
					while (!lastItem.equals(startPath)) {
						parents.push(lastItem);
						lastItem = lastItem.getParentFile();
					}
					itr = store.getItemTreeItf(startPath, parents);
				}
				Item next = null;
				int total = 0;
				// The count is checked first, so once targetSize items are taken no further item
				// is pulled here; the next one is fetched after the loop as the resume point.
				while (targetSize > total && (next = itr.getNextItem()) != null) {
					if (!next.exists()) {
						// deleted file
						continue;
					}
					long lastModified = next.getStorageLastModified();
					// With age 60000 and an item modified 50000 ms ago, the item is left out, as
					// is any item with no known modification time.
					if (lastModified == 0 || (currentTime - lastModified) < age) {
						continue;
					}
					res.addEntry(new StorageEntryResponse(next.getHashName()));
					total++;
				} // end while
				Logger.log("listStorageInternal: total: " + total);
				last = itr.getNextItem();
				// no further item means the listing is complete
				if (null == last) {
					res.setNextEntry("");
				} else {
					res.setNextEntry(last.getHashName());
				}
				jobReceipt.addResponse(res);
			}
			return jobReceipt;

		} catch (Exception e) {
			// Any failure, an FcsException from the lookups included, is wrapped in a new
			// FcsException.
			FcsException fe = new FcsException(e);
			throw fe;
		}

	}

	public static Protocol getProtocol(FcsContext fcsContext, Location loc) throws FcsException {
		return fcsContext.getProtocol(loc);
	}

	@Override
	public JobReceipt<LsStorageResponse> doIt(FcsServlet fcsServlet, String requestType, FcsContext fcsContext,
			HttpServletRequest request, HttpServletResponse response) throws FcsException {
		String jobTicketId = FcsServlet.getParam(request, "jobTicket", null);
		return listStorageInternal(fcsContext, jobTicketId);
	}
}
