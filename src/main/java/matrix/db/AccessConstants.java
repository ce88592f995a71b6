/*
 * Defines integer codes for access operations and a table that turns each code into a 64-bit flag.
 * A code is used as an index into accessToFlag, so codes 0 to 37 each give a single bit that can
 * be OR'd into a mask and tested with AND.
 */
package matrix.db;

public abstract class AccessConstants
{
/**
 * Holds the Access Constants
 */

    public static final int cRead              = 0;
    public static final int cModify            = 1;
    public static final int cDelete            = 2;
    public static final int cCheckout          = 3;
    public static final int cCheckin           = 4;
    public static final int cLock              = 5;
    public static final int cUnLock            = 6;
    public static final int cGrant             = 7;
    public static final int cRevoke            = 8;
    public static final int cChangeOwner       = 9;
    public static final int cCreate            = 10;
    public static final int cPromote           = 11;
    public static final int cDemote            = 12;
    public static final int cEnable            = 13;
    public static final int cDisable           = 14;
    public static final int cOverride          = 15;
    public static final int cSchedule          = 16;
    public static final int cRevise            = 17;
    public static final int cChangeVault       = 18;
    /**
     * Shares the value 18 with cChangeVault, so both give the same flag (262144L). A switch
     * statement cannot list both as case labels, because the compiler rejects the duplicate.
     */
    public static final int cChangeLattice     = 18;
    public static final int cChangeName        = 19;
    public static final int cChangePolicy      = 20;
    public static final int cChangeType        = 21;
    public static final int cFromConnect       = 22;
    public static final int cToConnect         = 23;
    public static final int cFromDisconnect    = 24;
    public static final int cToDisconnect      = 25;
    public static final int cFreeze            = 26;
    public static final int cThaw              = 27;
    public static final int cExecute           = 28;
    public static final int cModifyForm        = 29;
    public static final int cViewForm          = 30;
    public static final int cShow              = 31;
    public static final int cMajorRevise       = 32;
    public static final int cApprove           = 33;
    public static final int cReject            = 34;
    public static final int cIgnore            = 35;
    public static final int cReserve           = 36;
    public static final int cUnreserve         = 37;
    /**
     * Indexes the all-ones mask 0xFFFFFFFFFFFFFFFFL, so any single-flag test against it succeeds.
     */
    public static final int cAll               = 38;
    /**
     * Indexes 0L, so every flag test against it fails.
     */
    public static final int cNone              = 39;

    /**
     * Package-private and the class is abstract, so only subclasses in this package can extend it;
     * the members are all static.
     */
    AccessConstants()
    {
    }

    /**
     * Position in this array must equal the code value; for example, cPromote = 11 gives
     * accessToFlag[11] = 2048 = 1L << 11. A new code needs its entry inserted at that same
     * position.
     */
    public static final long[] accessToFlag =
    {
        1L,
        2L,
        4L,
        8L,
        16L,
        32L,
        64L,
        128L,
        256L,
        512L,
        1024L,
        2048L,
        4096L,
        8192L,
        16384L,
        32768L,
        65536L,
        131072L,
        262144L,
        524288L,
        1048576L,
        2097152L,
        4194304L,
        8388608L,
        16777216L,
        33554432L,
        67108864L,
        134217728L,
        268435456L,
        536870912L,
        1073741824L,
        2147483648L,
        4294967296L,
        8589934592L,
        17179869184L,
        34359738368L,
        68719476736L,
        137438953472L,
        0xFFFFFFFFFFFFFFFFL,
        0L
    };
}
