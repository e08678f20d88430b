/*
 * Holds an ebMS error raised by security processing, with defaults of origin "security" and
 * severity "failure". Simple constructors only store fields. The constructors that take
 * messageErrorCode, location and descriptionValues also build a multi-line error text through
 * buildErrorMessage and store it with setErrorMsg, replacing the message the superclass set. The
 * remaining members are plain accessors over these fields.
 */
package com.tibco.ax.ebms3.security;

import com.tibco.ax.ebms3.runtime.RuntimeError;
import com.tibco.ax.ebms3.util.EBMS3Util;

import org.apache.commons.lang.StringUtils;

public class EBMS3SecurityError extends RuntimeError
{
	private static final long serialVersionUID = -4397447626512420049L;
	private String m_origin="security";
	private String m_category;
	/**
	 * This ebMS code can differ from the errorCode given to the superclass; in the constructors
	 * that take messageErrorCode, the superclass gets one code and this field gets the other.
	 */
	private String m_MessageErrorCode;
	private String m_severity="failure";
	private String m_refToMessageInError;
	private String m_shortDescription;
	private String m_description;
	private String m_errorDetail;
	private String m_location;
	private String m_descriptionValues;
	
	/**
	 * Defaults to false; it is only stored and read here.
	 */
	private boolean needSyncReply;
	
	public boolean isNeedSyncReply() {
		return needSyncReply;
	}

	public void setNeedSyncReply(boolean needSyncReply) {
		this.needSyncReply = needSyncReply;
	}

	/**
	 * Sets no fields of its own, so origin and severity keep their defaults and the rest stay
	 * null.
	 */
	public EBMS3SecurityError(String errorCode)
    {
        super(errorCode);
    }
	
	 /**
	  * The same code is given to the superclass and stored as the message error code.
	  */
	 public EBMS3SecurityError(String errorCode,String shortDescription,String severity,String category)
	    {
	        super(errorCode);
	        m_MessageErrorCode=errorCode;
	        m_shortDescription=shortDescription;
	        m_severity=severity;
	        m_category=category;
	       
	    }
	 public EBMS3SecurityError(String origin,String errorCode,String shortDescription,String severity,String category,
	                                String description, String refToMessageInError,String errorDetail)
		    {
		        super(errorCode);
		        m_origin=origin;
		        m_MessageErrorCode=errorCode;
		        m_shortDescription=shortDescription;
		        m_severity=severity;
		        m_category=category;
		        m_description=description;
		        m_refToMessageInError=refToMessageInError;
		        m_errorDetail=errorDetail;
		       
		    }
	 
	 /**
	  * When descriptionValues is blank, the field falls back to the superclass's error text as it
	  * is at this moment, before buildErrorMessage replaces it. The raw descriptionValues goes to
	  * buildErrorMessage, so a blank value still leaves out the Details line even though the field
	  * got the fallback.
	  */
	 public EBMS3SecurityError(String errorCode,String message,String messageErrorCode, String severity, String location, String descriptionValues) {
		 super(errorCode, message);
		 m_MessageErrorCode=messageErrorCode;
		 m_severity=severity;
		 m_location = location;
		 if(StringUtils.isBlank(descriptionValues)) {
			 m_descriptionValues = this.getErrorMsg();
		 }
		 else {
			 m_descriptionValues = descriptionValues;
		 }
		 this.buildErrorMessage(errorCode, new String[]{message}, messageErrorCode, severity, location, descriptionValues);
	 }
	 
	 /**
	  * Same steps as above, with category also stored before the text is built.
	  */
	 public EBMS3SecurityError(String errorCode,String message,String messageErrorCode, String severity, String location, String descriptionValues, String category) {
		 super(errorCode, message);
		 m_MessageErrorCode=messageErrorCode;
		 m_severity=severity;
		 m_location = location;
		 if(StringUtils.isBlank(descriptionValues)) {
			 m_descriptionValues = this.getErrorMsg();
		 }
		 else {
			 m_descriptionValues = descriptionValues;
		 }
		 this.m_category = category;
		 this.buildErrorMessage(errorCode, new String[]{message}, messageErrorCode, severity, location, descriptionValues);
	 }
	 
	 /**
	  * Takes several parameters for the description lookup instead of a single message; the
	  * fallback and build steps are the same.
	  */
	 public EBMS3SecurityError(String errorCode,String[] params, String messageErrorCode, String severity, String location, String descriptionValues) {
		 super(errorCode, params);
		 m_MessageErrorCode=messageErrorCode;
		 m_severity=severity;
		 m_location = location;
		 if(StringUtils.isBlank(descriptionValues)) {
			 m_descriptionValues = this.getErrorMsg();
		 }
		 else {
			 m_descriptionValues = descriptionValues;
		 }
		 this.buildErrorMessage(errorCode, params, messageErrorCode, severity, location, descriptionValues);
	 }
	 
	 /**
	  * Parameter-array variant that also stores category.
	  */
	 public EBMS3SecurityError(String errorCode,String[] params, String messageErrorCode, String severity, String location, String descriptionValues, String category) {
		 super(errorCode, params);
		 m_MessageErrorCode=messageErrorCode;
		 m_severity=severity;
		 m_location = location;
		 if(StringUtils.isBlank(descriptionValues)) {
			 m_descriptionValues = this.getErrorMsg();
		 }
		 else {
			m_descriptionValues = descriptionValues; 
		 }
		 this.m_category = category;
		 this.buildErrorMessage(errorCode, params, messageErrorCode, severity, location, descriptionValues);
	 }
	 
	 /**
	  * Every instance reports type 0.
	  */
	 @Override
		public int getErrorType() {
			return 0;
		}
	 
	 /**
	  * Joins lines with "\n". For example, code "EBMS:0101", severity "failure", a blank location
	  * and details "x" give: description, "Code: EBMS:0101", "Severity: failure", the fixed
	  * Context line, and "Details: x". Location and Details lines appear only when their values
	  * are not blank.
	  */
	 private void buildErrorMessage(String errorCode, 
			 				String[] message,
			 				String messageErrorCode, 
			 				String severity, 
			 				String location, 
			 				String descriptionValues) {
		 StringBuffer buffer = new StringBuffer();
		 // The first line comes from EBMS3Util, which looks up the description for errorCode and
		 // fills in the message parameters.
		 buffer.append(EBMS3Util.getErrorDescription(errorCode, message));
		 buffer.append("\n");
		 //#[Code: EBMS:0101]
		 buffer.append("Code: "+messageErrorCode);
		 buffer.append("\n");
		 //#[Severity: failure]
		 buffer.append("Severity: "+severity);
		 buffer.append("\n");
		 //#[Context: urn:oasis:names:tc:ebxml-msg:service:errors]
		 buffer.append("Context: urn:oasis:names:tc:ebxml-msg:service:errors");
		 //#[Location: location of the error]
		 if(StringUtils.isNotBlank(location)){
			 buffer.append("\n");
			 buffer.append("Location: "+location);
		 }
		 //#[Details: Implementation specific details about the error]
		 if(StringUtils.isNotBlank(descriptionValues)) {
			 buffer.append("\n");
			 buffer.append("Details: "+descriptionValues);
		 }
		 this.setErrorMsg(buffer.toString());
	 }


	    /**
	     * Returns "security" unless a constructor or setOrigin changed it.
	     */
	    public String getOrigin()
	    {
	        return m_origin;
	    }

	    public void setOrigin(String origin)
	    {
	    	m_origin=origin;
	    }
		public String getCategory() {
			return m_category;
		}

		public void setCategory(String m_category) {
			this.m_category = m_category;
		}

		public String getMessageErrorCode() {
			return m_MessageErrorCode;
		}

		public void setMessageErrorCode(String code) {
			m_MessageErrorCode = code;
		}

		public String getSeverity() {
			return m_severity;
		}

		public void setSeverity(String severity) {
			m_severity = severity;
		}

		public String getRefToMessageInError() {
			return m_refToMessageInError;
		}

		public void setRefToMessageInError(String refToMessageInError) {
			m_refToMessageInError = refToMessageInError;
		}

		public String getShortDescription() {
			return m_shortDescription;
		}

		public void setShortDescription(String shortDescription) {
			m_shortDescription = shortDescription;
		}

		public String getDescription() {
			return m_description;
		}

		public void setDescription(String description) {
			m_description = description;
		}

		public String getErrorDetail() {
			return m_errorDetail;
		}

		public void setErrorDetail(String errorDetail) {
			m_errorDetail = errorDetail;
		}
		
		public String getLocation() {
			return m_location;
		}

		public void setLocation(String m_location) {
			this.m_location = m_location;
		}

		/**
		 * May hold the fallback error text from construction rather than values the caller passed.
		 */
		public String getDescriptionValues() {
			return m_descriptionValues;
		}

		public void setDescriptionValues(String values) {
			this.m_descriptionValues = values;
		}
		
}
