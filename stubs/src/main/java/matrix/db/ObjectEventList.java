package matrix.db;

import matrix.util.List;

/**
 * Stand-in for the database kernel's list of object events, which cannot be had here.
 */
public class ObjectEventList extends List<ObjectEvent> {
	public ObjectEventList(int capacity) {
		super(capacity);
	}
}
