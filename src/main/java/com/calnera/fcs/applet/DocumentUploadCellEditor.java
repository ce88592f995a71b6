/*
 * Edits one table cell that holds a DocumentInfo and builds a different panel for each state of
 * the document. While it is being edited, the panel has a comments field. While it uploads, the
 * panel has a progress bar and an abort button. Once it is aborted or complete, the panel shows a
 * status line. getTableCellEditorComponent stores the row's DocumentInfo in _file, and
 * getCellEditorValue writes the typed comments back into that same object before returning it.
 * Each panel is built on first use and reused for every row, so every call resets the values that
 * differ per row.
 */
package com.calnera.fcs.applet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * The JCheckBox only satisfies the DefaultCellEditor constructor; the component handed to JTable
 * is one of the three panels below, or null. The private getComponent overload takes a table and a
 * row, so it does not replace DefaultCellEditor.getComponent().
 */
final class DocumentUploadCellEditor extends DefaultCellEditor implements ItemListener {

	private static final long serialVersionUID = 1L;

	static final MatteBorder _border = new MatteBorder(3, 3, 3, 3, new Color(0, 153, 255));

	/**
	 * Adds 3 pixels of padding on each side and is shared by every panel and sub-panel.
	 */
	static final EmptyBorder _emptyBorder = new EmptyBorder(3, 3, 3, 3);

	/**
	 * Text color for completed uploads; aborted uploads use red instead.
	 */
	static final Color _darkGreen = new Color(0, 150, 0);

	/**
	 * Each panel stays null until the first row with a matching status is edited.
	 */
	EditPanel _panel = null;

	DonePanel _donePanel = null;

	UploadPanel _uploadPanel = null;

	/**
	 * Holds the document of the row being edited; it is set on every getTableCellEditorComponent
	 * call and returned by getCellEditorValue.
	 */
	DocumentInfo _file;

	DocumentConfigInfo _config;
	/**
	 * These three messages stay null when the config has no locale, because the constructor looks
	 * them up only in that case.
	 */
	String _enterComments = null;
	String _uploadDoneMessage = null;
	String _uploadAbortedMessage = null;
	/**
	 * Added to the upload panel's abort button when that panel is built; the button carries the
	 * name "abort".
	 */
	ActionListener _abortListener = null;

	public DocumentUploadCellEditor(final JCheckBox checkBox,
			ActionListener abortListener, DocumentConfigInfo config) {
		super(checkBox);
		if (config.getLocale() != null) {
			_enterComments = UploadDialogStringResource.getString("EnterComments",
					config.getLocale());

	
			_uploadDoneMessage = UploadDialogStringResource.getString("UploadDone",
					config.getLocale());

			_uploadAbortedMessage = UploadDialogStringResource.getString("UploadAborted",
					config.getLocale());

		}

		_config = config;
		_abortListener = abortListener;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		Component c = null;
		// A null value yields no component, leaves the row height alone and returns null.
		if (value != null) {
			DocumentInfo file = (DocumentInfo) value;
			DocumentInfo.Status status = file.getStatus();

			_file = file;

			// EDITING chooses the comments panel, ABORTED or COMPLETE chooses the status panel,
			// and any other status chooses the progress panel.
			if (status == DocumentInfo.Status.EDITING) {
				c = getComponent(table, file, row, column);
			} else {
				if (status == DocumentInfo.Status.ABORTED
						|| status == DocumentInfo.Status.COMPLETE) {
					c = getDoneComponent(table, file, row, column);
				} else {
					c = getUploadComponent(table, file, row, column);
				}
			}
		}
		// Sizes the row to the chosen panel's preferred height so nothing is clipped; the
		// comparison skips the call when the height already matches.
		if (c != null) {
			Dimension d = c.getPreferredSize();
			if (table.getRowHeight(row) != d.height) {
				table.setRowHeight(row, d.height);
			}
		}
		return c;
	}

	/**
	 * Returns the value contained in <code>_file</code>.
	 */
	@Override
	public Object getCellEditorValue() {
		// Comments are copied back only while the status is EDITING and the edit panel exists; for
		// upload or done rows _file is returned unchanged.
		if (_panel != null && _file.getStatus() == DocumentInfo.Status.EDITING)
			_file.setComments(_panel._fileComments.getText());
		return _file;
	}

	/**
	 * Forwards the message from the editor to the <code>JTable</code> to stop the editing
	 * session.
	 * 
	 * @param e
	 *            Editor's <code>ItemEvent</code>.
	 * @see ItemListener
	 */
	public void itemStateChanged(ItemEvent e) {
		// Ends the editing session, so JTable reads getCellEditorValue and draws the row with its
		// renderer again.
		super.fireEditingStopped();
	}

	/**
	 * Returns true if the event allows editing.
	 */
	@Override
	public boolean isCellEditable(EventObject anEvent) {
		// Any mouse event with one or more clicks starts editing, so a single click is enough; a
		// mouse event with a click count of zero does not, and non-mouse events always do.
		if (anEvent instanceof MouseEvent) {
			return ((MouseEvent) anEvent).getClickCount() >= 1;
		}
		return true;
	}

	private Component getComponent(JTable table, DocumentInfo file, int row,
			int column) {
		if (_panel == null) {
			_panel = new EditPanel();
		}

		// With a FileModel, the model's own isSelected answer picks the background; other models
		// fall back to the JTable's selection. The other two builders repeat the same rule.
		Color c = null;
		if (table.getModel() instanceof FileModel) {
			FileModel model = (FileModel) table.getModel();
			boolean rowSelected = model.isSelected(row);
			if (rowSelected)
				c = table.getSelectionBackground();
			else
				c = table.getBackground();
		} else {
			c = table.isRowSelected(row) ? table.getSelectionBackground()
					: table.getBackground();
		}
		_panel.setBackground(c);
		_panel._panelCenter.setBackground(c);
		_panel._panelEast.setBackground( c);
		// The name and comments are reset on every call because the panel is shared; otherwise the
		// previous row's comment would stay in the field.
		_panel._fileName.setText(file.getFileName());
		_panel._fileComments.setText(file.getComments());
		_panel._iconLabel.setIcon(ImageCache.getFileIcon(file.getFileName()));

		return _panel;
	}

	private Component getDoneComponent(JTable table, DocumentInfo file,
			int row, int column) {
		if (_donePanel == null) {
			_donePanel = new DonePanel();
		}
		Color c = null;
		if (table.getModel() instanceof FileModel) {
			FileModel model = (FileModel) table.getModel();
			boolean rowSelected = model.isSelected(row);
			if (rowSelected)
				c = table.getSelectionBackground();
			else
				c = table.getBackground();
		} else {
			c = table.isRowSelected(row) ? table.getSelectionBackground()
					: table.getBackground();
		}
		_donePanel.setBackground(c);
		_donePanel._panelCenter.setBackground(c);
		_donePanel._panelEast.setBackground(c);
		_donePanel._iconLabel.setIcon(ImageCache.getFileIcon(file.getFileName()));
		_donePanel._fileName.setText(file.getFileName());
		// Both branches set the color, text and icon, so a reused panel never keeps the red of an
		// earlier aborted row on a completed one.
		if (file.getStatus() == DocumentInfo.Status.ABORTED) {
			_donePanel._statusLabel.setForeground(Color.RED);
			_donePanel._statusLabel.setText(_uploadAbortedMessage);
			_donePanel._checkmarkIconLabel.setIcon(ImageCache.getUploadAbortedIcon());
		} else {
			_donePanel._statusLabel.setForeground(_darkGreen);
			_donePanel._statusLabel.setText(_uploadDoneMessage);
			_donePanel._checkmarkIconLabel.setIcon(ImageCache.getUploadCompleteIcon());
		}
		return _donePanel;
	}

	private Component getUploadComponent(JTable table, DocumentInfo file,
			int row, int column) {
		if (_uploadPanel == null) {
			_uploadPanel = new UploadPanel();
		}

		Color c = null;
		if (table.getModel() instanceof FileModel) {
			FileModel model = (FileModel) table.getModel();
			boolean rowSelected = model.isSelected(row);
			if (rowSelected)
				c = table.getSelectionBackground();
			else
				c = table.getBackground();
		} else {
			c = table.isRowSelected(row) ? table.getSelectionBackground()
					: table.getBackground();
		}
		_uploadPanel.setBackground(c);
		_uploadPanel._panelCenter.setBackground(c);
		_uploadPanel._panelEast.setBackground(c);
		_uploadPanel._iconLabel.setIcon(ImageCache.getFileIcon(file.getFileName()));

		_uploadPanel._fileName.setText(file.getFileName());
		// The minimum and maximum are set before the value because JProgressBar clamps the value
		// to the current range. With a stale range of 0..10 and a new range of 0..200 at count
		// 150, setting the value first would clamp it to 10.
		_uploadPanel._progressBar.setMinimum(file.getProgressMinimum());
		_uploadPanel._progressBar.setMaximum(file.getProgressMaximum());
		_uploadPanel._progressBar.setValue(file.getProgressCount());

		return _uploadPanel;
	}

	private final class EditPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		JPanel _panelCenter = new JPanel();
		JPanel _panelEast = new JPanel();
		JLabel _fileName = new JLabel();
		JTextField _fileComments = new JTextField();
		JLabel _showDetailsLabel = new JLabel();
		JLabel _iconLabel = new JLabel();
		FieldPrompt _titleFieldPrompt = null;

		public EditPanel() {
			setLayout(new BorderLayout());
			add(_iconLabel, BorderLayout.WEST);
			_iconLabel.setBorder(_emptyBorder);

			_panelCenter.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			// REMAINDER places each added component on its own row, and weightx 1.0 with
			// HORIZONTAL fill stretches it across the full width.
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			_panelCenter.add(_fileName, c);
			_panelCenter.add(_fileComments, c);
			// to prompt user to enter file comments
			_titleFieldPrompt = new FieldPrompt(_enterComments, _fileComments);
			_titleFieldPrompt.changeAlpha(0.5f);
			_titleFieldPrompt.changeStyle(Font.ITALIC);

			setBorder(_emptyBorder);
			// An empty label forms a third row below the comments field.
			_panelCenter.add(new JLabel(), c);
			_panelCenter.setBorder(_emptyBorder);
			add(_panelCenter, BorderLayout.CENTER);
			_panelEast.setBorder(_emptyBorder);
			_panelEast.setLayout(new BorderLayout());
			_panelEast.add(_showDetailsLabel, BorderLayout.NORTH);
			// The empty centre label keeps the details label pinned to the top edge.
			_panelEast.add(new JLabel(), BorderLayout.CENTER);
			_showDetailsLabel.setIcon(ImageCache.getHideDetailsIcon());
			add(_panelEast, BorderLayout.EAST);
			// A click on the details label ends editing, just as itemStateChanged does.
			_showDetailsLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					fireEditingStopped();
				}
			});
		}
	}

	private final class DonePanel extends JPanel {

		private static final long serialVersionUID = 1L;

		JPanel _panelCenter = new JPanel();
		JPanel _panelEast = new JPanel();
		JLabel _fileName = new JLabel();
		JLabel _statusLabel = new JLabel();
		JLabel _checkmarkIconLabel = new JLabel();
		JLabel _iconLabel = new JLabel();

		public DonePanel() {
			setBorder(_emptyBorder);

			setLayout(new BorderLayout());
			add(_iconLabel, BorderLayout.WEST);
			_iconLabel.setBorder(_emptyBorder);

			_panelCenter.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			_panelCenter.add(_fileName, c);
			_panelCenter.add(_statusLabel, c);
			_panelCenter.setBorder(_emptyBorder);
			add(_panelCenter, BorderLayout.CENTER);
			_panelEast.setBorder(_emptyBorder);
			_panelEast.setLayout(new BorderLayout());
			_panelEast.add(_checkmarkIconLabel, BorderLayout.SOUTH);
			_panelEast.add(new JLabel(), BorderLayout.CENTER);
			add(_panelEast, BorderLayout.EAST);
		}
	}

	private final class UploadPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		JPanel _panelCenter = new JPanel();
		JPanel _panelEast = new JPanel();
		JLabel _fileName = new JLabel();
		JButton _abortButton = new JButton();
		JLabel _iconLabel = new JLabel();
		JProgressBar _progressBar = new JProgressBar();

		public UploadPanel() {
			setBorder(_emptyBorder);

			setLayout(new BorderLayout());
			add(_iconLabel, BorderLayout.WEST);
			_iconLabel.setBorder(_emptyBorder);

			_abortButton.setName("abort");
			// The listener is added once, at construction, because this panel is reused for every
			// uploading row.
			_abortButton.addActionListener(_abortListener);

			_panelCenter.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			_panelCenter.add(_fileName, c);
			_panelCenter.add(_progressBar, c);
			_panelCenter.setBorder(_emptyBorder);
			add(_panelCenter, BorderLayout.CENTER);
			_panelEast.setBorder(_emptyBorder);
			_panelEast.setLayout(new BorderLayout());
			// The empty centre label below keeps the abort button at the bottom edge.
			_panelEast.add(_abortButton, BorderLayout.SOUTH);
			_panelEast.add(new JLabel(), BorderLayout.CENTER);
			_abortButton.setIcon(ImageCache.getUploadInProgressIcon());
			_abortButton.setName("abort");
			add(_panelEast, BorderLayout.EAST);

		}
	}

}
