package com.calnera.fcs.applet;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Prompt text drawn inside a text field while the field is empty.
 */
public class FieldPrompt extends JLabel implements DocumentListener {

	private static final long serialVersionUID = 1L;

	private final JTextComponent _component;

	public FieldPrompt(String text, JTextComponent component) {
		super(text);
		_component = component;
		setFont(component.getFont());
		setForeground(component.getForeground());
		setBorder(new EmptyBorder(component.getInsets()));
		component.getDocument().addDocumentListener(this);
		component.setLayout(new BorderLayout());
		component.add(this);
		update();
	}

	/**
	 * Sets the opacity of the text, from 0 (invisible) to 1 (as the field's own text).
	 */
	public void changeAlpha(float alpha) {
		Color color = getForeground();
		setForeground(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(alpha * 255)));
	}

	/**
	 * Sets the font style, such as Font.ITALIC.
	 */
	public void changeStyle(int style) {
		setFont(getFont().deriveFont(style));
	}

	public void insertUpdate(DocumentEvent e) {
		update();
	}

	public void removeUpdate(DocumentEvent e) {
		update();
	}

	public void changedUpdate(DocumentEvent e) {
		update();
	}

	private void update() {
		setVisible(_component.getDocument().getLength() == 0);
	}
}
