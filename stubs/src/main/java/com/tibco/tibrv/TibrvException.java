// Stand-in for the maker's bus library class TibrvException: the error every bus call reports.
package com.tibco.tibrv;

public class TibrvException extends Exception
{
	public TibrvException( String message )
	{
		super( message );
	}

	public TibrvException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
