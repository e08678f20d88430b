/*
 * Models a simple XML schema type from a name, a data type, length limits and a picture-style
 * representation, and derives sample test values and schema facets from them. Each constructor
 * stores its arguments and then fills the default, minimum, maximum and invalid sample values,
 * either from a given enumerated value or through generateDefaultValue. getXSDPatternValue,
 * getXSDMaxLength and getXSDScalePrecision turn the representation and lengths into facets. The
 * pattern and scale/precision calls also write their results back into m_pattern, m_scale and
 * m_precision, so later getters and generateDefaultValue see them. The setters let callers replace
 * generated sample values after construction.
 */
package com.tibco.ax.fw.xml5;

import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class XSDSimpleType
{
	private String m_name = null;
	private String m_definition = null;
	private String m_dataType = null;
	private String m_minLength = null;
	private String m_maxLength = null;
	private String m_representation = null;
	private String m_scale = null;
	private String m_precision = null;
	private String m_pattern = null;
	private String m_defaultValue = null;
	private String m_maxValue = null;
	private String m_minValue = null;
	/**
	 * Sample value that breaks the data type: a run of "I" as long as the default value, set only
	 * for Integer, NaturalNumber, Real, Date and DateTime types.
	 */
	private String m_invalidDataTypeValue = null;
	/**
	 * Sample value that breaks an enumeration; stays null unless the enumerated-value constructor
	 * or setInvalidEnum sets it.
	 */
	private String m_invalidEnumeratedValue = null;
	/**
	 * Enumeration list kept as passed in and only handed back by getEnumerations.
	 */
	private Vector m_eNUMS = null;
	/**
	 * Fixed long literal used as the maximum sample value for a String type that has a minimum
	 * length but no maximum.
	 */
	private String mMAX = "iqwiwiehweirhqweiuhqweoiuqwehwehweuowheadjoijoidjodjasduasjhdiuasidaisudiausjdadjoijoidjodjasduasjhdiuasidaisudiausjdadjoijoidjodjasduasjhdiuasidaisudiausjdadjoijoidjodjasduasjhdiuasidaisudiausjdadjoijoidjodjasduasjhdiuasidaisudiausjdadjoijoidjodjasduasjhdiuasidaisudiausjdadjoijoidjodjasduasjhdiuasidaisudiausjdadjoijoidjodjasduasjhdiuasidaisudiausjdadjoijoidjodjasduasjhdiuasidaisudiausjdadjoijoidjodjasduasjhdiuasidaisudiausjd";	




	/**
	 * Leaves pattern, scale and precision null, so a Real type built here gets scale and precision
	 * only from the representation, through getXSDScalePrecision.
	 */
	public XSDSimpleType( String name, String definition, String dataType, String minLength, String maxLength, String representation, Vector ENUMS )
	{
		m_name = name;
		m_definition = definition;
		m_dataType = dataType;
		m_minLength = minLength;
		m_maxLength = maxLength;
		m_representation = representation;
		m_eNUMS = ENUMS;
		generateDefaultValue();
	}


	/**
	 * The representation is set to the pattern, so the facet methods parse the pattern text. With
	 * an enumerated value, default, minimum and maximum all equal it and the invalid enum is an
	 * "E" run of the same length, e.g. "AB" gives "EE". generateDefaultValue is skipped, so
	 * m_invalidDataTypeValue stays null.
	 */
	public XSDSimpleType( String name, String pattern, String dataType, String minLength, String maxLength, String scale, String precision, String enumeratedValue )
	{
		m_name = name;
		m_pattern = pattern;
		m_dataType = dataType;
		m_minLength = minLength;
		m_maxLength = maxLength;
		m_representation = pattern;
		m_precision = precision;
		m_scale = scale;
		if( enumeratedValue != null )
		{
			m_defaultValue = enumeratedValue;
			m_maxValue = enumeratedValue;
			m_minValue = enumeratedValue;
			String s = "";
			for( int i = 0;i < enumeratedValue.length();i++ )
				s += "E";
			m_invalidEnumeratedValue = s;
		}
		else
		{
			generateDefaultValue();
		}
	}


	public String getName()
	{
		return m_name;
	}


	public String getDefinition()
	{
		return m_definition;
	}


	public String getDataType()
	{
		return m_dataType;
	}


	public String getMinLength()
	{
		return m_minLength;
	}


	public String getMaxLength()
	{
		return m_maxLength;
	}


	public String getRepresentation()
	{
		return m_representation;
	}


	public String getPattern()
	{
		return m_pattern;
	}


	public String getScale()
	{
		return m_scale;
	}


	public String getPrecision()
	{
		return m_precision;
	}


	public Vector getEnumerations()
	{
		return m_eNUMS;
	}


	public String getMaxValue()
	{
		return m_maxValue;
	}


	public String getMinValue()
	{
		return m_minValue;
	}


	public String getDefaultValue()
	{
		return m_defaultValue;
	}


	public String getInvalidType()
	{
		return m_invalidDataTypeValue;
	}


	/**
	 * Falls back to the default value when no invalid enumerated value was set.
	 */
	public String getInvalidEnum()
	{
		if( m_invalidEnumeratedValue != null )
			return m_invalidEnumeratedValue;
		else
			return m_defaultValue;
	}


	/**
	 * Parses the named length facet, with the name matched case-insensitively, e.g. "MaxLength"
	 * with m_maxLength "10" gives 10. It returns -1 for a null or unknown name. An unset or
	 * non-numeric field also gives -1: Integer.parseInt throws NumberFormatException on both null
	 * and "abc", and the outer handler catches it.
	 */
	public int getSize( String parameter )
	{
		try
		{
			if( parameter == null )
				return -1;
			else
			{
				try
				{
					if( parameter.equalsIgnoreCase( "maxLength" ) )
						return Integer.parseInt( m_maxLength );
					else if( parameter.equalsIgnoreCase( "minLength" ) )
						return Integer.parseInt( m_minLength );
					else if( parameter.equalsIgnoreCase( "precision" ) )
						return Integer.parseInt( m_precision );
					else if( parameter.equalsIgnoreCase( "scale" ) )
						return Integer.parseInt( m_scale );
					else
						return -1;
				}
				catch( NullPointerException np )
				{
					return -1;
				}
			}
		}
		catch( NumberFormatException ne )
		{
			return -1;
		}
	}


	public void setMaxValue( String value )
	{
		m_maxValue = value;
	}


	public void setMinValue( String value )
	{
		m_minValue = value;
	}


	public void setDefaultValue( String value )
	{
		m_defaultValue = value;
	}


	public void setInvalidEnum( String value )
	{
		m_invalidEnumeratedValue = value;
	}


	/**
	 * Returns null whatever type name is passed.
	 */
	public static String getXSDType( String mgmType )
	{
		return null;
	}


	/**
	 * Builds a regular expression for the type. Integer-like types whose representation starts
	 * with "9", and NaturalNumber, give digit counts from the lengths, e.g. min "3" and max "5"
	 * give \d{3,5}. Without both lengths, the count in parentheses is used, e.g. "9(6)" gives
	 * \d{6,6}. If the representation or the data type is null, m_pattern is cleared. Unsupported
	 * types return null and leave m_pattern as it was.
	 */
	public String getXSDPatternValue() throws Exception
	{
		try
		{
			String patternValue = null;
			int i = 0;
			int j = 0;
			String s = null;
			int count = 0;
			if( m_representation != null && m_dataType != null )
			{
				if( ( ( m_dataType.indexOf( "Integer" ) != -1 && m_representation.startsWith( "9" ) ) || m_dataType.equals( "NaturalNumber" ) ) )
				{
					if( m_maxLength != null && m_minLength != null )
					{
						if( m_maxLength.equalsIgnoreCase( m_minLength ) )
							patternValue = "\\d{" + m_minLength + "," + m_minLength + "}";
						else
							patternValue = "\\d{" + m_minLength + "," + m_maxLength + "}";
					}
					else
					{
						i = m_representation.indexOf( "(" );
						j = m_representation.indexOf( ")" );
						if( i != -1 && j > i )
						{
							s = m_representation.substring( i + 1, j );
							patternValue = "\\d{" + s + "," + s + "}";
						}
					}
				}
				else if( m_dataType.equals( "Date" ) )
				{
					patternValue = "\\d{" + m_minLength + "," + m_maxLength + "}Z";
				}
				else if( m_dataType.equals( "DateTime" ) )
				{
					// Only the first character of each token after the first is read, so each
					// digit count must be one digit. For example, "X(8) X(6).X(3)" splits into
					// "X", "8) X", "6).X" and "3)", giving \d{8,8}T\d{6,6}(\.\d{3,3})?Z.
					StringTokenizer st = new StringTokenizer( m_representation, "(" );
					String dateType = "";
					count = 0;
					// We are just tokenizing according to "(", because there is a space in the DateTime values, we will need.
					// We will then check which token we are working with, then add the appropriate section to the pattern.
					while( st.hasMoreTokens() )
					{
						s = st.nextToken().trim();
						String dateComponent = s.substring( 0, 1 );
						if( count == 1 )
						{
							dateType = "\\d{" + dateComponent + "," + dateComponent + "}T";
						}
						else if( count == 2 )
						{
							dateType = dateType + "\\d{" + dateComponent + "," + dateComponent + "}(\\.";
						}
						else if( count == 3 )
						{
							dateType = dateType + "\\d{" + dateComponent + "," + dateComponent + "})?Z";
						}
						count++;
					}
					patternValue = dateType;
				}
				else if( m_dataType.equals( "String" ) )
				{
					// A fixed-length String with no "X" in its representation is treated as
					// digits, e.g. length 4 gives \d{4,4}. Any other String leaves patternValue
					// null.
					if( m_minLength != null && m_minLength.equals( m_maxLength ) && m_representation.indexOf( "X" ) == -1 )
					{
						patternValue = "\\d{" + m_minLength + "," + m_maxLength + "}";
					}
				}
				// unsupported data type: the stored pattern is left unchanged
				else
				{
					return null;
				}
			}
			
			// Storing the result makes getPattern and toString show the derived pattern. A null
			// result also overwrites any earlier pattern.
			m_pattern = patternValue;
			return patternValue;
		}
		catch( Exception ex )
		{
			throw ex;
		}
	}


	/**
	 * Returns a maxLength facet only for a String whose two lengths differ, e.g. 1 and 20 give
	 * "20". Equal lengths are covered by the fixed-count pattern from getXSDPatternValue instead.
	 */
	public String getXSDMaxLength() throws Exception
	{
		try
		{
			String maxLength = null;
			if( m_dataType != null && m_dataType.equals( "String" ) && m_minLength != null && m_maxLength != null )
			{
				if( !m_minLength.equals( m_maxLength ) )
				{
					maxLength = m_maxLength;
				}
			}
			return maxLength;
		}
		catch( Exception ex )
		{
			throw ex;
		}
	}


	/**
	 * For Real types, the number in parentheses counts integer digits and the text after "V" up to
	 * its last "9" sets the scale. For example, "9(5)V99" gives scale 2 and precision 5+2=7,
	 * returned as ["2","7"] and stored in m_scale and m_precision. Without parentheses or a "V" it
	 * returns null and leaves the fields alone. A non-numeric count throws NumberFormatException
	 * to the caller.
	 */
	public Vector getXSDScalePrecision() throws Exception
	{
		try
		{
			Vector v = null;
			if( m_dataType != null && m_representation != null && m_dataType.equals( "Real" ) )
			{
				int i = m_representation.indexOf( "(" );
				int j = m_representation.indexOf( ")" );
				if( i != -1 && j > i )
				{
					String p = m_representation.substring( i + 1, j );
					int precision = Integer.valueOf( p ).intValue();
					int k = m_representation.indexOf( "V" );
					if( k != -1 )
					{
						String s = m_representation.substring( k + 1 );
						int scale = s.lastIndexOf( "9" ) + 1;
						v = new Vector();
						s = "";
						s += scale;
						v.addElement( s );
						m_scale = s;
						precision += scale;
						String sPrecision = "" + precision;
						v.addElement( sPrecision );
						m_precision = sPrecision;
					}
				}
			}
			return v;
		}
		catch( Exception ex )
		{
			throw ex;
		}
	}


	/**
	 * Fills the sample values by data type. Each random number comes from a Random with a fixed
	 * seed, so every call yields the same digits and the output repeats across runs. Any exception
	 * is printed and swallowed, which can leave the fields partly updated.
	 */
	public void generateDefaultValue()
	{
		try
		{
			if( m_dataType == null )
			{
				m_defaultValue = null;
			}
			else
			{
				// Identifier types get no sample values.
				if( m_dataType.equalsIgnoreCase( "ID" ) || m_dataType.equalsIgnoreCase( "IDREFS" ) )
				{
					m_defaultValue = null;
					m_maxValue = null;
					m_minValue = null;
				}
				else if( m_dataType.equalsIgnoreCase( "String" ) )
				{
					if( m_maxLength == null && m_minLength == null )
					{
						m_defaultValue = null;
						m_maxValue = null;
						m_minValue = null;
					}
					// m_maxLength is null but not m_minLength
					else if( m_maxLength == null && m_minLength != null )
					{
						// Minimum only: the minimum is a run of "R" of that length, the default
						// adds a suffix to it, and the maximum is mMAX. For example, "3" gives
						// "RRR" and "RRR average condition".
						int length = Integer.valueOf( m_minLength ).intValue();
						m_minValue = "";
						for( int i = 0;i < length;i++ )
							m_minValue += "R";
						m_defaultValue = m_minValue + " average condition";
						m_maxValue = mMAX;
					}
					// both exist
					else if( m_maxLength != null && m_minLength != null )
					{
						// Equal lengths: all three values are the same "T" run, e.g. 4 gives
						// "TTTT".
						if( m_minLength.equals( m_maxLength ) )
						{
							int length = Integer.valueOf( m_minLength ).intValue();
							m_defaultValue = "";
							for( int i = 0;i < length;i++ )
								m_defaultValue += "T";
							m_maxValue = m_defaultValue;
							m_minValue = m_defaultValue;
						}
						else
						{
							// Different lengths, e.g. 2 and 5: maximum "DDDDD", default one
							// character shorter ("DDDD"), minimum "MM".
							int length = Integer.valueOf( m_maxLength ).intValue();
							m_maxValue = "";
							for( int i = 0;i < length;i++ )
								m_maxValue += "D";
							m_defaultValue = m_maxValue.substring( 1 );
							int tempMin = Integer.valueOf( m_minLength ).intValue();
							m_minValue = "";
							for( int i = 0;i < tempMin;i++ )
								m_minValue += "M";
						}
					}
					else
					{
						m_defaultValue = null;
						m_maxValue = null;
						m_minValue = null;
					}
				}
				// Tested apart from the String branch; a type name containing "Integer" anywhere
				// matches.
				if( ( m_dataType.indexOf( "Integer" ) != -1 || m_dataType.equalsIgnoreCase( "NaturalNumber" ) ) )
				{
					if( m_maxLength == null && m_minLength == null )
					{
						m_defaultValue = null;
						m_maxValue = null;
						m_minValue = null;
					}
					// m_maxLength is null but not m_minLength
					else if( m_maxLength == null && m_minLength != null )
					{
						int length = Integer.valueOf( m_minLength ).intValue();
						int r = ( new Random( 1123123 ) ).nextInt();
						String s = Integer.toString( r );
						// A negative number loses its sign and gains a trailing "1", so "-42"
						// becomes "421", one digit longer.
						if( s.startsWith( "-" ) )
							s = s.substring( 1 ) + "1";
						int l = s.length();
						// The digit string is fitted to the length: kept if equal, padded with
						// zeros on the right if shorter ("421" at length 5 gives "42100"), cut to
						// the first digits if longer ("421" at length 2 gives "42").
						if( l == length )
						{
							m_defaultValue = s;
							m_maxValue = s;
						}
						else if( l < length )
						{
							int dif = length - l;
							for( int i = 0;i < dif;i++ )
								s += "0";
							m_defaultValue = s;
							m_maxValue = s;
						}
						// In case the length by the optional value of m_minLength specifies the min length of the data type rather than the exact data length.
						else if( l > length )
						{
							m_defaultValue = s.substring( 0, length );
							m_maxValue = m_defaultValue;
							m_minValue = m_defaultValue;
						}
					}
					// both exist
					else if( m_maxLength != null && m_minLength != null )
					{
						// m_minLength equals m_maxLength
						if( m_minLength.equals( m_maxLength ) )
						{
							int length = Integer.valueOf( m_minLength ).intValue();
							int r = ( new Random( 1123123 ) ).nextInt();
							String s = Integer.toString( r );
							if( s.startsWith( "-" ) )
								s = s.substring( 1 ) + "1";
							int l = s.length();
							if( l == length )
							{
								m_defaultValue = s;
								m_maxValue = s;
							}
							else if( l < length )
							{
								int dif = length - l;
								for( int i = 0;i < dif;i++ )
									s += "0";
								m_defaultValue = s;
								m_maxValue = s;
								m_minValue = s;
							}
							// In case the length by the optional value of m_minLength specifies the min length of the data type rather than the exact data length.
							else if( l > length )
							{
								m_defaultValue = s.substring( 0, length );
								m_maxValue = m_defaultValue;
								m_minValue = m_defaultValue;
							}
						}
						// m_minLength not equal to m_maxLength
						else
						{
							// Fitted to the maximum length; the default drops the first digit and
							// the minimum keeps the second half. For example, "42100" gives
							// default "2100" and minimum "100", taken from index 5/2=2.
							int length = Integer.valueOf( m_maxLength ).intValue();
							int r = ( new Random( 1123123 ) ).nextInt();
							String s = Integer.toString( r );
							if( s.startsWith( "-" ) )
								s = s.substring( 1 ) + "1";
							int l = s.length();
							if( l == length )
							{
								m_defaultValue = s.substring( 1 );
								m_maxValue = s;
								m_minValue = s.substring( s.length() / 2 );
							}
							else if( l < length )
							{
								int dif = length - l;
								for( int i = 0;i < dif;i++ )
									s += "0";
								m_defaultValue = s.substring( 1 );
								m_maxValue = s;
								m_minValue = s.substring( s.length() / 2 );
							}
							// In case the length by the optional value of m_minLength specifies the min length of the data type rather than the exact data length.
							else if( l > length )
							{
								m_maxValue = s.substring( 0, length );
								m_defaultValue = m_maxValue.substring( 1 );
								m_minValue = s.substring( s.length() / 2 );
							}
						}
					}
					else
					{
						m_defaultValue = null;
						m_maxValue = null;
						m_minValue = null;
					}
					// The invalid value is an "I" run as long as the default, e.g. "2100" gives
					// "IIII".
					int n = 0;
					m_invalidDataTypeValue = "";
					while( n < m_defaultValue.length() )
					{
						m_invalidDataTypeValue = m_invalidDataTypeValue + "I";
						n++;
					}
				}
				// Tested apart from the Integer branch. Precision minus scale is the number of
				// integer digits, e.g. precision 7 and scale 2 allow 5.
				if( m_dataType.equalsIgnoreCase( "Real" ) )
				{
					if( m_representation != null )
					{
						String scale = null;
						String precision = null;
						if( m_scale != null && m_precision != null )
						{
							scale = m_scale;
							precision = m_precision;
						}
						// Scale and precision come from the representation when it yields them. This
						// call also stores them in m_scale and m_precision.
						Vector v = getXSDScalePrecision();
						if( v != null )
						{
							scale = (String)v.elementAt( 0 );
							precision = (String)v.elementAt( 1 );
						}
						// Scale and precision must be numeric by this point; otherwise valueOf
						// throws and the catch at the end of the method ends the work.
						int p = Integer.valueOf( precision ).intValue();
						int s = Integer.valueOf( scale ).intValue();
						int r = ( new Random( 1123123 ) ).nextInt();
						String t = Integer.toString( r );
						if( t.startsWith( "-" ) )
							t = t.substring( 1 ) + "1";
						int l = t.length();
						if( l == ( p - s ) )
						{
							m_defaultValue = t.substring( 1 );
							m_maxValue = t;
							m_minValue = t.substring( t.length() / 2 );
						}
						else if( l < ( p - s ) )
						{
							int dif = ( p - s ) - l;
							for( int i = 0;i < dif;i++ )
								t = t + "0";
							m_defaultValue = t.substring( 1 );
							m_maxValue = t;
							m_minValue = t.substring( t.length() / 2 );
						}
						// In case the length by the optional value of m_minLength specifies the min length of the data type rather than the exact data length.
						else if( l > ( p - s ) )
						{
							// A longer digit string is cut to one digit fewer than the
							// integer-digit count, e.g. 5 allowed digits keep 4.
							m_maxValue = t.substring( 0, ( p - s ) - 1 );
							m_defaultValue = m_maxValue.substring( 1 );
							m_minValue = t.substring( t.length() / 2 );
						}
						// The scale becomes a fraction of "1" digits appended to all three values.
						// For example, scale 2 turns maximum "42100" into "42100.11", default into
						// "2100.11" and minimum into "100.11".
						String sScale = "";
						for( int k = 0;k < s;k++ )
							sScale = sScale + "1";
						m_defaultValue += "." + sScale;
						m_maxValue += "." + sScale;
						m_minValue += "." + sScale;
					}
					// No representation
					else
					{
						// calculate for scale and precision if they are there
						if( m_scale != null && m_precision != null && !m_precision.equals( "" ) && !m_scale.equals( "" ) )
						{
							// Same fitting as above, but using scale and precision stored on the
							// object because there is no representation.
							int p = Integer.valueOf( m_precision ).intValue();
							int s = Integer.valueOf( m_scale ).intValue();
							int r = ( new Random( 1123123 ) ).nextInt();
							String t = Integer.toString( r );
							if( t.startsWith( "-" ) )
								t = t.substring( 1 ) + "1";
							int l = t.length();
							if( l == ( p - s ) )
							{
								m_defaultValue = t.substring( 1 );
								m_maxValue = t;
								m_minValue = t.substring( t.length() / 2 );
							}
							else if( l < ( p - s ) )
							{
								int dif = ( p - s ) - l;
								for( int i = 0;i < dif;i++ )
									t = t + "0";
								m_defaultValue = t.substring( 1 );
								m_maxValue = t;
								m_minValue = t.substring( t.length() / 2 );
							}
							// In case the length by the optional value of m_minLength specifies the min length of the data type rather than the exact data length.
							else if( l > ( p - s ) )
							{
								m_maxValue = t.substring( 0, ( p - s ) - 1 );
								m_defaultValue = m_maxValue.substring( 1 );
								m_minValue = t.substring( t.length() / 2 );
							}
							String sScale = "";
							for( int k = 0;k < s;k++ )
								sScale = sScale + "1";
							m_defaultValue += "." + sScale;
							m_maxValue += "." + sScale;
							m_minValue += "." + sScale;
						}
						// no scale & precision; consider minLength
						else if( m_minLength != null )
						{
							// With only a minimum length, the digits are fitted to it and no
							// fractional part is appended.
							int length = Integer.valueOf( m_minLength ).intValue();
							// generate a number that has minLength digits
							int r = ( new Random( 1123123 ) ).nextInt();
							String s = Integer.toString( r );
							if( s.startsWith( "-" ) )
								s = s.substring( 1 ) + "1";
							int l = s.length();
							if( l == length )
							{
								m_defaultValue = s.substring( 1 );
								m_maxValue = s;
								m_minValue = s.substring( s.length() / 2 );
							}
							else if( l < length )
							{
								int dif = length - l;
								for( int i = 0;i < dif;i++ )
									s += "0";
								m_defaultValue = s.substring( 1 );
								m_maxValue = s;
								m_minValue = s.substring( s.length() / 2 );
							}
							// In case the length by the optional value of m_minLength specifies the min length of the data type rather than the exact data length.
							else if( l > length )
							{
								m_maxValue = s.substring( 0, length );
								m_defaultValue = m_maxValue.substring( 1 );
								m_minValue = s.substring( s.length() / 2 );
							}
						}
						else
						{
							m_defaultValue = null;
							m_maxValue = null;
							m_minValue = null;
						}
					}
					int n = 0;
					m_invalidDataTypeValue = "";
					while( n < m_defaultValue.length() )
					{
						m_invalidDataTypeValue = m_invalidDataTypeValue + "I";
						n++;
					}
				}
				else if( m_dataType.equalsIgnoreCase( "Date" ) )
				{
					// A fixed date sample in the shape that getXSDPatternValue builds for Date,
					// digits followed by "Z".
					m_defaultValue = "20000601Z";
					m_maxValue = "20000601Z";
					m_minValue = "20000601Z";
					int n = 0;
					m_invalidDataTypeValue = "";
					while( n < m_defaultValue.length() )
					{
						m_invalidDataTypeValue = m_invalidDataTypeValue + "I";
						n++;
					}
				}
				else if( m_dataType.equalsIgnoreCase( "DateTime" ) )
				{
					// A fixed sample that fits the DateTime pattern shape
					// \d{8,8}T\d{6,6}(\.\d{3,3})?Z traced above.
					m_defaultValue = "20000531T100000.123Z";
					m_minValue = "20000531T100000.123Z";
					m_maxValue = "20000531T100000.123Z";
					int n = 0;
					m_invalidDataTypeValue = "";
					while( n < m_defaultValue.length() )
					{
						m_invalidDataTypeValue = m_invalidDataTypeValue + "I";
						n++;
					}
				}
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}


	/**
	 * A multi-line dump for debugging. It leaves out the definition, the minimum and maximum
	 * values, the invalid values and the enumerations.
	 */
	@Override
	public String toString()
	{
		String s = "--------------- XSDSimpleType ---------------\n";
		s += "  name:       " + m_name + "\n";
		s += "  default:    " + m_defaultValue + "\n";
		s += "  represent:  " + m_representation + "\n";
		s += "  dataType:   " + m_dataType + "\n";
		s += "  minLength:  " + m_minLength + "\n";
		s += "  maxLength:  " + m_maxLength + "\n";
		s += "  pattern:    " + m_pattern + "\n";
		s += "  precision:  " + m_precision + "\n";
		s += "  scale:      " + m_scale;
		s += "\n---------------------------------------------";
		return s;
	}
}
