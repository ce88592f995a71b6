/*
 * Provides an abstract panel that wraps a JTable over a FileModel of files to upload, leaving
 * configuration and drag-and-drop handling to subclasses. The panel is also the StatusMonitor for
 * a transfer. start marks every row INQUEUE, startFile takes the next row by a running counter and
 * marks it UPLOADING, updateStatus adds up bytes and pushes progress about every percent, endFile
 * marks the row COMPLETE, and end hands off to UploadController.uploadComplete. Each status change
 * is followed by a table refresh queued on the Swing event thread.
 */
package com.calnera.fcs.applet;

import com.calnera.client.fcs.StatusMonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Abstract Jtable representing uploadable files
 *
 */
public abstract class DocumentTable extends JPanel implements DropTargetListener, ItemListener, StatusMonitor, ActionListener {

	//  *****************************************************************
	//  ***** Public fields
	//  *****************************************************************

	private static final long serialVersionUID = 1L;

	protected static Border TABLE_BORDER = new LineBorder(Color.lightGray,2);
	protected static Border EMPTY_BORDER = new EmptyBorder(0,0,0,0);
	/**
	 * A translucent red with alpha 95 that subclasses can use to highlight the drop area.
	 */
	protected static Color DROP_FEEDBACK_COLOR = new Color(255, 0, 0, 95);

	//  *****************************************************************
	//  ***** Private fields
	//  *****************************************************************

	private JTable _table;
	private JScrollPane _pane;
	private FileModel _model;
	protected DropTarget _dropTarget = null;
	protected DropTarget _tableDropTarget = null;
	String[] _formats = null; // list of formats for each type
	String _defaultFormat = null;

	/**
	 * Row currently being uploaded; it stays null until the first startFile, and checkForCancel
	 * only marks rows aborted once it is set.
	 */
	private DocumentInfo _monitorFile = null;
	/**
	 * Index of the row the next startFile call will claim, so rows must be in the same order as
	 * the files are transferred.
	 */
	private int   _transferFileCount = 0;
	/**
	 * Bytes counted since the last table refresh, compared against _onePercent of the current
	 * file.
	 */
	private long _lastProgress;
	private long _onePercent;
	private boolean _uploading = false;
	/**
	 * When true, makeInt divides by 1000 so sizes above Integer.MAX_VALUE fit the int progress
	 * values.
	 */
	private boolean _reduceSize = false;
	private UploadController _upload = null;

	//  *****************************************************************
	//  ***** Intialize
	//  *****************************************************************


	/**
	 * Consturctor
	 */
	public DocumentTable(UploadController upload) {
		_upload = upload;
	}

	public abstract void init(DocumentConfigInfo config);

	/**
	 * Creates an empty panel with the table inside of it.
	 */
	protected void init(boolean isDropEnable) {
		// Until this runs, _model and _table are null; the color setters and scroll check for
		// that, but the other accessors do not.
		_model = new FileModel();
		_table = new JTable(_model);
		setLayout(new BorderLayout ());
		setBorder(TABLE_BORDER);
		_pane = new JScrollPane(_table);
		_pane.setBorder(EMPTY_BORDER);
		add(_pane,BorderLayout.CENTER);

		if (isDropEnable) {
			// Both the panel and the table report to this listener, so a drop over either one
			// reaches the abstract drag methods.
			_dropTarget = new DropTarget(this, this);
			_tableDropTarget = new DropTarget(_table, this);
		}
	}

	//  *****************************************************************
	//   ***** Drag & Drop methods
	//   *****************************************************************
	/**
	 * Called when files are dragged onto the table.
	 */
	public abstract void dragEnter(DropTargetDragEvent e) ;

	public abstract void dragExit(DropTargetEvent e);

	public abstract void dragOver(DropTargetDragEvent e);

	public abstract void dropActionChanged(DropTargetDragEvent e);

	public abstract void drop (DropTargetDropEvent e);

	//  *****************************************************************
	//  ***** Get/Set/Query methods
	//  *****************************************************************

	public void clearSelectedItems() {
		_table.clearSelection();
	}

	public FileInfo[] getSelectedFiles()
	{
		return _model.getSelectedFiles();
	}

	public int getSelectedFileCount()
	{
		return _model.getSelectedFileCount();
	}

	public void clearFiles()
	{
		_model.clearFiles();
	}

	public void addFile(FileInfo file)
	{
		_model.addFile(file);
	}

	public void addFile(String file)
	{
		// Wraps the path in a plain FileInfo; the transfer callbacks cast every row to
		// DocumentInfo.
		addFile(new FileInfo(file));
	}

	public void removeFile(FileInfo file)
	{
		_model.removeFile(file);
	}

	public void changeFile(FileInfo file)
	{
		_model.changeFile(file);
	}

	public int getFileCount()
	{
		return _model.getRowCount();
	}

	public FileInfo[] getFiles()
	{
		// Builds a new array in model row order, from row 0 to the last row.
		int count = getFileCount();
		FileInfo[] files = new FileInfo[count];
		for(int i=0; i<count; i++)
		{
			files[i] = _model.getFile(i);
		}

		return files;
	}

	public void addMouseListener(MouseListener listener) {
		_table.addMouseListener(listener);
		// Overrides the JPanel method, so the listener is put on the table and scroll pane and
		// never on the panel itself.
		_pane.addMouseListener(listener);
	}

	public void dataChanged() {
		_model.fireTableDataChanged();
	}

	public FileModel getModel() {
		return _model;
	}

	public JTable getTable() {
		return _table;
	}
	/**
	 * Called by checkbox when selected/deselected.
	 */
	public void itemStateChanged(ItemEvent e) {
		// if select all checkbox is clicked, check all the selected items.
		if (e.getSource() instanceof JCheckBox) {
			// A change on any checkbox sets every row's selection to the checkbox's new state.
			_model.setSelections(e.getStateChange() == ItemEvent.SELECTED);
		}
	}

	/**
	 * super is not called, so only the table, the pane and its viewport are recolored; the null
	 * checks allow this to be called before init.
	 */
	public void setBackground(Color color) {
		if (_table != null) {
			_table.setBackground(color);
		}
		if (_pane != null) {
			_pane.setBackground(color);
			_pane.getViewport().setBackground(color);
		}
	}

	public void setGridColor(Color color) {
		if (_table != null) {
			_table.setGridColor(color);
		}
	}

	public void setSelectionBackground(Color color) {
		if (_table != null) {
			_table.setSelectionBackground(color);
		}
	}

	/**
	 * Scrolls down to the last row.
	 */
	public void scroll() {
		if (_table != null) {
			// With 5 rows this scrolls to the cell rectangle of row index 4, in column 1.
			int rows = _table.getModel().getRowCount() - 1;
			_table.scrollRectToVisible(new Rectangle(_table.getCellRect(rows, 1, true)));
		}
	}

	public void scroll(int row) {
		// A row outside 0 to rowCount-1 is ignored without an error.
		if (_table != null && row >= 0 && row < _table.getModel().getRowCount()) {
			_table.scrollRectToVisible(_table.getCellRect(row, 1, true));
		}
	}

	/**
	 * Commits the active edit, falling back to the default editor for the column's class when the
	 * column has none. It returns false only if something throws, so it also returns true when
	 * nothing was being edited or when the editor declined to stop.
	 */
	public boolean stopCellEditing() {
		try {
			int column = _table.getEditingColumn();
			if (column > -1) {
				TableColumn tableColumn = _table.getColumnModel().getColumn(column);
				TableCellEditor editor = tableColumn.getCellEditor();
				if (editor == null) {
					editor = _table.getDefaultEditor(_table.getColumnClass(column));
				}
				if (editor != null) {
					editor.stopCellEditing();
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public void addTableModelListener(TableModelListener listener) {
		_table.getModel().addTableModelListener(listener);
	}

	public void removeAllFiles() {
		_model.clearFiles();
	}

	//  *****************************************************************
	//  ***** StatusMonitor methods
	//  *****************************************************************
	/**
	 * Called prior to transfering any files
	 */
	public void start(long totalBytes, int count) {
		// totalBytes and count are not used. An upload already aborted throws here before any row
		// changes, and every row must be a DocumentInfo for the cast below.
		_uploading = true;
		checkForCancel();
		FileInfo[] files = _model.getFiles();
		if (files != null) {
			for(int i=0; i<files.length; i++) {
				((DocumentInfo) files[i]).setStatus(DocumentInfo.Status.INQUEUE);
			}
			SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						_model.fireTableDataChanged();
					}
			});
		}
		// Resetting the counter makes the first startFile claim row 0.
		_transferFileCount = 0;
	}

	/**
	 * Called with the name of the file that is about to be uploaded.
	 */
	public void startFile(String filePath, long totalBytes) {
		checkForCancel();
		// The row is chosen by call order, not by filePath; for example, the third startFile call
		// takes row 2.
		_monitorFile = (DocumentInfo) _model.getFile(_transferFileCount);
		// For 250,000 bytes the threshold is 2,500; a file under 100 bytes gives 0, so any
		// positive update triggers a refresh.
		_onePercent = totalBytes / 100l;
		// A file of 5,000,000,000 bytes exceeds Integer.MAX_VALUE, so its maximum is stored as
		// 5,000,000 thousands.
		_reduceSize = totalBytes > Integer.MAX_VALUE;
		_monitorFile.setProgressMinimum(0);
		_monitorFile.setProgressMaximum(makeInt(totalBytes));
		_monitorFile.setProgressCount(0);
		_monitorFile.setStatus(DocumentInfo.Status.UPLOADING);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_model.fireTableDataChanged();
			}
		});

		_transferFileCount++;
	}

	/**
	 * Indicates progress within the file
	 */
	public void updateStatus(int count) {
		checkForCancel();
		_lastProgress += count;
		// With a threshold of 2,500 and chunks of 1,024, the first two chunks make 2,048 and are
		// held back; the third makes 3,072, which is added to the count before the total is reset.
		if (_lastProgress > _onePercent) {
			_monitorFile.setProgressCount(_monitorFile.getProgressCount() + makeInt(_lastProgress));
			// the row of the file being uploaded; the counter was already advanced in startFile
			final int row = _transferFileCount - 1;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_model.fireTableRowsUpdated(row, row);
				}
			});
			_lastProgress = 0;
		}
	}

	/**
	 * Throws an unchecked exception to unwind the caller's transfer. Before that it clears
	 * _uploading and marks every row ABORTED, including completed ones, but only after some file
	 * has started.
	 */
	private void checkForCancel() {
		if (_upload.isAborted()) {
			_uploading = false;
			if (_monitorFile != null) {
				for (int i=0; i<_model.getRowCount(); i++) {
					((DocumentInfo) _model.getFile(i)).setStatus(DocumentInfo.Status.ABORTED);
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						stopCellEditing();
						_model.fireTableDataChanged();
					}
				});
			}
			throw new RuntimeException();
		}
	}

	/**
	 * Called to indicate that the file is done uploading
	 */
	public void endFile() {
		// Guards against endFile arriving before any startFile.
		if (_monitorFile != null) {
			_monitorFile.setStatus(DocumentInfo.Status.COMPLETE);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_model.fireTableDataChanged();
				}
			});
		}
	}
	/**
	 * Called when all files have been uploaded
	 */
	public void end() {
		// The controller is told about completion on the event thread, after any refreshes already
		// queued.
		_uploading = false;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_upload.uploadComplete();
			}
		});
	}

	/**
	 *  Handles converting long into int units.  Java
	 *  only allows ints for progress bars.  The conversion
	 *  is based on two integer ranges; 1 and 1000.
	 */
	private int makeInt(long value) {
		// With _reduceSize on, 3,500 becomes 3; with it off, the value is cast unchanged, so a
		// count too big for an int is not scaled here.
		return (int) (value / (_reduceSize ? 1000 : 1));
	}

	public void actionPerformed(ActionEvent e) {
		Object ID = null;
		if (e.getSource() instanceof Component) {
			// Only a component named "abort" cancels the upload; every other event source is
			// ignored.
			if ("abort".equals(((Component)e.getSource()).getName())) {
				_upload.abort();
			}
		}
	}

	public void setHeaderCheckbox(boolean select) {
		// The column is found by its single-space header, and its header renderer must be a
		// CheckboxHeaderRenderer for the cast to succeed.
		TableColumn tableColumn = _table.getColumn(" ");
		if (tableColumn != null) {
			((CheckboxHeaderRenderer)tableColumn.getHeaderRenderer()).setSelected(select);
			this.repaint();
		}
	}

	/**
	 * True from start until end or until checkForCancel sees an abort.
	 */
	protected boolean isUploading() {
		return _uploading;
	}
}
