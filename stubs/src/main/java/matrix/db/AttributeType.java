package matrix.db;

/**
 * Stand-in for the database kernel's attribute type, which cannot be had here.
 */
public class AttributeType {
	final String name;

	public AttributeType(String name) {
		this.name = name;
	}
}
