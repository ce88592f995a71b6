package com.calnera.fcs.applet;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.client.fcs.StatusMonitor;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

/**
 * Applet that fetches files from an FCS server with FcsClient.checkout. Each file goes where the
 * user picks (action "download") or under the output directory after a replace prompt. The result
 * is then opened with the desktop, and the hosting page is updated or closed.
 */
public class FileDownloadApplet 
    // Java Applet 
    extends JApplet
{
    /**
     * Constructor
     */
    public FileDownloadApplet()
    {
        super();
    }

    /**
     * Set the directory which provides initial directory for
     * the file chooser.
     */
    private void setDirectory(File directory)
    {
        // This is static across all instances
        _directory = directory;
    }

    /**
     * Set the table of application parameters used by the applet.
     */
    public void setApplicationParams(HashMap params)
    {
        // Once a map is set, getParameter reads only from it, so keys it lacks come back null
        // rather than from the applet tag.
        _applicationParams = params;
    }
    
    /**
     * True after stop or abort; nothing shown here clears it.
     */
    public boolean wasAborted()
    {
        return _abort;
    }
    
    /**
     * Set the cookies used by the applet.
     */
    public void setCookies(String cookies)
    {
        _cookies = cookies;
    }
    
    /**
     * Do anything necessary to initialize the applet.
     */
     
    public void init()
    {
        super.init();
        
        String locale = getParameter("locale");
        if ( locale != null ) 
        {
           // Locale parameter has the form language_country_variant
           StringTokenizer tok = new StringTokenizer( locale, "_" );
           // Missing parts become empty strings, so "en_US" gives language "en", country "US" and
           // no variant, and "de" gives just the language.
           String lang = tok.hasMoreTokens() ? tok.nextToken() : "";
           String country = tok.hasMoreTokens() ? tok.nextToken() : "";
           String variant = tok.hasMoreTokens() ? tok.nextToken() : "";
           _locale = new Locale( lang, country, variant );
        }
        
        // Create new progress bar.
        _progressDialog = new DownloadProgressDialog(this, _locale);
        // The progress dialog doubles as the status monitor that FcsClient reports to, so init
        // must run before doWork.
        _monitor = (StatusMonitor)_progressDialog;
    }
    

    /**
     * Do applet work.
     */
    public void doWork()
    {
        // Start a separate worker thread for the download; the Swing
        // thread is left free for showing the progress dialog.

        _checkoutDirectory = getParameter(OUT_DIR_PARAM);
        
        // This sets the static directory, so it also becomes the starting point for every other
        // instance in the same class loader.
        if (_checkoutDirectory != null) 
        {
            // Use directory specified in outDir parameter   
            setDirectory(new File(_checkoutDirectory));
        }

        Thread fileDownloadThread = new Thread() 
        {
            public void run() 
            {
                // The privileged block lets file writes and desktop calls run with the applet's
                // own permissions rather than those of the calling page script.
                AccessController.doPrivileged(new FileDownloadRunner());
            }
        };
        
        fileDownloadThread.start();
    }
    
    /**
     * Leaving the page only sets the abort flag, the same as abort(); the download thread is not
     * interrupted here.
     */
    public void stop()
    {
        _abort = true;
    }

    public void abort()
    {
        _abort = true;
    }

    private String getRefresherURL()
    {
        return getParameter(REFRESHER_URL_PARAM);
    }
    
    private String getCookies()
    {
        return _cookies;
    }
    
    private String getFcsURL()
    {
        return getParameter(FCS_URL_PARAM);
    }
    
    private String getTicket()
    {
        return getParameter(TICKET_PARAM);
    }

    private String getAction()
    {
        return getParameter(ACTION);
    }

    /**
     * Do FCS checkout.
     */
    private void doDownload()
        throws Exception
    {
        FcsClient.checkout( 
            getTicket(),
            getFcsURL(),
            getCookies(),
            null,
            _appletOutputStream,
            getRefresherURL(),
            _monitor);
    }

    /**
     * Return true if the provided directory is a UNC path and
     * either the directory or the file name contains spaces.
     * Such files are shown with Desktop.browse instead of
     * Desktop.open.
     */
    private boolean isUNCPathWithSpace(String directory, String fileName)
    {
        // Only forward-slash UNC paths count: "//srv/my docs" with "a.txt" is true, "//srv/docs"
        // with "a.txt" is false, and a backslash path is always false.
        if ((directory.startsWith("//") ) && (directory.contains(" ")||fileName.contains(" "))) 
        {
            return true;
        }
         
        // Normal case
        return false;
    }
    
    /**
     * Build a file: URI for the document, with spaces written
     * as %20. Returns null if the URI can't be built.
     */
    private URI getFileURI(String fileDirectory, String fileName)
    {
        String urlPath = (FILE_URI + fileDirectory + "/" + fileName).replaceAll(" ", "%20");
        
        // Now convert the string to a URL then a URI which is what
        // Desktop.browse wants.
        URI uri;
        try
        {
            URL url = new URL(urlPath);
            uri = url.toURI();
        }
        
        catch (Exception exception)
        {
            System.out.println("Error in getFileURI method");
            exception.printStackTrace();
            uri = null;
        }
        
        return uri;
    }
    
   /**
    * Return the parameter with the specified name.
    */
    public String getParameter(String param)
    {
        // With no parameter map, the applet tag supplies the values.
        if (_applicationParams == null) 
        {
            return super.getParameter(param);
        }
        else
        {
            return (String) _applicationParams.get(param);
        }
    }
 
    /**
     * Set the proper Look-and-Feel. If no L&F is requested, the
     * system L&F is used, falling back to the cross-platform L&F.
     */
    protected void setLookAndFeel() 
    {
        // A missing or empty name means the platform look and feel; an empty system class name
        // falls back to the cross-platform one.
        if (_LAF == null || _LAF.length() == 0)
        {
            // Get
            _LAF = UIManager.getSystemLookAndFeelClassName();
            if (_LAF.length() == 0)
                _LAF = UIManager.getCrossPlatformLookAndFeelClassName();
        } 
        else 
        {
            // Compare
            UIManager.LookAndFeelInfo[] installedLookAndFeels = UIManager.getInstalledLookAndFeels();
            for (int i = 0; i < installedLookAndFeels.length; i++)
            {
                // A display name such as "metal" is matched case-insensitively and replaced by its
                // class name; an unmatched value is passed on unchanged as a class name.
                if (installedLookAndFeels[i].getName().equalsIgnoreCase(_LAF))
                {
                    _LAF = installedLookAndFeels[i].getClassName();
                    break;
                }
            }
        }
 
        try 
        {
            // On failure the current look and feel stays and only a message is printed.
            UIManager.setLookAndFeel(_LAF);
        } 
 
        catch (Exception e) 
            {
            System.err.println("Couldn't load look and feel");
            }
    }

    //==================================================================   
    // Static Data Members
    //==================================================================   
    private static File _directory = null;

    //==================================================================   
    // Instance Data Members
    //==================================================================   
    private HashMap  _applicationParams = null;
    private Exception _error = null;
    protected String _LAF;
    /**
     * Used until init reads a "locale" parameter.
     */
    protected Locale _locale = Locale.getDefault();
    private StatusMonitor _monitor = null;
    private DownloadProgressDialog _progressDialog = null;
    private volatile boolean _abort = false;
    private String _cookies;
    private File _file = null;
    private URI _uri = null;
    /**
     * Set per file by the stream sources. When true, the document is opened through _uri with
     * Desktop.browse instead of Desktop.open on _file.
     */
    private boolean _UNCPathWithSpace = false;
    private String _checkoutDirectory;
    
    // Init params
    public static final String REFRESHER_URL_PARAM = "refresherURL";
    public static final String COOKIES_PARAM = "cookies";
    public static final String FCS_URL_PARAM = "fcsURL";
    public static final String TICKET_PARAM = "jobTicket";
    public static final String OUT_DIR_PARAM = "outDir";   
    public static final String ACTION = "action";
   
    // File scheme
    public static final String FILE_URI = "file:";
    
    /**
     * This class contains the logic to run in the AccessController.doPrivileged
     * context: actually transferring the file, and any prompting that needs to occur.
     */
    final class FileDownloadRunner implements PrivilegedAction<Object>
    {
        /**
         * False in download mode, where the user is asked before the file is opened; checkout mode
         * opens it directly.
         */
        boolean chkOutAct = true;
        public Object run()
        {
            OutputStreamSource chkOutSrc = _checkoutAppletOutputStream;
            
            // Any action other than "download", including none, takes the checkout path.
            if( "download".equals( getAction() ) ) 
            {
               //this is actually download not checkout
               chkOutAct = false;
               chkOutSrc = _appletOutputStream;
            } 
            // Do the download
            try
            {
                FcsClient.checkout( 
                    getTicket(),
                    getFcsURL(),
                    getCookies(),
                    null,
                    chkOutSrc,
                    getRefresherURL(),
                    _monitor);
            }
 
            catch (Exception exception)
            {
                _error = exception;
            }
 
            if (_progressDialog != null)
            {
                // This runs on the download thread, so the dialog is hidden on the event thread.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        _progressDialog.setVisible(false);
                    }
                });
            }
 
            // If okay, then show the file
            if (_error == null)
            {
                //Change Blue screen status
                changeBlueScreenStatus();
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        Exception showError = null;
                        Object[] options = {DownloadDialogStringResource.getString("YesButton", _locale),DownloadDialogStringResource.getString("NoButton", _locale)};
                        if(!chkOutAct)
                        {
                            // Only "Yes" (index 0) opens the file; "No" or closing the dialog (-1)
                            // skips it.
                            if(0 == JOptionPane.showOptionDialog(null, DownloadDialogStringResource.format(DownloadDialogStringResource.getString("OpenFileMessage", _locale),"file", _file.getAbsolutePath())
                                    ,DownloadDialogStringResource.getString("DownloadCompleteTitle", _locale) , JOptionPane.DEFAULT_OPTION,JOptionPane.QUESTION_MESSAGE, null,
                                    options,options[0]))
                            {
                               showError = AccessController.doPrivileged(new ShowDocumentRunner());
                            } 
                        }
                        else
                        {
                            showError = AccessController.doPrivileged(new ShowDocumentRunner());
                        }
 
                        if (showError != null)
                            showError.printStackTrace(System.out);
                        
                        // Runs whether or not the document opened.
                        closeBlueScreenWindow();
                    }
                });
            }
           
            else {
                // The partly written file is deleted unless the error is a NullPointerException or
                // no file was chosen.
                if (!(_error instanceof NullPointerException)
                    && _file != null) {
                    try {
                        _file.delete();
                    }
                    catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
                // If user cancelled, don't show a scary dialog
                SwingUtilities.invokeLater(new Runnable()
                                           {
                                               public void run()
                                               {
                                                   String errorMessage = _error.getLocalizedMessage();

                                                   // Empty messages and those starting with "Abort"
                                                   // count as a user cancel and get no dialog; the page
                                                   // window is closed either way.
                                                   if (errorMessage != null &&
                                                       errorMessage.length() > 0 &&
                                                       !errorMessage.startsWith("Abort")) 
                                                   {
                                                       JOptionPane.showMessageDialog(null,
                                                                                     _error.getLocalizedMessage(),
                                                                                     DownloadDialogStringResource.getString("CancelTitle", _locale),
                                                                                     JOptionPane.ERROR_MESSAGE);
                                                   }

                                                   closeBlueScreenWindow();
                                               }
                                           });
            }
            
           
            return null;
        }
    }
 
    /**
     * Runner for showing a JFileChooser to tell the user where to put
     * a downloaded file.
     */
    class DirectoryChooserRunner implements PrivilegedAction<File>
    {
        public File run()
        {
            JFileChooser chooser = new JFileChooser();
            System.out.println(_locale);
            
            // The proposed file preselects the name; the remembered directory, when set, decides
            // where the chooser opens.
            chooser.setSelectedFile(_file);
            chooser.setMultiSelectionEnabled(false);
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            
            if (_directory != null) 
            chooser.setCurrentDirectory(_directory);
            int option = chooser.showSaveDialog(FileDownloadApplet.this);
                if (option == JFileChooser.APPROVE_OPTION) 
            {
                // File was selected
                _directory = chooser.getCurrentDirectory();
                _file = chooser.getSelectedFile(); 
                // Ask before replacing a file that already exists.
                if (_file.exists()) {
                    Object[] options = {DownloadDialogStringResource.getString("YesButton", _locale),DownloadDialogStringResource.getString("NoButton", _locale)};
                    // Only "No" (index 1) keeps the existing file; closing the dialog returns -1
                    // and the file is replaced.
                    if(1 == JOptionPane.showOptionDialog(
                            null, DownloadDialogStringResource.format(DownloadDialogStringResource.getString("FileAlreadyExistsTitle", _locale)+"\n"+ 
                            DownloadDialogStringResource.getString("ReplaceFileMessage", _locale), "file", _file.getAbsolutePath())
                            ,DownloadDialogStringResource.getString("FileExistsTitle", _locale) , JOptionPane.DEFAULT_OPTION,JOptionPane.QUESTION_MESSAGE, null,
                            options,options[0])){
                    // Turn off file so it will abort
                    _file = null;
                 }
                }
                
            } 
                else 
            {
                // nothing selected
                _file = null;
            }
                
            // Null tells the caller that nothing is written for this entry.
            return _file;
        }
    }
   
    /**
     * Runner for showing a document using Desktop browse
     * or Desktop open. This method catches all exceptions
     * so that it can report success or failure to showDocument
     * in a single return value.
     */
    class ShowDocumentRunner implements PrivilegedAction<Exception>
    {
        public Exception run()
        {
            try 
            {
                if (! Desktop.isDesktopSupported())
                    throw new Exception("Desktop not supported.");
                Desktop desktop = Desktop.getDesktop();
                if (! desktop.isSupported(Desktop.Action.OPEN))
                    throw new Exception("Desktop open not supported.");
                if (_UNCPathWithSpace) 
                {
                    desktop.browse(_uri);
                }
                    else 
                {
                    desktop.open(_file);
                }
                return null;
            }
                catch (Exception exception) 
            {
                return (exception);
            }
        }
    }
   
    /**
     * Used for action "download": asks the user for a location for every file received.
     */
    private OutputStreamSource _appletOutputStream =
        new OutputStreamSource() 
    {
        public OutputStream getNextOutputStream(String fileName, boolean isZipFileStream)
                throws IOException
        {
            try {
        // Any failure in these two steps leaves fileName as received.
        fileName = fileName.replaceAll("+", "%252b");
        fileName = decode(fileName, "UTF-8");
            } 
            catch(Exception exception) {}

            // A UNC path (//machine/share) with spaces is opened later
            // through a file: URI instead of the file itself.
            if (_checkoutDirectory != null)
            {
                _UNCPathWithSpace = isUNCPathWithSpace(_checkoutDirectory, fileName);
                    if (_UNCPathWithSpace)
                    {
                        _uri = getFileURI(_checkoutDirectory, fileName);
                    }
            }
            
            // Look for the file in prior directory. If the directory 
            // had not yet been set, look in the current (working/root?) directory)
            if (_directory != null)
            {
                // This is only the proposal shown in the chooser; the worker replaces it with the
                // user's choice.
                _file = new File(_directory, fileName);
            }
            else
            {
                _file = new File(fileName);
            }
           
            // Find out where to put the file. Note that the user may
            // have not chosen a file, as the file chooser dialog is
            // cancellable.
            Runnable worker = new Runnable()
            {
                public void run() 
                {
                    setLookAndFeel();
                    _file = (File) AccessController.doPrivileged(new DirectoryChooserRunner());
                }
            };
            
            try
            {
                // The caller is the download thread, so it blocks here until the user closes the
                // chooser on the event thread.
                SwingUtilities.invokeAndWait(worker);
            }
            
            catch (Exception exception)
            {
                // Got an exception trying to show dialog. Assume user cancelled.
                _file = null;
                exception.printStackTrace(System.out);
            }

            if (_file != null)
            {
                // Tell our progress monitor where the file being copied to.
                _progressDialog.setFileName(_file.getAbsolutePath());


                // Create output stream.
                return new FileOutputStream(_file);
            }
            
            // Null when no file was chosen or the chooser failed.
            return null;
        }
    };
    /**
     * Creates an output stream to where the file needs to be copied.
     * Asks before replacing an existing file.
     */
    private OutputStreamSource _checkoutAppletOutputStream =
        new OutputStreamSource() 
    {
        // Used for checkout: writes each file under the remembered directory, or the working
        // directory, without a chooser.
        public OutputStream getNextOutputStream(String fileName, boolean isZipFileStream)
                throws IOException
        {
            FileOutputStream fos = null;

            try {
                fileName = fileName.replaceAll("+", "%252b");
                fileName = decode(fileName, "UTF-8");
            }

            catch(Exception exception) {}

            // A UNC path (//machine/share) with spaces is opened later
            // through a file: URI instead of the file itself.
            if (_checkoutDirectory != null)
            {
                    _UNCPathWithSpace = isUNCPathWithSpace(_checkoutDirectory, fileName);
                    if (_UNCPathWithSpace)
					{
                        _uri = getFileURI(_checkoutDirectory, fileName);
                     }
             }

            // Look for the file in prior directory. If the directory
            // had not yet been set, look in the current (working/root?) directory)
            if (_directory != null)
            {
                _file = new File(_directory, fileName);
            }
            else
            {
                _file = new File(fileName);
            }

            // new File("") resolves to the working directory once made canonical.
            File baseDirectory = (_directory != null) ? _directory : new File("");
            // A name that resolves outside the base, such as "../a.txt" or an absolute path
            // elsewhere, aborts the transfer with an IOException instead of writing there.
            if (!isInsideDirectory(baseDirectory, _file))
            {
                File rejected = _file;
                _file = null;
                throw new IOException("Invalid file name: " + rejected.getPath());
            }

            if (_file != null)
            {
                if(_file.exists())
                {
                    Object[] options = {DownloadDialogStringResource.getString("YesButton", _locale),DownloadDialogStringResource.getString("NoButton", _locale)};
                    if(1 == JOptionPane.showOptionDialog(
                            null, DownloadDialogStringResource.format(DownloadDialogStringResource.getString("FileAlreadyExistsTitle", _locale)+"\n"+
                            DownloadDialogStringResource.getString("ReplaceFileMessage", _locale), "file", _file.getAbsolutePath())
                            ,DownloadDialogStringResource.getString("FileExistsTitle", _locale) , JOptionPane.DEFAULT_OPTION,JOptionPane.QUESTION_MESSAGE, null,
                                                      options,options[0])){
                        // Declining replacement returns null for this entry instead of throwing.
                        _file = null;
                        return null;
                     }
                  }
                // Tell our progress monitor where the file being copied to.
                _progressDialog.setFileName(_file.getAbsolutePath());

                try
                {
                     // Create output stream.
                     fos = new FileOutputStream(_file);
                }
                
                     // Trap the Windows "Access Denied" exception and show a useful error message..        
                 catch (IOException ioex) 
                 {

                    String ioMsg = ioex.getMessage(); 
                    // Only an "Access is denied" message becomes a dialog, after which null is
                    // returned; every other IOException propagates.
                    if(ioMsg != null && ioMsg.length() > 0 && ioMsg.indexOf("Access is denied") >= 0) 
                    {
                        JOptionPane.showMessageDialog(null,DownloadDialogStringResource.format(DownloadDialogStringResource.getString("AccessDeniedMessage", _locale), 
                                                      "path", _checkoutDirectory),
                                                      DownloadDialogStringResource.getString("AccessDeniedTitle",_locale),
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                    else 
                    throw ioex;
                 }
             }

            return fos;
         }
    };
    /**
     * Canonical paths resolve ".." and links before comparing. The appended separator keeps
     * "/data/out" from matching "/data/outside/x"; the base directory itself does not count as
     * inside.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        return filePath.startsWith(basePath);
    }

    /**
     * Decodes %xy escapes and '+' as in URL form decoding, and returns s itself when it contains
     * neither.
     */
    private static String decode(String s, final String enc) throws Exception
    {
        boolean needToChange = false;
        int numChars = s.length();
        StringBuffer sb = new StringBuffer();

        int i = 0;

        if (enc.length() == 0)
        {
            throw new Exception("URLDecoder: empty string enc parameter");
        }

        char c;
        byte[] bytes = null;

        while (i < numChars) 
        {
            c = s.charAt(i);

            switch (c) 
            {
            case '+':
                sb.append(' ');
                i++;
                needToChange = true;
                break;
            case '%':
                /*
                 * Starting with this instance of %, process all
                 * consecutive substrings of the form %xy. Each
                 * substring %xy will yield a byte. Convert all
                 * consecutive  bytes obtained this way to whatever
                 * character(s) they represent in the provided
                 * encoding.
                 */
                try
                {
                    // (numChars-i)/3 is an upper bound for the number
                    // of remaining bytes
                    bytes = new byte[(numChars-i)/3];
                    int pos = 0;
                    
                    while (((i+2) < numChars) &&
                           (c=='%')) 
                    {
                        // Consecutive escapes are gathered into one byte array and decoded
                        // together, so a multi-byte sequence such as "%C3%A9" in UTF-8 becomes one
                        // character.
                        byte num = (byte)Integer.parseInt
                            (s.substring(i+1,i+3), 16);

                        bytes[pos++] = num;
                        i+= 3;
                        if (i < numChars) 
                        {
                            c = s.charAt(i);
                        }
                    }
                    
                    // A trailing, incomplete byte encoding such
                    // as "%x" will cause an exception to be thrown

                    if ((i < numChars) && (c=='%'))
                        throw new IllegalArgumentException(
                              "URLDecoder: Incomplete trailing escape (%) pattern");
                    
                    sb.append(new String(bytes, 0, pos, enc));
                }
                
                catch (NumberFormatException e) 
                {
                    throw new IllegalArgumentException(
                    "URLDecoder: Illegal hex characters in escape (%) pattern - " 
                    + e.getMessage());
                }
                needToChange = true;
                break;
            default:
                sb.append(c);
                i++;
                break;
            }
        }

        return (needToChange? sb.toString() : s);
    }

    /**
     * Closes the top browser window only if another window opened it and this page is that top
     * window. Errors, such as a missing JavaScript bridge, are printed and ignored.
     */
    private void closeBlueScreenWindow ()
      {
               JSObject myWindow;
               try
               {
                    myWindow= JSObject.getWindow(this);
                    myWindow.eval("if(getTopWindow().getWindowOpener() && getTopWindow() == self)getTopWindow().closeWindow()");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    }
     }
      
    private void changeBlueScreenStatus()
     {
                JSObject myWindow;
                try
                {
                    myWindow= JSObject.getWindow(this);
                    // Marks the hosting page as complete through a CSS class; failures are only
                    // printed.
                    myWindow.eval("document.body.className = 'download-complete'");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
     }
 }
