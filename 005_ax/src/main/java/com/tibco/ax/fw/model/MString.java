package com.tibco.ax.fw.model;

/**
 * The Class MString.
 */
public class MString extends MPrimitive {
	
	/**
	 * RTTI.
	 *
	 * @return the type id
	 */
	public MTypeID rtti() { return MTypeID.STRING; }
	
	/**
	 * Gets the java equivalent.
	 *
	 * @return the java equivalent
	 */
	public Object getJavaEquivalent() {
		// A new empty string is returned on every call.
		return new String();
	}
	
	/**
	 * Gets the width.
	 *
	 * @return the width
	 */
	public int getWidth() { return mWidth; }
	
	/**
	 * Instantiates a new string.
	 *
	 * @param w the width
	 */
	protected MString(int w) { mWidth=w; }
	
	/** The m width. */
	private int mWidth = 255;
}
