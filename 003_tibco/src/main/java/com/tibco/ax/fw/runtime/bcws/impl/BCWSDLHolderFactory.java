package com.tibco.ax.fw.runtime.bcws.impl;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;

/**
 * Packaging instance which handles interface implementation of {@link IBCWSDLHolder bcws wsdl holder} interface
 * @see IBCWSDLHolder 
 */
public class BCWSDLHolderFactory {
	
	private static BCWSDLHolderFactory msSingleton = null;
	
	/**
	 * Set only after the instance exists. If construction fails it stays false, and the next
	 * getInstance tries again.
	 */
	private static boolean msbInit = false;
	
	private BCWSDLHolderFactory() throws WSDLException {
		
		
	}

	/**
	 * Initialize factory
	 * @throws WSDLException
	 */
	private static synchronized void init() throws WSDLException {
		if (msbInit){
			return;
		}
		
		if (null == msSingleton) {
			try {
				msSingleton = new BCWSDLHolderFactory();
			} catch (WSDLException e) {
				e.printStackTrace();
				throw e;
			}
		}
		msbInit = true;
	}
	
	/** Get the {@link BCWSDLHolderFactory singleton instance stub}. 
	 * @return {@link BCWSDLHolderFactory singleton instance stub}.
	 * @throws WSDLException Errors while creating factory
	 */
	public static BCWSDLHolderFactory getInstance() throws WSDLException {
		// init is synchronized, so concurrent first calls still create a single instance.
		init();
		return msSingleton;
	}
	
	/**
	 * Returns {@link BCWSDLHolderImpl}.
	 * @param wsdl the WSDL
	 * @param protocol protocol information
	 * @param adjustAction Whether to adjust action. 
	 * @return a new wsdl holder
	 */
	public IBCWSDLHolder createBCWSDLHolder(Definition wsdl, String protocol, boolean adjustAction)
	{
		// Each call builds a new holder; holders are not cached here.
		return new BCWSDLHolderImpl(wsdl, protocol, adjustAction);
	}}
