/*
 * Table cell editor that shows one of three panels for a row, chosen by the upload status of the
 * DocumentInfo in the cell: an editable panel for picking a replacement file and entering
 * comments, a finished panel reporting done or aborted, and a progress panel with an abort button.
 * getTableCellEditorComponent picks the panel, fills it from the value, colours it to match the
 * row's selection and resizes the row to fit it. Each panel is built on first use and then reused
 * for every row. The DocumentInfo being edited is held in _file, which the file chooser,
 * getCellEditorValue and the panels' listeners all act on. Typed comments are copied back into it
 * only when getCellEditorValue runs.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;

/**
 * Also an ItemListener, so any item change it is registered for ends the current edit. The check
 * box given to the constructor is only the delegate that DefaultCellEditor needs; editing is shown
 * through the panels below.
 */
final class DocumentUpdateCellEditor extends DefaultCellEditor implements ItemListener {

    private static final long serialVersionUID = 1L;

    /**
     * One shared 3-pixel border for every side, used by all three panels and by their icon, centre
     * and east parts.
     */
    static final EmptyBorder _emptyBorder = new EmptyBorder(3, 3, 3, 3);
    /**
     * Text colour for the completed status, set against red for aborted.
     */
    static final Color       _darkGreen   = new Color(0, 150, 0);

    /**
     * The panels are created lazily by their matching get...Component method and then shared by
     * every row, so each call must refill every field it shows.
     */
    EditPanel        _panel        = null;
    DonePanel        _donePanel    = null;
    UploadPanel      _uploadPanel  = null;

    DocumentConfigInfo  _config      = null;

    /**
     * Set when EditPanel is constructed; draws the _enterComments text as a prompt in the comments
     * field.
     */
    FieldPrompt            _titleFieldPrompt = null;

    /**
     * These four strings are loaded only when the config has a locale; without one they remain
     * null.
     */
    String _enterComments;
    String _updateWith;
    String _uploadDoneMessage = null;
    String _uploadAbortedMessage = null;

    /**
     * Value handed to the most recent getTableCellEditorComponent call with a non-null value; the
     * other methods read and change this object.
     */
    DocumentInfo  _file;

    /**
     * Attached to the upload panel's abort button when that panel is built; since the panel is
     * shared, this one listener serves every row.
     */
    ActionListener  _abortListener = null;

    public DocumentUpdateCellEditor(JCheckBox checkBox, ActionListener abortListener, DocumentConfigInfo config) {
        super(checkBox);
        if(config.getLocale() != null){
            this._updateWith = UploadDialogStringResource.getString("UpdateWith",
            config.getLocale());
        this._enterComments = UploadDialogStringResource.getString("EnterComments",
            config.getLocale());

 this._uploadDoneMessage = UploadDialogStringResource.getString("UploadDone",
     config.getLocale());
 this._uploadAbortedMessage = UploadDialogStringResource.getString("UploadAborted",
     config.getLocale());
        }
        _config = config;
        _abortListener = abortListener;
    }

    /**
     * Returns the component that will be used when the table is being edited
     */
    public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int row, int column) {
        Component component = null;

        // A null value yields a null component and leaves the row height alone.
        if(value != null) {
            DocumentInfo file = (DocumentInfo)value;
            DocumentInfo.Status status = file.getStatus();

            // Stored before any panel is built, because the file chooser and getCellEditorValue
            // work on _file rather than on the value argument.
            _file = file;

            //Check if the file being uploaded is in an editable state, if so display edit panel.
            if (status == DocumentInfo.Status.EDITING) {
                component = getComponent(table, file, row, column);
            }
            else if (status == DocumentInfo.Status.ABORTED || status == DocumentInfo.Status.COMPLETE) {
                component = getDoneComponent(table, file, row, column);
            } else {
                component = getUploadComponent(table, file, row, column);
            }
        }

        // The panels are taller than a plain row, so the row is set to the panel's preferred
        // height, for example a row of 16 holding a panel that prefers 70 becomes 70. The check
        // skips resizing when the height already matches.
        if (component != null) {
            Dimension preferredDim = component.getPreferredSize();
            if (table.getRowHeight(row) != preferredDim.height) {
                table.setRowHeight(row, preferredDim.height);
            }
        }

        return component;
    }

    /**
     * Returns the object that has been configured by the user
     */
    public Object getCellEditorValue() {
        // Comments are copied from the shared edit panel only while the file is still EDITING; in
        // any other state _file is returned unchanged.
        if (_panel != null && _file.getStatus() == DocumentInfo.Status.EDITING) {
            _file.setComments(_panel._fileComments.getText());
        }

        return _file;
    }

    public void itemStateChanged(ItemEvent e) {
        // Ends editing directly, so the table then takes getCellEditorValue as the new cell value.
        super.fireEditingStopped();
    }

    /**
     * Convenience method to invoke the file chooser.
     */
    private void doFileChooser() {
        // Runs the chooser inside doPrivileged so its file-system access is checked against this
        // code's permissions rather than those of every caller on the stack.
        AccessController.doPrivileged(new FileChooserRunner());
    }

    /**
     * Privileged action that displays the file chooser.
     */
    final class FileChooserRunner implements PrivilegedAction<Object>{

        public Object run() {
            JFileChooser chooser = null;

            // The configured directory wins; otherwise the chooser opens at the current file, and
            // JFileChooser uses a file's parent folder when given a non-directory.
            if (_config.getDirectory() != null) {
                chooser = new JFileChooser(_config.getDirectory());
            } else {
                chooser = new JFileChooser(_file.getFile());
            }

            chooser.setMultiSelectionEnabled(false);
            // The dialog is modal and blocks until closed. On approval the new file replaces the
            // old one in _file, the name field is refreshed, and stopCellEditing commits the edit;
            // on cancel nothing changes and editing continues.
            if (chooser.showOpenDialog(new JDialog()) == JFileChooser.APPROVE_OPTION) {
                File selectedFile = chooser.getSelectedFile();
                _file.setFile(selectedFile);
                _panel._fileName.setText(_file.getFileName());
                stopCellEditing();
            }

            return null;
        }
    }

    /**
     * Returns the editCell panel
     */
    private Component getComponent(JTable table, DocumentInfo file, int row, int column) {
        // Editable panel, used only for the EDITING status.
        if (_panel == null) {
            _panel = new EditPanel();
        }

        //Make sure the table selection colour is properly applied.
        Color selectionColor = null;
        TableModel model = table.getModel();
        // A FileModel's own isSelected(row) decides the highlight instead of the table's row
        // selection; other models fall back to the table. The same logic recurs in the other two
        // panel builders.
        if (model instanceof FileModel) {
            selectionColor = ((FileModel)model).isSelected(row) ?
            table.getSelectionBackground() : table.getBackground();
        } else {
            selectionColor = table.isRowSelected(row) ?
            table.getSelectionBackground() : table.getBackground();
        }

        // The colour goes on the panel and on both inner panels so no part of the cell keeps a
        // different background.
        _panel.setBackground(selectionColor);
        _panel._panelCenter.setBackground(selectionColor);
        _panel._panelEast.setBackground(selectionColor);

        // Fills the UpdateWith pattern's "file" slot with the original name, so the label names
        // the document being replaced, while the field below holds the chosen file.
        _panel._originalNameLabel.setText(
     UploadDialogStringResource.format(this._updateWith, "file",
     file.getOriginalFileName()));
        _panel._iconLabel.setIcon(ImageCache.getFileIcon(file.getOriginalFileName()));
        _panel._fileName.setText(file.getFileName());
        _panel._fileComments.setText(file.getComments());

        return _panel;
    }

    /**
     * Returns the Transfer completed cell panel.
     */
    private Component getDoneComponent(JTable table, DocumentInfo file, int row, int column) {
        if(_donePanel == null) {
            _donePanel = new DonePanel();
        }

        //Make sure the table selection colour is properly applied.
        Color selectionColor = null;
        TableModel model = table.getModel();
        if (model instanceof FileModel) {
            selectionColor = ((FileModel)model).isSelected(row) ?
            table.getSelectionBackground() : table.getBackground();
        } else {
            selectionColor = table.isRowSelected(row) ?
            table.getSelectionBackground() : table.getBackground();
        }

        _donePanel.setBackground(selectionColor);
        _donePanel._panelCenter.setBackground(selectionColor);
        _donePanel._panelEast.setBackground(selectionColor);

        _donePanel._originalNameLabel.setText(
     UploadDialogStringResource.format(this._updateWith, "file",
     file.getOriginalFileName()));
        _donePanel._iconLabel.setIcon(ImageCache.getFileIcon(file.getOriginalFileName()));
        _donePanel._fileName.setText(file.getFileName());

        // Any status other than ABORTED reaching here is COMPLETE, so it gets the green text and
        // complete icon.
        if (file.getStatus() == DocumentInfo.Status.ABORTED) {
            _donePanel._statusLabel.setForeground(Color.RED);
            _donePanel._statusLabel.setText(this._uploadAbortedMessage);
            _donePanel._checkmarkIconLabel.setIcon(ImageCache.getUploadAbortedIcon());
        }
        else {
            _donePanel._statusLabel.setForeground(_darkGreen);
            _donePanel._statusLabel.setText(this._uploadDoneMessage);
            _donePanel._checkmarkIconLabel.setIcon(ImageCache.getUploadCompleteIcon());
        }

        return _donePanel;
    }

    /**
     * Returns the transfering cell panel.
     */
    private Component getUploadComponent(JTable table, DocumentInfo file, int row, int column) {
        if(_uploadPanel == null) {
            _uploadPanel = new UploadPanel();
        }

        //Make sure the table selection colour is properly applied.
        Color selectionColor = null;
        TableModel model = table.getModel();
        if (model instanceof FileModel) {
            selectionColor = ((FileModel)model).isSelected(row) ?
            table.getSelectionBackground() : table.getBackground();
        } else {
            selectionColor = table.isRowSelected(row) ?
            table.getSelectionBackground() : table.getBackground();
        }

        _uploadPanel.setBackground(selectionColor);
        _uploadPanel._panelCenter.setBackground(selectionColor);
        _uploadPanel._panelEast.setBackground(selectionColor);

        // Unlike the other two panels, the icon here follows the current file name rather than the
        // original one.
        _uploadPanel._iconLabel.setIcon(ImageCache.getFileIcon(file.getFileName()));
        _uploadPanel._originalNameLabel.setText(
     UploadDialogStringResource.format(this._updateWith, "file",
     file.getOriginalFileName()));
        _uploadPanel._fileName.setText(file.getFileName());
        // Minimum and maximum are set before the value so the count lands inside the new range;
        // with 0, 200 and a count of 50 the bar shows a quarter full.
        _uploadPanel._progressBar.setMinimum(file.getProgressMinimum());
        _uploadPanel._progressBar.setMaximum(file.getProgressMaximum());
        _uploadPanel._progressBar.setValue(file.getProgressCount());

        return _uploadPanel;
    }

    /**
     * Icon on the left; in the centre a full-width caption row, a row with the file name field and
     * browse button, then a full-width comments field; a details icon at the top of the right
     * column.
     */
    private final class EditPanel extends JPanel {

        JPanel _panelCenter = new JPanel();
        JPanel _panelEast = new JPanel();
        JLabel _originalNameLabel = new JLabel();
        JTextField _fileName = new JTextField();
        JTextField _fileComments = new JTextField();
        JLabel _showDetailsLabel = new JLabel();
        JLabel _iconLabel = new JLabel();
        JButton _browseLabel = new JButton();

        public EditPanel() {
            super();

            setBorder(_emptyBorder);
            setLayout(new BorderLayout());

            add(_iconLabel, BorderLayout.WEST);
            _iconLabel.setBorder(_emptyBorder);

            _panelCenter.setLayout(new GridBagLayout());

            GridBagConstraints gridBagConstraintsLabel = new GridBagConstraints();
            gridBagConstraintsLabel.anchor = GridBagConstraints.NORTHWEST;
            // REMAINDER ends the row, so the caption sits alone on the first line.
            gridBagConstraintsLabel.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraintsLabel.weightx = 1.0;
            gridBagConstraintsLabel.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraintsLabel.insets = new Insets(4, 4, 4, 4);
            _panelCenter.add(_originalNameLabel, gridBagConstraintsLabel);

            GridBagConstraints gridBagConstraintsEdit = new GridBagConstraints();
            gridBagConstraintsEdit.anchor = GridBagConstraints.CENTER;
            // RELATIVE makes the file name the next-to-last cell of its row, leaving room for the
            // browse button after it.
            gridBagConstraintsEdit.gridwidth = GridBagConstraints.RELATIVE;
            gridBagConstraintsEdit.weightx = 1.0;
            gridBagConstraintsEdit.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraintsEdit.insets = new Insets(4, 4, 4, 4);
            _panelCenter.add(_fileName, gridBagConstraintsEdit);

            // The same constraints object is reused: the button closes the row and, with zero
            // weight and no fill, keeps its own width while the field takes the rest.
            gridBagConstraintsEdit.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraintsEdit.anchor = GridBagConstraints.NORTHEAST;
            gridBagConstraintsEdit.fill = GridBagConstraints.NONE;
            gridBagConstraintsEdit.weightx = 0.0;
            _panelCenter.add(_browseLabel, gridBagConstraintsEdit);
            _browseLabel.setIcon(ImageCache.getBrowseIcon());

            _browseLabel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    doFileChooser();
                }
            });

            // Reset because the button step changed these values; the comments field then spans
            // its own full row.
            gridBagConstraintsEdit.anchor = GridBagConstraints.CENTER;
            gridBagConstraintsEdit.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraintsEdit.weightx = 1.0;
            gridBagConstraintsEdit.fill = GridBagConstraints.HORIZONTAL;
            _panelCenter.add(_fileComments, gridBagConstraintsEdit);

            _titleFieldPrompt = new FieldPrompt(_enterComments, _fileComments);
            // Dims and italicises the prompt so it reads differently from real comments.
            _titleFieldPrompt.changeAlpha(0.5f);
            _titleFieldPrompt.changeStyle(Font.ITALIC);

            _panelCenter.setBorder(new EmptyBorder(1, 2, 1, 2));
            add(_panelCenter, BorderLayout.CENTER);

            _panelEast.setBorder(_emptyBorder);
            _panelEast.setLayout(new BorderLayout());
            _panelEast.add(_showDetailsLabel, BorderLayout.NORTH);
            _panelEast.add(new JLabel(), BorderLayout.CENTER);
        _showDetailsLabel.setIcon(ImageCache.getHideDetailsIcon());

            _showDetailsLabel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Clicking the details icon ends editing, so the table takes
                    // getCellEditorValue, including any comments typed so far.
                    fireEditingStopped();
                }
            });

            add(_panelEast, BorderLayout.EAST);
        }
    }

    /**
     * Read-only view for finished uploads: caption, file name and a status line stacked in the
     * centre, with a result icon at the bottom of the right column.
     */
    private final class DonePanel extends JPanel {

        JPanel _panelCenter = new JPanel();
        JPanel _panelEast = new JPanel();
        JLabel _originalNameLabel = new JLabel();
        JTextField _fileName = new JTextField();
        JLabel _statusLabel = new JLabel();
        JLabel _checkmarkIconLabel = new JLabel();
        JLabel _iconLabel = new JLabel();

        public DonePanel() {
            super();

            setBorder(_emptyBorder);
            setLayout(new BorderLayout());

            add(_iconLabel, BorderLayout.WEST);
            _iconLabel.setBorder(_emptyBorder);

            // The file name is shown but can no longer be changed once the upload has ended.
            _fileName.setEditable(false);

            _panelCenter.setLayout(new GridBagLayout());
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            _panelCenter.add(_originalNameLabel, gridBagConstraints);
            _panelCenter.add(_fileName, gridBagConstraints);
            _panelCenter.add(_statusLabel, gridBagConstraints);
            _panelCenter.setBorder(_emptyBorder);
            add(_panelCenter, BorderLayout.CENTER);

            _panelEast.setBorder(_emptyBorder);
            _panelEast.setLayout(new BorderLayout());
            _panelEast.add(_checkmarkIconLabel, BorderLayout.SOUTH);
            // An empty label fills the centre of the east column so the icon stays at its bottom.
            _panelEast.add(new JLabel(), BorderLayout.CENTER);
            add(_panelEast, BorderLayout.EAST);
        }
    }

    /**
     * Progress view: caption, read-only file name and progress bar stacked in the centre, with the
     * abort button at the bottom of the right column.
     */
    private final class UploadPanel extends JPanel {

        JPanel _panelCenter = new JPanel();
        JPanel _panelEast = new JPanel();
        JLabel _originalNameLabel = new JLabel();
        JTextField _fileName = new JTextField();
        JButton _abortButton = new JButton();
        JLabel _iconLabel = new JLabel();
        JProgressBar _progressBar = new JProgressBar();

        public UploadPanel() {
            super();

            setBorder(_emptyBorder);
            setLayout(new BorderLayout());
            add(_iconLabel, BorderLayout.WEST);
            _iconLabel.setBorder(_emptyBorder);

            _fileName.setEditable(false);

            _panelCenter.setLayout(new GridBagLayout());
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            _panelCenter.add(_originalNameLabel, gridBagConstraints);
            _panelCenter.add(_fileName, gridBagConstraints);
            _panelCenter.add(_progressBar, gridBagConstraints);
            _panelCenter.setBorder(_emptyBorder);
            add(_panelCenter, BorderLayout.CENTER);

            _panelEast.setBorder(_emptyBorder);
            _panelEast.setLayout(new BorderLayout());
            _panelEast.add(_abortButton, BorderLayout.SOUTH);
            _panelEast.add(new JLabel(), BorderLayout.CENTER);

            _abortButton.setIcon(ImageCache.getUploadInProgressIcon());
            // The listener passed to the constructor is registered once here; the button is named
            // "abort" and is the event source it receives.
            _abortButton.addActionListener(_abortListener);
            _abortButton.setName("abort");

            add(_panelEast, BorderLayout.EAST);
        }
    }
}
