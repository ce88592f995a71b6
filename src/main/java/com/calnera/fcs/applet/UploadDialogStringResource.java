/*
 * Defines the lookup keys for the upload dialog's labels, buttons, titles and messages, and
 * resolves a key to text for a given locale. getString first loads the properties bundle by its
 * bare base name, and if that fails, by the name with this package prefixed. Any failure is
 * reported as the text "ResourceNotFound" instead of an exception.
 */
package com.calnera.fcs.applet;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public final class UploadDialogStringResource extends StringResource {

	/**
	 * Base name of the bundle. It is tried first on its own and then with this class's package
	 * name prefixed.
	 */
	static String BUNDLE_NAME = "UploadDialogStringResource";

	static final String CancelButton = "CancelButton";

	static final String ProgressDialogTitle = "ProgressDialogTitle";

	static final String YesButton = "YesButton";

	static final String NoButton = "NoButton";

	static final String TimeRemainingHours = "TimeRemainingHours";

	static final String TimeRemainingMinutes = "TimeRemainingMinutes";

	static final String TimeRemainingSeconds = "TimeRemainingSeconds";

	static final String FileNameAndCount = "FileNameAndCount";

	static final String CancelMessage = "CancelMessage";

	static final String CancelTitle = "CancelTitle";

	static final String BrowseMenuItem = "BrowseMenuItem";

	static final String RemoveSelectedMenuItem = "RemoveSelectedMenuItem";

	static final String ApplyComments = "ApplyComments";

	static final String ApplyDescription = "ApplyDescription";

	static final String ApplyTitle = "ApplyTitle";

	static final String ApplyToSelectedButton = "ApplyToSelectedButton";

	static final String FormatLabel = "FormatLabel";

	static final String BrowseButton = "BrowseButton";

	static final String RemoveSelectedButton = "RemoveSelectedButton";

	static final String DragLabel = "DragLabel";

	static final String FileHeader = "FileHeader";

	static final String FileTitleHeader = "FileTitleHeader";

	static final String FileFormatHeader = "FileFormatHeader";

	static final String FileTitleFormatHeader = "FileTitleFormatHeader";

	static final String CommentsTitle = "CommentsTitle";

	static final String DescriptionTitle = "DescriptionTitle";

	static final String FormatTitle = "FormatTitle";

	static final String SelectFormat = "SelectFormat";

	static final String EnterTitle = "EnterTitle";

	static final String EnterComments = "EnterComments";

	static final String UpdateWith = "UpdateWith";

	static final String UploadDone = "UploadDone";

	static final String UploadAborted = "UploadAborted";

	static final String CantDeleteTitle = "CantDeleteTitle";

	static final String CantDeleteMessage = "CantDeleteMessage";

	static final String FilesOnly = "FilesOnly";

	static final String InvalidFilePath = "InvalidFilePath";

	/**
	 * Returns a locale specific string resource.
	 * 
	 * 
	 * @param key
	 *            Resource to be looked up.
	 * @return the resource, or "ResourceNotFound" if the lookup fails.
	 */
	public static String getString(String key, Locale targetLocale) {

		// Stays the result whenever the bundle or the key cannot be found.
		String value = "ResourceNotFound";

		try {
			ResourceBundle bundle =null;
			
			// A missing bare-named bundle raises a RuntimeException (MissingResourceException). It
			// is swallowed here so the package-qualified name can still be tried.
			try{
				
				bundle = PropertyResourceBundle.getBundle(BUNDLE_NAME, targetLocale);
				
			}catch (RuntimeException re){
				
			}
			
			
			// This is null only when the first lookup threw, since getBundle either returns a
			// bundle or throws.
			if ( bundle == null ){
				bundle =PropertyResourceBundle.getBundle(
						
				UploadDialogStringResource.class.getPackage().getName() + "."


						+ BUNDLE_NAME, targetLocale);
				
			}
		// An absent key raises MissingResourceException. It is caught below, so value keeps its
		// default.
		if ( bundle != null )	value = bundle.getString(key); 

		}

		catch (Exception e) {

			// Prints the failure and carries on, so callers always get a string back.
			e.printStackTrace();

		}

		return value;

	}

}
