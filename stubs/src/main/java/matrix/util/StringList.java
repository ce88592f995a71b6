package matrix.util;

import java.util.ArrayList;

/**
 * Stand-in for the database kernel's list of strings, which cannot be had here.
 */
public class StringList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	public StringList() {
	}

	public StringList(String value) {
		add(value);
	}
}
