/*
 * Holds the inter-component network, service and daemon values for runtime peers, and records
 * separately whether each was passed to the constructor. The flags reflect only whether an
 * argument was non-null, while the stored values are normalised. A value can therefore be marked
 * set yet replaced by a default or by null. Setters change values without touching the flags.
 */
package com.tibco.ax.fw.cfg.factory;

/**
 * Properties for runtime peers
 */
public class RuntimePeerInterceptorImpl implements IRuntimePeerInterceptor
{
	public  RuntimePeerInterceptorImpl( String service, String interCompNetwork, String interCompDaemon )		
	{
		if( service != null ) 
			mbInterServiceSet = true;
		// service falls back to 7500 when missing or not a number
		int p = 7500;
		// For example, "abc" sets the flag but stores "7500", null leaves the flag false and also
		// stores "7500", and "7600" stores "7600".
		if( service != null )
		{
			try
			{
				p = Integer.parseInt( service );
			}
			catch( NumberFormatException nfe )
			{
				p = 7500;
			}
		}
		mInterService = String.valueOf( p );
		if( interCompNetwork != null ) 
			mbInterNetworkSet = true;
		// An empty network string marks the network as set but stores null.
		if( interCompNetwork != null && interCompNetwork.length() <= 0 ) interCompNetwork = null;
		mInterNetwork = interCompNetwork;
		if( interCompDaemon != null ) 
			mbInterDaemonSet = true;
		mInterDaemon = interCompDaemon;
	}
	///////////////////////////////////////////////////////

	public void setInterCompDaemon( String interCompDaemon)
	{
		this.mInterDaemon = interCompDaemon;
	}
	public String getInterCompDaemon()
	{
		return mInterDaemon;
	}
	public void setInterCompNetwork( String interCompNetwork)
	{
		this.mInterNetwork = interCompNetwork;
	}
	public String getInterCompNetwork()
	{
		return mInterNetwork;
	}
	public void setInterCompService( String interCompService)
	{
		this.mInterService = interCompService;
	}
	public String getInterCompService()
	{
		return mInterService;
	}
	
	public boolean IsInterCompDaemonSet() { return mbInterDaemonSet; }
	public boolean IsInterCompNetworkSet() { return mbInterNetworkSet; }
	public boolean IsInterCompServiceSet() { return mbInterServiceSet; }

	///////////////////////////////////////////////////////
	
	protected String mInterDaemon = null;
	protected String mInterNetwork = null;
	protected String mInterService = null;
	
	protected boolean mbInterDaemonSet = false;
	protected boolean mbInterDaemonPortSet = false;
	protected boolean mbInterNetworkSet = false;
	protected boolean mbInterServiceSet = false;

}
