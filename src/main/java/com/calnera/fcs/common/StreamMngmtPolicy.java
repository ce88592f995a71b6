package com.calnera.fcs.common;

/**
 * The copy and compression policies of a copy between locations.
 */
public class StreamMngmtPolicy {
	public StreamCopyPolicy copyPolicy;
	public StreamCompressionPolicy zipPolicy;
}
