package com.tibco.ax.fw.model;

/**
 * The Class MReal.
 */
public abstract class MReal extends MPrimitive {

	/**
	 * Creates the float variant.
	 *
	 * @param prec the prec
	 * @param scale the scale
	 * @return the mfloat
	 */
	public static MFloat createFloatVariant(int prec, int scale) {
		// Precision and scale are passed through unchanged, with no range check.
		return new MFloat(prec, scale);
	}
	
	/**
	 * Creates the double variant.
	 *
	 * @param prec the prec
	 * @param scale the scale
	 * @return the mdouble
	 */
	public static MDouble createDoubleVariant(int prec, int scale) {
		// Precision and scale are passed through unchanged, with no range check.
		return new MDouble(prec, scale);
	}
	
	/**
	 * Gets the precision.
	 *
	 * @return the precision
	 */
	public int getPrecision() { return mPrec; }
	
	/**
	 * Gets the scale.
	 *
	 * @return the scale
	 */
	public int getScale() { return mScale; }
	
	/**
	 * Instantiates a new mreal.
	 *
	 * @param prec the prec
	 * @param scale the scale
	 */
	protected MReal(int prec, int scale) {
		// Subclasses read these protected fields directly.
		mPrec=prec;
		mScale=scale;
	}
	
	/** The m prec. */
	protected int mPrec, mScale;
}
