/*
 * Sets up the upload applet for updating existing documents, using a DocumentUpdateTable with file
 * drop turned off. Each "|"-separated name in the files parameter becomes a DocumentInfo carrying
 * the applet's formats and default format. The paths in the updates parameter are then paired with
 * those entries by position. When updates are given, progress goes to a ProgressDialog and the
 * page's JavaScript checkinFile function is called; otherwise the table itself is the monitor.
 */
package com.calnera.fcs.applet;

import java.io.File;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

/**
 * Specific instance of DocuemntApplet that allows files to be overwritten
 *
 */
public class DocumentUpdateApplet extends DocumentApplet {

	private static final long serialVersionUID = 1L;

	public static final String FILES_PARAM = "files";
	public static final String UPDATES_PARAM = "updates";
	public static final String userDefaultCheckoutFolder_PARAM = "userDefaultCheckoutFolder";

	/**
	 * Initializes applet.
	 */
	public void init() {
		// The look and feel is set first so that the Swing components created by the table pick it
		// up.
		setLookAndFeel();
		super.init(new DocumentUpdateTable(this), false); // turn off file drop for updates

		FileInfo[] files = null;
		String fileNames = getParameter(FILES_PARAM);
		if (fileNames != null && fileNames.length() > 0) {

			// separator string between files
			StringTokenizer fileTokens = new StringTokenizer(fileNames, "|");
			String defaultFormat = getDefaultFormat();
			String[] formats = getFormats();
			files = new FileInfo[fileTokens.countTokens()];
			for (int i=0; fileTokens.hasMoreTokens(); i++) {
				DocumentInfo info = new DocumentInfo(fileTokens.nextToken());
				info.setFormats(formats);
				info.setFormat(defaultFormat);
				addFile(info);
				files[i] = info;
				if (isDebug()) {
					System.out.println("DocumentUpdateApplet:init update file <<" + info.getOriginalFileName() + ">>");
				}
			}
		}

		String updateFiles = getParameter(UPDATES_PARAM);
		if (updateFiles != null && updateFiles.length() > 0)
		{
			setMonitor(new ProgressDialog(this, _locale));

			// separator string between updates
			StringTokenizer updateTokens = new StringTokenizer(updateFiles, "|");
			for (int i=0; updateTokens.hasMoreTokens(); i++) {
				// The pairing is by position, so the second update path becomes the file of the
				// second name; the files parameter must list at least as many names as there are
				// updates, or files is null or too short.
				files[i].setFile(new File(updateTokens.nextToken()));
				if (isDebug()) {
					System.out.println("DocumentUpdateApplet:init update <<" + files[i].getOriginalFileName() + ">> with <<" + files[i].getFile().getPath() + ">>");
				}
			}

		} else {

			setMonitor(_fileTable);
		}

		// Runs only after the monitor is set and every update file is paired, so the page's
		// checkinFile sees the applet fully set up.
		if (updateFiles != null && !updateFiles.equals("")) {
			// call the page's checkinFile function
			JSObject window = JSObject.getWindow(this);
			window.call("checkinFile");
		}
	}
}
