/*
 * Adds debug, delete-after-upload and starting-directory settings to ConfigInfo.
 */
package com.calnera.fcs.applet;

import java.io.File;

public interface DocumentConfigInfo extends ConfigInfo {

	public boolean isDebug();
	public boolean deleteAfterUpload();
	public File getDirectory();
}
