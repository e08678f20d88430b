package com.tibco.ax.fw.impl.routing.pub;

import com.tibco.ax.fw.cfg.routing.pub.IOperand;
import com.tibco.ax.fw.cfg.routing.pub.Operator;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.Base64;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class representing a condition operand.
 * Can be of types <code>String</code> (1), <code>Numeric</code> (2) or
 * <code>Boolean</code> (3)
 */
public class OperandImpl implements IOperand {
	protected int mType;
	protected Object mValue;
	protected Operator[] mOperators;

    protected static final String MONIKER = "Operand";
    // ascii encoded delimeters for use in serialization
    private static final String OPD_BEGIN = "(";
    private static final String OPD_END = ")";
    /**
     * Serialized form is the type digit, '(' and the content, with ')' at the very end; a numeric
     * 3.5 gives "2(3.5)".
     */
    protected static final String MATCHER = "[1-3]\\(.+\\)$";

	/**
	 * Creates an Operand of given type without fixing the value.
	 * @param type Type of the operand.
	 */
	public OperandImpl(int type) {
		setType( type );
	}

	/**
	 * Creates an Operand of a given type with a fixed value.
	 * @param type Type if the operand.
	 * @param val Value of the operand. Type has to match the type.
	 * @exception BCRuntimeException if val has a type different to the operand.
	 */
	public OperandImpl( int type, Object val ) {
		setType( type );
		setValue( val );
	}

    /**
     * Inverse of toString for operands that are not attributes. Strings are read back from Base64
     * of their UTF-8 bytes, so "1(YWJj)" yields "abc".
     */
    OperandImpl( String ser ) {
        Pattern ptrn = Pattern.compile( MATCHER );
        Matcher match = ptrn.matcher( ser );
        // find() is not anchored at the start, so text before the type digit passes this check.
        if( !match.find() )
            throw new BCRuntimeException("Operand deserialization failed: "+ser);
        int p1 = ser.indexOf( OPD_BEGIN );
        int p2 = ser.lastIndexOf( OPD_END );
        try {
            // Parsed inside the try, so a non-numeric prefix throws BCRuntimeException.
            setType( Integer.parseInt( ser.substring( 0, p1 ) ) );
            // Content runs from the first '(' to the last ')', so parentheses inside it are kept.
            String cont = ser.substring( p1 + 1, p2 );
            if( mType == TYPE_NUMERIC )
                setValue( new Float( cont ) );
            else if( mType == TYPE_BOOLEAN )
            	setValue( Boolean.valueOf( cont ) );
            else if( mType == TYPE_STRING ) {
            	// If decoding throws, decode returns null and deserialization fails.
            	String str = decode(cont);
            	if( str == null )
            	    throw new Exception( "Invalid string operand: "+cont );
            	setValue(str);
            } else
                throw new Exception( "Unknown operand type: "+mType );
        }
        catch( Exception e ) {
            // Every failure here, including an unknown type, is rethrown with only the cause's
            // message.
            throw new BCRuntimeException( "Operand deserialization failed: "+e.getMessage() );
        }

    }

    /**
     * Plain operands have no name; AttributeImpl overrides this.
     */
    public String getName(){
    	return null;
    	}
	/**
	 * Retrieves all possible operators for this Operand.
	 * @return array with all operators of this condition.
	 * @see Operator
	 */
	public Operator[] getOperators()
	{
		return mOperators;
	}
	/**
	 * Retrieves the type of the operand.
	 * @return the type of the operand
	 */
	public int getType() {
		return mType;
	}
	/**
	 * Returns the value of this operand
	 * @return The value object
	 */
	public Object getValue() {
		return mValue;
	}
	/**
	 * Returns the value as a human-readable string.
	 */
	public String toHumanReadable() {
		StringBuffer opd = new StringBuffer();
		// Needs a non-null value; the type-only constructor leaves mValue null until setValue is
		// called.
		opd.append(mValue.toString());
		return opd.toString();
	}

	/**
	 * Sets the operant to a new value.
	 * @param val The new new value object
	 */
	public void setValue( Object val )
	{
		// Assigned before test() so test() can check it and fill in the type default when it is
		// null.
		this.mValue = val;
		test();
	}

	/**
	 * Sets the operand to a float value.
	 * Automatically applies <code>new Float(value)</code>.
	 * @param value The new float value
	 */
	public void setValue(float value) {
		setValue(new Float(value));
	}

	/**
	 * Sets the operand to a boolean value.
	 * Automatically applies <code>new Boolean(value)</code>.
	 * @param value The new boolean value
	 */
	public void setValue(boolean value) {
		setValue(new Boolean(value));
	}

	/**
	 * Sets the new list of possible operators for this operand.
	 * @see Operator
	 */
	public void setOperators(Operator[] operators)
	{
		this.mOperators = operators;
	}

	/**
	 * Tests the value and the type. Throws a <code>BCRuntimeException</code>
	 * if they do not match.
	 * If type is a boolean and the value is null, value is set to false.
	 * Adds a default value for empty string or float value if none
     * is currently set.
	 * @exception BCRuntimeException When type do not match
	 */
	protected void test() {
		// Non-null values must match the type's class; for types outside 1 to 3 nothing is checked
		// and null stays null.
		if( mValue != null && mType == TYPE_BOOLEAN && !(mValue instanceof Boolean) )
			throw new BCRuntimeException( "Operand of type 'Boolean' must have boolean value" );
		else if( mValue != null && mType == TYPE_NUMERIC && !(mValue instanceof Float) )
			throw new BCRuntimeException( "Operand of type 'Numeric' must have Float value" );
		else if( mValue != null && mType == TYPE_STRING && !(mValue instanceof String) )
			throw new BCRuntimeException( "Operand of type 'String' must have string value" );
        // this just sets, if there is no value:
        if(mValue == null) {
	        switch( mType )
	        {
				case TYPE_BOOLEAN:
					mValue = Boolean.FALSE;
					break;
				case TYPE_NUMERIC:
					mValue = new Float(0);
					break;
				case TYPE_STRING:
					mValue = "<empty>";
					break;
	        }
        }
	}

	private void setType( int type ) {
		this.mType = type;
		Operator[] opr = null;
		// For a type outside 1 to 3 the operator list is left as it was, null for a new operand;
		// matchOperator needs a non-null list.
		switch( mType )
		{
			case TYPE_BOOLEAN:
				// Runs from the constructor, and instanceof sees the runtime class, so conditions
				// get AND/OR and other boolean operands get IS.
				if(this instanceof ConditionImpl)
					opr = new Operator[] { Operator.OPERATOR_AND,Operator.OPERATOR_OR };
				else
					opr = new Operator[] { Operator.OPERATOR_IS };
				setOperators( opr );
				break;
			case TYPE_NUMERIC:
				opr = new Operator[] { Operator.OPERATOR_EQUALS, Operator.OPERATOR_GREATERTHAN, Operator.OPERATOR_LESSTHAN, Operator.OPERATOR_RANGE  };
				setOperators( opr );
				break;
			case TYPE_STRING:
				opr = new Operator[] { Operator.OPERATOR_MATCHES, Operator.OPERATOR_EQUALS  };
				setOperators( opr );
				break;
		}
	}


	/**
	 * Tests, if the given operator is one of the operators of this operand.
 	 * @param op Operator to be tested.
	 * @return true if the operator is in the list of operators of this
	 * operand, false in all other cases.
	 */
	protected boolean matchOperator( Operator op )
	{
		for( int i=0; i<mOperators.length; i++)
		{
			if( mOperators[i] == op )
				return true;
		}
		return false;
	}

	protected static String getMoniker() {
		return MONIKER;
	}

	/**
	 * Returns the type of the operand as a string
	 * @return Type of the operand:
	 * <code>BOOLEAN</code>,
	 * <code>NUMERIC</code>,
	 * <code>STRING</code>
	 */
	 protected String typeToString() {
	 	return ( mType == TYPE_NUMERIC ? "NUMERIC" :
	 		( mType == TYPE_BOOLEAN ? "BOOLEAN" :
	 		( mType == TYPE_STRING ? "STRING" : "" ) ) );
	 }

    /**
     * Returns the serialized operand
     * @return the serialized operand
     */
    public String toString() {
        // Attributes serialize as their bare name, with no type or delimiters.
        if(this instanceof AttributeImpl)
            return getName();
        StringBuffer opd = new StringBuffer();
        opd.append(mType + OPD_BEGIN);
        // Only strings are Base64-encoded, so their content holds no ')'; Float and Boolean text
        // is read back by the deserializing constructor.
        String val = mType != TYPE_STRING ? mValue.toString() : encode((String)mValue);
        opd.append(val);
        opd.append(OPD_END);
        return opd.toString();
    }

    private String encode(String value) {
		try {
			return Base64.encode(value.getBytes("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	private String decode(String value) {
		try {
			return new String(Base64.decode(value),"UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
    
}
