package com.tibco.ax.ebxml.tutorial.gui.util;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field that takes digits only and gives its text as an int.
 */
public class WholeNumberField extends JTextField {

    private static final long serialVersionUID = 1L;

    public WholeNumberField(int value, int columns) {
        super(columns);
        setValue(value);
    }

    /**
     * The number typed, or 0 when the field is empty or too large for an int.
     */
    public int getValue() {
        try {
            return Integer.parseInt(getText());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setValue(int value) {
        setText(String.valueOf(value));
    }

    protected Document createDefaultModel() {
        return new WholeNumberDocument();
    }

    /**
     * Refuses any insert that holds a character other than a digit.
     */
    protected class WholeNumberDocument extends PlainDocument {

        private static final long serialVersionUID = 1L;

        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            if (str == null) {
                return;
            }
            for (int i = 0; i < str.length(); i++) {
                if (!Character.isDigit(str.charAt(i))) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
            }
            super.insertString(offs, str, a);
        }
    }
}
