/*
 * Five contact categories, declared in the order ADMIN to GENERAL, which fixes their ordinal
 * values.
 */
package com.tibco.ax.fw.cfg.api;

public enum ContactType {
		ADMIN, BUSINESS, LEGAL, SUPPORT, GENERAL;
}
