/*
 * Extends FileInfo with an upload status and three integer progress values, which a DocumentTable
 * updates while a transfer runs. Status starts at EDITING and moves through INQUEUE, UPLOADING,
 * COMPLETE or ABORTED.
 */
package com.calnera.fcs.applet;

import java.io.File;

/**
 * Stores file names and perforamnce data that it uploaded from a transfer operation
 * track file upload status
 */
public class DocumentInfo extends FileInfo {


	//  *****************************************************************
	//  ***** Public fields
	//  *****************************************************************

	public enum Status {EDITING,INQUEUE,UPLOADING,COMPLETE,ABORTED};

	/**
	 * This field can be written directly or through setStatus; both ways change the same value.
	 */
	public Status _status = Status.EDITING;

	//  *****************************************************************
	//  ***** Privte fields
	//  *****************************************************************

	private int _progressMin = 0;
	/**
	 * The progress values are in bytes, or in thousands of bytes when DocumentTable sees a file
	 * larger than Integer.MAX_VALUE, so the maximum and the count always share one unit.
	 */
	private int _progressMax = 0;
	private int _progressCount = 0;

	/**
	 * Constructor
	 */
	public DocumentInfo (String name) {
		super (name);
	}

	/**
	 * Constructor
	 */
	public DocumentInfo (File file) {
		super (file);
	}

	//  *****************************************************************
	//  ***** Get/Set methods
	//  *****************************************************************

	public void setStatus (Status status) {
		_status = status;
	}

	public Status getStatus() {
		return _status;
	}

	public void setProgressMinimum(int min) {
		_progressMin = min;
	}

	public int getProgressMinimum() {
		return _progressMin;
	}

	public void setProgressMaximum(int max) {
		_progressMax = max;
	}

	public int getProgressMaximum() {
		return _progressMax;
	}

	public void setProgressCount(int count) {
		_progressCount = count;
	}

	public int getProgressCount() {
		return _progressCount;
	}
}
