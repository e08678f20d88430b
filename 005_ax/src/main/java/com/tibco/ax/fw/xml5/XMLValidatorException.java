package com.tibco.ax.fw.xml5;

/**
 * Used to encapsulate the exceptions thrown by a Validator
 */
public class XMLValidatorException extends XMLException {

    /**
     * @param subexception an exception from a previous action
     */
    public XMLValidatorException(String text, Exception subexception) {
        // Same message forms as XMLException: "text: sub-message".
        super(text, subexception);
    }

    /**
     * @param subexception an exception from a previous action
     */
    public XMLValidatorException(Exception subexception) {
        super(subexception);
    }

    /**
     * @param message condition report
     */
    public XMLValidatorException(String message) {
        super(message);
    }

}
