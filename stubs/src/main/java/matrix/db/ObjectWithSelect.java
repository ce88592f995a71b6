package matrix.db;

/**
 * Stand-in for the database kernel's object with selected values, which cannot be had here: a
 * declaration only.
 */
public class ObjectWithSelect {
	public ObjectWithSelect() {
	}

	public ObjectWithSelect(String[] selects, String[] values) {
	}
}
