/*
 * Gathers the settings of a path query: type and vault patterns, a where clause, a find limit, a
 * query kind, and one or more rows of criterion strings. getIterator copies all of them into a
 * bosPathQuerySt and hands it to a new PathQueryIterator. Setters may be called in any order
 * before that. Each setCriterion or setCriteria call replaces both the kind and all earlier
 * criteria. The defaults are "*" for both patterns, an empty where clause, a limit of 0 and no
 * criteria.
 */
package matrix.db;

import com.calnera.jdl.bosPathQueryItems;
import com.calnera.jdl.bosPathQuerySt;
import com.calnera.jdl.bosQueryClauseSt;

import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public final class PathQuery {
    private String _typePattern = "*";
    private String _vaultPattern = "*";

    private String _whereExpression = "";

    private short _findLimit = 0;
    private String[][] _items;

    /**
     * Wraps the numeric code that getIterator narrows to a short for queryKind.
     */
    public static final class QueryKind {
        int val;

        public QueryKind(int val) {
            this.val = val;
        }
    }

    public static final QueryKind STARTS_WITH = new QueryKind(0);
    public static final QueryKind STARTS_WITH_ANY = new QueryKind(3);
    public static final QueryKind STARTS_WITH_SEQUENCE = new QueryKind(4);
    public static final QueryKind CONTAINS = new QueryKind(1);
    public static final QueryKind CONTAINS_ANY = new QueryKind(7);
    public static final QueryKind CONTAINS_SEQUENCE = new QueryKind(8);
    public static final QueryKind ENDS_WITH = new QueryKind(2);
    public static final QueryKind ENDS_WITH_ANY = new QueryKind(5);
    public static final QueryKind ENDS_WITH_SEQUENCE = new QueryKind(6);

    /**
     * UNKNOWN carries code 1, the same as CONTAINS, so a query with no criteria set sends the
     * CONTAINS number.
     */
    private static final QueryKind UNKNOWN = new QueryKind(1);

    private QueryKind _kind = UNKNOWN;

    public PathQuery() {
    }

    /**
     * This value is what getRelationshipType returns and what getIterator puts in
     * clause.typePattern.
     */
    public void setPathType(String pathType) {
        _typePattern = pathType;
    }

    public void setVaultPattern(String vaultPattern) {
        _vaultPattern = vaultPattern;
    }

    public void setWhereExpression(String whereExpression) {
        _whereExpression = whereExpression;
    }

    public void setObjectLimit(short limit) {
        _findLimit = limit;
    }

    public String getRelationshipType() {
        return (_typePattern);
    }

    public String getVaultPattern() {
        return (_vaultPattern);
    }

    public String getWhereExpression() {
        return (_whereExpression);
    }

    public short getObjectLimit() {
        return (_findLimit);
    }

    public byte[] getIcon() throws MatrixException {
        return (null);
    }

    public void close(Context context) throws MatrixException {
    }

    /**
     * Stores one criterion list as a single row; the list is copied into a new array, so later
     * changes to the list do not reach the query.
     */
    public void setCriterion(PathQuery.QueryKind kind, List<String> criteria) {
        _kind = kind;
        _items = new String[1][];
        _items[0] = criteria.toArray(new String[0]);
    }

    /**
     * Each inner list becomes one row in order; an empty outer list gives zero rows, which
     * getIterator sends the same way as no criteria.
     */
    public void setCriteria(PathQuery.QueryKind kind, List<List<String>> criteria) {
        _kind = kind;
        _items = new String[criteria.size()][];
        for (int i = 0; i < criteria.size(); i++) {
            _items[i] = criteria.get(i).toArray(new String[0]);
        }
    }

    /**
     * Same as the five-argument form with bSubIdxName set to false.
     */
    public PathQueryIterator getIterator(Context context, StringList select, short limit, StringList relationshipPattern) throws MatrixException {
        return (getIterator(context, select, limit, relationshipPattern, false));
    }

    /**
     * Any exception while building the structure or the iterator is printed and rethrown as a
     * MatrixException that carries only the original exception's text.
     */
    public PathQueryIterator getIterator(Context context, StringList select,
                                         short limit, StringList relationshipPattern,
                                         boolean bSubIdxName) throws MatrixException {
        try {
            bosPathQuerySt qStruct = new bosPathQuerySt();
            qStruct.clause = new bosQueryClauseSt();
            qStruct.clause.typePattern = _typePattern;
            qStruct.clause.latticePattern = _vaultPattern;
            qStruct.clause.where = _whereExpression;
            qStruct.limit = _findLimit;
            qStruct.queryKind = (short) _kind.val;
            // Without a prior setCriterion or setCriteria call, _items is null and an empty items
            // array is sent instead.
            qStruct.items = (_items == null) ? new bosPathQueryItems[0] : cv(_items);
            qStruct.substituteIndxName = bSubIdxName;
            return new PathQueryIterator(context, qStruct, select, limit, relationshipPattern);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new MatrixException(ex.toString());
        }
    }

    /**
     * Wraps each row of strings in one bosPathQueryItems, keeping row order.
     */
    private static bosPathQueryItems[] cv(String[][] contains) {
        bosPathQueryItems[] items = new bosPathQueryItems[contains.length];
        for (int i = 0; i < contains.length; i++) {
            String[] ss = contains[i];
            items[i] = new bosPathQueryItems(ss);
        }
        return (items);
    }
}
