package matrix.db;

/**
 * Stand-in for the database kernel's holder of the working and staging root directories of large
 * files on Unix and Windows, which cannot be had here, with the prefix of the place that holds the
 * files.
 */
public class LFRootDirWrapper {
	private final String unixWorkingDir;
	private final String unixStagingDir;
	private final String windowsWorkingDir;
	private final String windowsStagingDir;
	private String prefix;

	public LFRootDirWrapper(String unixWorkingDir, String unixStagingDir, String windowsWorkingDir, String windowsStagingDir) {
		this.unixWorkingDir = unixWorkingDir;
		this.unixStagingDir = unixStagingDir;
		this.windowsWorkingDir = windowsWorkingDir;
		this.windowsStagingDir = windowsStagingDir;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public LFRootDirWrapper cloneWithoutPrefix() {
		return new LFRootDirWrapper(unixWorkingDir, unixStagingDir, windowsWorkingDir, windowsStagingDir);
	}

	/**
	 * The directories and the prefix, as "unixWorkingDir|unixStagingDir|windowsWorkingDir|windowsStagingDir|prefix".
	 */
	@Override
	public String toString() {
		return String.join("|", unixWorkingDir, unixStagingDir, windowsWorkingDir, windowsStagingDir, prefix == null ? "" : prefix);
	}
}
