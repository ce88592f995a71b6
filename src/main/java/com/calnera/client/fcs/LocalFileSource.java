package com.calnera.client.fcs;

import com.calnera.fcs.common.FcsException;

import java.util.Map;

/**
 * Receives the events of a checkout into local files.
 */
public interface LocalFileSource {

	public void fileStart(String fileName, long size) throws FcsException;

	public void fileAvailable(String path, String corelationId) throws FcsException;

	public void fileError(Map<String, String> info, Exception e) throws FcsException;
}
