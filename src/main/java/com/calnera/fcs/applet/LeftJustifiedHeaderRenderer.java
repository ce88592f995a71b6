/*
 * Renders table header cells as left-aligned bold white titles over a vertical blue gradient. The
 * one renderer instance is reconfigured on each call and returned for every header cell, and its
 * paintComponent draws the gradient before letting the superclass draw the text.
 */
package com.calnera.fcs.applet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class LeftJustifiedHeaderRenderer extends DefaultTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
	  if (table != null) {
	    JTableHeader header = table.getTableHeader();	   
	    if (header != null) {
	    	setForeground(Color.white);
	        setBackground(header.getBackground());
	        setFont(new Font(header.getFont().getName(), Font.BOLD, header.getFont().getSize()));
	      }
	  }
	  setHorizontalAlignment(SwingConstants.LEFT);
	  setText((value == null) ? "" : value.toString());	  
	  // paintComponent replaces this look-and-feel border with a right-edge line plus left padding
	  // before the border is painted, so the compound border is the one that shows.
	  setBorder(UIManager.getBorder("TableHeader.cellBorder"));	  
	  return this;	  
	  }
    
    @Override
    public void paintComponent(Graphics g) {
            Graphics2D g2D = (Graphics2D) g;
            
            g2D.setPaint(new GradientPaint(0, 0, new Color(0x539EE1), 0, getHeight(), new Color(0x234A73)));
            
            g2D.fillRect(0, 0, getWidth(), getHeight());
            
            setBorder(new CompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(0x539EE1).darker()), new EmptyBorder(0,5,0,0)));

            // Clearing opacity stops the superclass from filling the background over the gradient,
            // so it draws only the text. Opacity is then restored for the next use of this shared
            // renderer.
            setOpaque(false);
            super.paintComponent(g);
            setOpaque(true);
    }

}
