/*
 * Draws a FileInfo cell as a panel showing the file name and, depending on the ConfigInfo flags, a
 * title field and a format combo. One panel is built on the first non-null value and then reused
 * for every cell, and each call only rewrites the label, field and combo contents. A null value
 * yields a null component.
 */
package com.calnera.fcs.applet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

final class FileUploadCellRenderer implements TableCellRenderer {
    
	static final EmptyBorder _emptyBorder = new EmptyBorder(3, 3, 3,  3);
	JPanel _panel = null;
	JLabel _fileName = new JLabel();
	JTextField _fileTitle = new JTextField();
	JComboBox _fileFormat = new JComboBox();
	/**
	 * Placeholder texts shown for an empty title or format; both stay null when the config has no
	 * locale.
	 */
	String _selectFormat = null;
	String _enterTitle = null;
	ConfigInfo _config = null;
	
	public FileUploadCellRenderer(ConfigInfo config) {
		if (config.getLocale() != null) {
			_selectFormat = UploadDialogStringResource.getString("SelectFormat", config.getLocale()); //$NON-NLS-1$
			_enterTitle = UploadDialogStringResource.getString("EnterTitle", config.getLocale()); //$NON-NLS-1$
		}
        _config = config;
	}
	
	@Override
	public Component getTableCellRendererComponent(
		JTable table,
		Object value,
	    boolean isSelected,
	    boolean hasFocus,
	    int row,
	    int column) {
		
		JPanel component = null;
		if (value != null) {
			FileInfo file = (FileInfo)value;
			// The layout is fixed by the first file rendered: whether the format combo is included
			// depends on that file's getFormats(), and later rows share the choice. Empty labels
			// pad the panel so it always has three rows, for example the name plus two blank
			// labels when neither title nor format is shown.
			if (_panel == null) {
				_panel = new JPanel();
		        _panel.setBackground(table.getBackground());
		        _panel.setLayout(new GridBagLayout());
		        
		        GridBagConstraints c = new GridBagConstraints();
		        c.gridwidth = GridBagConstraints.REMAINDER;
		        c.weightx = 1.0;
		        c.fill = GridBagConstraints.HORIZONTAL;
		        c.insets = new Insets(4,4,4,4);
		        _panel.add(_fileName, c);
		        
		        
		        if (_config.showTitle()) {
		        	_panel.add(_fileTitle, c);
		        }
		        
		        if (_config.showFormat() && file.getFormats() != null) {
			        c.weightx = 0.0;
			        _panel.add(_fileFormat, c);    
                } else {
                    _panel.add(new JLabel(), c);
                }
                
                if (!_config.showTitle()) {
                    _panel.add(new JLabel(), c);
                }
		        
		        _panel.setBorder(_emptyBorder);
			}
			
			_fileName.setText(file.getFileName());	        	        
	        if (_config.showTitle()) {
	        	String title = file.getFileTitle();
	        	// A null title shows the placeholder, and so does an empty title when a
	        	// placeholder exists; without a locale an empty title stays empty.
	        	if (title == null || (title.length() == 0 && _enterTitle != null)) {
	        		title = _enterTitle;
	        	}
	        	_fileTitle.setText(title);
	        }
	        if (_config.showFormat()) {
	        	String format = file.getFormat();
	        	
	        	// Because one combo is shared across all rows, it is emptied and refilled each
	        	// call so it holds only this row's format.
	        	_fileFormat.removeAllItems();
	        	if (format == null || (format.length() == 0 && _selectFormat != null)) {
	        		format = _selectFormat;
	        	}
	        	_fileFormat.addItem(format);
	        	_fileFormat.setSelectedItem(format);
	        }	        
	        Dimension size = _panel.getPreferredSize();
	        // Grows the table's row height to fit the panel and never shrinks it, so the tallest
	        // panel seen sets the height.
	        if (table.getRowHeight() < size.height) {
	            table.setRowHeight(size.height);
			}
			component = _panel;					
		} 		

		return component;
    }
}
