/*
 * Removes a tenant's whole folder tree under a base folder built from the request's path and
 * optional prefix. DeleteTenantFilesInternal reads the job ticket, checks the tenant id and
 * resolved folder, then walks the tree with DeletingFileVisitor. doIt, the Dispatche entry point,
 * takes the ticket from the "jobTicket" parameter and delegates.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.DeleteTenantFilesData;
import com.calnera.fcs.common.DeleteTenantFilesResponse;
import com.calnera.fcs.common.DeletingFileVisitor;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

/**
 * Delete all the files of a tenant
 */
public class DeleteTenantFiles implements Dispatche {

	static public JobReceipt<DeleteTenantFilesResponse> DeleteTenantFilesInternal(
					FcsContext context, String ticket) throws FcsException {

		try {
			final JobTicket jo = new JobTicket(ticket, context);
			final JobReceipt<DeleteTenantFilesResponse> r = new JobReceipt<DeleteTenantFilesResponse>(jo, context);
			final List<DeleteTenantFilesData> requests = jo.getRequests(DeleteTenantFilesData.class);

			final Iterator<DeleteTenantFilesData> itCTFDa = requests.iterator();
			// Only the first request is handled; an empty ticket yields a receipt without
			// responses.
			if(itCTFDa.hasNext()) {
				final DeleteTenantFilesData ctfd = itCTFDa.next();
				final String TenantUid = ctfd.getTenantUid();
				final String prefix = ctfd.getPrefix();
				final String path = ctfd.getPath();

				String path_prefix = path;
				if (prefix.length() > 0) {
					path_prefix += File.separator + prefix;
				}
				final Path TenantDir = Paths.get(path_prefix, TenantUid);
				
				if ("".equals(TenantUid) ) {
					throw new FcsException("empty TenantUid, "+ TenantUid  + ".");
				}

				// Paths are made absolute and normalized before comparing, so with base "/srv" the
				// id "../x" resolves to "/x" and is rejected, and "." resolves to the base itself,
				// which is rejected too so the base folder is never deleted.
				final Path baseDir = Paths.get(path_prefix).toAbsolutePath().normalize();
				final Path normalizedTenantDir = TenantDir.toAbsolutePath().normalize();
				if (!normalizedTenantDir.startsWith(baseDir) || normalizedTenantDir.equals(baseDir)) {
					throw new FcsException("Invalid TenantUid, " + TenantUid + ".");
				}

				final DeleteTenantFilesResponse crfd = new DeleteTenantFilesResponse(ctfd.getTenantUid());
				try {
					Files.walkFileTree(TenantDir, new DeletingFileVisitor());
				} catch (NoSuchFileException e) {
				}
				r.addResponse(crfd);
			}
			return r;
		}
		catch (final Exception e) {
			// All failures, including the validation errors above, reach the caller wrapped in a
			// new FcsException.
			throw new FcsException(e);
		}
	}



	public JobReceipt<DeleteTenantFilesResponse> doIt(FcsServlet servlet, String referer, FcsContext context,
			HttpServletRequest request, HttpServletResponse res)
			throws FcsException {

		// get jobticket...
		final String ticket = FcsServlet.getParam(request, "jobTicket", null);

		return DeleteTenantFilesInternal(context, ticket);
	}
}
