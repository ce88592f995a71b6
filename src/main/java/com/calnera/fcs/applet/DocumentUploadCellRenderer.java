/*
 * Draws each DocumentInfo cell of the table as a read-only panel chosen by the document's status,
 * using the same three layouts as the cell editor. Editing rows show only the file name, uploading
 * rows show a progress bar with a plain in-progress icon, and aborted or complete rows show a
 * colored status line. getTableCellRendererComponent dispatches to one of three builders. Each
 * builder creates its panel once and repaints it with the current row's values, because JTable
 * stamps the same component for every row. Row heights follow each panel's preferred height,
 * except on the row being edited.
 */
package com.calnera.fcs.applet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

final class DocumentUploadCellRenderer implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	static final EmptyBorder _emptyBorder = new EmptyBorder(3, 3, 3, 3);

	static final Color _darkGreen = new Color(0, 150, 0);

	EditPanel _panel = null;

	DonePanel _donePanel = null;

	UploadPanel _uploadPanel = null;

	DocumentConfigInfo _config = null;

	String _uploadDoneMessage;

	String _uploadAbortedMessage;

	/**
	 * Both messages are looked up once here and reused for every aborted or complete row.
	 */
	public DocumentUploadCellRenderer(DocumentConfigInfo config) {
		_config = config;
		_uploadDoneMessage = UploadDialogStringResource.getString("UploadDone",
				config.getLocale());

		_uploadAbortedMessage = UploadDialogStringResource.getString("UploadAborted",
				config.getLocale());

	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		Component c = null;

		// A null value yields no component and returns null without touching the row height.
		if (value != null) {
			DocumentInfo file = (DocumentInfo) value;
			DocumentInfo.Status status = file.getStatus();
			// EDITING, ABORTED or COMPLETE, and any other status map to the edit, done and upload
			// panels respectively.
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
		// The row being edited is skipped so that the renderer does not overwrite the height the
		// editor set for its own panel, which holds a comments field this panel lacks.
		if (c != null && table.getEditingRow() != row) {
			Dimension d = c.getPreferredSize();
			if (table.getRowHeight(row) != d.height) {
				table.setRowHeight(row, d.height);
			}
		}

		return c;
	}

	private Component getComponent(JTable table, DocumentInfo file, int row,
			int column) {
		if (_panel == null) {
			_panel = new EditPanel();
		}
		Color c = null;
		// With a FileModel, the model's isSelected answer picks the background rather than the
		// JTable's selection. The done and upload builders use the same rule.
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
		_panel.setBackground( c);
		_panel._panelCenter.setBackground( c);
		_panel._panelEast.setBackground(c);
		_panel._iconLabel.setIcon(ImageCache.getFileIcon(file.getFileName()));

		// Only the file name is shown here; the comments are visible only in the editor's field.
		_panel._fileName.setText(file.getFileName());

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
		_donePanel.setBackground( c);
		_donePanel._panelCenter.setBackground( c);
		_donePanel._panelEast.setBackground(c);
		_donePanel._iconLabel.setIcon(ImageCache.getFileIcon(file.getFileName()));
		_donePanel._fileName.setText(file.getFileName());
		// Both branches set the foreground, text and icon, so the shared panel never keeps a
		// previous row's color.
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
		_uploadPanel._panelCenter.setBackground( c);
		_uploadPanel._panelEast.setBackground( c);
		_uploadPanel._iconLabel.setIcon(ImageCache.getFileIcon(file.getFileName()));

		_uploadPanel._fileName.setText(file.getFileName());
		// The range is set before the value because JProgressBar clamps the value to its current
		// range. For example, minimum 0, maximum 200 and count 50 draw a bar 25% full.
		_uploadPanel._progressBar.setMinimum(file.getProgressMinimum());
		_uploadPanel._progressBar.setMaximum(file.getProgressMaximum());
		_uploadPanel._progressBar.setValue(file.getProgressCount());

		return _uploadPanel;
	}

	private final class EditPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		/**
		 * Both sub-panels are created in the constructor instead of at declaration, so they are
		 * non-null once construction ends.
		 */
		JPanel _panelCenter = null;

		JPanel _panelEast = null;

		JLabel _fileName = new JLabel();

		JLabel _showDetailsLabel = new JLabel();

		JLabel _iconLabel = new JLabel();

		public EditPanel() {

			setBorder(_emptyBorder);

			setLayout(new BorderLayout());
			add(_iconLabel, BorderLayout.WEST);
			_iconLabel.setBorder(_emptyBorder);

			_panelCenter = new JPanel();
			_panelCenter.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			_panelCenter.add(_fileName, c);
			_panelCenter.setBorder(_emptyBorder);
			add(_panelCenter, BorderLayout.CENTER);

			_panelEast = new JPanel();
			_panelEast.setBorder(_emptyBorder);
			_panelEast.setLayout(new BorderLayout());
			// The details label sits at the top; it uses the details icon, while the editor's copy
			// uses the hide-details icon.
			_panelEast.add(_showDetailsLabel, BorderLayout.NORTH);
			_panelEast.add(new JLabel(), BorderLayout.CENTER);
			_showDetailsLabel.setIcon(ImageCache.getDetailsIcon());
			add(_panelEast, BorderLayout.EAST);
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
			// The empty centre label below keeps the status icon at the bottom edge.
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

		/**
		 * Abort is a plain label here because a renderer's component is only painted and cannot
		 * take clicks; the clickable abort button is in the editor's upload panel.
		 */
		JLabel _abortLabel = new JLabel();

		JLabel _iconLabel = new JLabel();

		JProgressBar _progressBar = new JProgressBar();

		public UploadPanel() {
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
			_panelCenter.add(_progressBar, c);
			_panelCenter.setBorder(_emptyBorder);
			add(_panelCenter, BorderLayout.CENTER);

			_panelEast.setBorder(_emptyBorder);
			_panelEast.setLayout(new BorderLayout());
			// The empty centre label keeps the in-progress icon at the bottom edge.
			_panelEast.add(_abortLabel, BorderLayout.SOUTH);
			_panelEast.add(new JLabel(), BorderLayout.CENTER);
			_abortLabel.setIcon(ImageCache.getUploadInProgressIcon());
			add(_panelEast, BorderLayout.EAST);

		}
	}

}
