package com.calnera.fcs.backend;

import java.util.List;

/**
 * The file server's view of the database's stores and locations.
 */
public interface FcsAbstraction {
	/**
	 * The locations of the store.
	 */
	List<String> getLocations(String store) throws Exception;

	/**
	 * Lines "path size" for each file of the source that the destination lacks or holds with
	 * another size, then "Total bytes: n". A null source or destination is the store itself.
	 */
	List<String> compare(String store, String source, String destination) throws Exception;

	/**
	 * Lines "path size" for each file that the database's records place in the store and that the
	 * store lacks or holds with another size, then "Total bytes: n".
	 */
	List<String> validateStore(String store) throws Exception;
}
