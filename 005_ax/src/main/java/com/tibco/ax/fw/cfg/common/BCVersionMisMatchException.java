package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.factory.BCProductInfo;

/**
 * this exception is thrown when an existing BC installation is upgrade to a
 * higher, lower or same product version
 */
public class BCVersionMisMatchException extends BCInstallationException {

	/**
	 * if version value stored in Repositroy is higher than that in BOD
	 */
	private boolean m_higher;

	/**
	 * if version value stored in Repositroy is lower than that in BOD
	 */
	private boolean m_lower;

	/**
	 * the current product info
	 */
	private BCProductInfo m_cur;

	/**
	 * Constructor
	 * 
	 * @param cur
	 */
	public BCVersionMisMatchException(BCProductInfo cur, BCProductInfo prod) {
		// A null cur means no installation was found, and it is then treated as lower. A null prod
		// leaves both flags false.
		super(cur == null ? "failed to locate any BC installation"
				: "existing BC installation detected");
		this.m_cur = cur;
		if (cur == null) {
			this.m_lower = true;
			return;
		}
		if (prod == null) {
			return;
		}
		this.m_higher = cur.isHigher(prod);
		this.m_lower = cur.isLower(prod);
	}

	/**
	 * @return the current product info
	 */
	public BCProductInfo getCurrentProductInfo() {
		return m_cur;
	}

	/**
	 * @return whetner if version value in Repository is higher than that in BOD
	 */
	public boolean isCurrentVersionHigher() {
		return m_higher;
	}

	/**
	 * @return whetner if version value in Repository is lower than that in BOD
	 */
	public boolean isCurrentVersionLower() {
		return m_lower;
	}

	/**
	 * @return whetner if version value in Repository is the same as that in BOD
	 */
	public boolean isCurrentVersionSame() {
		// Sameness is inferred from neither flag being set. So this is also true when prod was
		// null, and false when cur was null.
		return !this.m_higher && !this.m_lower;
	}
}
