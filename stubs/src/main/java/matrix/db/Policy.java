package matrix.db;

/**
 * Stand-in for the database kernel's policy, which cannot be had here: its name.
 */
public class Policy {
	private final String name;

	Policy(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
