package com.calnera.fcs.backend;

import com.calnera.fcs.common.FcsResources;

import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Where locations are: the site that holds a location.
 */
public class FCSURLSolver {
	/**
	 * The first site that lists the location; "" for an empty name, a store or a location in no
	 * site.
	 */
	public static String getLocationSite(Context context, String locationName) throws MatrixException {
		if (!FcsResources.isNull(locationName)) {
			for (String line : CommonFunctions.mql(context, "list site select $1 $2 dump $3", "name", "location", "|").split("\n")) {
				List<String> values = Arrays.asList(line.split("\\|"));
				if (values.subList(1, values.size()).contains(locationName)) {
					return values.get(0);
				}
			}
		}
		return "";
	}
}
