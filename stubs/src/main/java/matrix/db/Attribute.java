package matrix.db;

import matrix.util.StringList;

/**
 * Stand-in for the database kernel's attribute value, which cannot be had here. Its attributes
 * are single strings of any length, with no range and no reset.
 */
public class Attribute {
	final String name;
	final String value;

	public Attribute(AttributeType type, String value) {
		this.name = type.name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public StringList getValueList() {
		return new StringList(value);
	}

	public boolean isSingleVal() {
		return true;
	}

	public boolean isMultiVal() {
		return false;
	}

	public boolean isRangeVal() {
		return false;
	}

	public boolean isMultiLine() {
		return false;
	}

	public boolean isHidden() {
		return false;
	}

	public boolean hasResetOnClone() {
		return false;
	}

	public boolean hasResetOnRevision() {
		return false;
	}

	/**
	 * 0: no limit.
	 */
	public int getMaxLength() {
		return 0;
	}

	public int getMinKind() {
		return 0;
	}

	public int getMaxKind() {
		return 0;
	}
}
