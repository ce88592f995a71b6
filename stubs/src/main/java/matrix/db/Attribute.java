package matrix.db;

/**
 * Stand-in for the database kernel's attribute value, which cannot be had here.
 */
public class Attribute {
	final String name;
	final String value;

	public Attribute(AttributeType type, String value) {
		this.name = type.name;
		this.value = value;
	}
}
