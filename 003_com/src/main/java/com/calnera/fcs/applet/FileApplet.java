/*
 * A Swing applet that lets a user gather local files into a FileTable, annotate them with
 * comments, description, title and format, and send them all to a server as one
 * multipart/form-data POST. init reads applet parameters (locale, formats, visibility flags) and
 * builds an optional editing panel on top, the table in the middle and an optional button row at
 * the bottom. submit starts a Refresher thread that sends periodic HEAD requests to a keep-alive
 * URL, runs doUpload inside a privileged action, and maps the outcome to 0, -1 or -2. The volatile
 * _stop flag, set by stop() and abort(), is polled by the upload loop, transport and the
 * refresher. Progress goes to a StatusMonitor.
 */
package com.calnera.fcs.applet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import matrix.util.MxHttpConnection;

/**
 * Applet to be placed in a browser for uploading files to a server.
 */
public class FileApplet extends JApplet implements ConfigInfo, TableModelListener
{
    /**
     * Root container with a BorderLayout: _panelNorth goes on top, the file table in the centre,
     * and _panelSouth at the bottom only when actions are shown.
     */
    protected JPanel _panelAll;
    protected JPanel _panelNorth;
    protected FileTable _fileTable;
    protected JPanel _panelSouth;
    private JComboBox _changeCombobox;
    private JTextArea _changeTextArea;
    private JComboBox _formatCombobox;
    private JButton _applyButton;
    private JButton _browseButton;
    private JButton _removeButton;
    /**
     * _showAdvanced sets the initial visibility of the north panel. _showActions decides whether
     * the south panel is built at all.
     */
    private boolean _showAdvanced = false;
    private boolean _showActions = false;
    /**
     * The default monitor ignores every callback, so doUpload can call it without null checks even
     * if setMonitor is never called. init replaces it with a ProgressDialog.
     */
    private StatusMonitor _monitor = new StatusMonitor() {
        public void start(long lTotalBytes, int nTotalFiles) {}
        public void startFile(String szFileName, long plFileBytes) {}
        public void endFile() {}
        public void updateStatus(int nBytes) {}
        public void end() {}
    };

    /**
     * Shared by the popup menu item and the browse button, so both open the same chooser.
     */
    ActionListener _browseListener = new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            doFileChooser();
        }
    };

    /**
     * Shared by the popup menu item and the remove button.
     */
    ActionListener _removeSelectedListener = new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          removeSelectedFiles();  
        }
    };

    // true if the user aborts applet
    public boolean _abort;
    /**
     * stop() and abort() write this flag, while the upload loop, transport and the Refresher
     * thread read it. volatile makes a write visible to those threads without locking.
     */
    public volatile boolean _stop;
    /**
     * Receipt text stored by FileUploadRunner from doUpload. If doUpload throws, this keeps
     * whatever value it had before.
     */
    String _result;
    
	/**
	 * @param table an existing FileTable to use.
	 * @param allowBrowse true if we will allow a button to do file choosing.
	 */
    public void init(FileTable table, boolean allowBrowse)
    {
        super.init();

        // The locale parameter is split on underscores into language, country and variant. For
        // example, "fr_CA" gives "fr", "CA" and "". Missing parts become empty strings. Without
        // the parameter, _locale stays Locale.getDefault().
        String szLocale = getParameter("locale");
        if (szLocale != null)
        {
	        StringTokenizer st = new StringTokenizer(szLocale, "_");
            String language = st.hasMoreTokens() ? st.nextToken() : "";
            String country = st.hasMoreTokens() ? st.nextToken() : "";
            String variant = st.hasMoreTokens() ? st.nextToken() : "";   		
        	_locale = new Locale(language, country, variant);
        }
        
        // Created after the locale is resolved, so the progress dialog uses the configured locale.
        setMonitor(new ProgressDialog(this,_locale));
        
        String formats = getParameter("formats");

        if (formats != null)
        {
            // Add the formats to a String array
            StringTokenizer st = new StringTokenizer(formats, ",");
            _formats = new String[st.countTokens()];
            int i = 0;

            while (st.hasMoreTokens())
            {
                _formats[i] = st.nextToken();

                i++;
            }
        }

        String defaultFormat = getParameter("defaultFormat");

        if (defaultFormat != null)
        {
            _defaultFormat = defaultFormat;
        }

        String szShowActions = getParameter("showActions");
        // Only a case-insensitive "true" turns these on. A missing parameter or any other value
        // leaves them false.
        _showActions = ("true".equalsIgnoreCase(szShowActions));
        
        String szShowAdvanced = getParameter("showAdvanced");
        _showAdvanced = ("true".equalsIgnoreCase(szShowAdvanced));
        
        String szShowFormat = getParameter("showFormat");
        // A missing value, or the literal text "null", defaults to "true". The stored strings are
        // read later by showFormat and its siblings, which treat "true" or "required" as shown and
        // anything else, such as "false", as hidden.
        if (szShowFormat == null || szShowFormat.equalsIgnoreCase("null"))
        {
            szShowFormat = "true";
        }

        _showFormat = szShowFormat;

        String szShowDescription = getParameter("showDescription");
        if (szShowDescription == null || szShowDescription.equalsIgnoreCase("null"))
        {
            szShowDescription = "true";
        }

        _showDescription = szShowDescription;

        String szShowComments = getParameter("showComments");
        if (szShowComments == null || szShowComments.equalsIgnoreCase("null"))
        {
            szShowComments = "true";
        }

        _showComments = szShowComments;

        String szShowTitle = getParameter("showTitle");
        if (szShowTitle == null || szShowTitle.equalsIgnoreCase("null"))
        {
            szShowTitle = "true";
        }

        _showTitle = szShowTitle;
        
        // The table gets a back reference to this applet, and its model changes are reported to
        // tableChanged.
        _fileTable = table;
		_fileTable.init(this);
        _fileTable.addTableModelListener(this);

        JPopupMenu menu = new JPopupMenu();
        // The remove item is always present. The browse item is added only when allowBrowse is
        // true.
        JMenuItem item;
        if (allowBrowse)
        {
	        item = new JMenuItem(UploadDialogStringResource.getString("BrowseMenuItem",_locale));
	        item.addActionListener(_browseListener);
	        menu.add(item);
        }
        item = new JMenuItem(UploadDialogStringResource.getString("RemoveSelectedMenuItem",_locale));
        item.addActionListener(_removeSelectedListener);
        menu.add(item);

        _panelAll = new JPanel(new BorderLayout());


        _panelNorth = new JPanel( new GridBagLayout() );
        // One constraints object is reused for every cell in the row. It starts at column 1, and
        // later switching gridx to RELATIVE places each added component to the right of the
        // previous one.
        GridBagConstraints gbcNorth = new GridBagConstraints();
        gbcNorth.gridx = 1;
        gbcNorth.gridy = 0;
        gbcNorth.weightx = 0.0;
        gbcNorth.insets = new Insets( 4, 4, 4, 4 );
        gbcNorth.anchor = GridBagConstraints.NORTHWEST;
        gbcNorth.fill = GridBagConstraints.NONE;

        // The combo lists only the enabled fields. applyChanges compares the selected text against
        // the same localized resource strings to choose a setter, so the items here and those
        // comparisons must use the same keys and locale.
        _changeCombobox = new JComboBox();
        if ( showComments() )
        {
            _changeCombobox.addItem( UploadDialogStringResource.getString("ApplyComments",_locale) );
        }
        if ( showDescription() )
        {
	        _changeCombobox.addItem( UploadDialogStringResource.getString("ApplyDescription",_locale));
        }
        if ( showTitle() )
        {
	        _changeCombobox.addItem( UploadDialogStringResource.getString("ApplyTitle",_locale) );
        }
        
        _panelNorth.add(_changeCombobox, gbcNorth);

        _changeTextArea = new JTextArea();
        _changeTextArea.setLineWrap(true);
        _changeTextArea.setWrapStyleWord(true);
        _changeTextArea.setOpaque(true);
        _changeTextArea.setRows(3);
        _changeTextArea.setColumns(35);
        // With no text field enabled, the combo and the text area are still added to the panel but
        // disabled.
        if ( !showTitle() && !showDescription() && !showComments() )
        {
            _changeCombobox.setEnabled( false );
            _changeTextArea.setEnabled( false );
        }
         JScrollPane scrollPane = new JScrollPane(_changeTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        gbcNorth.gridx = GridBagConstraints.RELATIVE;
        _panelNorth.add( scrollPane, gbcNorth );
        
        JPanel panelFormat = new JPanel();
        // The format chooser appears only when format is shown and at least one format was
        // configured. Otherwise an empty label fills panelFormat.
        if ( showFormat() && _formats != null && _formats.length > 0 )
        {
	        panelFormat.setLayout( new GridBagLayout() );
	        GridBagConstraints gbcFormat = new GridBagConstraints();
	        gbcFormat.gridx = 0;
	        gbcFormat.gridy = 0;
	        gbcFormat.insets = new Insets( 0, 2, 2, 2 );
	        gbcFormat.anchor = GridBagConstraints.NORTHWEST;
	
	        JLabel formatLabel = new JLabel( UploadDialogStringResource.getString("FormatLabel",_locale) );
	        panelFormat.add( formatLabel, gbcFormat );
	
	        _formatCombobox = new JComboBox();
	        gbcFormat.gridx = 1;
	        panelFormat.add(_formatCombobox, gbcFormat);
	
	        // The blank first entry means "leave format unchanged" to applyChanges, and
	        // applyChanges resets the combo to it afterwards.
	        _formatCombobox.addItem("");
	
	        for (int i = 0; i < _formats.length; i++)
	        {
	            _formatCombobox.addItem(_formats[i]);
	        }
	
	        _formatCombobox.setSelectedItem(_defaultFormat);
        }
        else
        {
	        panelFormat.add(new JLabel());
        }
        
        JPanel panelEast = new JPanel( new GridBagLayout() );
        GridBagConstraints gbcEast = new GridBagConstraints();
        gbcEast.gridx = 0;
        gbcEast.gridy = 0;
        gbcEast.insets = new Insets( 0, 10, 4, 4 );
        gbcEast.anchor = GridBagConstraints.NORTHWEST;
        panelEast.add( panelFormat, gbcEast );
        
        _applyButton = new JButton(UploadDialogStringResource.getString("ApplyToSelectedButton",_locale));
        _applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                applyChanges();
            }
        });

        gbcEast.gridy = 1;
        panelEast.add(_applyButton, gbcEast);

        _panelNorth.add(panelEast, gbcNorth);
        // The apply button is disabled only when none of title, comments, description or format is
        // shown.
        if ( !showTitle() && !showComments() && !showDescription() && !showFormat() )
        {
            _applyButton.setEnabled( false );
        }

		
			
        // A trailing empty label with weightx 1.0 and horizontal fill takes up the extra width,
        // which keeps the other north components packed to the left.
        gbcNorth.fill = GridBagConstraints.HORIZONTAL;
        gbcNorth.weightx = 1.0;
        _panelNorth.add(new JLabel(), gbcNorth);

        _panelAll.add(_panelNorth, BorderLayout.NORTH);
        // The north panel is always built but is shown only when showAdvanced is set.
        // setTopPanelVisible can toggle it later.
        _panelNorth.setVisible(_showAdvanced);


        _panelAll.add(_fileTable, BorderLayout.CENTER);
        
        
        // Without showActions, _panelSouth stays null. setBottomPanelVisible checks for that.
        if (_showActions)
        {
	        _panelSouth = new JPanel( new BorderLayout() );

	        JPanel panelButtons = new JPanel();

	        if (allowBrowse)
	        {
				_browseButton = new JButton(UploadDialogStringResource.getString("BrowseButton",_locale));
				_browseButton.addActionListener(_browseListener);
	        }
	        
	        _removeButton = new JButton(UploadDialogStringResource.getString("RemoveSelectedButton",_locale));
	        _removeButton.addActionListener(_removeSelectedListener);

	        _panelSouth.add( new JLabel( UploadDialogStringResource.getString("DragLabel",_locale)), BorderLayout.CENTER );
	        if (_browseButton != null)
	        {
				panelButtons.add(_browseButton);
	        }
	        panelButtons.add(_removeButton);
	        _panelSouth.add( panelButtons, BorderLayout.EAST );
	
	        _panelAll.add(_panelSouth, BorderLayout.SOUTH);
        }

        

        _panelAll.validate();
        getContentPane().add(_panelAll);
        getContentPane().validate();

        _fileTable.add( menu );
        // show the popup menu on the platform's popup trigger
        _fileTable.addMouseListener( new MouseAdapter() {
            public void mousePressed(MouseEvent e)
            {
                showPopup(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                showPopup(e);
            }

            private void showPopup(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }


	/**
	 * Table model changes are ignored here.
	 */
	public void tableChanged(TableModelEvent e)
	{
		// override in subclasses if needed.
	}

    /**
     * For each selected file, non-empty text goes to the field named by the combo selection and a
     * non-empty format goes to setFormat. changeFile then hands the file back to the table.
     * Example: two rows selected, "ApplyTitle" chosen, text "Report", format blank, so both files
     * get title "Report" and keep their format. When getSelectedFiles returns null, nothing is
     * changed and the inputs are not cleared.
     */
    protected void applyChanges()
    {
        FileInfo[] files = _fileTable.getSelectedFiles();

        if (files != null)
        {
            String change = (String)_changeCombobox.getSelectedItem();

            String value = _changeTextArea.getText();

            // _formatCombobox exists only when the format chooser was built in init. Otherwise
            // format is null and skipped.
            String format = _formatCombobox == null ? null : (String)_formatCombobox.getSelectedItem();

            for (int i = 0; i < files.length; i++)
            {
                if (value != null && value.length() > 0)
                {
                    if (UploadDialogStringResource.getString("ApplyComments",_locale).equals( change) )
                    {
                        files[i].setComments(value);
                    }
                    else if (UploadDialogStringResource.getString("ApplyDescription",_locale).equals( change) )
                    {
                        files[i].setDescription(value);
                    }
                    else if (UploadDialogStringResource.getString("ApplyTitle",_locale).equals( change) )
                    {
                        files[i].setFileTitle(value);
                    }
                }

                if (format != null && format.length() > 0)
                {
                    files[i].setFormat(format);
                    // Only the combo is reset here. The local format still holds the chosen value,
                    // so every later selected file also receives it.
                    _formatCombobox.setSelectedItem("");
                }

                _fileTable.changeFile(files[i]);
            }

            // After all files are updated, the inputs are cleared so the next apply starts empty.
            if (_formatCombobox != null)
            {
                _formatCombobox.setSelectedItem("");
            }
            _changeTextArea.setText("");
        }
    }


    public String[] getFormats()
    {
        return _formats;
    }


    public String getDefaultFormat()
    {
        return _defaultFormat;
    }


    public Locale getLocale()
    {
        return _locale;
    }


    /**
     * True for "true" or "required", ignoring case. The field is null until init runs, so call
     * this only after init.
     */
    public boolean showDescription()
    {
        return (_showDescription.equalsIgnoreCase("true") || _showDescription.equalsIgnoreCase("required"));
    }


    public boolean showComments()
    {
        return (_showComments.equalsIgnoreCase("true") || _showComments.equalsIgnoreCase("required"));
    }

    public boolean showTitle()
    {
        return (_showTitle.equalsIgnoreCase("true") || _showTitle.equalsIgnoreCase("required"));
    }
    

    public boolean showFormat()
    {
        return (_showFormat.equalsIgnoreCase("true") || _showFormat.equalsIgnoreCase("required"));
    }

    /**
     * Called when the applet is started
     */
    public void start()
    {
        // Clears the stop flag when the applet is (re)started. submit also clears it on each call.
        _stop = false;
    }

    /**
     * Called when user aborts upload
     */
    public void abort()
    {
        // stop() sets _stop so the upload loop and transport halt. _abort then makes submit return
        // -1 instead of treating the empty receipt as an error.
        stop();
        _abort = true;
    }

    /**
     * Called when the applet is stopped
     */
    public void stop()
    {
        _stop = true;
    }

    /**
     * Set the name of the error function.
     */

    public void setErrorFunction(String szFunction)
    {
        _errorFunction = szFunction;
    }

    /**
     * Return the FCS receipt. This should be called after the submit() to get the receipt if the submit() was successful
     *
     * @return FCS receipt
     */
    public String getResult()
    {
        return _result;
    }


    /**
     * Return a description of an error which occured in the submit(). This should be called if submit() returns -2 to get the error description.
     *
     * @return error description
     */
    public String getErrorText()
    {
        return _errorText;
    }

    /**
     * getParameter throws when the applet has no stub, as when it runs outside a browser. In that
     * case the system property with the same name is used instead.
     */
    private String getParam(String szParam)
    {
        String szValue;
        try
        {
            szValue = getParameter(szParam);
        }
        catch (Exception e)
        {
            szValue = System.getProperty(szParam);
        }

        return szValue;
    }


    /**
     * Set the name of the ticket to authorize uploads of file to the FCS
     *
     * @param szTicket File Ticket
     */
    public void setTicket(String szTicket)
    {
        _ticket = szTicket;
    }


    /**
     * Get the name of the ticket for this upload
     *
     * @return ticket Ticket
     */
    public String getTicket()
    {
        // Read lazily from the TICKET_PARAM parameter on first use. If that lookup returns null,
        // it is repeated on each call.
        if (_ticket == null)
        {
            setTicket(getParam(TICKET_PARAM));
        }
        return _ticket;
    }


    /**
     * Set the FCS Servlet URL which the applet will use for uploads
     *
     * @param url
     */
    public void setFCSURL(String url)
    {
        _fcsURL = url;
    }


    /**
     * Get the FCS Servlet URL which the applet will use for uploads
     *
     * @return Servlet URL
     */
    public String getFcsURL()
    {
        // Read lazily from the fcsURL parameter in the same way as the ticket. doUpload calls this
        // to build its URL.
        if (_fcsURL == null)
        {
            setFCSURL(getParam(FCS_URL_PARAM));
        }
        
        return _fcsURL;
    }

    /**
     * Clear the list of files to upload. All info such as format and comments are lost.
     *
     */
    public void clearFileList()
    {
        _fileTable.clearFiles();
    }


    /**
     * Get the current number of files in the file list
     *
     * @return number of files
     */
    public int getFileCount()
    {
        return _fileTable.getFileCount();
    }


    /**
     * Get the name of the file (w/o path) at the specified row in the file list.
     *
     * @param row row starting at zero (0)
     * @return String name + extension of file #row. null if row is out of range
     */
    public String getFileName(int row)
    {
        // Returns null for an empty list or a row outside 0 to count-1. For example, row 3 of a
        // three-file list is out of range.
        FileInfo[] files = _fileTable.getFiles();
        String szName = null;
        if (files != null && files.length > 0 && row >= 0 && row < files.length)
        {
            szName = files[row].getFile().getName();
        }
        return szName;
    }


    /**
     * Scroll the list of files displayed so the specified row is visible.
     *
     * @param row row you want to see starting with zero (0)
     */
    public void scrollTable(final int row)
    {
        final int r = row;
        // The scroll runs later on the event dispatch thread, since Swing components should be
        // changed only there. This method returns before the scroll happens.
        Runnable runner = new Runnable() {
            public void run()
            {
                _fileTable.scroll(r);
            }
        };

        javax.swing.SwingUtilities.invokeLater(runner);
    }

	public void addFile(FileInfo info)
	{
		_fileTable.addFile(info);
	}

	public void removeFile(FileInfo info)
	{
		_fileTable.removeFile(info);
	}    

    /**
     * Include a form variable and its value in the upload servlet parameters;
     *
     * @param szName param name
     * @param szValue param value
     */
    public void addFormParameter(String szName, String szValue)
    {
        // Entries are sent as extra multipart fields by doUpload. Reusing a name replaces its
        // earlier value, and null or empty values are dropped by writeParam.
        _formParams.put(szName, szValue);
    }


    /**
     * Set any cookies that need to be set to support this applet
     *
     * @param cookies
     */
    public void setCookies(String cookies)
    {
        _cookies = cookies;
    }

    /**
     * Appends one name=value pair per element of vec, all under the same name.
     */
    private StringBuffer addURLArgs(StringBuffer sb, String szName, Vector vec)
    {
        for (Enumeration e = vec.elements(); e.hasMoreElements();)
        {
            addURLArgs(sb, szName, (String) e.nextElement());
        }

        return sb;
    }

    /**
     * Adds "&" before every pair except the first, and URL-encodes only the value. For example, on
     * an empty buffer ("a","x y") then ("a","z") gives "a=x+y&a=z".
     */
    private void addURLArgs(StringBuffer sb, String szName, String szValue)
    {
        if (sb.length() > 0)
        {
            sb.append("&");
        }

        sb.append(szName);
        sb.append("=");
        sb.append(URLEncoder.encode(szValue));
    }

    /*  Set the URL to be used to keep the server processing the request from timing out. Typically this will be called at a
    *  regular interval of about 30 seconds
    *
    * @param refreshURL String dummy URL to call to keep the applet alive.
    */
    public void setRefresherURL(String refreshURL)
    {
        _refresherURL = refreshURL;
    }

    /**
     * Simple thread class to keep the server processing the request from timing out.
     */
    static class Refresher extends Thread
    {
        /**
         * Set by submit once the upload returns, or internally when the URL cannot be built or a
         * request fails.
         */
        private volatile boolean _localStop;
        private URL _url;
        private final FileApplet applet;
        
        public Refresher(FileApplet parent)
        {
            this.applet = parent;
            _localStop = false;

            try
            {
                // A null or malformed refresher URL makes new URL throw, so the loop in run never
                // executes.
                _url = new URL(applet._refresherURL);
            }
            catch (Exception e)
            {
                _localStop = true;
            }
        }

        public void run()
        {
            // Each pass sleeps first, so an upload that finishes within one interval triggers no
            // request. Any exception, including an interrupt during sleep, ends the thread.
            while (!_localStop && !applet._stop)
            {
                try
                {
                    // Sleep and call the URL
                    Thread.sleep(applet._sleepInterval);

                    MxHttpConnection mcs = new MxHttpConnection(_url);
                    mcs.setMethod("HEAD");
                    if (applet._cookies != null)
                    {
                        mcs.setRequestProperty("Cookie", applet._cookies);
                    }

                    mcs.setContentLength(0L);
                    // Asking for the input stream is what makes the HEAD request actually go out.
                    mcs.getInputStream();
                }
                catch (Exception e)
                {
                    _localStop = true;
                }
            }
        }
    }

    /**
     * Returns at once, and the int returned by submit is discarded. Callers must read getResult or
     * getErrorText afterwards.
     */
    public void submitOnNewThread()
    {
        SwingRunner runner = new SwingRunner(this);
        runner.start(); 	
    }
    
    // class to run the submit() on a separate thread so applet can repaint
    static class SwingRunner extends Thread
    {
    	private final FileApplet applet;
    	
        SwingRunner(FileApplet parent)
        {
        	applet = parent;
        }

        public void run()
        {
           applet.submit();

        }

    }

    /**
     * synchronized, so overlapping calls run one after another. Returns 0 on success, -1 if
     * abort() was called, and -2 on any exception or an empty receipt, with the reason in
     * getErrorText. The call blocks until doUpload finishes.
     */
    public synchronized int submit()
    {
        try
        {
            _stop = false;
            _abort = false;
            _error = null;

            // launch a 'refresher' thread that calls the server to keep the servlet active
            Refresher refresher = new Refresher(this);
            refresher.start();
            FileUploadRunner fileRunner = new FileUploadRunner();
            AccessController.doPrivileged(fileRunner);
            // The refresher sees this flag only at its next loop check, so a request already
            // waiting out its sleep may still be sent.
            refresher._localStop = true;

            if (_error != null)
            {
                // Rethrowing the exception stored by FileUploadRunner lets the single catch below
                // record its message and return -2.
                throw _error;
            }

            if (_abort)
            {
                return -1;
            }

            // This is also reached when stop() was called without abort(). In that case doUpload
            // returns "" and the result is -2 with "Blank Receipt".
            if (_result.length() == 0)
            {
                _errorText = "Blank Receipt";
                return -2;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            _errorText = e.getMessage();
            return -2;
        }

        return 0;
    }


    /**
     * Builds the body as form fields, then for each file its part header, its bytes and a "\n",
     * then the closing boundary. Content-Length is computed before writing. Example: a 200-byte
     * form section, headers of 120 and 118 bytes, and files of 100 and 50 bytes give
     * 200+238+150+2+11 = 601, where 11 is the length of "--mx1234--\n".
     */
    protected String doUpload() throws Exception
    {
        URL url = new URL(getFcsURL());

        String boundary = "mx1234";
        String endBoundary = "--" + boundary + "--\n";

        MxHttpConnection uc = new MxHttpConnection(url);
        uc.setRequestProperty ("Accept-Language", "en-us");

        String receipt = "";

        // add cookies if set
        if (_cookies != null)
        {
            uc.setRequestProperty("Cookie", _cookies);
        }

        uc.setRequestProperty("x-MxEncoding", "UTF8");
        uc.setContentType("multipart/form-data; boundary=" + boundary);

        StringBuffer sb = new StringBuffer();

        // set the fcs-ticket param
        writeParam(sb, boundary, TICKET_PARAM, getTicket());

        int nFiles = getFileCount();

        writeParam(sb, boundary, "noOfFiles", Integer.toString(nFiles));

        if (_formParams != null && _formParams.size() > 0)
        {
            Iterator itr = _formParams.keySet().iterator();
            while (itr.hasNext())
            {
                String key = (String) itr.next();
                writeParam(sb, boundary, key, (String) _formParams.get(key));
            }
        }

        // get the files and build each parameter header
        FileInfo[] files = _fileTable.getFiles();

        // Headers are encoded up front so their byte lengths, not character counts, go into the
        // content length. This matters for non-ASCII file names.
        byte[][] headers = new byte[files.length][];
        long[] fileSize = new long[files.length];
        StringBuffer tmp = new StringBuffer();
        int headersLength = 0;
        long totalFileSize=0;
        for (int i = 0; i < files.length; i++)
        {
            tmp.setLength(0);

                
            tmp.append("--");
            tmp.append(boundary);
            tmp.append("\r\n");
            tmp.append("Content-Disposition: form-data; name=\"fileData\"; filename=\"");
            tmp.append(files[i].getFile().getName());
            tmp.append("\"\r\n");
            tmp.append("Content-Type: text/plain\r\n\r\n");

            headers[i] = tmp.toString().getBytes("UTF8");
            // Sizes are read from the file system before sending. The declared length holds only
            // if the files keep these sizes until they are streamed.
            fileSize[i]=files[i].getFile().length();
            totalFileSize += fileSize[i];
            headersLength += headers[i].length;
        }

        byte[] bytes = sb.toString().getBytes("UTF8");

        uc.setContentLength(bytes.length + headersLength + totalFileSize + files.length + endBoundary.length());

        // Stream each file straight from its file handle instead of reading it into memory first
        BufferedOutputStream out = new BufferedOutputStream(uc.getOutputStream());
        out.write(bytes);

        // The monitor receives the totals before any file bytes are written.
        _monitor.start(totalFileSize, files.length);


        // transport each file out to the socket
        String szNewLine = "\n";
        for (int i = 0; i < files.length; i++)
        {
            // Checked between files. A stop skips the remaining files, the closing boundary and
            // the response, so the method returns "".
            if (_stop)
            {
                break;
            }

            _monitor.startFile(files[i].getFile().getName(), fileSize[i]);

            out.write(headers[i]);

             // transport closes the file stream itself, even when a write fails.
             transport(new BufferedInputStream(new FileInputStream(files[i].getFile())), out);

            // One newline per file, matching the files.length term in the content length.
            out.write(szNewLine.getBytes("UTF8"));
            out.flush();
            _monitor.endFile();
        }

        // end is called whether or not the loop was stopped, but it is skipped if an exception is
        // thrown.
        _monitor.end();

        // write out an end of request string
        if (!_stop)
        {
            out.write(endBoundary.getBytes("UTF8"));
            out.flush();

            // Get the response
            if (uc.getResponseCode() != 200)
            {
                throw new Exception(_fcsURL + "  FCS Server failure\n" + getMessage(uc.getErrorStream()));
            }

            InputStream responseStream = uc.getInputStream();
            receipt = getMessage(responseStream);

            if (receipt.length() == 0)
            {
                throw new Exception("Receipt is empty");
            }

            // The list is cleared only after a non-empty receipt. After a failure or stop, the
            // files remain in the table.
            clearFileList();
        }

        return receipt;
    }


    /**
     * init installs a ProgressDialog here. A later call replaces it for subsequent uploads.
     */
    public void setMonitor(StatusMonitor monitor)
    {
        _monitor = monitor;
    }


    /**
     * Copies in 8192-byte chunks, flushing and reporting each one. It ends at end of stream or
     * when _stop is seen. _stop is tested after the read, so the chunk read at that moment is not
     * written. Returns the number of bytes written.
     */
    private long transport(InputStream is, OutputStream os) throws IOException
    {
        int size = 8192;
        long totalRead = 0;

        byte[] b = new byte[size];

        int readCount;
        try
        {
            while ((readCount = is.read(b, 0, size)) > 0 && !_stop)
            {
                os.write(b, 0, readCount);
                os.flush();
                totalRead += readCount;

                _monitor.updateStatus(readCount);
            }
        }
        finally
        {
            is.close();
        }

        return totalRead;
    }


    /**
     * Reads the stream as UTF-8, falling back to the default charset if that reader cannot be
     * created. Lines are joined without separators, so "abc\ndef" becomes "abcdef". A read error
     * returns "".
     */
    private String getMessage(InputStream is)
    {
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        }
        catch (Exception e)
        {
            System.out.println("FileApplet.getMessage: Using Default Encoding");
            in = new BufferedReader(new InputStreamReader(is));
        }

        StringBuffer buf = new StringBuffer();
        try
        {
            String szLine;

            while ((szLine = in.readLine()) != null)
            {
                buf.append(szLine);
            }
            in.close();
        }
        catch (IOException e)
        {
            buf.setLength(0);
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
            }
        }

        return buf.toString();
    }


    /**
     * Null or empty values produce nothing. For example, ("noOfFiles","2") appends "--mx1234",
     * CRLF, a Content-Disposition line naming noOfFiles, a blank line, then "2" and CRLF.
     */
    private void writeParam(StringBuffer sb, String boundary, String szName, String szValue)
    {
        if (szValue != null && szValue.length() > 0)
        {
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"");
            sb.append(szName);
            sb.append("\"\r\n\r\n");
            sb.append(szValue);
            sb.append("\r\n");
        }
    }


    /**
     * An empty _LAF resolves to the system look-and-feel class, or to the cross-platform one if
     * that name is empty. Otherwise _LAF is matched against installed display names, such as
     * "Metal", and replaced by the class name. With no match it is used as a class name directly.
     * Once resolved, later calls find no display-name match and reuse the class name.
     */
    protected void setLookAndFeel()
    {
        if (_LAF == null || _LAF.length() == 0)
        {
            _LAF = new String(UIManager.getSystemLookAndFeelClassName());
            if (_LAF.length() == 0)
            {
                _LAF = new String(UIManager.getCrossPlatformLookAndFeelClassName());
            }
        }
        else
        {
            UIManager.LookAndFeelInfo[] lookAndFeels = UIManager.getInstalledLookAndFeels();

            for (int i = 0; i < lookAndFeels.length; i++)
            {
                if (lookAndFeels[i].getName().equalsIgnoreCase(_LAF))
                {
                    _LAF = new String(lookAndFeels[i].getClassName());
                    break;
                }
            }
        }

        try
        {
            // If setting the look and feel throws, the colour and margin overrides below are
            // skipped and only a message is printed.
            UIManager.setLookAndFeel(_LAF);
            UIManager.put("Button.margin", new Insets(1, 1, 1, 1));
            UIManager.put("Table.gridColor", _tableGrid);
            UIManager.put("Table.background", _tableRowBackground);
            UIManager.put("ScrollPane.background", _tableBackground);
            UIManager.put("Table.selectionBackground", _tableRowBackground);
            UIManager.put("Viewport.background", _tableRowBackground);

            SwingUtilities.updateComponentTreeUI(this);
        }
        catch (Exception e)
        {
            System.err.println("Couldn't load look and feel");
        }
    }


    /**
     * Runs on the event dispatch thread, reapplying the look and feel before showing or hiding the
     * panel. The call does nothing if init has not built the panel.
     */
    public void setTopPanelVisible(boolean visible)
    {
        if (_panelNorth != null)
        {
            final boolean vis = visible;
            Runnable runner = new Runnable() {
                public void run()
                {
                    setLookAndFeel();
                    _panelNorth.setVisible(vis);
                }
            };
            SwingUtilities.invokeLater(runner);
        }
    }

    public boolean isTopPanelVisible()
    {
    	// _panelNorth is created in init, so this expects init to have run.
    	return _panelNorth.isVisible();
    }
    
    protected void setBottomPanelVisible(boolean visible)
    {
        // Does nothing when showActions was off, since the panel was never built.
        if (_panelSouth != null)
        {
            _panelSouth.setVisible(visible);
        }
    }

    public void removeSelectedFiles()
    {
        // The selection is fetched once before any removal, so the loop works from that array
        // while rows disappear.
        FileInfo[] files = _fileTable.getSelectedFiles();

        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                removeFile(files[i]);
            }
        }
    }

    /**
     * Replaces _formats using the same comma split as init. A null argument leaves it unchanged.
     * The format combo is not rebuilt, but files added through the chooser afterwards get the new
     * list.
     */
    protected String[] setFormats(String formats)
    {
    if (formats != null)
    {
    	// Add the formats to a String array
    	StringTokenizer st = new StringTokenizer(formats, ",");
    	_formats = new String[st.countTokens()];
    	int i = 0;
    
    	while (st.hasMoreTokens())
    	{
    		_formats[i] = st.nextToken();
    		
    		i++;
    	}
    }
    
    	return _formats;
    
    }

    public void doFileChooser()
    {
        // The chooser is opened later on the event dispatch thread, inside a privileged action so
        // it can read the local file system.
        Runnable chooser = new Runnable() {
            public void run()
            {
                setLookAndFeel();
                FileChooserRunner choose = new FileChooserRunner();

                AccessController.doPrivileged(choose);
            }
        };

        SwingUtilities.invokeLater(chooser);
    }

	/**
	 * Inner classes required by signed applets for accessing
	 * local system or making network calls other than the one that it
	 * was spawned from.
	 */
    class FileChooserRunner implements PrivilegedAction
    {
        public Object run()
        {
            // Multiple selection is allowed. A cancelled dialog leaves the table unchanged.
            JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(true);

            int returnVal = chooser.showOpenDialog(FileApplet.this);

            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                File[] files = chooser.getSelectedFiles();
                for (int i = 0; i < files.length; i++)
                {
                    // Directories are skipped. Each regular file gets the format list, plus the
                    // default format when that is non-empty.
                    if (!files[i].isDirectory())
                    {
                        FileInfo file = new FileInfo(files[i]);
                        file.setFormats(_formats);
                        if ( _defaultFormat != null && _defaultFormat.length() > 0 )
                        {
                            file.setFormat(_defaultFormat);
                        }
                        addFile(file);
	                }
                }
	            // After adding, the selection is cleared and the table is scrolled.
	            _fileTable.clearSelectedItems();
	            _fileTable.scroll();
            }
            
            return null;
        }
    }
    
    class FileUploadRunner implements PrivilegedAction
    {
        public Object run()
        {
            try
            {
                    // Any in-progress cell edit is ended before the file list is read for upload.
                    _fileTable.stopCellEditing();
                    _result = doUpload();
            }
            catch (Exception e)
            {
                // PrivilegedAction.run cannot throw checked exceptions, so the error is stored for
                // submit to rethrow.
                _error = e;
            }
            return null;
        }
    }
    public static final String FCS_PARAM_PREFIX = "__fcs__";
    public static final String FCS_URL_PARAM = "fcsURL";
    /**
     * Used both as the applet parameter name and as the multipart field name for the ticket. It
     * carries the FCS_PARAM_PREFIX.
     */
    public static final String TICKET_PARAM = "__fcs__jobTicket";

    private HashMap _formParams = new HashMap();
    private String _cookies = null;
    private String _ticket = null;
    private String _fcsURL = null;
    private String _errorText = null;
    private String _refresherURL = null;
    /**
     * Milliseconds the Refresher sleeps before each keep-alive request (30 seconds).
     */
    private long _sleepInterval = 30000L;
    private String _errorFunction;
    private Exception _error;
    protected String _LAF;
    protected Locale _locale = Locale.getDefault();
    private String[] _formats = null;
    /**
     * Empty means no default. The chooser then leaves a file's format unset, and the combo starts
     * on its blank entry.
     */
    private String _defaultFormat = "";
    private Color _tableBackground = Color.white;
    private Color _tableGrid = Color.lightGray;
    /**
     * Row, grid and scroll pane colours applied through UIManager in setLookAndFeel.
     */
    private Color _tableRowBackground = new Color(236, 232, 224);

	/**
	 * Raw parameter strings, read by the show methods, where "true" or "required" means visible.
	 * All of them are null until init.
	 */
	private String _showFormat = null;
	private String _showDescription = null;
	private String _showComments = null;
	private String _showTitle = null;

    /**
     * doUpload calls start once with the total bytes and file count. For each file it calls
     * startFile, then updateStatus for every chunk with that chunk's byte count, then endFile. end
     * is called once at the finish. A file interrupted by stop still gets its endFile.
     */
    public interface StatusMonitor
    {
        public void start(long lTotalBytes, int nTotalFiles);

        public void startFile(String szFileName, long plFileBytes);

        public void endFile();

        public void updateStatus(int nBytes);

        public void end();
    }

}
