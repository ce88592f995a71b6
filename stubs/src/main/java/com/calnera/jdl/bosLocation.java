package com.calnera.jdl;

/**
 * Stand-in for the database kernel's location interface, which cannot be had here.
 */
public interface bosLocation {
	public bosLocationSt getLocation(MatrixSession session, String location, String store) throws Exception;
}
