package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the database kernel's object query, which cannot be had here.
 */
public class Query {
	private String vaultPattern = "*";
	private String type = "*";
	private String where = "";

	public void setVaultPattern(String vaultPattern) {
		this.vaultPattern = vaultPattern;
	}

	public void setBusinessObjectType(String type) {
		this.type = type;
	}

	public void setWhereExpression(String where) {
		this.where = where;
	}

	/**
	 * The matching objects in id order, with the selected values.
	 */
	public QueryIterator getIterator(Context context, StringList selects, short pageSize, StringList order) throws MatrixException {
		return new QueryIterator(Kernel.query(context, type, vaultPattern, where, selects).iterator());
	}
}
