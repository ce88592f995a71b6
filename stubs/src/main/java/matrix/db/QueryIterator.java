package matrix.db;

import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the database kernel's query results, which cannot be had here.
 */
public class QueryIterator {
	private final Iterator<Map<String, String>> rows;

	QueryIterator(Iterator<Map<String, String>> rows) {
		this.rows = rows;
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public BusinessObjectWithSelect next() {
		return new BusinessObjectWithSelect(rows.next());
	}

	public void close() {
	}
}
