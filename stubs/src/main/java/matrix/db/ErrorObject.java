package matrix.db;

/**
 * Stand-in for the database kernel's base of its named objects, which cannot be had here: a
 * declaration only.
 */
public abstract class ErrorObject {
	public abstract String getName();
}
