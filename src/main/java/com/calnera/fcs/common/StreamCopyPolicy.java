package com.calnera.fcs.common;

/**
 * How the files of a copy are sent: by the copy service one at a time, or together by the
 * multiple-file copy service.
 */
public enum StreamCopyPolicy {
	SingleFileCopy,
	MultipleFileCopy
}
