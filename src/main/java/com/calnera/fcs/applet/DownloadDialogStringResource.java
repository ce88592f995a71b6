/*
 * Looks up localized download-dialog text by key, trying the bundle by its bare name first and
 * then by the name qualified with this class's package. The string constants are the keys callers
 * pass to getString. Any lookup failure is printed and the call returns a placeholder instead of
 * throwing.
 */
package com.calnera.fcs.applet;

import java.util.Locale;
import java.util.ResourceBundle;

final public class DownloadDialogStringResource extends StringResource
{
    static final String BUNDLE_NAME = "DownloadDialogStringResource"; //$NON-NLS-1$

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

    static final String DownloadCompleteTitle = "DownloadCompleteTitle";

    static final String OpenFileMessage = "OpenFileMessage";

    static final String ReplaceFileMessage = "ReplaceFileMessage";

    static final String FileExistsTitle = "FileExistsTitle";

    static final String FileAlreadyExistsTitle = "FileAlreadyExistsTitle";
    
    static final String AccessDeniedTitle = "AccessDeniedTitle";
    
    static final String AccessDeniedMessage = "AccessDeniedMessage";

    /**
     * Gets the string specified by the given key.
     */
    public static String getString(String key, Locale locale)
    {
        // Returned unchanged when no bundle or key is found, so a missing entry shows up as this
        // placeholder text rather than as an exception.
        String retVal = "ResourceNotFound";

        try
        {
            ResourceBundle resourceBundle = null;

            // ResourceBundle.getBundle throws MissingResourceException, a RuntimeException, when
            // no bundle matches; catching it here lets the qualified lookup below run.
            try
            {
                resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
            }
            catch (RuntimeException e)
            {
                // Not found by its simple name; try again using the fully qualified resource name
            }

            if (resourceBundle == null)
            {
                StringBuffer buf = new StringBuffer();
                // This builds "com.calnera.fcs.applet.DownloadDialogStringResource".
                buf.append(DownloadDialogStringResource.class.getPackage().getName()).append(".").append(BUNDLE_NAME);

                // If this second lookup also fails, its exception goes to the outer catch, which
                // prints it and keeps the placeholder.
                resourceBundle = ResourceBundle.getBundle(buf.toString(), locale);
            }

            if (resourceBundle != null)
            {
                // ResourceBundle.getString throws MissingResourceException for an unknown key,
                // which also lands in the outer catch.
                retVal = resourceBundle.getString(key);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return retVal;
    }
}
