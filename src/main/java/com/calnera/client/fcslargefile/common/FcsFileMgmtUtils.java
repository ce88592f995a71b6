package com.calnera.client.fcslargefile.common;

import java.io.File;

/**
 * Rules for the names of staged files.
 */
public class FcsFileMgmtUtils {

	/**
	 * A staged file must be a plain name, without any path, inside an absolute directory.
	 */
	public static void checkUniqueFileNamingRules(String dir, String file) throws Exception {
		if (!new File(dir).isAbsolute())
			throw new Exception("Staging directory " + dir + " is not absolute");
		if (file.isEmpty() || file.equals(".") || file.equals("..") || file.indexOf('/') != -1 || file.indexOf('\\') != -1)
			throw new Exception("Staging file name " + file + " is not a plain file name");
	}
}
