package matrix.db;

/**
 * Stand-in for the database kernel's vault, which cannot be had here: a declaration only.
 */
public abstract class Vault {
	public abstract String getServer();
}
