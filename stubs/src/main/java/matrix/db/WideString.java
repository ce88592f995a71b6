package matrix.db;

import java.util.List;

/**
 * Stand-in for the database kernel's wide string encoding, which cannot be had here: the stand-in
 * has no wire, so the strings stay as they are.
 */
public class WideString {
	public static String[] stringToWide(List<String> values) {
		return values.toArray(new String[0]);
	}
}
