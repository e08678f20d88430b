package com.tibco.ax.fw.util;

import com.tibco.sdk.tools.MTrace;

/**
 * Factory for building tracer instances.
 * If an SDK tracer has been set via iniz, it is returned; otherwise the
 * implementation named by the system property BC.LogTrace.Impl is instantiated.
 */
public class TracerFactory
{

	/*
	 * Fundamentals
	 */
	private static final String PROP_LOGTRACE = "BC.LogTrace.Impl";
	/**
	 * Used when the BC.LogTrace.Impl system property is not set.
	 */
	private static final String DEF_LOGTRACE = "com.tibco.ax.fw.util.BCLog4JTrace";
	/**
	 * The default Tracer to be used. if no other conditions are set, this is the default.
	 */
	private static BCTrace sDft;

	/**
	 * Entry point to initialize the tracer with an SDK trace. A null trace is ignored.
	 */
	public static void iniz(MTrace sdkTrace)
	{
		if (sdkTrace != null) {
			// Once set, this tracer is shared by every getTracer() call.
			sDft = new BCSdkTrace(sdkTrace);
		}

	}


	/**
	 * Return the SDK tracer if one was set, otherwise a new tracer instance.
	 */
	public static BCTrace getTracer()
	{
		// Returns the shared SDK tracer if there is one. Otherwise a new instance is built on each
		// call.
		return initOne();
	}
	public static BCTrace getTracer(long processId, String processInstanceName )
	{
		// For example, id 42 and name "p" give the prefix "p.42".
		return getTracer( processInstanceName + "." + Long.toString( processId ) );
	}

	public static BCTrace getTracer(String prefix)
	{
		// Always builds a new instance, even when an SDK tracer is set.
		return initOne(prefix);
	}

	/**
	 * Return the default tracer, creating it if needed.
	 */
	public static BCTrace dft()
	{
		// The unlocked check is a fast path. init() checks again under the class lock.
		return sDft==null ? init() : sDft;
	}

	/*
	 * Return an implementation instance. Instantiates a new trace.
	 */
	synchronized private static BCTrace init()
	{
		return sDft==null ? ( sDft = initOne() ) : sDft;
	}

	/*
	 * Return a single trace. 
	 */
	private static BCTrace initOne()
	{
		// A default that is not an SDK tracer is never reused here.
		return sDft instanceof BCSdkTrace ?
				sDft : initOne(null);
	}

	private static BCTrace initOne(String prefix)
	{
		/*
		 * Read fundamental properties from fw env
		 */
		BCTrace trace = 
				(BCTrace) MiscUtil.createInstance( System.getProperty(PROP_LOGTRACE, DEF_LOGTRACE),
						new TracerFactory().getClass().getClassLoader() );		

		// A null prefix leaves the implementation's default prefix.
		if(prefix != null) trace.setPrefix( prefix );

		return trace;
	}
}
