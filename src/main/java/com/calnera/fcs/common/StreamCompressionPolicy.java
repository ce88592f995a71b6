package com.calnera.fcs.common;

/**
 * When the files of a copy are zipped: by their extension between sites, or always.
 */
public enum StreamCompressionPolicy {
	FileExtension,
	ForceZIP
}
