package com.calnera.fcs.mcs;

import com.calnera.fcs.common.Logger;

import java.util.Arrays;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Where the files of business objects are: the site of the copy to read from, and on request its
 * media URL.
 */
public class FileLocation {
	public static final int OK = 0;
	public static final int BUSINESS_OBJECT_DOES_NOT_EXIST = 1;
	public static final int FILE_DOES_NOT_EXIST = 2;
	public static final int UNKNOWN_ERROR = 3;
	/** The geo of a copy that the store itself serves, or of a location in no site. */
	public static final String CENTRAL = "CENTRAL";

	public static class FileLocationData {
		public String boid;
		public String format;
		public String filename;
		public String checksum = "";
		public String geo = "";
		public String fileurl = "";
		public String detail = "";
		public int status;
	}

	/**
	 * Fills each entry in place. The copy is taken from a location of the preferred site (the
	 * user's site when none is given), else from the store, else from the first location that
	 * holds it.
	 */
	public static void getFileData(Context ctx, List<FileLocationData> list, boolean fileurl, String preferredGeo) throws Exception {
		if (preferredGeo == null) {
			preferredGeo = MQLCommand.exec(ctx, "print person $1 select $2 dump", new String[] { ctx.getUser(), "site" }).trim();
		}
		List<String> preferred = List.of();
		if (!preferredGeo.isEmpty() && !preferredGeo.equals(CENTRAL)) {
			preferred = split(MQLCommand.exec(ctx, "print site $1 select $2 dump $3", new String[] { preferredGeo, "location", "|" }));
		}
		for (FileLocationData data : list) {
			try {
				if (!new BusinessObject(data.boid).exists(ctx)) {
					data.status = BUSINESS_OBJECT_DOES_NOT_EXIST;
					continue;
				}
				String file = "format[" + data.format + "].file[" + data.filename + "].";
				List<String> result = Arrays.asList(MQLCommand.exec(ctx, "print bus $1 select $2 $3 $4 dump $5",
						new String[] { data.boid, file + "store", file + "checksum", file + "synchronized", "|" }).split("\\|", -1));
				List<String> copies = result.subList(2, result.size());
				if (result.get(0).isEmpty() || copies.isEmpty() || copies.get(0).isEmpty()) {
					data.status = FILE_DOES_NOT_EXIST;
					continue;
				}
				String copy = preferred.stream().filter(copies::contains).findFirst().orElse(null);
				if (copy != null) {
					data.geo = preferredGeo;
				} else if (copies.contains(result.get(0))) {
					copy = result.get(0);
					data.geo = CENTRAL;
				} else {
					copy = copies.get(0);
					data.geo = getSiteOfLocation(ctx, copy);
				}
				if (fileurl) {
					BusinessObjectProxy bop = new BusinessObjectProxy(data.boid, data.format, data.filename);
					bop.setLocationOverride(copy);
					data.fileurl = FileURL.getFileURLs(ctx, null, List.of(bop))[0];
					data.checksum = result.get(1);
				}
				data.status = OK;
			} catch (Exception e) {
				Logger.log(e);
				data.status = UNKNOWN_ERROR;
				data.detail = e.toString();
			}
		}
	}

	/**
	 * The first site that holds the location, or CENTRAL.
	 */
	private static String getSiteOfLocation(Context ctx, String location) throws Exception {
		for (String site : split(MQLCommand.exec(ctx, "list site", new String[0]).replace('\n', '|'))) {
			if (split(MQLCommand.exec(ctx, "print site $1 select $2 dump $3", new String[] { site, "location", "|" })).contains(location)) {
				return site;
			}
		}
		return CENTRAL;
	}

	private static List<String> split(String values) {
		values = values.trim();
		return values.isEmpty() ? List.of() : Arrays.asList(values.split("\\|"));
	}
}
