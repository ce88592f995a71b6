package com.calnera.fcs.applet;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * A check box drawn in a column header. A click on that header turns it on or off, and the item
 * listener given to the constructor selects or clears every row.
 */
public class CheckboxHeaderRenderer extends JCheckBox implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	private JTableHeader _header = null;
	private int _column = -1;

	public CheckboxHeaderRenderer(ItemListener listener) {
		addItemListener(listener);
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		_column = column;
		if (table != null && table.getTableHeader() != null && table.getTableHeader() != _header) {
			_header = table.getTableHeader();
			_header.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (_header.columnAtPoint(e.getPoint()) == _column) {
						setSelected(!isSelected());
						_header.repaint();
					}
				}
			});
			setBackground(_header.getBackground());
		}
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
