package matrix.util;

/**
 * Stand-in for the database kernel's sortable objects, which cannot be had here: a declaration
 * only.
 */
public interface Sortable {
	String getSortString();
}
