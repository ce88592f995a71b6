package matrix.db;

/**
 * Stand-in for the database kernel's session context, which cannot be had here. The file server
 * hands NULL_CONTEXT to the classes that an exec ticket names.
 */
public class Context {
	public static final Context NULL_CONTEXT = new Context();
}
