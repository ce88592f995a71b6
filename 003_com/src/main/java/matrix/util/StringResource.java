package matrix.util;

import java.io.File;
import java.util.StringTokenizer;

/**
 * StringResource will hold a String to be used as a format,
 * and will also do a bunch of string conversion functions.
 *
 */

public class StringResource {

    /**
     * The raw string that will be the basis for this resource.
     **/
    private String _sourceString;
    static final String TAG_START = "<";
    static final String TAG_END = ">";

    /**
     * Get the resource string.
     *
     * @return the raw string. Currently, no
     * processing is done here.
     */
    public String get() {
        return _sourceString;
    }

    /**
     * parseResults - parse the result string - ie. return the
     * token following "result", or the whole string if
     * "result" is not found
     *
     * @param s      String to be parsed
     * @param result word to be looked for
     * @return the token after "result"
     */

    public static String parseResults(String s, String result) {

        // For s "status result OK done" and result "result" this returns "OK". If result is the
        // last token, the whole string is returned.
        String parsedString = s;

        StringTokenizer stokes = new StringTokenizer(s);
        int tokCount = stokes.countTokens();
        for (int i = 0; i < tokCount; i++) {

            String temp = stokes.nextToken();
            // The search word is matched ignoring case, and only the first match is used.
            if (result.equalsIgnoreCase(temp) && stokes.hasMoreTokens()) {
                parsedString = stokes.nextToken();
                break;
            }
        }
        return parsedString;
    }

    /**
     * quoteStr - add single quotes at the beginning and end of
     * the single string that is passed in
     *
     * @param s String to be processed
     * @return new String containing quote marks
     */

    public static String quoteStr(String s) {
        // Quotes already inside s are kept as they are, and a null s gives "'null'".
        String newString = "'" + s + "'";
        return newString;
    }

    /**
     * quoteStr - add single quotes at the beginning and end of
     * the buffer that is passed in
     *
     * @param s buffer to be processed
     * @return the same buffer, now containing quote marks
     */

    public static StringBuffer quoteStr(StringBuffer s) {
        StringBuffer newString = new StringBuffer();

        // The caller's buffer is modified in place, and that same object is returned.
        s.insert(0, "'");
        s.append("'");

        return s;
    }


    /**
     * fillStr - rebuild a list of string with fillString between
     * each item in that list.
     *
     * @param s          String to be processed
     * @param fillString the separator to put between items
     * @return new String containing fillString between each item
     */
    public static String fillStr(String s, String fillString) {

        // Tokens are split on whitespace, so ("a b  c", ",") gives "a,b,c". Empty or
        // all-whitespace input gives "".
        StringTokenizer stokes = new StringTokenizer(s);
        int tokCount = stokes.countTokens();
        StringBuffer fillBuf = new StringBuffer();

        if (tokCount == 1) {
            fillBuf.append(stokes.nextToken());
            return fillBuf.toString();
        }

        for (int i = 0; i < (tokCount - 1); i++) {

            String temp = stokes.nextToken();
            fillBuf.append(temp + fillString);
        }

        // Last item gets no separator after it
        if (stokes.hasMoreTokens()) {
            fillBuf.append(stokes.nextToken());
        }

        return fillBuf.toString();
    }

    /**
     * A template design class to fill in one value into a
     * template string that uses place holders in the
     * form &lt;name&gt;.
     *
     * @param message  template with place holder for the message
     * @param name     the name of the place holder that will be put in the message.
     * @param formated the is the string that will take the place of the above
     *                 name in the template message string.
     * @return the formatted string.
     */
    public static String format(String message, String name, String formated) {
        // Each fixed-arity overload packs its pairs in argument order into the array form.
        // Substitution order therefore follows argument order.
        String[] names = new String[1];
        String[] formatedVals = new String[1];
        names[0] = name;
        formatedVals[0] = formated;
        return format(message, names, formatedVals);
    }


    /**
     * A template design class to fill in two values into a
     * template string that uses place holders in the
     * form &lt;name&gt;.
     *
     * @param message template with place holders for the message
     * @return the formatted string.
     */
    public static String format(String message, String name1, String formated1, String name2, String formated2) {
        String[] names = new String[2];
        String[] formatedVals = new String[2];
        names[0] = name1;
        names[1] = name2;
        formatedVals[0] = formated1;
        formatedVals[1] = formated2;
        return format(message, names, formatedVals);
    }

    /**
     * A template design class to fill in three values into a
     * template string that uses place holders in the
     * form &lt;name&gt;.
     *
     * @param message template with place holders for the message
     * @return the formatted string.
     */
    public static String format(String message, String name1, String formated1, String name2, String formated2, String name3, String formated3) {
        String[] names = new String[3];
        String[] formatedVals = new String[3];
        names[0] = name1;
        names[1] = name2;
        names[2] = name3;
        formatedVals[0] = formated1;
        formatedVals[1] = formated2;
        formatedVals[2] = formated3;
        return format(message, names, formatedVals);
    }


    /**
     * A template design class to fill in four values into a
     * template string that uses place holders in the
     * form &lt;name&gt;.
     *
     * @param message template with place holders for the message
     * @return the formatted string.
     */
    public static String format(String message, String name1, String formated1, String name2, String formated2, String name3, String formated3, String name4, String formated4) {
        String[] names = new String[4];
        String[] formatedVals = new String[4];
        names[0] = name1;
        names[1] = name2;
        names[2] = name3;
        names[3] = name4;
        formatedVals[0] = formated1;
        formatedVals[1] = formated2;
        formatedVals[2] = formated3;
        formatedVals[3] = formated4;
        return format(message, names, formatedVals);
    }

    public static String format(String message, String name1, String formated1, String name2, String formated2, String name3, String formated3, String name4, String formated4, String name5, String formated5) {
        String[] names = new String[5];
        String[] formatedVals = new String[5];
        names[0] = name1;
        names[1] = name2;
        names[2] = name3;
        names[3] = name4;
        names[4] = name5;

        formatedVals[0] = formated1;
        formatedVals[1] = formated2;
        formatedVals[2] = formated3;
        formatedVals[3] = formated4;
        formatedVals[4] = formated5;
        return format(message, names, formatedVals);
    }

    public static String format(String message, String name1, String formated1, String name2, String formated2, String name3, String formated3, String name4, String formated4, String name5, String formated5, String name6, String formated6) {
        String[] names = new String[6];
        String[] formatedVals = new String[6];
        names[0] = name1;
        names[1] = name2;
        names[2] = name3;
        names[3] = name4;
        names[4] = name5;
        names[5] = name6;

        formatedVals[0] = formated1;
        formatedVals[1] = formated2;
        formatedVals[2] = formated3;
        formatedVals[3] = formated4;
        formatedVals[4] = formated5;
        formatedVals[5] = formated6;
        return format(message, names, formatedVals);
    }

    public static String format(String message, String name1, String formated1, String name2, String formated2, String name3, String formated3, String name4, String formated4, String name5, String formated5, String name6, String formated6, String name7, String formated7) {
        String[] names = new String[7];
        String[] formatedVals = new String[7];
        names[0] = name1;
        names[1] = name2;
        names[2] = name3;
        names[3] = name4;
        names[4] = name5;
        names[5] = name6;
        names[6] = name7;

        formatedVals[0] = formated1;
        formatedVals[1] = formated2;
        formatedVals[2] = formated3;
        formatedVals[3] = formated4;
        formatedVals[4] = formated5;
        formatedVals[5] = formated6;
        formatedVals[6] = formated7;
        return format(message, names, formatedVals);
    }

    /**
     * A template design class to fill in one or more values into a
     * template string that uses place holders in the
     * form &lt;name&gt;. Only the first occurrence of each place holder is replaced.
     *
     * @param message  template with place holder for the message
     * @param names    list of the names of the place holders that will be put in the message.
     * @param formated list of same length as names that is the string that will take
     *                 the place of the above name in the template message string.
     * @return the formatted string.
     */
    public static String format(String message, String[] names, String[] formated) {

        String newmessage = message;
        for (int i = 0; i < names.length; i++) {

            // A name of "user" looks for "<user>". With "Hello <user>" and "Bob" the result is
            // "Hello Bob".
            String format = TAG_START + names[i] + TAG_END;
            String format2 = new String(format);
            // Only the first occurrence is replaced. Because names are applied in turn, a value
            // containing a later name's placeholder gets replaced too.
            int sAt = newmessage.indexOf(format2);

            if (sAt != -1) {
                int endOfFormat = sAt + format2.length();

                // The capacity is set to the exact result length. A null value throws
                // NullPointerException here when its placeholder is present, and formated must be
                // at least as long as names.
                StringBuffer tagString2 = new StringBuffer(newmessage.length() - format2.length() + formated[i].length());
                tagString2.append(newmessage.substring(0, sAt));
                tagString2.append(formated[i]);
                tagString2.append(newmessage.substring(endOfFormat));
                newmessage = tagString2.toString();
            }
        }

        return newmessage;
    }

    /**
     * Conforming string to the correct separator
     *
     * @param s the path to convert
     * @return the path using the platform separator, or "" for null
     */
    public static String adjustFileSeparator(String s) {
        if (s == null) {
            return "";
        }
        int oldC;
        // Only the non-native separator is rewritten. On a "/" platform "a/b\c" becomes "a/b/c",
        // and elsewhere "/" becomes the native character.
        if (File.separator.equals("/")) {
            oldC = '\\';
        } else {
            oldC = '/';
        }
        return s.replace((char) oldC, File.separatorChar);
    }
}
