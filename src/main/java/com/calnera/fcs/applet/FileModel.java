/*
 * Backs a Swing table whose rows are FileInfo objects. Each row keeps a parallel Object[] of cell
 * values in column order. Columns are registered by key through addColumn, and
 * setHasSelectionColumn inserts or removes a Boolean column at index 0, shifting every existing
 * row array to match. Cell values are captured from the FileInfo when a file is added or changed
 * and edited in place through setValueAt. Edited comments and descriptions reach the FileInfo only
 * when getFile copies them back, which getFiles and getSelectedFiles do for each row they return.
 */
package com.calnera.fcs.applet;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class FileModel extends AbstractTableModel {

	public static final String FILE = "file"; //$NON-NLS-1$
    public static final String SELECTED = "selected"; //$NON-NLS-1$
	public static final String COMMENTS = "comments"; //$NON-NLS-1$
    public static final String FORMAT = "format"; //$NON-NLS-1$
    public static final String DESCRIPTION = "description"; //$NON-NLS-1$
        
	
    /**
     * _files and _data are parallel: index i of each belongs to the same row, so every add, remove
     * and clear touches both lists together.
     */
    ArrayList _files = new ArrayList(10);
	ArrayList _data =  new ArrayList(10);
	/**
	 * _columns, _types and _titles are parallel, with one entry per column in display order, so
	 * getColumnName and getColumnClass index them with the same column number.
	 */
	ArrayList _columns = new ArrayList(6);
	ArrayList _types = new ArrayList(6);
	ArrayList _titles = new ArrayList(6);
    
	
    /**
     * Records whether index 0 of the column lists currently holds SELECTED, so
     * setHasSelectionColumn only reshapes data when the flag actually changes.
     */
    private boolean _hasSelectionColumn = false;

	@Override
	public int getRowCount() {
		return _files.size();
	}
	
	@Override
	public int getColumnCount() {
		return _columns.size();
	}
	
	/**
	 * Only the FILE, COMMENTS, DESCRIPTION and FORMAT keys are accepted; SELECTED can only be
	 * added through setHasSelectionColumn. FILE and FORMAT cells hold the FileInfo itself, and the
	 * others hold Strings. Row arrays already in _data are not resized here.
	 */
	public void addColumn(String column, String title) throws IllegalArgumentException {
		if (FILE.equals(column)) {
			_columns.add(column);
			_types.add(FileInfo.class);
			_titles.add(title);
		} else if (COMMENTS.equals(column)) {
			_columns.add(column);
			_types.add(String.class);
			_titles.add(title);
        } else if (DESCRIPTION.equals(column)) {
            _columns.add(column);
            _types.add(String.class);
            _titles.add(title);
        } else if (FORMAT.equals(column)) {
            _columns.add(column);
            _types.add(FileInfo.class);
            _titles.add(title);
        } else {
			throw new IllegalArgumentException("bad column type: " + column); //$NON-NLS-1$
		}
        
        fireTableStructureChanged();
    }		
		
	@Override
	public String getColumnName(int column) {
		return (String)_titles.get(column);
	}
	
	@Override
	public Class getColumnClass(int column) {
		return (Class)_types.get(column);
	}
    	
	/**
	 * Builds the row by asking getData for each column with no prior value, so a selection cell
	 * starts as FALSE.
	 */
	public void addFile(FileInfo file) {
        _files.add(file); 
		int count = _columns.size();
		Object[] data = new Object[count];
		for (int i = 0; i < count; i++) {
			data[i] = getData(file, (String)_columns.get(i), null);
		}
        _data.add(data);
		fireTableDataChanged();
	}
	
	/**
	 * Rows are found by equals via indexOf. The old cells are passed in only so the selection
	 * checkbox keeps its state; comment and description cells are reloaded from the FileInfo,
	 * replacing edits not yet copied back by getFile. An unknown file changes nothing, but the
	 * event still fires.
	 */
	public void changeFile(FileInfo file) {
        int ndx = _files.indexOf(file);
        if (ndx != -1) {
        	Object[] old_data = (Object[])_data.get(ndx);
        	int count = _columns.size();
    		Object[] data = new Object[count];
    		for (int i = 0; i < count; i++) {
    			data[i] = getData(file, (String)_columns.get(i), old_data[i]);
    		}
            _data.set(ndx, data);
        }        
		fireTableDataChanged();
	}	
	
	public void removeFile(FileInfo file) {
        int ndx = _files.indexOf(file);
        if (ndx != -1) {
            _files.remove(ndx);
            _data.remove(ndx);
        }
		fireTableDataChanged();
	}
	
	public void clearFiles() {
        _files.clear();
        _data.clear();
		fireTableDataChanged();
	}
	
	/**
	 * Writes the comment and description cells back into the FileInfo before returning it, so the
	 * same object is modified in place and callers see table edits.
	 */
	public FileInfo getFile(int row) {
		FileInfo file = (FileInfo)_files.get(row);
		Object[] columns = (Object[])_data.get(row);
		int count = _columns.size();
		for (int i = 0; i < count; i++) {
			String column = (String)_columns.get(i);
			if (COMMENTS.equals(column)) {			    
				file.setComments((String)columns[i]);
			} else if (DESCRIPTION.equals(column)) {
                file.setDescription((String)columns[i]);            
            }
        }
		return file;
	}

    /**
     * Every row passes through getFile, so edits are written back. Rows whose getFile() is null
     * are dropped; for example, three rows with one null give a two-element array, and the full
     * array is returned only when none were dropped.
     */
    public FileInfo[] getFiles() {
        FileInfo[] files = new FileInfo[_files.size()];

        // make sure that none of the files are unuploaded, i.e. their getFile() does not return null.
        ArrayList available = new ArrayList(_files.size());
        
        for (int i=0; i<_files.size(); i++) {
            files[i] = getFile(i);
            if (files[i].getFile() != null) available.add(files[i]);
        }
        
        if (available.size() != _files.size()) {
            FileInfo[] availablefiles = new FileInfo[available.size()];
            for (int i=0; i<available.size(); i++) 
                availablefiles[i] = (FileInfo)available.get(i);                
            return availablefiles;
        }
        return files;
    }
    
    /**
     * Returns null rather than an empty array when no row is selected or there is no selection
     * column. It counts first so the array is exactly sized, then fills it in row order.
     */
    public FileInfo[] getSelectedFiles() {
        FileInfo[] files = null;
        
        int count = getSelectedFileCount();
        if (count > 0) {
            files = new FileInfo[count];            
            for (int i=0, j=0; i < _data.size(); i++)
                if (isSelected(i))
                    files[j++] = getFile(i);            
        }
        return files;
    }
    
    public int getSelectedFileCount() {
        int count = 0;   
        for (int i=0; i < _data.size(); i++) {
            if (isSelected(i))
                count++;
        }
        return count;
    }    
        
    /**
     * Always false without a selection column; otherwise the cell must hold a Boolean because of
     * the cast.
     */
    public boolean isSelected(int row)
    {
        boolean result = false;
		int idx = _columns.indexOf(SELECTED);
		if (idx != -1) {
            Object[] columns = (Object[])_data.get(row);
	        result = ((Boolean)columns[idx]).equals(Boolean.TRUE);
        }
		return result;
    }        
                
    /**
     * FILE and FORMAT both return the FileInfo so a renderer can read any of its fields; the empty
     * string covers keys that addColumn never accepts.
     */
    private Object getData(FileInfo file, String column, Object old_value)
    {
        if (FILE.equals(column)) {
            return file;
        } else if (SELECTED.equals(column)) {
            return old_value == null ? Boolean.FALSE: old_value;
        } else if (COMMENTS.equals(column)) {
            return file.getComments();
        } else if (DESCRIPTION.equals(column)) {
            return file.getDescription();
        } else if (FORMAT.equals(column)) {
            return file;
        }
        return ""; //$NON-NLS-1$
    }
    
    /**
     * Inserting at index 0 shifts every other column one place right. Each row is copied into a
     * new array, for example [file, "c"] becomes [FALSE, file, "c"], and removal drops the first
     * cell again.
     */
    public void setHasSelectionColumn(boolean flag) {
        if (_hasSelectionColumn != flag) {
            if (flag) {
            	_columns.add(0, SELECTED);
            	_types.add(0, Boolean.class);
            	_titles.add(0, " "); //$NON-NLS-1$
            } else {
            	_columns.remove(0);
            	_types.remove(0);
            	_titles.remove(0);
            }
            for (int row = 0; row < _data.size(); row++) {
            	Object[] old_data = (Object[])_data.get(row);
            	Object[] data;
            	if (flag) {
            		data = new Object[old_data.length + 1];
            		data[0] = Boolean.FALSE;
            		System.arraycopy(old_data, 0, data, 1, old_data.length);
            	} else {
            		data = new Object[old_data.length - 1];
            		System.arraycopy(old_data, 1, data, 0, data.length);
            	}
            	_data.set(row, data);
            }
            _hasSelectionColumn = flag;
            fireTableStructureChanged();
        }
    }
    
    @Override
    public boolean isCellEditable(int row, int column) {
    	return true;
    }
    
	@Override
	public Object getValueAt(int row, int column) {
		Object[] columns = (Object[])_data.get(row);
		return columns[column];
	}
	
	@Override
	public void setValueAt(Object object, int row, int column) {
		Object[] columns = (Object[])_data.get(row);
		columns[column] = object;
        int idx = _columns.indexOf(SELECTED);
		if (idx == column) {
            fireTableCellUpdated(row, column);
        }
    }
	
	/**
	 * Sets every row's checkbox to the same value and fires one data-changed event; with no
	 * selection column it does nothing and fires nothing.
	 */
	public void setSelections(boolean value) {
		int idx = _columns.indexOf(SELECTED);
    	if (idx != -1) {
	        for (int row =0; row < _data.size(); row++) {
	            Object[] columns = (Object[])_data.get(row);
		        columns[idx] = value ? Boolean.TRUE: Boolean.FALSE;
        	}
			fireTableDataChanged();
    	}
	}
}
