package matrix.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the database kernel's list of attribute values, which cannot be had here.
 */
public class AttributeList extends ArrayList<Attribute> {
	private static final long serialVersionUID = 1L;

	Map<String, String> toMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Attribute attribute : this) {
			map.put(attribute.name, attribute.value);
		}
		return map;
	}
}
