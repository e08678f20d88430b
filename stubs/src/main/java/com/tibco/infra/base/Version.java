// Stand-in for the maker's runtime version value (com.tibco.infra.base.Version): "major.minor.patch[.hotfix]" and a build label.
package com.tibco.infra.base;

public class Version {

	private final int[] mParts = new int[4];
	private final String mLabel;

	public Version(String version, String label) {
		String[] p = version == null ? new String[0] : version.trim().split("\\.");
		for (int i = 0; i < p.length && i < mParts.length; i++) {
			try {
				mParts[i] = Integer.parseInt(p[i].trim());
			}
			catch (NumberFormatException e) {
				mParts[i] = 0;
			}
		}
		mLabel = label == null ? "" : label;
	}

	public int getMajorVersion() {
		return mParts[0];
	}

	public int getMinorVersion() {
		return mParts[1];
	}

	public int getPatchVersion() {
		return mParts[2];
	}

	public int getHotFix() {
		return mParts[3];
	}

	public String getLabel() {
		return mLabel;
	}
}
