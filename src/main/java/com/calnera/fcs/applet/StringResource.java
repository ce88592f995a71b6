/*
 * Static string helpers for dialog text and paths: finding the word after a keyword, wrapping text
 * in single quotes, rejoining whitespace-separated words with a filler, filling <name>
 * placeholders with values, and switching path separators to the local platform's. The fixed-arity
 * format overloads pack their name/value pairs into two parallel arrays and pass them to the array
 * form of format, which does the actual substitution.
 */
package com.calnera.fcs.applet;

import java.io.File;
import java.util.StringTokenizer;

public class StringResource {

	private String _sourceString;

	public String get() {

		return this._sourceString;

	}

	static final String TAG_START = "<";

	static final String TAG_END = ">";

	/**
	 * Splits results on whitespace and returns the word right after the first word that equals
	 * key, ignoring case; for "status OK code 200" with key "code" it returns "200". If key is
	 * missing, or is only the last word, the whole input comes back unchanged.
	 */
	public static String parseResults(String results, String key) {

		StringTokenizer st = new StringTokenizer(results);

		int count = st.countTokens();

		for (int index = 0; index < count; index++) {
			if (key.equalsIgnoreCase(st.nextToken()) && st.hasMoreTokens()) {
				return st.nextToken();

			}

		}

		return results;

	}

	public static String quoteStr(String field)

	{

		return "'" + field + "'";

	}

	/**
	 * Changes the passed buffer itself by adding a quote at each end, and returns that same
	 * buffer.
	 */
	public static StringBuffer quoteStr(StringBuffer field)

	{

		StringBuffer value = new StringBuffer();

		field.insert(0, "'");

		field.append("'");

		return field;

	}

	/**
	 * Joins the whitespace-separated words of str with filler between them, so "a  b c" with "_"
	 * gives "a_b_c". Leading, trailing and repeated whitespace are dropped, and a blank string
	 * gives "".
	 */
	public static String fillStr(String str, String filler)

	{

		StringTokenizer st = new StringTokenizer(str);

		int count = st.countTokens();

		StringBuffer bufStr = new StringBuffer();

		if (count == 1) {

			bufStr.append(st.nextToken());

			return bufStr.toString();

		}

		else {

			for (int idx = 0; idx < count - 1; idx++) {

				bufStr.append(st.nextToken() + filler);

			}

			if (st.hasMoreTokens()) {

				bufStr.append(st.nextToken());

			}

		}

		return bufStr.toString();

	}

	public static String format(String buffer, String varname, String value) {

		return format(buffer, new String[] { varname }, new String[] { value });

	}

	public static String format(String buffer, String var1, String val1,

	String var2, String val2) {

		return format(buffer, new String[] { var1, var2 }, new String[] { val1,

		val2 });

	}

	public static String format(String buffer, String var1, String val1,

	String var2, String val2, String var3, String val3) {

		return format(buffer, new String[] { var1, var2, var3 },

		new String[] { val1, val2, val3 });

	}

	public static String format(String buffer, String var1, String val1,

	String var2, String val2, String var3, String val3, String var4,

	String val4) {

		return format(buffer, new String[] { var1, var2, var3, var4 },

		new String[] { val1, val2, val3, val4 });

	}

	public static String format(String buffer, String var1, String val1,

	String var2, String val2, String var3, String val3, String var4,

	String val4, String var5, String val5) {

		return format(buffer, new String[] { var1, var2, var3, var4, var5 },

		new String[] { val1, val2, val3, val4, val5 });

	}

	public static String format(String buffer, String var1, String val1,

	String var2, String val2, String var3, String val3, String var4,

	String val4, String var5, String val5, String var6, String val6) {

		return format(buffer, new String[] { var1, var2, var3, var4, var5,

		var6 },

		new String[] { val1, val2, val3, val4, val5, val6 });

	}

	public static String format(String buffer, String var1, String val1,

	String var2, String val2, String var3, String val3, String var4,

	String val4, String var5, String val5, String var6, String val6,

	String var7, String val7) {

		return format(buffer,

		new String[] { var1, var2, var3, var4, var5, var6, var7 },

		new String[] { val1, val2, val3, val4, val5, val6, val7 });

	}

	/**
	 * vals must be at least as long as vars. Each name is handled in turn, and only its first
	 * <name> is replaced, so "Hi <name>, <n> files" with name=Bob and n=3 becomes "Hi Bob, 3
	 * files". A value that itself contains a later <name> tag also gets filled. A name with no tag
	 * is skipped.
	 */
	public static String format(String buffer, String[] vars, String[] vals) {

		String copy = buffer;

		StringBuffer str;

		for (int i = 0; i < vars.length; i++) {

			String varTag = TAG_START + vars[i] + TAG_END;

			int index = copy.indexOf(varTag);

			if (index != -1) {

				// Sizes the buffer to exactly the length after the swap: the old length, minus the
				// tag, plus the value.
				str = new StringBuffer(copy.length() - varTag.length()

				+ vals[i].length());

				str.append(copy.substring(0, index));

				str.append(vals[i]);

				str.append(copy.substring(index + varTag.length()));

				copy = str.toString();

			}

		}

		return copy;

	}

	public static String adjustFileSeparator(String input) {

		// Avoid null pointer exception

		int ch;

		if (input == null) {

			return "";

		}

		// On '/' platforms, backslashes are turned into '/'; elsewhere, forward slashes become the
		// local separator, so "a/b" becomes "a\b" on Windows.
		if (File.separator.equals("/"))

		{

			ch = '\\';

		} else {

			ch = '/';

		}

		return input.replace((char) ch, File.separatorChar);

	}

}
