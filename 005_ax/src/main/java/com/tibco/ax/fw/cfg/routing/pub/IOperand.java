package com.tibco.ax.fw.cfg.routing.pub;

/**
 * An operand of an operator; it can be numeric or non-numeric.
 * 
 *
 */
public interface IOperand {
	
	/**
	 * operand types
	 */
	public int TYPE_STRING=1;
	/**
	 * Interface fields are implicitly static and final, so these are constants. Each type pairs
	 * with a setValue overload: float for TYPE_NUMERIC, boolean for TYPE_BOOLEAN, Object when the
	 * type is known only at run time.
	 */
	public int TYPE_NUMERIC=2;
	public int TYPE_BOOLEAN=3;
	
    /**
     * Acceptable set of operators that can be
     * applied to this operands
     * @return
     */
    public Operator [] getOperators();
	
	/**
	 * Operand type: TYPE_STRING, TYPE_NUMERIC, TYPE_BOOLEAN
	 */
	public abstract int getType();
	
	/**
	 * Get the value of the operand
	 */
	public abstract Object getValue();
	
	/**
	 * Set the value using an Object.
	 * This is a generic setter that can be used if you don't know
	 * at compile time the type of the value.
	 */
	public abstract void setValue(Object value);
	
	/**
	 * Set the value using java float
	 */
	public abstract void setValue(float value);
	
	/**
	 * set the value using java boolean
	 */
	public abstract void setValue(boolean value);
	

    /**
     * Human readable representation of the operand
     */
    public String toHumanReadable();
}
