package matrix.db;

import com.calnera.jdl.bosPathQuerySt;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the database kernel's path query results, which cannot be had here: the kernel
 * stand-in holds no paths, so it refuses the query.
 */
public class PathQueryIterator {
	PathQueryIterator(Context context, bosPathQuerySt query, StringList selects, short limit, StringList relationshipPattern) throws MatrixException {
		throw new MatrixException("Error: path queries are not held by the kernel stand-in");
	}
}
