package com.tibco.ax.fw.impl.routing.pub;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.util.BCRuntimeException;

/**
 * Class representing an attribute
 */
public class AttributeImpl extends OperandImpl implements IAttribute {

	/**
	 * Same name as the constant in OperandImpl; this one hides it only for code that names
	 * AttributeImpl.MONIKER.
	 */
	protected static final String MONIKER = "Attribute";
	protected Object mDefault;
	protected String mName;
	protected String mFriendlyName;
	/**
	 * Set only through setValue(Object[]), separate from the single value mValue from OperandImpl;
	 * neither is checked against the other.
	 */
	private Object[] mValues;
	private BCTransportType mTransport;
	private String mDesc;
	private String mDim;
	private int mNumInputOperand = 1;
	private int mNumValueOperand = 1;

	/**
	 * Creates a new AttributeImpl in form of an empty attribute.
	 * The type determines the class of the attribute: <i>String</i>, <i>Boolean</i> or <i>Numeric</i>. No name is set.
	 * @param type Type of this attribute: <i>String</i>, <i>Boolean</i> or <i>Numeric</i>.
	 */
	public AttributeImpl(int type) {
		super(type);
	}

	/**
	 * Creates a new AttributeImpl in form of an empty attribute.
	 * The type determines the class of the attribute: <i>String</i>, <i>Boolean</i> or <i>Numeric</i>.
	 * Furthermore, the transport label for this attribute is set.
	 * @param transport the transport label for this attribute
	 * @param type identifier for the type of this attribute: <i>String</i>, <i>Boolean</i> or <i>Numeric</i>.
	 */
	public AttributeImpl(BCTransportType transport, int type) {
		super(type);
		setTransport(transport);
	}

	/**
	 * Creates a new AttributeImpl in form of an empty attribute.
	 * The type determines the class of the attribute: <i>String</i>, <i>Boolean</i> or <i>Numeric</i>.
	 * Furthermore, the transport label as well as the identifier for the attribute is set.
	 * @param transport the transport label for this attribute
	 * @param type identifier for the type of this attribute: <i>String</i>, <i>Boolean</i> or <i>Numeric</i>.
	 * @param name name of this attribute (for identifying)
	 */
	public AttributeImpl(BCTransportType transport, int type, String name) {
		// Delegates with a null friendly name, so getFriendlyName returns null until one is set.
		this(transport, type, name, null);
	}

    /**
     * Creates a new AttributeImpl in form of an empty attribute.
     * The type determines the class of the attribute: <i>String</i>, <i>Boolean</i> or <i>Numeric</i>.
     * Furthermore, the transport label as well as the identifier for the attribute is set.
     * @param transport the transport label for this attribute
     * @param type identifier for the type of this attribute: <i>String</i>, <i>Boolean</i> or <i>Numeric</i>.
     * @param name name of this attribute (for identifying)
     * @param friendly friendly name for external representation of this attribute
     */
    public AttributeImpl(BCTransportType transport, int type, String name, String friendly) {
        // The type is set first so the operator list matches it; name, transport and friendly name
        // are plain assignments with no checks.
        super(type);
        setName(name);
        setTransport(transport);
        setFriendlyName(friendly);
    }	
	/**
	 * Creates a new AttributeImpl of the given type with a name and a value.
	 * The transport is not set and so defaults to NULL (<i>unknown</i>)
	 * @param type type of this attribute
	 * @param name name of this attribute (for identifying)
	 * @param val value for this attribute; its class has to match the type
	 */
	public AttributeImpl(int type, String name, Object val) {
		// setValue(Object) runs test(): a null val becomes the type's default, and a val of the
		// wrong class throws BCRuntimeException.
		super(type);
		setName(name);
		setValue(val);
	}

	/**
	 * Creates a new AttributeImpl of the given type with a name and an array of values.
	 * The transport is not set and so defaults to NULL (<i>unknown</i>)
	 * @param type type of this attribute
	 * @param name name of this attribute (for identifying)
	 * @param val array of the values for this attribute
	 */
	public AttributeImpl(int type, String name, Object[] val) {
		// An Object[] third argument selects this constructor, since it is the more specific
		// overload.
		super(type);
		setName(name);
		// Resolves to setValue(Object[]), which stores the array without any type check and leaves
		// mValue null.
		setValue(val);
	}

	/**
	 * Returns the values as an array of objects from this attribute.
	 * @return an array of objects holding the values
	 */
	public Object[] getValues() {
		return mValues;
	}

	/**
	 * Returns the name of this attribute
	 * @return the name of this attribute
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Sets the name of this attribute
	 * @param name the name to set this attribute to
	 */
	public void setName(String name) {
		mName = name;
	}

	 /**
     * Returns the friendly name that may be associated with the attribute.
     * If it is not set, the name of the attribute must be used.
     */
    public String getFriendlyName() {
        return mFriendlyName;
    }

    /**
     * Set the friendly name for this attribute.
     * @param name
     */
    public void setFriendlyName(String name) {
        this.mFriendlyName = name;
    }

	/**
	 * Sets the values for this attribute
	 * @param val array of the new values
	 */
	public void setValue(Object[] val) {
		// Keeps the caller's array itself, so later changes to its elements show through
		// getValues.
		this.mValues = val;
	}

	/**
	 * Sets the description for this attribute
	 * @param desc the description to set this attribute to
	 */
	public void setDescription(String desc) {
		mDesc = desc;
	}

	/**
	 * Sets the dimension of this attribute
	 * @param dim the dimension to set this attribute to
	 */
	public void setDimension(String dim) {
		mDim = dim;
	}

	/**
	 * Returns the default value of this attribute
	 * @return the default object
	 */
	public Object getDefault() {
		return mDefault;
	}

	/**
	 * Sets the default value of this attribute.
	 * @param def the default value to set this attribute to
	 * @exception BCRuntimeException if the class of the default value does not match the type of the attribute
	 */
	public void setDefault(Object def) {
        // 2 = numeric, 1 = string, 3 = boolean
        if(((mType == TYPE_NUMERIC) && !(def instanceof Float)) ||
        		((mType == TYPE_STRING) && !(def instanceof String)) ||
            ((mType == TYPE_BOOLEAN) && !(def instanceof Boolean)))
            throw new BCRuntimeException("Illegal default type. Expected: "+typeToString());
        // For types 1 to 3 a null def fails instanceof and has already thrown; any other type
        // accepts anything, null included.
        mDefault = def;
	}

	/**
	 * Always returns true.
	 */
	public boolean isDefault() {
		return true;
	}

	/**
	 * Sets the number of operands that come from the client.
	 * @param num number of input operands
	 */
	public void setNumberOfInputOperands(int num) {
		mNumInputOperand = num;
	}

	/**
	 * Recovers the number of operands that this attribute has.
	 * @return number of input operands
	 */
	public int getNumberOfInputOperands() {
		return mNumInputOperand;
	}
	/**
	 * Sets the transport label
	 * @param transport the transport to set this attribute to
	 */
	private void setTransport(BCTransportType transport) {
		mTransport = transport;
	}

	/**
	 * Returns the transport label for this attribute
	 * @return transport the current transport of this attribute
	 */
	public BCTransportType getTransport() {
		return mTransport;
	}

	/**
	 * Returns the description of this attribute
	 * @return the current description
	 */
	public String getDescription() {
		return mDesc;
	}

	/**
	 * Returns the dimension of this attribute
	 * @return the current dimension
	 */
	public String getDimension() {
		return mDim;
	}

	/**
	 * Tests if the o object is an attribute with the same transport and
	 * the same name as this attribute
	 * @param o an object to be compared with
	 * @return true only if the o object has the same transport and the same name as this attribute
	 */
	public boolean equals(Object o) {
		// Only AttributeImpl instances can be equal. Transports are compared by identity and names
		// with equals; a null name matches only a null name. Value, type and friendly name are ignored.
		if(!(o instanceof AttributeImpl))
			return false;
		AttributeImpl other = (AttributeImpl)o;
		return (getTransport() == other.getTransport() && (getName() == null ? other.getName() == null : getName().equals(other.getName())));
	}

	/**
	 * Returns a hash code consistent with equals, built from the transport and the name.
	 * @return the hash code of this attribute
	 */
	public int hashCode() {
		return 31 * System.identityHashCode(getTransport()) + (getName() == null ? 0 : getName().hashCode());
	}

	/**
	 * Creates and returns a copy of this object
	 * @return a copy of this object
	 */
	public Object clone() {
        // The type-only constructor builds a fresh operator list, which the assignments below
        // replace.
        AttributeImpl clone = new AttributeImpl(mType);
        clone.mDefault = mDefault;
        clone.mName = mName;
        clone.mFriendlyName = mFriendlyName;
        clone.mNumInputOperand = mNumInputOperand;
        clone.mNumValueOperand = mNumValueOperand;
        // Shallow copy: the operator array, the values array, the value and the default are shared
        // with the original.
        clone.mOperators = mOperators;
        clone.mTransport = mTransport;
        clone.mValue = mValue;
        clone.mValues = mValues;
        clone.mDesc = mDesc;
        clone.mDim = mDim;
		return clone;
	}
}
