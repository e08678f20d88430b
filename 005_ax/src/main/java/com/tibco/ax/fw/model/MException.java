/*
 * An unchecked model exception. The two-argument constructor also keeps the cause as the nested
 * exception, but only when the cause is an Exception; an Error leaves it null.
 */
package com.tibco.ax.fw.model;

public class MException extends RuntimeException
{

	public MException()
	{
		super();
	}

	public MException(String message)
	{
		super(message);
	}

	public MException(Throwable cause)
	{
		this("", cause);
	}
	
	public MException(String message, Throwable cause)
	{
		super(message, cause);
		
		if (cause instanceof Exception)
		{
			m_e = (Exception)cause;
		}
	}
	
	public Exception getNestedException()
	{
		return m_e;
	}
	
	private Exception m_e;
}
