package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.FcsSecurity;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.LinkDirData;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.RequestResponse;
import com.calnera.fcs.tools.CloudTags;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

public class LinkDir {
	/**
	 * Links are made per location, not per request. A location that comes back later, after a
	 * different one, is linked again; createLink keeps a link that already points at the right
	 * target.
	 */
	public static JobReceipt<RequestResponse> link(FcsContext fcsContext,String jobTicketId) throws FcsException, IOException {
		JobTicket jobTicket = new JobTicket(jobTicketId, fcsContext);
		JobReceipt<RequestResponse> jobReceipt = new JobReceipt<RequestResponse>(jobTicket, fcsContext);
		List<LinkDirData> requests = jobTicket.getRequests(LinkDirData.class);
		String lastLoc = null;
		for (LinkDirData request : requests) {
			// consecutive requests for the same location are processed only once
			if (null == lastLoc || !lastLoc.equals(request.getLocationName())) {
				lastLoc = request.getLocationName();
				String path = fcsContext.getLocation(lastLoc).getPath();
				createLinkForLocation(lastLoc, path, fcsContext);
			}
		}
		return jobReceipt;
	}

	/**
	 * Only the first config whose protocol is "file" is used; if there is none, nothing is linked.
	 * Every link is attempted even after a failure, and only the first failure is thrown at the
	 * end.
	 */
	public static void createLinkForLocation(String locationName,String locationPath,FcsContext fcsContext) throws IOException, FcsException {
		Optional<HashMap<String, String>> filePathOpt = FcsSecurity.getConfigs().stream().filter(cfg -> cfg.get("protocol").equals("file")).findFirst();
		if (!filePathOpt.isPresent()) {
			return;
		}
		FcsException exception = null;

		HashMap<String, String> filePath = filePathOpt.get();
		String path = filePath.get("path");
		if (null == locationPath) {
			// With no configured path the location sits under the file root, e.g. root /r, podid
			// p1 and location L give /r/p1/L.
			locationPath = path + File.separatorChar + FcsSecurity.getExtra("podid") + File.separatorChar + locationName;
		}

		List<String> prefix = CloudTags.getPrefixList(path, "prefix_list.txt");
		// The tenant is the name of the location's parent directory, e.g. "p1" for /r/p1/L.
		String tenant = new File(locationPath).getParentFile().getName();

		for (String prefixName : prefix) {
			if (prefixName.isEmpty()) {
				continue;
			}
			// Each prefix gets locationPath/prefix pointing at root/prefix/tenant/location.
			exception = createLink(locationPath + "/" + prefixName, path + "/" + prefixName + "/" + tenant + "/"+ locationName, fcsContext, exception);
		}

		byte[] nfsCountBuffer = FcsResources.readFile(FcsResources.get("ematrix.fcs.nfscount_file", "/etc/NFSCount"));
		int countNFS = 0;
		if (null != nfsCountBuffer) {
			countNFS = Integer.parseInt(new String(nfsCountBuffer).trim());
		}
		// Extra NFS mounts are numbered from 2 and named by suffixing the root: a count of 3 with
		// root /r covers /r2 and /r3. A count of 0 or 1, or no file, adds nothing.
		for (int n = 2; n <= countNFS; n++) {
			List<String> prefixList = CloudTags.getPrefixList(path + n, "prefix_list.txt");
			for (String prefixName : prefixList) {
				if (prefixName.isEmpty()) {
					continue;
				}
				exception = createLink(locationPath + "/" + prefixName, path + n + "/" + prefixName + "/" + tenant + "/"+ locationName, fcsContext, exception);
			}
			// Besides its prefixes, each extra mount gets a link named by its number, e.g.
			// locationPath/2 pointing at /r2/tenant/location.
			exception = createLink(locationPath + "/" + n, path + n + "/" + tenant + "/"+ locationName, fcsContext, exception);
		}
		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * Returns the error to carry forward. The first IOException seen becomes that error; later
	 * ones are only logged and the passed-in error is kept.
	 */
	private static FcsException createLink(String linkName, String linkPath, FcsContext fcsContext, FcsException exception) {
		try {
			Path checkLink = Paths.get(linkName);
			Path linkTo = Paths.get(linkPath);
			// The link itself is checked without following it, so a dangling link counts as
			// present here and is replaced when its target differs.
			if (Files.exists(checkLink, LinkOption.NOFOLLOW_LINKS)) {
				if (!Files.isSymbolicLink(checkLink)) {
					throw new FcsException("linkdir : " + checkLink + "already exists as directory");
				}
				else {
					Path exitsingTarget = Files.readSymbolicLink(checkLink);
					// Targets are compared as Path values, so a target spelled differently, such
					// as a relative one, counts as different and the link is replaced.
					if (exitsingTarget.equals(linkTo)) {
						Logger.log(fcsContext, "linkdir : " + checkLink + "already exists");
						// just return
						return exception;
					}
					Logger.log(fcsContext, "linkdir : " + checkLink + "already exists to " + exitsingTarget
							+ ", replace it", 3);
					// file already exists and is not the same, so delete it
					Files.delete(checkLink);
				}
			}
			// create the parent directory of the link
			Files.createDirectories(checkLink.getParent());
			// create the link target directory
			Files.createDirectories(linkTo);
			try {
				// FileAlreadyExistsException extends FileSystemException, so its catch must stay
				// before the broader one.
				Files.createSymbolicLink(checkLink, linkTo);
			} catch (FileAlreadyExistsException e) {
				// race conditions, some other thread has created it, ignore if it is
				// already the expected link
				if (Files.exists(checkLink) && Files.isSymbolicLink(checkLink)
						&& Files.readSymbolicLink(checkLink).equals(linkTo)) {
					Logger.log(fcsContext, "linkdir : " + e
							+ " valid link already created, ignoring", 3);
					return exception;
				}
				else {
					//rethrow if file did not exist or it is not a symbolic link or it is not the same destination
					throw e;
				}
			} catch (FileSystemException e) {
				// tolerated only when ADL_ODT_TMP is set
				if (System.getenv("ADL_ODT_TMP") == null) {
					throw e;
				}
				Logger.log(fcsContext, e.toString(), 3);
				return exception;
			}
			return exception;
		} catch (IOException e) {
			if (null == exception) {
				return new FcsException(e);
			}
			Logger.log(e);
			return exception;
		}
	}
}
