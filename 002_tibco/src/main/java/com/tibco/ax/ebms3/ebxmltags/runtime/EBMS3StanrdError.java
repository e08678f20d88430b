/*
 * Carries the fields of an ebMS standard error: origin, category, code, severity, the reference to
 * the message in error, short and long descriptions, detail and location. It also carries a flag
 * that asks for a synchronous signal reply. Each field has a plain getter and setter, and nothing
 * checks the values that are set.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.runtime.RuntimeError;

/**
 * represent a MSH error , EBMS standard error
 *
 *e.g.
    <Error origin='protocol|’^router|packager|dispatcher$ internal’4 
    category='internal' errorCode='EBMS:0001|EBMS:0002|.....|EBMS:0302' 
    severity='failure|warning' refToMessageInError='ConversationId/ShemaValidation'>
    <ShortDescription xml:lang="xx-xx">Error Message </ShortDescription>
    <Description xml:lang="xx-xx">Error descriptions</Description>
    <ErrorDetail>Error Detail test</ErrorDetail>
    <Location>Error Location test</Location>
    </Error>
 */

public class EBMS3StanrdError extends RuntimeError {
	/**
	 * Defaults: origin starts as security and severity as failure; every other string field is
	 * null until its setter is called.
	 */
	private String m_origin = "security"; //^router|packager|dispatcher$ internal
	private String m_category;//internal
	private String m_MessageErrorCode;//EBMS:0001|EBMS:0002|.....|EBMS:0302
	private String m_severity = "failure"; //failure|warning
	private String m_refToMessageInError;//ConversationId/ShemaValidation
	
	private String m_shortDescription;
	private String m_description;
	private String m_errorDetail;
	private String m_location;
	
	private String m_descriptionValues; //xml:lang="xx-xx" value
	
	
	/**
	 * Starts false, so no reply is requested until the setter changes it.
	 */
	private boolean needSyncReply; //if true , send out the 	signal msg
	/**
	 * @return true if sync reply needed
	 */
	public boolean isNeedSyncReply() {
		return needSyncReply;
	}

	/**
	 * @param needSyncReply
	 */
	public void setNeedSyncReply(boolean needSyncReply) {
		this.needSyncReply = needSyncReply;
	}

	/**
	 * @param errorCode
	 */
	public EBMS3StanrdError(String errorCode) {
		// The code goes to RuntimeError and is separate from m_MessageErrorCode, which only its
		// own setter fills.
		super(errorCode);
	}

	private static final long serialVersionUID = 2006518450534350075L;

	@Override
	public int getErrorType() {
		// Returns 0 for every instance, whatever the fields hold.
		return 0;
	}

	public String getM_origin() {
		return m_origin;
	}

	public void setM_origin(String m_origin) {
		this.m_origin = m_origin;
	}

	public String getM_category() {
		return m_category;
	}

	public void setM_category(String m_category) {
		this.m_category = m_category;
	}

	public String getM_MessageErrorCode() {
		return m_MessageErrorCode;
	}

	public void setM_MessageErrorCode(String m_messageErrorCode) {
		m_MessageErrorCode = m_messageErrorCode;
	}

	public String getM_severity() {
		return m_severity;
	}

	public void setM_severity(String m_severity) {
		this.m_severity = m_severity;
	}

	public String getM_refToMessageInError() {
		return m_refToMessageInError;
	}

	public void setM_refToMessageInError(String m_refToMessageInError) {
		this.m_refToMessageInError = m_refToMessageInError;
	}

	public String getM_shortDescription() {
		return m_shortDescription;
	}

	public void setM_shortDescription(String m_shortDescription) {
		this.m_shortDescription = m_shortDescription;
	}

	public String getM_description() {
		return m_description;
	}

	public void setM_description(String m_description) {
		this.m_description = m_description;
	}

	public String getM_errorDetail() {
		return m_errorDetail;
	}

	public void setM_errorDetail(String m_errorDetail) {
		this.m_errorDetail = m_errorDetail;
	}

	public String getM_location() {
		return m_location;
	}

	public void setM_location(String m_location) {
		this.m_location = m_location;
	}

	public String getM_descriptionValues() {
		return m_descriptionValues;
	}

	public void setM_descriptionValues(String m_descriptionValues) {
		this.m_descriptionValues = m_descriptionValues;
	}

}
