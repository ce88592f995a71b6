/*
 * Holds two fixed lists of encoding names paired by position: CHARACTER_SETS carries the
 * IANA-style charset names and JAVA_ENCODINGS the matching Java legacy encoding names. Both lists
 * have 53 entries in the same order, so the entry at an index in one names the same encoding as
 * the entry at that index in the other, e.g. index 3 pairs "GB2312" with "EUC_CN" and index 41
 * pairs "US-ASCII" with "ASCII". The class cannot be instantiated and both lists are read-only
 * after static initialization.
 */
package com.calnera.fcs.fcs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EncodingTable {

    /**
     * Private so the class is used only through its static lists.
     */
    private EncodingTable() {
        super();
    }

    /**
     * Charset names; index i corresponds to JAVA_ENCODINGS index i.
     */
    public static final List<String>     CHARACTER_SETS;
    /**
     * Java encoding names in the same order as CHARACTER_SETS, so any insertion or removal must be
     * made at the same position in both lists.
     */
    public static final List<String>     JAVA_ENCODINGS;

    static {
        // Entries run alphabetically within groups, with ISO-8859-13 and -15 sorting before -2 as
        // strings; their order matters only for keeping the pairing with the Java list.
        final List<String> characterSets = new ArrayList<>();
        characterSets.add("Big5");
        characterSets.add("EUC-KR");
        characterSets.add("EUC-JP");
        characterSets.add("GB2312");
        characterSets.add("GBK");
        characterSets.add("IBM00858");
        characterSets.add("IBM01140");
        characterSets.add("IBM01141");
        characterSets.add("IBM01142");
        characterSets.add("IBM01143");
        characterSets.add("IBM01144");
        characterSets.add("IBM01145");
        characterSets.add("IBM01146");
        characterSets.add("IBM01147");
        characterSets.add("IBM01148");
        characterSets.add("IBM01149");
        characterSets.add("IBM037");
        characterSets.add("IBM1047");
        characterSets.add("IBM273");
        characterSets.add("IBM277");
        characterSets.add("IBM278");
        characterSets.add("IBM280");
        characterSets.add("IBM284");
        characterSets.add("IBM285");
        characterSets.add("IBM297");
        characterSets.add("IBM420");
        characterSets.add("ISO-8859-1");
        characterSets.add("ISO-8859-13");
        characterSets.add("ISO-8859-15");
        characterSets.add("ISO-8859-2");
        characterSets.add("ISO-8859-3");
        characterSets.add("ISO-8859-4");
        characterSets.add("ISO-8859-5");
        characterSets.add("ISO-8859-6");
        characterSets.add("ISO-8859-7");
        characterSets.add("ISO-8859-8");
        characterSets.add("ISO-8859-9");
        // Pairs with "ISO2022JP" at index 37 of the Java list.
        characterSets.add("JIS_Encoding");
        characterSets.add("JIS_X0201");
        // Pairs with "MS949" at index 39 of the Java list.
        characterSets.add("KS_C_5601-1987");
        characterSets.add("Shift_JIS");
        characterSets.add("US-ASCII");
        characterSets.add("UTF-16");
        characterSets.add("UTF-8");
        characterSets.add("windows-1250");
        characterSets.add("windows-1251");
        characterSets.add("windows-1252");
        characterSets.add("windows-1253");
        characterSets.add("windows-1254");
        characterSets.add("windows-1255");
        characterSets.add("windows-1256");
        characterSets.add("windows-1257");
        characterSets.add("windows-1258");
        // Wrapped unmodifiable, so any attempt by a caller to add or remove entries throws
        // UnsupportedOperationException.
        CHARACTER_SETS = Collections.unmodifiableList(characterSets);

        // Built in the same order as the charset list above; e.g. "SJIS" at index 40 matches
        // "Shift_JIS" and "UTF8" at index 43 matches "UTF-8".
        final List<String> javaEncodings = new ArrayList<>();
        javaEncodings.add("Big5");
        javaEncodings.add("EUC_KR");
        javaEncodings.add("EUC_JP");
        javaEncodings.add("EUC_CN");
        javaEncodings.add("GBK");
        javaEncodings.add("Cp858");
        javaEncodings.add("Cp1140");
        javaEncodings.add("Cp1141");
        javaEncodings.add("Cp1142");
        javaEncodings.add("Cp1143");
        javaEncodings.add("Cp1144");
        javaEncodings.add("Cp1145");
        javaEncodings.add("Cp1146");
        javaEncodings.add("Cp1147");
        javaEncodings.add("Cp1148");
        javaEncodings.add("Cp1149");
        javaEncodings.add("Cp037");
        javaEncodings.add("Cp1047");
        javaEncodings.add("Cp273");
        javaEncodings.add("Cp277");
        javaEncodings.add("Cp278");
        javaEncodings.add("Cp280");
        javaEncodings.add("Cp284");
        javaEncodings.add("Cp285");
        javaEncodings.add("Cp297");
        javaEncodings.add("Cp420");
        javaEncodings.add("ISO8859_1");
        javaEncodings.add("ISO8859_13");
        javaEncodings.add("ISO8859_15");
        javaEncodings.add("ISO8859_2");
        javaEncodings.add("ISO8859_3");
        javaEncodings.add("ISO8859_4");
        javaEncodings.add("ISO8859_5");
        javaEncodings.add("ISO8859_6");
        javaEncodings.add("ISO8859_7");
        javaEncodings.add("ISO8859_8");
        javaEncodings.add("ISO8859_9");
        javaEncodings.add("ISO2022JP");
        javaEncodings.add("JIS_X0201");
        javaEncodings.add("MS949");
        javaEncodings.add("SJIS");
        javaEncodings.add("ASCII");
        javaEncodings.add("UTF-16");
        javaEncodings.add("UTF8");
        javaEncodings.add("Cp1250");
        javaEncodings.add("Cp1251");
        javaEncodings.add("Cp1252");
        javaEncodings.add("Cp1253");
        javaEncodings.add("Cp1254");
        javaEncodings.add("Cp1255");
        javaEncodings.add("Cp1256");
        javaEncodings.add("Cp1257");
        javaEncodings.add("Cp1258");
        // Also unmodifiable, keeping the two lists the same length and in step.
        JAVA_ENCODINGS = Collections.unmodifiableList(javaEncodings);
    }
}
