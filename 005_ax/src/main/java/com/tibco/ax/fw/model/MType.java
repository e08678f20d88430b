package com.tibco.ax.fw.model;

import java.io.Serializable;

/**
 * Abstract class MType.
 */
public abstract class MType implements MConsts, Serializable {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -6870045258779253152L;

	/**
	 * Gets the type from string.
	 * @param name the name
	 * @return the MType
	 */
	public static MType fromString(String name) {
        // The name is first mapped to a type id, then the id is mapped to a type instance.
        return MTypeID.fromID(MTypeID.fromString(name));
    }

	/**
	 * Gets the rtti.
	 * @return the rtti
	 */
	public abstract MTypeID rtti();
	
	/**
	 * Each type returns a fresh sample Java value of its kind.
	 */
	public abstract Object getJavaEquivalent();

	protected MType() {}
}
