package matrix.db;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the database kernel's wrapper of a file server ticket, which cannot be had here:
 * the exported ticket and the address to send it to, or instead a list of files.
 */
public class TicketWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	private String exportString;
	private String actionURL;
	private List<?> list;

	public TicketWrapper(String exportString, String actionURL) {
		this.exportString = exportString;
		this.actionURL = actionURL;
	}

	public TicketWrapper(List<?> list) {
		this.list = list;
	}

	public String getExportString() {
		return exportString;
	}

	public String getActionURL() {
		return actionURL;
	}
}
