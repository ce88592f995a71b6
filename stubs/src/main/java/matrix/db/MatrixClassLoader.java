package matrix.db;

import matrix.util.MatrixException;

/**
 * Stand-in for the database kernel's loader of the programs that it stores, which cannot be had
 * here: the kernel stand-in stores no programs.
 */
public abstract class MatrixClassLoader extends ClassLoader {
	public static MatrixClassLoader getLoader(Context context, String server, boolean debug) throws MatrixException {
		throw new MatrixException("Error: stored programs are not held by the kernel stand-in");
	}
}
