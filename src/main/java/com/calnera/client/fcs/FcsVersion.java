package com.calnera.client.fcs;

/**
 * The releases of the FCS protocol, in order. A version string that names none of them gives the
 * unknown version, which orders like the current one.
 */
public final class FcsVersion {
	public static final FcsVersion R212 = new FcsVersion("R212", 0);
	public static final FcsVersion R215 = new FcsVersion("R215", 1);
	public static final FcsVersion R216 = new FcsVersion("R216", 2);
	public static final FcsVersion R417 = new FcsVersion("R417", 3);
	public static final FcsVersion R418 = new FcsVersion("R418", 4);
	public static final FcsVersion R420 = new FcsVersion("R420", 5);
	public static final FcsVersion R422 = new FcsVersion("R422", 6);
	public static final FcsVersion V16 = new FcsVersion("V16", 7);
	public static final FcsVersion V17 = new FcsVersion("V17", 8);

	private static final FcsVersion[] ALL = { R212, R215, R216, R417, R418, R420, R422, V16, V17 };
	private static final FcsVersion CURRENT = V17;
	private static final FcsVersion UNKNOWN = new FcsVersion("unknown", CURRENT.order);

	private final String name;
	private final int order;

	private FcsVersion(String name, int order) {
		this.name = name;
		this.order = order;
	}

	public static FcsVersion getCurrentVersion() {
		return CURRENT;
	}

	public static String getCurrentVersionString() {
		return CURRENT.getVersionString();
	}

	public static FcsVersion getFcsVersionFromString(String version) {
		if (version != null) {
			version = version.trim();
			for (FcsVersion v : ALL) {
				if (v.name.equalsIgnoreCase(version))
					return v;
			}
		}
		return UNKNOWN;
	}

	public String getVersionString() {
		return name;
	}

	public boolean isUnknown() {
		return this == UNKNOWN;
	}

	public boolean IsStrictlyOlderVersionThan(FcsVersion other) {
		return order < other.order;
	}

	/**
	 * Releases from R417 on share one format family; an older one is only compatible with itself.
	 */
	public boolean IsMLCCompatibleWith(FcsVersion other) {
		if (other == null)
			return false;
		if (order >= R417.order && other.order >= R417.order)
			return true;
		return order == other.order;
	}

	@Override
	public String toString() {
		return name;
	}
}
