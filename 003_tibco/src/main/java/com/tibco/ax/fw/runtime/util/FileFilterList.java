package com.tibco.ax.fw.runtime.util;

import com.tibco.ax.fw.util.FileNameUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

/**
 * Accepts the file names matching any of a list of wildcard patterns ('*' and '?'), given
 * separated by white space as in an FTP mput, e.g. "*.edi order?.xml".
 */
public class FileFilterList implements FilenameFilter {

	private String[] mPatterns;

	public FileFilterList(String patterns) {
		StringTokenizer st = new StringTokenizer(patterns);
		mPatterns = new String[st.countTokens()];
		for (int i = 0; i < mPatterns.length; i++) {
			mPatterns[i] = st.nextToken();
		}
	}

	public boolean accept(File dir, String name) {
		for (int i = 0; i < mPatterns.length; i++) {
			if (FileNameUtil.wildcardMatchOnSystem(name, mPatterns[i])) {
				return true;
			}
		}
		return false;
	}
}
