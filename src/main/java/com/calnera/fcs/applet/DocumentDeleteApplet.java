/*
 * Deletes a list of local files named in the applet's page parameters as soon as the applet is
 * initialized. init reads the locale, the debug flag and a "|"-separated filePath parameter into
 * fields, then calls deleteFiles. deleteFiles queues work on the Swing event thread that sets the
 * look and feel and then runs DeleteFileRunner inside AccessController.doPrivileged. The runner
 * walks the file array in order. For each file that exists but cannot be removed, it queues a
 * warning dialog whose text is looked up for the parsed locale.
 */
package com.calnera.fcs.applet;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 *
 * Invisible applet to delete files from the local machine
 */
public class DocumentDeleteApplet extends JApplet {

	private File[] _files = null;
	private String _LAF = null;
	private Locale _locale = Locale.getDefault();
	private boolean _debug = false;

	private static final long serialVersionUID = 1L;

    //  *****************************************************************
    //  ***** Initialization Methods
    //  *****************************************************************

	/**
	 * Constructor
	 */
	public DocumentDeleteApplet() {
		if (_debug) System.out.println("DocumentDeleteApplet constructor <<" + this + ">>");
	}

	public void init() {
	    super.init();
        String tempString = getParameter("locale");
        if (tempString != null)
        {
            // A value such as "fr_CA" gives language "fr", country "CA" and variant ""; any part
            // that is missing becomes an empty string.
            StringTokenizer localeTokens = new StringTokenizer(tempString, "_");
        	String lang = localeTokens.hasMoreTokens() ? localeTokens.nextToken() : "";
        	String country = localeTokens.hasMoreTokens() ? localeTokens.nextToken() : "";
        	String variant = localeTokens.hasMoreTokens() ? localeTokens.nextToken() : "";
	    	_locale = new Locale(lang, country, variant);
        }

	    // The debug flag is read after the locale, so only the case-insensitive value "true" turns
	    // it on, and an absent parameter leaves it off.
	    _debug = "true".equalsIgnoreCase(getParameter("debug"));

        tempString = getParameter("filePath");
        if (tempString != null) {
            // separator string between files
            StringTokenizer tokens = new StringTokenizer(tempString, "|");
            // countTokens sizes the array exactly, and StringTokenizer skips empty tokens, so
            // "a||b" yields two files; without the parameter _files stays null and the runner
            // deletes nothing.
            _files = new File[tokens.countTokens()];
            for (int i=0; tokens.hasMoreTokens(); i++) {
                _files[i] = new File(tokens.nextToken());
            }
        }

        getContentPane().validate();

        if (_debug) System.out.println("init <<" + this + ">>");
        // Deletion is triggered from init rather than start, so it runs once per applet load,
        // after every parameter has been parsed.
        deleteFiles();
	}

	/**
	 * Called when the applet is displayed
	 */
	public void start() {
		super.start();
		if (_debug) System.out.println("start <<" + this + ">>");
	}

	public void stop() {
		super.stop();
		if (_debug) System.out.println("stop <<" + this + ">>");
	}

	public void destroy() {
		super.destroy();
		if (_debug) System.out.println("destroy <<" + this + ">>");
	}

	/**
	 * Returns the locale parsed from the locale parameter, or the JVM default when none was given.
	 */
	public Locale getLocale() {
		return _locale;
	}

    //  *****************************************************************
    //  ***** Display methods
    //  *****************************************************************

    /**
     * Sets the look-and-feel to be usd by the browser windows.  If no look-and-feel is specified on initialization,
     * the system LAF is used.
     */
    protected void setLookAndFeel() {

	    // get list of look-and-feels installed on system
	    if ((_LAF != null) && (_LAF.length() != 0)) {
	        // Swaps a look-and-feel display name for the class name of the installed entry with
	        // that name, ignoring case; if no entry matches, the name is left as is and the
	        // setLookAndFeel call below lands in the catch.
	        UIManager.LookAndFeelInfo[] LAFs = UIManager.getInstalledLookAndFeels();
	        for (int i=0; i < LAFs.length; ++i) {
	            if (LAFs[i].getName().equalsIgnoreCase(_LAF)) {
	              _LAF = LAFs[i].getClassName();
	              break;
	            }
	        }
	    }
	    else {
	        // use the look-and-feel defined on the host system
	        _LAF = UIManager.getSystemLookAndFeelClassName();
	        // An empty system class name falls back to the cross-platform look and feel.
	        if (_LAF.length() == 0) {
		        _LAF = UIManager.getCrossPlatformLookAndFeelClassName();
		    }
	    }

	    // set to look-and-feel
	    try {
	      // A failure is only logged, and Swing keeps whatever look and feel it already had.
	      UIManager.setLookAndFeel(_LAF);
	    } catch (Exception e) {
	      System.err.println("Couldn't load look and feel");
	    }
    }

	//  *****************************************************************
	//  ***** Control methods
	//  *****************************************************************

    /**
     * Deletes the files given in the filePath parameter
     */
    public void deleteFiles() {
        if (_debug) System.out.println("deleteFiles called");
        // Because of invokeLater, init returns before any file is deleted, and the deletion then
        // runs on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               setLookAndFeel();
                // doPrivileged lets the file checks run with this applet code's own permissions,
                // without being limited by the callers further up the stack.
                AccessController.doPrivileged(new DeleteFileRunner());
            }
        });
    }

    /**
     * Private will attempt to delete each of the given files.
     *
     */
    class DeleteFileRunner implements PrivilegedAction<Object> {
    	/**
    	 * A file that does not exist is skipped silently. A file whose delete returns false, or
    	 * whose check or delete throws, gets a dialog. The loop then moves on to the next file
    	 * either way.
    	 */
    	public Object run() {
    		if (_files != null) {
    			File file = null;
    			for (int i=0; i < _files.length; i++) {
    				file = _files[i];
    				try {
    					if (_debug) System.out.println("delete file <<" + file+ ">>");
    					if (file.exists()) {
    						if (!file.delete()) throw new Exception();
    					}
    				}
    				catch (Exception e) {
    					// The loop variable is copied to a final local so the anonymous Runnable
    					// can capture it; the dialogs are queued behind this task, so they appear
    					// only after the whole loop ends.
    					final File finalFile = file;
    					SwingUtilities.invokeLater(new Runnable() {
    						public void run() {
    							JOptionPane.showMessageDialog(DocumentDeleteApplet.this,
    									UploadDialogStringResource.format(UploadDialogStringResource.getString("CantDeleteMessage",_locale), "file", finalFile.getPath()),
    									UploadDialogStringResource.getString("CantDeleteTitle",_locale),
    									JOptionPane.WARNING_MESSAGE);
    						}
    					} );
    				}
    			}
    		}
    		return null;
    	}
    }
}
