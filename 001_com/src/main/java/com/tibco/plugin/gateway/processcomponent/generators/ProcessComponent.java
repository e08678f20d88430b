/*
 * Holds one generated file: its name, the project folder it belongs in, and either text or binary
 * content, with a flag telling consumers which of the two to read.
 */
package com.tibco.plugin.gateway.processcomponent.generators;

public class ProcessComponent {
	private String mFileName;

	private String mProjectRelPath;

	private String mGenContent;

	private byte[] mBinGenContent;

	/**
	 * The byte[] constructor does not set this flag; the creator calls setBin(true), as the SMTP
	 * generator does.
	 */
	private boolean isbin = false;

	public ProcessComponent(String fileName, String projectRelPath,
			String genContent) {
		mFileName = fileName;
		mProjectRelPath = projectRelPath;
		mGenContent = genContent;
	}
	
	public ProcessComponent(String fileName, String projectRelPath,
			byte[] genContent) {
		mFileName = fileName;
		mProjectRelPath = projectRelPath;
		mBinGenContent = genContent;
	}

	public String getProjectPath() {
		return mProjectRelPath;
	}

	public String getFileName() {
		return mFileName;
	}

	/**
	 * Adds a slash only when the folder lacks one, so Gateway/MSH with Receiver1.process gives
	 * Gateway/MSH/Receiver1.process.
	 */
	public String getFullName() {
		StringBuffer buff = new StringBuffer(mProjectRelPath);

		if (!mProjectRelPath.endsWith("/")) {
			buff.append("/");
		}

		buff.append(mFileName);

		return buff.toString();
	}

	public String getGenContent() {
		return mGenContent;
	}
	
	public byte[] getBinaryGenContent() {
		return mBinGenContent;
	}
	
	void setBin(boolean b) {
		this.isbin = b;
	}
	
	public boolean isBinary() {
		return this.isbin;
	}

}
