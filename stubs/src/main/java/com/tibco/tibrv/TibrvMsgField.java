// Stand-in for the maker's bus library class TibrvMsgField: one named, typed field of a message.
package com.tibco.tibrv;

public class TibrvMsgField
{
	public String name;
	public Object data;
	public short type;
	public int id;

	TibrvMsgField( String name, Object data, short type, int id )
	{
		this.name = name;
		this.data = data;
		this.type = type;
		this.id = id;
	}

	/** The value as text; callers compare it directly, e.g. an advisory name. */
	public String toString()
	{
		return TibrvMsg.valueString( data );
	}
}
