/*
 * Holds the settings of one private process message as plain mutable fields, filled through
 * setters and read back through the message info interface's getters. The display name falls back
 * to the name when blank. Transport type, persistence, time-to-live and priority have no setters,
 * so they keep their Java defaults. Editable-property methods return null or do nothing,
 * getProtocol throws, and nothing is synchronized.
 */
package com.tibco.plugin.ax.client.extension;

import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;

import java.util.Map;

public class DefaultPrivateProcessMessageInfo implements IPrivProcMessageInfo {

	protected String m_rvSuffix;
	protected String mName;
	protected String mDispName;
	protected boolean mIsFromBC;

	protected String mRVSubjectName;
	protected String mAEClassName;

	protected String mMessageIDFieldName;
	protected String mOperationIDFieldName;

	protected String mPayloadFieldName;
	protected String mTextPayloadFieldName;
	protected String mBinaryPayloadFieldName;
	protected String mFileReferenceFieldName;
	
	protected String mProtocolNameFieldName;

	protected String mClosureFieldName;

	/**
	 * Private with no setters anywhere in the class, so these four always read as null, false, 0
	 * and 0.
	 */
	private String  mTransportType;
	private boolean mPersistence;
	private int     mTimeToLive;
	private int     mPriority;

	public String getName() {
		return mName;
	}

	/**
	 * Uses mName when the display name is null or only whitespace, so "  " gives mName. A value
	 * such as " Foo " is returned as stored, without trimming.
	 */
	public String 
	getDisplayName()
	{
		return (mDispName != null && !"".equals(mDispName.trim())
			? mDispName : mName);
	}

	public void setName(String s) {
		mName = s;
	}
	
	public boolean
	isFromBC() {
		return mIsFromBC;
	}

	public void
	setFromBC(boolean fromBC) {
		mIsFromBC = fromBC;
	}

	public String getRVSubjectName() {
		return mRVSubjectName;
	}

	public void setRVSubjectName(String s) {
		mRVSubjectName = s;
	}

	public String getRVSubjectPartSuffixOnly() {
		return m_rvSuffix;
	}

	/**
	 * Only the suffix part is stored here, separately from the full subject set by
	 * setRVSubjectName; this class derives neither value from the other.
	 */
	public void setRVSubjectPartSuffixOnly(String suffix) {
		m_rvSuffix = suffix;
	}

	public String getAEClassName() {
		return mAEClassName;
	}

	public void setAEClassName(String s) {
		mAEClassName = s;
	}

	public String getMessageIDFieldName() {
		return mMessageIDFieldName;
	}

	public void setMessageIDFieldName(String s) {
		mMessageIDFieldName = s;
	}

	public String getOperationIDFieldName() {
		return mOperationIDFieldName;
	}

	public void setOperationIDFieldName(String s) {
		mOperationIDFieldName = s;
	}

	public String getPayloadFieldName() {
		return mPayloadFieldName;
	}

	public void setPayloadFieldName(String s) {
		mPayloadFieldName = s;
	}

	public String getProtocolNameFieldName() {
		return mProtocolNameFieldName;
	}

	public void setProtocolNameFieldName(String s) {
		mProtocolNameFieldName = s;
	}

	public String getClosureFieldName() {
		return mClosureFieldName;
	}

	public String
	getTransportType() {
		return mTransportType;
	}

	public boolean
	isPersistent() {
		return mPersistence;
	}

	public int
	getTimeToLive() {
		return mTimeToLive;
	}

	public int
	getPriority() {
		return mPriority;
	}

	/**
	 * Any call fails at runtime with a RuntimeException, so callers must not reach this method on
	 * this class.
	 */
	public String
	getProtocol() {
		throw new RuntimeException( "Not implemented" );
	}

	/**
	 * Editable properties are not kept: both lookups return null, and the two setters below ignore
	 * their arguments.
	 */
	public Map< String, IPropertyDefinition >
	getEditableProperties() {
		return null;
	}

	public IPropertyDefinition
	getEditablePropertyByName( String propName ) {
		return null;
	}

	public void
	setEditablePropertiesValue( Map< String, Object > properties ) {
	}

	public void
	setEditablePropertyValueByName( String name, Object value ) {
	}

	/**
	 * Stores the argument as given, with no checking or trimming, as the closure field name.
	 */
	public void setClosureFieldName(String closureSuffix) {
		mClosureFieldName = closureSuffix;
	}

	/**
	 * No content type field is kept here, so this is always null.
	 */
	public String getContentTypeFieldName() {
		return null;
	}

	public String getTextPayloadFieldName() {
		return mTextPayloadFieldName;
	}
	
	public String getFileReferenceFieldName() {
		return mFileReferenceFieldName;
	}

	public String getBinaryPayloadFieldName() {
		return mBinaryPayloadFieldName;
	}

	/**
	 * No identifier is kept, so every instance reports a null ID.
	 */
	public String getID() {
		return null;
	}
}
