package com.calnera.jdl;

/**
 * Stand-in for a database kernel interface that the kernel's declarations name, which cannot be had
 * here: a declaration only.
 */
public interface bosObjectEventsIterator {
	void init(String where, String relationshipWhere, bosIntegerSt[] objectTypes, bosIntegerSt[] eventTypes, String[] ids, String[] stamps,
			boolean adminRequest, boolean relationship, boolean purge, int chunkSize) throws Exception;

	bosObjectEventSt[] next() throws Exception;

	void purge() throws Exception;
}
