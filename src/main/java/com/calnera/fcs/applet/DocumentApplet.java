/*
 * Holds a table of chosen files in a Swing applet and uploads them through FcsClient.checkin.
 * Files enter through the popup's browse item, which opens a privileged file chooser, or through
 * addFile, and leave through the remove calls. submit, or the Upload item shown only in debug
 * mode, starts a background thread that runs FileUploadRunner; it builds metadata from the CSRF
 * token and streams each table file through FileInputStreamSrc. While an upload runs, the
 * _uploading flag is set, which disables the menu items and blocks browse, remove and a second
 * submit. Callers poll getStatus for progress and read getResult for the receipt.
 */
package com.calnera.fcs.applet;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.InputStreamSource_3;
import com.calnera.client.fcs.StatusMonitor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

@SuppressWarnings({ "serial", "nls" })
public class DocumentApplet extends JApplet implements DocumentConfigInfo, TableModelListener, UploadController {

	private static final long serialVersionUID = 1L;

	/**
	 * InputStreamSource_3 to access the files to be uploaded
	 */
	static final class FileInputStreamSrc implements InputStreamSource_3 {
		private final FileInfo[] _files;
		/**
		 * _current is a cursor into _files, and every per-file getter reads the entry at the
		 * cursor, so callers check hasNext before reading and call next to move on.
		 */
		private int _current = 0;

		/**
		 * Creates a new FileInputStreamSrc for an array of FileInfo objects
		 */
		public FileInputStreamSrc(FileInfo[] files) {
			_files = files;
		}

		public InputStream getInputStream() throws IOException {
			// Each call opens a new buffered stream on the current file, and closing it is left to
			// the caller.
			return new BufferedInputStream(new FileInputStream(_files[_current].getFile()));
		}

		public String getFileName() {
			return _files[_current].getFile().getName();
		}

		public boolean hasNext() {
			// Stays true while the cursor still points at an entry, and is false from the start
			// for an empty array.
			return _current < _files.length;
		}

		public long getFileSize() {
			// Reads the size from the file system at call time, which gives 0 for a missing file.
			return _files[_current].getFile().length();
		}

		public void next() {
			++_current;
		}

		public void reset() {
			// Rewinds to the first file so the same source can be read again.
			_current = 0;
		}

		public String getFormat() {
			return _files[_current].getFormat();
		}

		public String getCorelationID() {
			return "";
		}
	}

	/** Panel that contains the body of the dialog. */
	protected JPanel _panelAll;
	/** The table component. */
	protected DocumentTable _fileTable;

	/** Receives the upload progress. */
	private StatusMonitor _monitor = null;

	/** ActionListeners **/
	ActionListener _browseListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			doFileChooser();
		}
	};

	ActionListener _removeSelectedListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			removeSelectedFiles();
		}
	};

	ActionListener _uploadListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Any open cell edit is committed first so its value is in the model before the upload
			// reads the files.
			stopCellEditing();
			submitOnNewThread();
		}
	};

	private JMenuItem _browseMenuItem = null;
	private JMenuItem _removeSelectedMenuItem = null;
	private JMenuItem _uploadMenuItem = null;

	/**
	 * _abort: true when the upload was aborted.
	 */
	private volatile boolean _abort;

	/**
	 * _stop: true to stop execution
	 */
	private boolean _stop;

	/** _uploading: true while an upload is running */
	private boolean _uploading = false;
	/** _error: the exception thrown by the last upload, if any */
	private Exception _error;

	/**
	 * _result: the receipt if successful
	 */
	String _result;

	// Names of the parameters read through getParameter; the job ticket name goes through
	// FcsClient.resolveFcsParam before the lookup.
	public static final String FCS_URL_PARAM = "fcsURL";
	public static final String TICKET_PARAM = "jobTicket";
	public static final String DEBUG_PARAM = "debug";
	public static final String FORMATS_PARAM = "formats";
	public static final String DEFAULT_FORMAT_PARAM = "defaultFormat";
	public static final String LOCALE_PARAM = "locale";
	public static final String HIDE_UI_PARAM = "hideUI";
	public static final String DELETE_AFTER_UPLOAD_PARAM = "deleteAfterUpload";
	public static final String DIRECTORY_PARAM = "directory";

	// Passed unchanged to FcsClient.checkin, and null until setCookies is called.
	private String _cookies = null;

	// The ticket and the URL below are loaded on first get from parameters or system properties,
	// unless a setter has filled them already.
	private String _ticket = null;

	private String _fcsURL = null;
	// Holds text such as {a:1,b:2}, which doUpload splits into metadata pairs.
	private String _csrfToken = null;
	// Cleared at each new submit and set by submit or getStatus when they report -2.
	private String _errorText = null;
	// Passed unchanged to FcsClient.checkin along with the cookies.
	private String _refresherURL = null;

	/**
	 * _LAF: The look and feel name or class name. If empty, the system look
	 * and feel is used.
	 */
	protected String _LAF = null;

	/** _locale: default locale is the system Locale */
	protected Locale _locale = Locale.getDefault();

	/** _formats: array of format strings **/
	private String[] _formats = null;

	/** _defaultFormat: the default format **/
	private String _defaultFormat = "";

	/** _showXXX: attribute show/hide flags **/
	private String _showFormat = null;
	// Like _showFormat, each of these shows its attribute only when set to true or required in any
	// case; null hides it.
	private String _showDescription = null;
	private String _showComments = null;
	private String _showTitle = null;

	/**
	 * _applicationParams
	 */
	private HashMap<String, String> _applicationParams = null;

	/** Debug flag */
	private boolean _debug = false;

	/** DeleteAfterUpload flag */
	private boolean _deleteAfterUpload = false;

	/** Directory for browser */
	private File _directory = null;

        /** The file size threshold at which chunking takes place. */
        private String _fcsChunkThreshold = null;
        /** The chunk size. */
        private String _fcsChunkSize = null;

	/**
	 * Returns the parameter from the application parameters if set,
	 * otherwise from the applet.
	 */
	@Override
	public String getParameter(String param) {
		// With no map set, applet parameters are used. Once a map is set, a name missing from it
		// gives null with no fallback to the applet, so the map must be set before init.
		if (_applicationParams == null) {
			return super.getParameter(param);
		} else {
			return (String) _applicationParams.get(param);
		}
	}

	public void init(DocumentTable table, boolean showbrowse) {
		super.init();
		// Only the text true, in any case, turns debug on; a missing parameter leaves it off.
		_debug = "true".equalsIgnoreCase(getParameter(DEBUG_PARAM));

		// Checked for null first so an absent parameter keeps a value set earlier through
		// setDeleteAfterUpload.
		if (getParameter(DELETE_AFTER_UPLOAD_PARAM) != null) {
			setDeleteAfterUpload("true".equalsIgnoreCase(getParameter(DELETE_AFTER_UPLOAD_PARAM)));
		}

		if (getParameter(DIRECTORY_PARAM) != null) {
			setDirectory(getParameter(DIRECTORY_PARAM));
		}
		// The locale comes from a parameter named language, not LOCALE_PARAM, and only the
		// language part is set.
		String strLoc = getParameter("language");
		if (strLoc != null) {
			_locale = new Locale(strLoc);
		}

		String strf = getParameter(FORMATS_PARAM);

		if (strf != null) {
			// Empty pieces are skipped and tokens are not trimmed, so pdf,,doc gives pdf and doc,
			// while pdf, doc gives pdf and " doc".
			StringTokenizer strtok = new StringTokenizer(strf, ",");
			_formats = new String[strtok.countTokens()];
			int c = 0;
			while (strtok.hasMoreTokens()) {
				_formats[c] = strtok.nextToken();
				c++;
			}
		}

		String fl = getParameter(DEFAULT_FORMAT_PARAM);

		if (fl != null) {
			_defaultFormat = fl;
		}

		_fileTable = table;
		_fileTable.init(this);
		// Registering for table changes lets tableChanged keep the header checkbox in step with
		// the selection.
		_fileTable.addTableModelListener(this);

		// Determine whether or not to show a progress UI
		if ("true".equalsIgnoreCase(getParameter(HIDE_UI_PARAM))) {
			// With hideUI true, progress goes to a separate ProgressDialog, which FileUploadRunner
			// hides when the upload ends; otherwise the table itself shows progress.
			setMonitor(new ProgressDialog(this, _locale));
		} else {
			setMonitor(_fileTable);
		}

		// MenuItem popup
		final JPopupMenu menu = new JPopupMenu();
		// The browse item exists only when showbrowse is set; updateUI checks for the missing
		// item.
		if (showbrowse) {
			_browseMenuItem = new JMenuItem(UploadDialogStringResource.getString("BrowseMenuItem", _locale));
			_browseMenuItem.addActionListener(_browseListener);
			menu.add(_browseMenuItem);
		}
		_removeSelectedMenuItem = new JMenuItem(UploadDialogStringResource.getString("RemoveSelectedMenuItem", _locale));
		_removeSelectedMenuItem.addActionListener(_removeSelectedListener);
		menu.add(_removeSelectedMenuItem);
		// The Upload item is offered only in debug mode; otherwise uploads start through submit.
		if (isDebug()) {
			_uploadMenuItem = new JMenuItem("Upload");
			_uploadMenuItem.addActionListener(_uploadListener);
			menu.add(_uploadMenuItem);
		}

		/**
		 * Place the table
		 */
		_panelAll = new JPanel(new BorderLayout());
		_panelAll.add(_fileTable, BorderLayout.CENTER);
		_panelAll.validate();

		getContentPane().add(_panelAll);
		getContentPane().validate();

		// Both press and release are checked because the popup trigger comes on different events
		// on different platforms.
		_fileTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				showPopup(event);
			}

			@Override
			public void mouseReleased(MouseEvent event) {
				showPopup(event);
			}

			private void showPopup(MouseEvent event) {
				if (event.isPopupTrigger()) {
					menu.show(event.getComponent(), event.getX(), event.getY());
				}
			}

		});
	}

	// Changes the header checkbox only at the extremes: it is cleared when none are selected and
	// ticked when all are. A partial selection leaves it as it was, and an empty table gives 0 for
	// both counts, so it is cleared.
	public void tableChanged(TableModelEvent e) {
		int selectedNumber = _fileTable.getSelectedFileCount();
		if (selectedNumber == 0 || selectedNumber == _fileTable.getFileCount()) {
			_fileTable.setHeaderCheckbox(selectedNumber != 0);
		}
	}

	public String[] getFormats() {
		return _formats;
	}

	public String getDefaultFormat() {
		return _defaultFormat;
	}

	public Locale getLocale() {
		return _locale;
	}

	// This and the other show methods are true for true or required in any case, and false for
	// null or any other text.
	public boolean showDescription() {
		return ("true".equalsIgnoreCase(_showDescription) || "required".equalsIgnoreCase(_showDescription));
	}

	public boolean showComments() {
		return ("true".equalsIgnoreCase(_showComments) || "required".equalsIgnoreCase(_showComments));
	}

	public boolean showTitle() {
		return ("true".equalsIgnoreCase(_showTitle) || "required".equalsIgnoreCase(_showTitle));
	}

	public boolean showFormat() {
		return ("true".equalsIgnoreCase(_showFormat) || "required".equalsIgnoreCase(_showFormat));
	}

	public boolean isDebug() {
		return _debug;
	}

	public boolean deleteAfterUpload() {
		return _deleteAfterUpload;
	}

	/**
	 * Sets the deleteAfterUpload flag
	 */
	public void setDeleteAfterUpload(boolean value) {
		_deleteAfterUpload = value;
	}

	public File getDirectory() {
		return _directory;
	}

	/**
	 * Sets the directory parameter
	 */
	public void setDirectory(String filename) {
		_directory = new File(filename);
	}

	public void start() {
		_stop = false;
	}

	// start and stop only flip _stop; abort also marks the run as aborted, so getStatus then
	// returns -1.
	public void abort() {
		stop();
		_abort = true;
	}

	public boolean isAborted() {
		return _abort;
	}

	/**
	 * Called as a result of a submit being complete and the files uploaded
	 */
	public void uploadComplete() {

		// Deletion runs with the applet's privileges and does nothing unless deleteAfterUpload is
		// set.
		AccessController.doPrivileged(new DeleteFilesRunner());

	}

	public void stop() {
		_stop = true;
	}

	public String getResult() {
		return _result;
	}

	public String getErrorText() {
		return _errorText;
	}

	/**
	 * Reads a parameter, falling back to the system properties.
	 */
	private String getParam(String name) {
		// Falls back to the system property only when getParameter throws; a null result is
		// returned as it is.
		String answer;
		try {
			answer = this.getParameter(name);
		} catch (Exception e) {
			answer = System.getProperty(name);
		}
		return answer;
	}

	public void setTicket(String ticket) {
		_ticket = ticket;
	}

	public String getTicket() {
		// The lookup is repeated on later calls only while the value is still null.
		if (_ticket == null) {
			setTicket(getParam(FcsClient.resolveFcsParam(TICKET_PARAM)));
		}
		return _ticket;
	}

	public void setFCSURL(String url) {
		_fcsURL = url;
	}

	public void setCSRFToken(String csrfToken) {
		_csrfToken = csrfToken;
	}

	public String getCSRFToken() {
		return _csrfToken;
	}

	public String getFcsURL() {
		// Resolved the same way as the ticket, except the parameter name is used directly.
		if (_fcsURL == null) {
			setFCSURL(getParam(FCS_URL_PARAM));
		}
		return _fcsURL;
	}

	/********** Public accessors ***********/
	public void clearFileList() {
		_fileTable.clearFiles();
	}

	public int getFileCount() {
		return _fileTable.getFileCount();
	}

	public FileInfo getFileInfo(int row) {
		FileInfo answer = null;
		FileInfo files[] = _fileTable.getFiles();
		// Negative or out-of-range rows and an empty table give null instead of throwing, and
		// every per-row getter below then returns null too.
		if (files != null && files.length > 0 && row >= 0 && row < files.length) {
			answer = files[row];
		}
		return answer;
	}

	public String getFileName(int row) {
		String answer = null;
		FileInfo f = getFileInfo(row);
		if (f != null && f.getFile() != null) {
			answer = f.getFile().getName();
		}
		return answer;
	}

	public String getFileOriginalName(int row) {
		String answer = null;
		FileInfo f = getFileInfo(row);
		if (f != null) {
			answer = f.getOriginalFileName();
		}
		return answer;
	}

	public String getFileTitle(int row) {
		String answer = null;
		FileInfo f = getFileInfo(row);
		if (f != null) {
			answer = f.getFileTitle();
		}
		return answer;
	}

	public String getFileComments(int row) {
		String answer = null;
		FileInfo f = getFileInfo(row);
		if (f != null) {
			answer = f.getComments();
		}
		return answer;
	}

	public String getFileFormat(int row) {
		String answer = null;
		FileInfo f = getFileInfo(row);
		if (f != null) {
			answer = f.getFormat();
		}
		return answer;
	}

	// Returns the text true when the file exists. Otherwise it returns a localized invalid-path
	// message with the absolute path, or with no path when the row has no file. The check runs
	// privileged because it touches the file system.
	public String doesFileExist(final int row) {
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			public String run() {
				FileInfo f = getFileInfo(row);
				File file = (f != null) ? f.getFile() : null;
				if (file != null) {
					try {
						if (file.exists()) {
							return "true";
						}
					} catch (Exception e) {
						System.out.println("Exception in doesFileExist method");
						e.printStackTrace();
					}
				}
				return UploadDialogStringResource.format(UploadDialogStringResource.getString("InvalidFilePath", _locale), "path", (file != null) ? file.getAbsolutePath() : "");
			}
		});
	}

	public String getFileDescription(int row) {
		String answer = null;
		FileInfo f = getFileInfo(row);
		if (f != null) {
			answer = f.getDescription();
		}
		return answer;
	}

	public void scrollTable(final int row) {
		// Scrolling is queued on the event thread, so this can be called from any thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_fileTable.scroll(row);
			}
		});
	}

	public void addFile(FileInfo file) {
		_fileTable.addFile(file);
	}

	public void removeAllFiles() {
		_fileTable.removeAllFiles();
	}

	public void removeFile(FileInfo file) {
		_fileTable.removeFile(file);
	}

	/** cookies sent with the checkin **/
	public void setCookies(String c) {
		_cookies = c;
	}

	/** refresher url */
	public void setRefresherURL(String u) {
		_refresherURL = u;
	}

	/**
	 * Starts the submit on a separate thread.
	 */
	private void submitOnNewThread() {
		if (isDebug()) {
			int C = getFileCount();
			System.out.println("DocumentApplet:submitOnNewThread number of files <<" + getFileCount() + ">>");
			for (int i = 0; i < C; i++) {
				System.out.println("DocumentApplet:submitOnNewThread file" + i + " name <<" + getFileName(i) + ">>");
				System.out.println("DocumentApplet:submitOnNewThread file" + i + " original name <<" + getFileOriginalName(i) + ">>");
				System.out.println("DocumentApplet:submitOnNewThread file" + i + " comments <<" + getFileComments(i) + ">>");
			}
		}
		// Runs submit off the event thread so the listener returns at once; submit starts another
		// thread for the upload itself.
		Thread t1 = new Thread() {
			@Override
			public void run() {
				submit();
			}
		};
		t1.start();
	}

	// Returns 0 both when it starts an upload and when it does nothing: a call during an upload is
	// ignored, and an empty table sets the result to no files without uploading. Progress and
	// failures are read later through getStatus.
	public synchronized int submit() {
		if (isDebug()) {
			System.out.println("DocumentApplet.submit");
		}
		try {
			if (!isUploading()) {
				// Every status field is reset so that getStatus reports only this run.
				_stop = false;
				_abort = false;
				_error = null;
				_errorText = null;
				if (getFileCount() == 0) {
					_result = "no files";
				} else {
					// Set before the thread starts, so a call that comes right after sees the
					// upload as running.
					_uploading = true;
					Thread fileupThread = new Thread() // make this a
															// separate thread
					{
						public void run() {
							AccessController.doPrivileged(new FileUploadRunner());
						}
					};
					fileupThread.start();
				}
			}
			return 0;
		} catch (Exception e) {
			// Only a failure to start the thread lands here; upload failures are stored in _error
			// by FileUploadRunner.
			e.printStackTrace();
			_errorText = e.getMessage();
			return (-2);
		}
	}

	/**
	 * Uploads the files, passing the CSRF token entries as metadata.
	 */
	protected String doUpload() throws Exception {
		// For example, {"a":"1","b":"2"} loses its braces and quotes to become a:1,b:2, giving
		// metadata a=1 and b=2. A piece with no colon or with more than one colon is dropped.
		HashMap metaData = new HashMap();
		String csrfToken = getCSRFToken();
		if (csrfToken != null && !csrfToken.equals("")) {
			String csrfTokenPart1 = csrfToken.replace("{", "").replace("}", "").replace("\"", "");
			if (csrfTokenPart1 != null && !csrfTokenPart1.equals("")) {
				String[] csrfTokenPart2 = csrfTokenPart1.split(",");
				for (int i = 0; i < csrfTokenPart2.length; i++) {
					String[] csrfTokenPart3 = csrfTokenPart2[i].split(":");
					if (csrfTokenPart3 != null && csrfTokenPart3.length == 2) {
						metaData.put(csrfTokenPart3[0], csrfTokenPart3[1]);
					}
				}
			}
		}
		// Every file in the model is sent, selected or not, and the count is sent as noOfFiles.
		FileInfo[] files = _fileTable.getModel().getFiles();
		metaData.put("noOfFiles", Integer.toString(files.length));

		// Blocks until the checkin returns; the returned string becomes _result, the receipt that
		// getStatus checks.
		return FcsClient.checkin(getTicket(), getFcsURL(), _cookies, metaData, new FileInputStreamSrc(files), _refresherURL, _monitor);
	}

	protected void setLookAndFeel() {
		// A null or empty _LAF means the system look and feel, or the cross-platform one when the
		// system gives no name. A value that matches the name of an installed look and feel,
		// ignoring case, is replaced by its class name; any other value is tried as a class name.
		if ((_LAF == null) || (_LAF.length() == 0)) {
			/*
			 * Use the system preference.
			 */
			_LAF = UIManager.getSystemLookAndFeelClassName();
			if (_LAF.length() == 0) {
				_LAF = UIManager.getCrossPlatformLookAndFeelClassName();
			}
		} else {
			/*
			 * See if any of the installed look and feels matches _LAF
			 */
			UIManager.LookAndFeelInfo installed[] = UIManager.getInstalledLookAndFeels();
			for (int i = 0; i < installed.length; i++) {
				if (installed[i].getName().equalsIgnoreCase(_LAF)) {
					_LAF = installed[i].getClassName();
					break;
				}
			}
		}
		try {
			// A failure keeps the current look and feel and only logs to stderr.
			UIManager.setLookAndFeel(_LAF);
		} catch (Exception e) {
			System.err.println("Couldn't load look and feel");
		}

	}

	public void removeSelectedFiles() {
		if (isDebug()) {
			System.out.println("DocumentApplet.removeSelectedFiles");
		}
		// Ignored during an upload so the list stays as it was when the upload began.
		if (!isUploading()) {
			FileInfo[] files = _fileTable.getSelectedFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					removeFile(files[i]);
				}
			}
		}
	}

	protected String[] setFormats(String formatstr) {
		// Splits the same way as init does; a null string keeps the current formats, and the
		// current array is returned either way.
		if (formatstr != null) {
			StringTokenizer strtok = new StringTokenizer(formatstr, ",");
			_formats = new String[strtok.countTokens()];
			int c = 0;
			while (strtok.hasMoreTokens()) {
				_formats[c] = strtok.nextToken();
				c++;
			}
		}
		return _formats;
	}

	public void doFileChooser() {
		if (isDebug()) {
			System.out.println("DocumentApplet.doFileChooser");
		}
		if (!isUploading()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The look and feel is set on the event thread just before the chooser opens,
					// so the dialog uses it.
					setLookAndFeel();
					AccessController.doPrivileged(new FileChooserRunner());
				}
			});
		}
	}

	/**
	 * Lets the user choose files and adds them to the table.
	 */
	class FileChooserRunner implements PrivilegedAction<Object> {

		public Object run() {
			// Choose file(s)
			JFileChooser chooser = new JFileChooser(_directory);
			chooser.setMultiSelectionEnabled(true);
			int status = chooser.showOpenDialog(DocumentApplet.this);
			if (status == JFileChooser.APPROVE_OPTION) {
				File[] chosenfiles = chooser.getSelectedFiles();
				for (int i = 0; i < chosenfiles.length; i++) {
					// Chosen directories are skipped, and each plain file gets the configured
					// formats and, when one is set, the default format.
					if (!chosenfiles[i].isDirectory()) {
						FileInfo finfo = new DocumentInfo(chosenfiles[i]);
						finfo.setFormats(_formats);
						if (_defaultFormat != null && _defaultFormat.length() > 0) {
							finfo.setFormat(_defaultFormat);
						}
						addFile(finfo);
					}
				}
				_fileTable.clearSelectedItems();

				/**
				 * After adding a new file to the table,
				 * disable the edit mode and scroll the table
				 */
				_fileTable.stopCellEditing();
				// Scrolling is queued until the current event finishes, after the new rows are
				// added.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						_fileTable.scroll();
					}
				});
			}
			return null;
		}
	}

	public synchronized void stopCellEditing() {

		/**
		 * Stop edit mode
		 */
		_fileTable.stopCellEditing();
	}

	/**
	 * Runs the upload and records its result or error.
	 */
	class FileUploadRunner implements PrivilegedAction<Object> {

		public Object run() {
			try {
				// submit has already set the flag; it is set again here and the menu items are
				// disabled for the run.
				_uploading = true;
				updateUI();

				/**
				 * Stop edit mode
				 */
				_fileTable.stopCellEditing();

				_result = doUpload(); // this blocks
				// until checkin is finished or fails
			} catch (Exception e) {
				// The exception is kept for getStatus, which rethrows it to report -2 with its
				// message.
				_error = e;
			} finally {
				// Cleared in finally so getStatus stops returning 1 after success and failure
				// alike.
				_uploading = false;
				updateUI();
			}
			// The separate progress dialog is hidden after both success and failure.
			if (_monitor != null && _monitor instanceof ProgressDialog) {
				((ProgressDialog) _monitor).setVisible(false);
			}
			return null;
		}
	}

	class DeleteFilesRunner implements PrivilegedAction<Object> {

		public Object run() {
			// Each file is tried on its own, so one failed delete doesn't stop the others.
			if (deleteAfterUpload()) {
				FileInfo[] files = _fileTable.getFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						final File file = files[i].getFile();

						try {
							// A false result is turned into an exception so both kinds of failure
							// show the same warning, queued on the event thread.
							if (!file.delete()) {
								throw new IOException(file.getPath());
							}
						} catch (Exception e) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(DocumentApplet.this, UploadDialogStringResource.format(UploadDialogStringResource.getString("CantDeleteMessage",
										_locale), "file", file.getPath()), UploadDialogStringResource.getString("CantDeleteTitle", _locale), JOptionPane.WARNING_MESSAGE);
								}
							});
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Stores custom application-specific parameters
	 */
	public void setApplicationParams(HashMap<String, String> map) {
		_applicationParams = map;
	}

	/**
	 * Sets the monitor
	 */
	public void setMonitor(StatusMonitor monitor) {
		_monitor = monitor;
	}

	public void setFCSChunkThreshold(String new_size) {
		// Stored as the text given, without parsing; the chunk size setter works the same way.
		_fcsChunkThreshold = new_size;
	}

	public String getFCSChunkThreshold() {
		return _fcsChunkThreshold;
	}

	public void setFCSChunkSize(String new_size) {
		_fcsChunkSize = new_size;
	}

	public String getFCSChunkSize() {
		return _fcsChunkSize;
	}

	public boolean isUploading() {
		return _uploading;
	}

	/**
	 * Enables the menu items only while no upload is running.
	 */
	private void updateUI() {
		// Items are enabled only when no upload runs; items never created, such as browse without
		// showbrowse or Upload outside debug mode, are skipped.
		final boolean enabled = !isUploading();
		if (_browseMenuItem != null) {
			_browseMenuItem.setEnabled(enabled);
		}
		if (_removeSelectedMenuItem != null) {
			_removeSelectedMenuItem.setEnabled(enabled);
		}
		if (_uploadMenuItem != null) {
			_uploadMenuItem.setEnabled(enabled);
		}
	}

	/**
	 * Returns 1 while uploading, -1 if aborted, 0 on success and -2 on error.
	 */
	public synchronized int getStatus() {
		// Checks run in order: still running, then aborted, then a stored error, then the receipt.
		// An empty receipt counts as a failure with the text Blank Receipt.
		if (isUploading()) {
			return 1;
		}

		try {
			if (_abort) {
				return -1;
			}
			if (_error != null) {
				// Rethrowing sends the stored error to the catch, which records its message and
				// returns -2.
				throw _error;
			}

			if (_result.length() != 0) {
				return 0;
			} else {
				_errorText = "Blank Receipt";
				return (-2);
			}
		} catch (Exception e) {
			e.printStackTrace();
			_errorText = e.getMessage();
			return (-2);
		}
	}
}
