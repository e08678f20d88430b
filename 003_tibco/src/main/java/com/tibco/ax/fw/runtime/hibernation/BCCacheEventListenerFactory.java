/*
 * Lets Ehcache configuration create the hibernation expiry listener, ignoring the supplied
 * properties.
 */
package com.tibco.ax.fw.runtime.hibernation;

import java.util.Properties;

import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.CacheEventListenerFactory;

/**
 * Factory for creating BCCacheEventListeners
 */
public class BCCacheEventListenerFactory extends CacheEventListenerFactory 
  {

    /**
     * Create a BCCacheEventListener
     * @see net.sf.ehcache.event.CacheEventListenerFactory#createCacheEventListener(java.util.Properties)
     */
	public CacheEventListener createCacheEventListener(Properties properties) 
      {
        // A new listener per call, each reading the session ID current when it is built.
        return new BCCacheEventListener();
      }


  }
