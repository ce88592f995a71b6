package com.calnera.fcs.applet;

import java.util.Locale;

/**
 * What the file tables and their cells read from the applet that hosts them.
 */
public interface ConfigInfo {

	public Locale getLocale();
	public String[] getFormats();
	public String getDefaultFormat();
	public boolean showTitle();
	public boolean showFormat();
}
