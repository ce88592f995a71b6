/*
 * On Windows the chown script is ignored, and taking ownership only makes the file readable by all
 * users through java.io.File.
 */
package com.calnera.client.fcslargefile.common;

import java.io.File;
import java.io.IOException;

public class FcsWinFSTk extends FcsFSTk {

	@Override
	public void takeOwnership(String path, String chownScript) throws IOException {
		allowRead(path);
	}

	@Override
	public void allowRead(String path) throws IOException {
		if (!new File(path).setReadable(true, false))
			throw new IOException("Cannot make " + path + " readable");
	}
}
