package matrix.db;

/**
 * Stand-in for the database kernel's format, which cannot be had here: its name.
 */
public class Format {
	private final String name;

	public Format(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
