package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;

/**
 * Stand-in for the database kernel's business object with selected values, which cannot be had
 * here.
 */
public class BusinessObjectWithSelect extends BusinessObject {
	private final Map<String, String> selectData;

	BusinessObjectWithSelect(Map<String, String> selectData) {
		super(selectData.get("id"));
		this.selectData = selectData;
	}

	public String getSelectData(String select) {
		return selectData.getOrDefault(select, "");
	}

	public void remove(Context context) throws MatrixException {
		Kernel.remove(context, id);
	}
}
