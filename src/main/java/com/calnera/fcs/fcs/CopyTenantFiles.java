/*
 * Copies one tenant's directory tree to another tenant's directory, both under a base folder built
 * from the request's path and optional prefix. CopyTenantFilesInternal reads the job ticket,
 * checks both tenant ids and their resolved folders, then calls copyFolder, which recurses through
 * subfolders and copies files in 1 KB chunks. doIt is the Dispatche entry point: it takes the
 * ticket from the "jobTicket" request parameter and delegates to CopyTenantFilesInternal.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.CopyTenantFilesData;
import com.calnera.fcs.common.CopyTenantFilesResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Copy the files of one tenant to another tenant
 */
public class CopyTenantFiles implements Dispatche {

	static public JobReceipt<CopyTenantFilesResponse> CopyTenantFilesInternal(
					FcsContext context, String ticket) throws FcsException {

		try {
			final JobTicket jo = new JobTicket(ticket, context);
			final JobReceipt<CopyTenantFilesResponse> r = new JobReceipt<CopyTenantFilesResponse>(jo, context);
			final List<CopyTenantFilesData> requests = jo.getRequests(CopyTenantFilesData.class);

			final Iterator<CopyTenantFilesData> itCTFDa = requests.iterator();
			// Only the first request in the ticket is processed; further requests are ignored, and
			// an empty ticket yields a receipt with no responses.
			if(itCTFDa.hasNext()) {
				final CopyTenantFilesData ctfd = itCTFDa.next();
				final String fromTenantUid = ctfd.getFromTenantUid();
				final String toTenantUid = ctfd.getToTenantUid();
				final String prefix = ctfd.getPrefix();
				final String path = ctfd.getPath();

				// The base folder is path alone, or path plus separator plus prefix when prefix is
				// non-empty, e.g. "/data" and "t" give "/data/t".
				String path_prefix = path;
				if (prefix.length() > 0) {
					path_prefix += File.separator + prefix;
				}
				final File fromTenantDir = new File(path_prefix, fromTenantUid);
				final File toTenantDir = new File(path_prefix, toTenantUid);
				
				if ("".equals(fromTenantUid) || "".equals(toTenantUid)) {
					throw new FcsException("empty fromTenantUid/toTenantUid, "+ fromTenantUid + "/" + toTenantUid + ".");
				}

				final File baseDir = new File(path_prefix, "");
				// Canonical paths resolve ".." and links, so a tenant id such as "../x" that
				// escapes the base folder is rejected before anything is written.
				if (!isUnder(baseDir, fromTenantDir) || !isUnder(baseDir, toTenantDir)) {
					throw new FcsException("Invalid Tenant Folders, outside of " + baseDir.getCanonicalPath() + ". From:"+ fromTenantDir.getCanonicalPath() + ", To:" + toTenantDir.getCanonicalPath());
				}

				// Rejects identical folders and a destination nested in the source, e.g. from
				// "/b/a" to "/b/a/c"; otherwise copyFolder would walk into the copy it is
				// creating.
				if (toTenantDir.getCanonicalPath().equals(fromTenantDir.getCanonicalPath())
						|| toTenantDir.getCanonicalPath().startsWith(fromTenantDir.getCanonicalPath() + File.separator)){
					throw new FcsException("Invalid Tenant Folders, One contains the other. From:"+ fromTenantDir.getCanonicalPath() + ", To:" + toTenantDir.getCanonicalPath());
				}

				final CopyTenantFilesResponse crfd = new CopyTenantFilesResponse(ctfd.getToTenantUid());
				// A missing source folder is not an error: nothing is copied, but the response
				// naming the destination tenant is still returned.
				if (fromTenantDir.exists()) {
					copyFolder(fromTenantDir,toTenantDir);
				}
				r.addResponse(crfd);
			}
			return r;
		}
		catch (final Exception e) {
			// Every exception, including the FcsException thrown above, is wrapped into a new
			// FcsException.
			throw new FcsException(e);
		}
	}

	/**
	 * Appends a separator to the base before the prefix test so that a sibling is not taken as a
	 * child: base "/d/t" and dir "/d/t2" give false, while "/d/t/x" gives true.
	 */
	private static boolean isUnder(File base, File dir) throws IOException {
		final String b = base.getCanonicalPath();
		final String d = dir.getCanonicalPath();
		return d.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}

	/**
	 * Directories are recreated at dest and their entries copied one by one through recursion; a
	 * plain file is streamed into dest, overwriting any existing file.
	 */
	private static void copyFolder(File src, File dest)
			throws Exception{
		if(src.isDirectory()){
			// mkdir creates only the last level, which suffices because the recursion creates
			// parents before children.
			if(!dest.exists())
				dest.mkdir();

			String files[] = src.list();
			for (String file : files) {
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
				copyFolder(srcFile,destFile);
			}
		}else{
			// try-with-resources closes both streams even when a read or write fails.
			try (InputStream in = new FileInputStream(src);
					OutputStream out = new FileOutputStream(dest)) {

			byte[] buffer = new byte[1024];

			int length;
			while ((length = in.read(buffer)) > 0){
				out.write(buffer, 0, length);
			}
			}
		}
	}

	public JobReceipt<CopyTenantFilesResponse> doIt(FcsServlet servlet, String referer, FcsContext context,
			HttpServletRequest request, HttpServletResponse res)
			throws FcsException {

		// get jobticket...
		final String ticket = FcsServlet.getParam(request, "jobTicket", null);

		return CopyTenantFilesInternal(context, ticket);
	}
}
