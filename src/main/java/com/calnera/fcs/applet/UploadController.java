package com.calnera.fcs.applet;

import com.calnera.client.fcs.StatusMonitor;

/**
 * Controls one upload: its monitor, abort state and completion notice.
 */
public interface UploadController {

	void setMonitor(StatusMonitor monitor);

	boolean isAborted();

	void abort();

	// called after upload complete to indicate
	// upload dialog can be removed
	void uploadComplete();

}
