package matrix.db;

/**
 * Stand-in for the database kernel's iterator over a list of attribute values, which cannot be had
 * here.
 */
public class AttributeItr {
	private final AttributeList list;
	private int index = -1;

	public AttributeItr(AttributeList list) {
		this.list = list;
	}

	public boolean next() {
		return ++index < list.size();
	}

	public Attribute obj() {
		return list.get(index);
	}
}
