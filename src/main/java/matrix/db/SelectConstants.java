package matrix.db;

import java.io.Serializable;

public final class SelectConstants implements Serializable {
    public static final String cSelectDelimiter = "\u0007";

    public static final short cSelUndefined = 0;

    public static final short cSelString = 1;

    public static final short cSelInteger = 2;

    public static final short cSelReal = 3;

    public static final short cSelTimestamp = 4;

    public static final short cSelBoolean = 5;
}
