/*
 * Carries one ebMS3 error as a RuntimeError. It holds the fields an ebMS error needs (origin,
 * category, code, severity, referenced message, descriptions, detail, location) plus a
 * synchronous-reply flag. The constructors that take a message or params also compose a multi-line
 * error text in buildErrorMessage and store it with setErrorMsg. The other three constructors only
 * fill fields and leave the text to the superclass. All fields stay mutable through plain getters
 * and setters after construction.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.runtime.RuntimeError;
import com.tibco.ax.ebms3.util.EBMS3Util;

import org.apache.commons.lang.StringUtils;

public class EBMS3MessageValidationError extends RuntimeError {
	private static final long serialVersionUID = -4397447626512420049L;
    /**
     * Defaults to ebMS; only the eight-argument constructor and setOrigin change it.
     */
    private String              m_origin      = "ebMS";
    private String				m_category;
    private String				m_MessageErrorCode;
    /**
     * Defaults to failure, but every constructor except the single-argument one overwrites it,
     * with null if null is passed.
     */
    private String				m_severity    = "failure";
    private String				m_refToMessageInError;
    private String				m_shortDescription;
    private String				m_description;
    private String				m_errorDetail;
    private String				m_location;
    private String				m_descriptionValues;
    /**
     * False unless setNeedSyncReply is called; no constructor sets it.
     */
    private boolean		needSyncReply;
    
     public boolean isNeedSyncReply() {
		return needSyncReply;
	}

	public void setNeedSyncReply(boolean needSyncReply) {
		this.needSyncReply = needSyncReply;
	}

    /**
     * Only the superclass code is set, so m_MessageErrorCode stays null and getMessageErrorCode
     * returns null until its setter is used.
     */
    public EBMS3MessageValidationError(String errorCode) {
        super(errorCode);
    }

    /**
     * Fills the descriptive fields without calling buildErrorMessage, so the error text is
     * whatever the superclass built from the code.
     */
    public EBMS3MessageValidationError(String errorCode, String shortDescription, String severity, String category) {
        super(errorCode);
        this.m_MessageErrorCode = errorCode;
        this.m_shortDescription = shortDescription;
        this.m_severity = severity;
        this.m_category = category;
    }
    
    /**
     * Sets every error field except location and descriptionValues, again without composing an
     * error text.
     */
    public EBMS3MessageValidationError(String origin, String errorCode, String shortDescription, String severity, String category, String description, 
            String refToMessageInError, String errorDetail ) {
        super(errorCode);
        this.m_origin = origin;
        this.m_MessageErrorCode = errorCode;
        this.m_shortDescription = shortDescription;
        this.m_severity = severity;
        this.m_category = category;
        this.m_description = description;
        this.m_refToMessageInError = refToMessageInError;
        this.m_errorDetail = errorDetail;
    }
    
    /**
     * errorCode goes to the superclass and to the description lookup in buildErrorMessage.
     * messageErrorCode is the value stored in the field and printed after "Code:".
     */
    public EBMS3MessageValidationError(String errorCode, String message, String messageErrorCode, 
            String severity, String location, String descriptionValues) {
        super(errorCode, message);
        this.m_MessageErrorCode = messageErrorCode;
        this.m_severity = severity;
        this.m_location = location;
    	// When descriptionValues is blank, the field falls back to getErrorMsg() as the superclass
    	// constructor left it, because buildErrorMessage runs only afterwards. The raw argument,
    	// not this fallback, is passed on, so a blank value produces no Details line.
    	if (StringUtils.isBlank(descriptionValues)){
    		m_descriptionValues = getErrorMsg();
    	}else{
    		m_descriptionValues = descriptionValues;
    	}

        buildErrorMessage(errorCode, new String[]{message}, messageErrorCode, severity, location, descriptionValues);
    }
    
    /**
     * Behaves like the six-argument message form but also stores the category.
     */
    public EBMS3MessageValidationError(String errorCode, String message, String messageErrorCode, 
            String severity, String location, String descriptionValues, String category) {
        super(errorCode, message);
        this.m_MessageErrorCode = messageErrorCode;
        this.m_severity = severity;
        this.m_location = location;
        if (StringUtils.isBlank(descriptionValues)){
    		m_descriptionValues = getErrorMsg();
    	}else{
    		m_descriptionValues = descriptionValues;
    	}
        this.m_category = category;
        buildErrorMessage(errorCode, new String[]{message}, messageErrorCode, severity, location, descriptionValues);
    }
        
    /**
     * params go unchanged to the superclass and to the description lookup, whereas the String
     * forms wrap their single message in a one-element array.
     */
    public EBMS3MessageValidationError(String errorCode, String[] params, String messageErrorCode, 
            String severity, String location, String descriptionValues) {
        super(errorCode, params);
        this.m_MessageErrorCode = messageErrorCode;
        this.m_severity = severity;
        this.m_location = location;
        if (StringUtils.isBlank(descriptionValues)){
    		m_descriptionValues = getErrorMsg();
    	}else{
    		m_descriptionValues = descriptionValues;
    	}
        buildErrorMessage(errorCode, params, messageErrorCode, severity, location, descriptionValues);
    }

    public EBMS3MessageValidationError(String errorCode, String[] params, String messageErrorCode, 
            String severity, String location, String descriptionValues, String category) {
        super(errorCode, params);
        this.m_MessageErrorCode = messageErrorCode;
        this.m_severity = severity;
        this.m_location = location;
        if (StringUtils.isBlank(descriptionValues)){
    		m_descriptionValues = getErrorMsg();
    	}else{
    		m_descriptionValues = descriptionValues;
    	}
        this.m_category = category;
        buildErrorMessage(errorCode, params, messageErrorCode, severity, location, descriptionValues);
    }
    
    /**
     * Reports type 0 for every instance, whatever its code or severity.
     */
    @Override
    public int getErrorType() {
        return 0;
    }

    /**
     * The first parameter shadows the field of the same name; callers pass the superclass
     * errorCode here, and the field is not modified. For messageErrorCode E1, severity failure,
     * location L and blank details, the text is the looked-up description, then "Code: E1",
     * "Severity: failure", the fixed Context line and "Location: L", each on its own line, with no
     * trailing newline.
     */
    private void buildErrorMessage(String m_MessageErrorCode, String[] params, String messageErrorCode, 
            String severity, String location, String descriptionValues) {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append(EBMS3Util.getErrorDescription(m_MessageErrorCode, params));
    	buffer.append("\n");
    	buffer.append("Code: " + messageErrorCode);
    	buffer.append("\n");
    	buffer.append("Severity: " + severity);
    	buffer.append("\n");
    	buffer.append("Context: urn:oasis:names:tc:ebxml-msg:service:errors");
    	// The Location and Details lines appear only for non-blank values. Each therefore starts
    	// with its own newline rather than relying on the previous line ending in one.
    	if (StringUtils.isNotBlank(location)){
        	buffer.append("\n");
        	buffer.append("Location: " + location);
    	}
    	if (StringUtils.isNotBlank(descriptionValues)){
    		buffer.append("\n");
        	buffer.append("Details: " + descriptionValues);
    	}
    	// Replaces whatever error text the superclass constructor stored.
    	setErrorMsg(buffer.toString());
    }
    
    public String getOrigin() {
        return m_origin;
    }

    public void setOrigin(String origin) {
        this.m_origin = origin;
    }
    
    public String getCategory() {
        return m_category;
    }

    public void setCategory(String category) {
        this.m_category = category;
    }

    public String getMessageErrorCode() {
        return m_MessageErrorCode;
    }

    /**
     * None of the setters rebuild the composed error text, so changing the code, severity,
     * location or descriptionValues after construction leaves getErrorMsg showing the old values.
     */
    public void setMessageErrorCode(String code) {
        this.m_MessageErrorCode = code;
    }
    
    public String getSeverity() {
        return m_severity;
    }

    public void setSeverity(String severity) {
        this.m_severity = severity;
    }
    
    public String getRefToMessageInError() {
        return m_refToMessageInError;
    }

    public void setRefToMessageInError(String refToMessageInError) {
        this.m_refToMessageInError = refToMessageInError;
    }

    public String getShortDescription() {
        return m_shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.m_shortDescription = shortDescription;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        this.m_description = description;
    }

    public String getErrorDetail() {
        return m_errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.m_errorDetail = errorDetail;
    }

	public String getLocation() {
		return m_location;
	}

	public void setLocation(String m_location) {
		this.m_location = m_location;
	}

	public String getDescriptionValues() {
		return m_descriptionValues;
	}

	public void setDescriptionValues(String values) {
		this.m_descriptionValues = values;
	}
}
