// Stand-in for the maker's bus library class TibrvMsg: a message of named, typed and nested fields that encodes to bytes and back.
package com.tibco.tibrv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TibrvMsg
{
	/** Field type codes of this stand-in's encoding; a nested message is 1. */
	static final short MSG = 1;
	/**
	 * OPAQUE is the only public type code in this stub, while Rendezvous declares MSG, STRING, I32
	 * and the other type codes as public constants too.
	 */
	public static final short OPAQUE = 7;
	static final short DATETIME = 3;
	static final short STRING = 8;
	static final short BOOL = 9;
	static final short I8 = 14;
	static final short I16 = 16;
	static final short I32 = 18;
	static final short I64 = 20;
	static final short F32 = 24;
	static final short F64 = 25;
	static final short XML = 47;

	/**
	 * getAsBytes starts its bytes with this marker and then uses an encoding of this stub's own,
	 * not the Rendezvous wire format. So the byte constructor only rebuilds messages encoded here
	 * and rejects bytes from Rendezvous.
	 */
	private static final int MAGIC = 0x52564D31;

	static Charset sCharset = Charset.defaultCharset();

	private List<TibrvMsgField> mFields = new ArrayList<TibrvMsgField>();
	private String mSendSubject;
	private String mReplySubject;
	// certified delivery: set by a certified transport on send, or carried in with a received message
	String mCmSender;
	long mCmSequence;
	double mCmTimeLimit;

	public TibrvMsg()
	{
	}

	/** Rebuilds a message from the bytes of {@link #getAsBytes()}. */
	public TibrvMsg( byte[] bytes ) throws TibrvException
	{
		if ( bytes == null ) throw new TibrvException( "Invalid message bytes: null" );
		try
		{
			DataInputStream in = new DataInputStream( new ByteArrayInputStream( bytes ) );
			if ( in.readInt() != MAGIC ) throw new TibrvException( "Invalid message bytes: not an encoded message" );
			read( in );
		}
		catch ( IOException e )
		{
			throw new TibrvException( "Invalid message bytes: " + e.getMessage(), e );
		}
	}

	public static void setStringEncoding( String encoding ) throws java.io.UnsupportedEncodingException
	{
		try
		{
			sCharset = Charset.forName( encoding );
		}
		catch ( IllegalArgumentException e )
		{
			throw new java.io.UnsupportedEncodingException( encoding );
		}
	}

	public void add( String name, Object data ) throws TibrvException
	{
		add( name, data, typeOf( data ) );
	}

	public void add( String name, Object data, short type ) throws TibrvException
	{
		mFields.add( new TibrvMsgField( name, convert( data, type ), type, 0 ) );
	}

	/** Replaces the value of the first field of this name, or adds the field when there is none. */
	public void update( String name, Object data ) throws TibrvException
	{
		short type = typeOf( data );
		for ( TibrvMsgField f : mFields )
		{
			if ( same( name, f.name ) )
			{
				f.data = convert( data, type );
				f.type = type;
				return;
			}
		}
		add( name, data, type );
	}

	/** The value of the first field of this name, or null. */
	public Object get( String name ) throws TibrvException
	{
		TibrvMsgField f = getField( name, 0 );
		return f == null ? null : f.data;
	}

	public TibrvMsgField getField( String name, int id ) throws TibrvException
	{
		for ( TibrvMsgField f : mFields )
		{
			if ( same( name, f.name ) && ( id == 0 || f.id == id ) ) return f;
		}
		return null;
	}

	public long getAsLong( String name, int id ) throws TibrvException
	{
		TibrvMsgField f = getField( name, id );
		if ( f == null ) throw new TibrvException( "Field not found: " + name );
		if ( f.data instanceof Number ) return ( (Number) f.data ).longValue();
		if ( f.data instanceof Boolean ) return ( (Boolean) f.data ).booleanValue() ? 1 : 0;
		try
		{
			return Long.parseLong( String.valueOf( f.data ).trim() );
		}
		catch ( NumberFormatException e )
		{
			throw new TibrvException( "Field " + name + " cannot convert to a long", e );
		}
	}

	public int getNumFields()
	{
		return mFields.size();
	}

	public TibrvMsgField getFieldByIndex( int index ) throws TibrvException
	{
		if ( index < 0 || index >= mFields.size() ) throw new TibrvException( "Field index out of range: " + index );
		return mFields.get( index );
	}

	public boolean removeField( String name ) throws TibrvException
	{
		for ( int i = 0; i < mFields.size(); i++ )
		{
			if ( same( name, mFields.get( i ).name ) )
			{
				mFields.remove( i );
				return true;
			}
		}
		return false;
	}

	public String getSendSubject()
	{
		return mSendSubject;
	}

	public void setSendSubject( String subject ) throws TibrvException
	{
		if ( subject == null || !TibrvTransport.isValidSubject( subject, false ) )
			throw new TibrvException( "Invalid send subject: " + subject );
		mSendSubject = subject;
	}

	public String getReplySubject()
	{
		return mReplySubject;
	}

	public void setReplySubject( String subject ) throws TibrvException
	{
		if ( subject != null && !TibrvTransport.isValidSubject( subject, false ) )
			throw new TibrvException( "Invalid reply subject: " + subject );
		mReplySubject = subject;
	}

	public byte[] getAsBytes() throws TibrvException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			out.writeInt( MAGIC );
			write( out );
			out.flush();
			return bytes.toByteArray();
		}
		catch ( IOException e )
		{
			throw new TibrvException( "Message encoding failed", e );
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder( "{" );
		for ( int i = 0; i < mFields.size(); i++ )
		{
			TibrvMsgField f = mFields.get( i );
			if ( i > 0 ) sb.append( ' ' );
			sb.append( f.name ).append( '=' );
			if ( f.data instanceof String ) sb.append( '"' ).append( f.data ).append( '"' );
			else sb.append( valueString( f.data ) );
		}
		return sb.append( '}' ).toString();
	}

	static String valueString( Object data )
	{
		if ( data instanceof byte[] ) return "[" + ( (byte[]) data ).length + " opaque bytes]";
		return String.valueOf( data );
	}

	private static boolean same( String a, String b )
	{
		return a == null ? b == null : a.equals( b );
	}

	private static short typeOf( Object data ) throws TibrvException
	{
		if ( data instanceof TibrvMsg ) return MSG;
		if ( data instanceof String ) return STRING;
		if ( data instanceof byte[] ) return OPAQUE;
		if ( data instanceof Boolean ) return BOOL;
		if ( data instanceof Integer ) return I32;
		if ( data instanceof Long ) return I64;
		if ( data instanceof Short ) return I16;
		if ( data instanceof Byte ) return I8;
		if ( data instanceof Double ) return F64;
		if ( data instanceof Float ) return F32;
		if ( data instanceof Date ) return DATETIME;
		if ( data instanceof TibrvXml ) return XML;
		// Arrays such as int[] or double[] end up here and throw in this stub, unlike Rendezvous,
		// which maps them to its array field types.
		throw new TibrvException( "Unsupported field value: " + ( data == null ? "null" : data.getClass().getName() ) );
	}

	/** The value in the Java form that the given type holds. */
	private static Object convert( Object data, short type ) throws TibrvException
	{
		if ( data == null ) throw new TibrvException( "Field value is null" );
		try
		{
			switch ( type )
			{
				case MSG: return (TibrvMsg) data;
				case OPAQUE: return data instanceof String ? ( (String) data ).getBytes( sCharset ) : (byte[]) data;
				case STRING: return data.toString();
				case BOOL: return data instanceof Boolean ? data : Boolean.valueOf( data.toString() );
				case I8: return Byte.valueOf( ( (Number) data ).byteValue() );
				case I16: return Short.valueOf( ( (Number) data ).shortValue() );
				case I32: return Integer.valueOf( ( (Number) data ).intValue() );
				case I64: return Long.valueOf( ( (Number) data ).longValue() );
				case F32: return Float.valueOf( ( (Number) data ).floatValue() );
				case F64: return Double.valueOf( ( (Number) data ).doubleValue() );
				case DATETIME: return (Date) data;
				case XML: return data instanceof byte[] ? new TibrvXml( (byte[]) data ) : (TibrvXml) data;
			}
		}
		catch ( ClassCastException e )
		{
			throw new TibrvException( "Value of " + data.getClass().getName() + " does not convert to type " + type, e );
		}
		// Every type code not in the switch fails here in this stub, including the unsigned, array
		// and IP-address types, which Rendezvous accepts.
		throw new TibrvException( "Unsupported field type: " + type );
	}

	private void write( DataOutputStream out ) throws IOException
	{
		out.writeInt( mFields.size() );
		for ( TibrvMsgField f : mFields )
		{
			out.writeBoolean( f.name != null );
			if ( f.name != null ) writeBytes( out, f.name.getBytes( "UTF-8" ) );
			out.writeInt( f.id );
			out.writeShort( f.type );
			switch ( f.type )
			{
				case MSG:
				{
					ByteArrayOutputStream nested = new ByteArrayOutputStream();
					DataOutputStream o = new DataOutputStream( nested );
					( (TibrvMsg) f.data ).write( o );
					o.flush();
					writeBytes( out, nested.toByteArray() );
					break;
				}
				case OPAQUE: writeBytes( out, (byte[]) f.data ); break;
				case STRING: writeBytes( out, ( (String) f.data ).getBytes( sCharset ) ); break;
				case XML: writeBytes( out, ( (TibrvXml) f.data ).getBytes() ); break;
				case BOOL: out.writeBoolean( ( (Boolean) f.data ).booleanValue() ); break;
				case I8: out.writeByte( ( (Byte) f.data ).byteValue() ); break;
				case I16: out.writeShort( ( (Short) f.data ).shortValue() ); break;
				case I32: out.writeInt( ( (Integer) f.data ).intValue() ); break;
				case I64: out.writeLong( ( (Long) f.data ).longValue() ); break;
				case F32: out.writeFloat( ( (Float) f.data ).floatValue() ); break;
				case F64: out.writeDouble( ( (Double) f.data ).doubleValue() ); break;
				case DATETIME: out.writeLong( ( (Date) f.data ).getTime() ); break;
				default: throw new IOException( "Unsupported field type: " + f.type );
			}
		}
	}

	private void read( DataInputStream in ) throws IOException
	{
		int n = in.readInt();
		for ( int i = 0; i < n; i++ )
		{
			String name = in.readBoolean() ? new String( readBytes( in ), "UTF-8" ) : null;
			int id = in.readInt();
			short type = in.readShort();
			Object data;
			switch ( type )
			{
				case MSG:
				{
					TibrvMsg m = new TibrvMsg();
					m.read( new DataInputStream( new ByteArrayInputStream( readBytes( in ) ) ) );
					data = m;
					break;
				}
				case OPAQUE: data = readBytes( in ); break;
				case STRING: data = new String( readBytes( in ), sCharset ); break;
				case XML: data = new TibrvXml( readBytes( in ) ); break;
				case BOOL: data = Boolean.valueOf( in.readBoolean() ); break;
				case I8: data = Byte.valueOf( in.readByte() ); break;
				case I16: data = Short.valueOf( in.readShort() ); break;
				case I32: data = Integer.valueOf( in.readInt() ); break;
				case I64: data = Long.valueOf( in.readLong() ); break;
				case F32: data = Float.valueOf( in.readFloat() ); break;
				case F64: data = Double.valueOf( in.readDouble() ); break;
				case DATETIME: data = new Date( in.readLong() ); break;
				default: throw new IOException( "Unsupported field type: " + type );
			}
			mFields.add( new TibrvMsgField( name, data, type, id ) );
		}
	}

	private static void writeBytes( DataOutputStream out, byte[] b ) throws IOException
	{
		out.writeInt( b.length );
		out.write( b );
	}

	private static byte[] readBytes( DataInputStream in ) throws IOException
	{
		int len = in.readInt();
		if ( len < 0 ) throw new IOException( "Negative length" );
		byte[] b = new byte[len];
		in.readFully( b );
		return b;
	}
}
