package com.tibco.ax.fw.cfg.routing.pub;

import com.tibco.ax.fw.cfg.common.BCTransportType;

/**
 * IAttribute
 * Represents a public routing attribute. Used only in routing rules
 * authoring mode.
 * They live in a dimension.
 * 
 *
 */
public interface IAttribute extends IOperand {

	/**
	 * Get the name of the attribute
	 * @return
	 */
	public String getName();

	/**
	 * Get a friendly name for the attribute
	 * @return
	 */
	public String getFriendlyName();
    
    /**
     * Changes the name returned by getName; there is no setter here for the friendly name, the
     * default's range or the dimension, so only the name and default can be changed through this
     * interface.
     */
    public void setName(String name);
    /**
     * Get the default value of the attribute
     * @return
     */
	public Object getDefault();

    /**
     * Get the range of values that the attribute can have
     * @return
     */
    public Object[] getValues();
   
    /**
     * Set the default value for the attribute
     * @param value
     */
	public void setDefault(Object value);
	
   /**
    * Check if the value of the attribute is the default one
    * @return
    */
    public boolean isDefault();

   /**
    * Sets the number of additional input operands the attribute
    * takes with an operator.
    * @param numOfOperands
    */
   public void setNumberOfInputOperands(int numOfOperands);

   /**
    * Get the number of input operands
    * @see #setNumberOfInputOperands
    * @return
    */
   public int getNumberOfInputOperands();

   /**
    *
    * @return the transport for this attribute
    */
    public BCTransportType getTransport();
    /**
     * 
     * @return String the description of this attribute
     */
    public String getDescription();
    /**
     * 
     * @return String the dimension of this attribute
     */   
    public String getDimension();
    
}
