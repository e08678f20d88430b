/*
 * Checks and converts one scalar field value between Rendezvous messages (MTree in, TibrvMsg out),
 * XML nodes and a canonical Java object. Each conversion first calls proceedValidation, which
 * throws for a missing required value and turns a missing optional value into a null result.
 * Binary values get their own handling in each direction. Other types go through commonValidation,
 * which parses String input by the declared type. canonicalToXML can also copy the value onto a
 * JMS message as a typed property, depending on mIsFilter.
 */
package com.tibco.ax.fw.util.aemeta;

import com.tibco.sdk.MTree;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.util.Base64;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiValue;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Describes one scalar field by its type name and minimum occurrence count; instances hold no
 * value themselves.
 */
public class SimpleType implements AESchemaConstants {
	
	/**
	 * Type name such as "integer" or "binary", compared with equals in every conversion.
	 */
	protected String mValueType;
	private boolean mIsRequired;
	private int mMinOccurs;
	private boolean mIsFilter;
	
	//Namespace for element.
	private String mNameSpaceURI;
	
	/**
	 * Required is worked out once here: minOccurs 1 makes null input throw, while minOccurs 0 lets
	 * it pass through as null.
	 */
	public SimpleType(String valueType, int minOccurs){
		mValueType = valueType;
		mMinOccurs = minOccurs;
		mIsRequired = (mMinOccurs > 0);
		mIsFilter = false;
	}
	
	public void setNamespaceURI(String uri){
		mNameSpaceURI = uri;
	}
	
	public String getNamespaceURI(){
		return mNameSpaceURI;
	}
	
	/**
	 * Matching is case-sensitive, so "Integer" gives false.
	 */
	public boolean isSimpleType(){
		if (mValueType == null)
			return false;
		if (mValueType.equals("integer")
				|| mValueType.equals("long")
				|| mValueType.equals("double")
				|| mValueType.equals("string")
				|| mValueType.equals("binary")
				|| mValueType.equals("boolean")){
			return true;
		}
		return false;
	}

	public String getValueType(){
		return mValueType;
	}
	
	public boolean isRequired(){
		return mIsRequired;
	}
	
	/**
	 * Binary RV data must be an MTree whose "^value^" entry holds the bytes; any other type goes
	 * through commonValidation.
	 */
	Object rvToCanonical(Object data)throws BoValidationError  {
		Object returnData = null;
		if (proceedValidation(data)) {
			if (mValueType.equals("binary")) {
				returnData = ((MTree) data).getValue("^value^");
			} else {
				returnData = commonValidation(data);
			}
		}
		return returnData;
	}
	
	Object xmlToCanonical(XiNode data)throws BoValidationError  {
		Object returnData = null;
		if (proceedValidation(data)) {
			if (mValueType.equals("binary")) {
				try {
					// Decodes the node's base64 text into bytes; a cast failure is wrapped in
					// BoValidationError.
					returnData = XiValue.getBytesBase64(data);
				} catch (XmlAtomicValueCastException e) {
					throw new BoValidationError("Error while extracting byte array from incoming xml messgae", e);
				}
			} else {
				returnData = commonValidation(data.getStringValue());
			}
		}
		return returnData;
	}
	
	/**
	 * When mIsFilter is true, the parsed value is set as a JMS property named by name. The
	 * returned object is the argument as received, so "7" for a long is returned as the String
	 * "7".
	 */
	Object canonicalToXML(Object data, String name, Message emptyJMSMsg) throws BoValidationError{
		if (!proceedValidation(data)) {
			return null;
		}
		Object returnData = data;
		try{
			if (mValueType.equals("integer")) {
				if (!(data instanceof Integer)) {
					data = new Integer((String)data);
				}
				if (mIsFilter) {
					emptyJMSMsg.setIntProperty(name, (Integer)data);
				}
			} else if (mValueType.equals("long")) {
				if (!(data instanceof Long)) {
					data = new Long((String)data);
				}
				if (mIsFilter) {
					emptyJMSMsg.setLongProperty(name, (Long)data);
				}
			} else if (mValueType.equals("double")) {
				if (!(data instanceof Double)) {
					data = new Double((String)data);
				}
				if (mIsFilter) {
					emptyJMSMsg.setDoubleProperty(name, (Double)data);
				}
			} else if (mValueType.equals("boolean")) {
				if (!(data instanceof Boolean)) {
					data = new Boolean((String)data);
				}
				if (mIsFilter) {
					emptyJMSMsg.setBooleanProperty(name, (Boolean)data);
				}
			} else if (mValueType.equals("binary")) {
				if (data instanceof byte[]) {
					data = Base64.encode((byte[])data);
				}
			} else {
				if (mIsFilter) {
					emptyJMSMsg.setStringProperty(name, data.toString());
				}
			}
			return returnData;
		} catch (JMSException ex) {
			throw new BoValidationError("Error while setting the JMS application header", ex);
		}
	}
	
	Object canonicalToRV(Object data) throws BoValidationError{
		Object returnData = null;
		if (proceedValidation(data)) {
			if (mValueType.equals("binary")) {
				// The nested message carries ^class^ "binary", ^idx^ 1 and ^value^ bytes; String
				// input is base64-decoded first.
				TibrvMsg binMsg = new TibrvMsg();
				int idx = 0;
				try {
					binMsg.add("^class^", "binary");
					binMsg.add("^idx^", new Integer(idx + 1));
					if (data instanceof String) {
						binMsg.add("^value^", Base64.decode((String)data));
					} else if (data instanceof byte[]) {
						binMsg.add("^value^", data);
					} else {
						throw new BoValidationError(
								"Error creating binary rv message, unexpected data type: "
						+ data.getClass().getName());
					}
				} catch (TibrvException ex) {
					throw new BoValidationError("Error creating binary rv message", ex);
				}
				returnData = binMsg;
			} else {
				returnData = commonValidation(data);
			}
		}
		return returnData;
	}
	
	/**
	 * Returns false for null optional data, and callers then return null; null required data
	 * throws instead.
	 */
	private boolean proceedValidation(Object data) throws BoValidationError {
		boolean proceed = true;
		if (data == null && isRequired()) {
			throw new BoValidationError("Required data missing");
		}
		if (data == null) {
			proceed = false;
		}
		return proceed;
	}
	
	// Parses the value for its declared type; the original value is returned unchanged.
	private Object commonValidation(Object data) throws BoValidationError{
		Object returnData = data;
		// A String "42" parses to 42 for integer, while "abc" throws NumberFormatException and a
		// non-String of the wrong type throws ClassCastException; neither is wrapped in
		// BoValidationError. Boolean parsing never throws: any text other than "true", in any
		// case, becomes false.
		if (mValueType.equals("integer")) {
			if (!(data instanceof Integer)) {
				data = new Integer((String)data);
			}
		} else if (mValueType.equals("long")) {
			if (!(data instanceof Long)) {
				data = new Long((String)data);
			}
		} else if (mValueType.equals("double")) {
			if (!(data instanceof Double)) {
				data = new Double((String)data);
			}
		} else if (mValueType.equals("boolean")) {
			if (!(data instanceof Boolean)) {
				data = new Boolean((String)data);
			} else if (mValueType.equals("string")) {
				if (!(data instanceof Boolean)) {
					data = new Boolean((String)data);
				}
			}
		}
		return returnData;
	}	
}
