/*
 * Builds one exported media URL string for each business object proxy, in list order. For each
 * proxy, one MQL print reads the file's store, hash name and size, and a second reads the fcsurl
 * and path of the store or of the override location. FileURLData then joins these with the service
 * URL. The three-argument form uses the default policy.
 */
package com.calnera.fcs.mcs;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.FileURLData;
import com.calnera.fcs.common.FileURLDefaultPolicy;
import com.calnera.fcs.common.FileURLPolicy;
import com.calnera.fcs.fcs.Location;

import java.util.HashMap;
import java.util.List;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.MQLCommand;

/**
 * Media URLs of business object files, served by the file server of the file's store, or of the
 * location that the proxy's location override names.
 */
public class FileURL {

	public static String[] getFileURLs(Context ctx, String mcsURL, List<BusinessObjectProxy> bops) throws Exception {
		return getFileURLs(ctx, mcsURL, bops, new FileURLDefaultPolicy());
	}

	public static String[] getFileURLs(Context ctx, String mcsURL, List<BusinessObjectProxy> bops, FileURLPolicy policy) throws Exception {
		if (mcsURL == null) {
			// A null service URL is read from SERVICE_URL in the context's environment.
			mcsURL = Environment.getValue(ctx, "SERVICE_URL");
		}
		String[] urls = new String[bops.size()];
		for (int i = 0; i < urls.length; i++) {
			BusinessObjectProxy bop = bops.get(i);
			String file = "format[" + bop.getFormat() + "].file[" + bop.getFileName() + "].";
			String[] data = MQLCommand.exec(ctx, "print bus $1 select $2 $3 $4 dump $5",
					new String[] { bop.getOID(), file + "store", file + "hashname", file + "size", "|" }).split("\\|", -1);
			if (data[0].isEmpty()) {
				throw new FcsException("No file " + bop.getFileName() + " in format " + bop.getFormat() + " of " + bop.getOID());
			}
			String name = data[0];
			String type = "store";
			// An override equal to the store name keeps the store lookup.
			if (!FcsResources.isNull(bop.getLocationOverride()) && !bop.getLocationOverride().equals(name)) {
				name = bop.getLocationOverride();
				type = "location";
			}
			// place[0] is the fcsurl and place[1] is the path; the servlet path /servlet/fcs is
			// appended to the fcsurl.
			String[] place = MQLCommand.exec(ctx, "print " + type + " $1 select $2 $3 dump $4", new String[] { name, "fcsurl", "path", "|" }).split("\\|", -1);
			Location location = new Location(name, data[0], place[1], "file", place[0], "", "");
			// data[1] is the hash name, and the size in data[2] must parse as a long or the call
			// fails.
			FileURLData url = new FileURLData(bop.getFileName(), data[1], location, Long.parseLong(data[2]), mcsURL, false, policy,
					place[0] + "/servlet/fcs", mcsURL, ctx.getUser(), "", "", new HashMap<String, String>(), "");
			url.setVersion(FcsVersion.getCurrentVersion());
			urls[i] = url.getExportString();
		}
		return urls;
	}
}
