/*
 * Two transport constants, queue and topic, built only here because the constructor is private.
 * iniz passes each constant a shared type name and its own key; the static helpers turn constants
 * into strings and back.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public class PPTransportTypeConstant extends BCEnumeration
{
	public static PPTransportTypeConstant TRANSPORT_QUEUE=new PPTransportTypeConstant();
	public static PPTransportTypeConstant TRANSPORT_TOPIC=new PPTransportTypeConstant();
	
	private static final String STYPE = "PPTransportTypeTypes";
	
	/**
	 * Returns the same value as getDefaultQueueAsString, because queue is the default.
	 */
	public static String getDefaultAsString()
	{
		return PPTransportTypeConstant.TRANSPORT_QUEUE.toString();
	}

	public static String getDefaultQueueAsString()
	{
		return PPTransportTypeConstant.TRANSPORT_QUEUE.toString();
	}
	public static String getDefaultTopicAsString()
	{
		return PPTransportTypeConstant.TRANSPORT_TOPIC.toString();
	}
	
	public static String[] getListOfModes()
	{
		return new String[]
		{
				TRANSPORT_QUEUE.toString(), TRANSPORT_TOPIC.toString()
		};
	}

	
	/**
	 * Checks queue first, then topic; any other string, including null, falls through to a null
	 * result.
	 */
	public static PPTransportTypeConstant fromString(String s)
	{
		if (cmp(TRANSPORT_QUEUE, s))
			return TRANSPORT_QUEUE;

		if (cmp(TRANSPORT_TOPIC, s))
			return TRANSPORT_TOPIC;
		return null;
	}

	/**
	 * Pairs TRANSPORT_QUEUE with CID_PPQUEUE and TRANSPORT_TOPIC with CID_PPTOPIC under the shared
	 * STYPE group.
	 */
	public static void iniz(IConfigSchema xsd)
	{
		TRANSPORT_QUEUE.set(xsd, STYPE, "CID_PPQUEUE");
		TRANSPORT_TOPIC.set(xsd, STYPE, "CID_PPTOPIC");
	}

	private PPTransportTypeConstant()
	{
	}

}
