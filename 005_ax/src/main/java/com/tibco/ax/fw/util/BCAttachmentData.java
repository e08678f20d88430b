/*
 * Holds one attachment's content type, ID, optional name, body and first-part flag, with
 * overloaded one-argument setters and zero-argument getters. The body lives in one Object field
 * that is a String, byte array or File, so each content setter replaces whatever the last one
 * stored, and the getters branch on its runtime type.
 */
package com.tibco.ax.fw.util;

import java.io.File;
import java.io.Serializable;

public class BCAttachmentData implements Serializable {
	protected String   m_contentType;
	protected String   m_contentID;
	protected String   m_contentName;
	protected Object   m_content; // String (text), byte[] (binary), File (fileref)
	protected boolean  m_firstPart; // First body part
	
	// Constructors
	public BCAttachmentData() {
	}
	
	public BCAttachmentData(String type, String id, File f) {
		content (f);
		contentID (id);
		contentType (type);
	}
	
	public BCAttachmentData(String type, String id, byte[] c) {
		content (c);
		contentID (id);
		contentType (type);
	}
	
	public BCAttachmentData(String type, String id, String c) {
		content (c);
		contentID (id);
		contentType (type);
	}
	
	// Constructors that also set a content name
	public BCAttachmentData(String type, String id, String name, File f) {
		content (f);
		contentID (id);
		contentType (type);
		contentName (name);
	}
	
	public BCAttachmentData(String type, String id, String name, byte[] c) {
		content (c);
		contentID (id);
		contentType (type);
		contentName (name);
	}
	
	public BCAttachmentData(String type, String id, String name, String c) {
		content (c);
		contentID (id);
		contentType (type);
		contentName (name);
	}
	
	// Simple accessors
	public void contentType(String type) {m_contentType = type;}
	public String contentType() {return m_contentType;}
	public void contentID(String id) {m_contentID = id;}
	public String contentID() {return m_contentID;}
	public void contentName(String name) {m_contentName = name;}
	public String contentName() {return m_contentName;}
	public void content(byte[] c) {m_content = c;}
	public void content(File f) {m_content = f;}
	public void content(String s) {m_content = s;}
	
	/**
	 * A String body becomes bytes in the platform default charset. A File body gives null, so
	 * callers read it through fileReference(). With no body set, the cast returns null.
	 */
	public byte[] content() {
		byte[] result = null;
		if (isFileReference())
			return result;
		else if (m_content instanceof String)
			return ((String) m_content).getBytes();
		else
			return (byte[]) m_content;
	}
	
	/**
	 * Unset content is null, which fails instanceof, so an empty attachment is not a file
	 * reference.
	 */
	public boolean isFileReference() {return (m_content instanceof File);}
	
	public File fileReference() {return isFileReference() ? (File) m_content : null;}
	
	/**
	 * Defaults to false until set.
	 */
	public void firstPart (boolean bval) {m_firstPart = bval;}
	public boolean isFirstPart() {return m_firstPart;}
}
