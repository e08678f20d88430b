/*
 * Raises a hibernation alert when an entry expires from this session's context cache, and ignores
 * every other cache event. Ehcache calls notifyElementExpired. That method checks the cache name
 * against one built from the cache factory's session ID, turns the expired transaction entry into
 * a response through buildAlertResponse, and hands a one-element vector to the alerter. The nested
 * Runnable publishes a prebuilt response the same way, but swallows failures.
 */
package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.runtime.alerter.hiber.BCHiberAlerter;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.Vector;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

/**
 *BCCacheEventListener is used by cache for notification. 
 */
public class BCCacheEventListener implements CacheEventListener
  {
	/**
	 * Built once per listener from the session ID current at construction, so
	 * HibernateCacheFactory must already have its instance when Ehcache creates the listener.
	 */
	private final String context_name =  "tibcobc_hiber_cachebc_hibercontext_"+HibernateCacheFactory.getInstance().getSessionID();
	private final String entry_name  =  "tibcobc_hiber_cachebc_hiberentry_"+HibernateCacheFactory.getInstance().getSessionID();
    /**
     * Constructor
    */
    public BCCacheEventListener()
      {
      }


    /**
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementExpired(Ehcache,Element)
     */
    public void notifyElementExpired(Ehcache cache,Element element)
      {
	// Only expirations from the session's context cache produce an alert; events from any other
	// cache using this listener are dropped.
	if (cache.getName().equals(context_name))
		{
    	  HibernateTransEntry hte = (HibernateTransEntry)element.getObjectValue();
          // An element holding no value publishes nothing.
          if (hte == null) return;
          HiberResponse hresp = buildAlertResponse(hte);
          BCTrace trace = TracerFactory.getTracer();
          Vector<HiberResponse> alerts = new Vector<HiberResponse>();
          alerts.add(hresp);
	      BCHiberAlerter.publishAlertMsg(alerts, trace);
		}
      }

    
    /**
     * Overridable hook that maps an expired entry to the response sent as an alert.
     */
    protected HiberResponse buildAlertResponse(HibernateTransEntry hte)
	{
		String orid = hte.getOrigHibernateID();
		// Prefers the original hibernation ID and falls back to the current one when the original
		// is null or blank; for example, an original of "  " trims to "" and so getHibernateID()
		// is used.
		String hid = ((orid == null) || (orid.trim().equals("")))? hte.getHibernateID():orid;
	    HiberRequest req = new HiberRequest(hid,hte.getExpiryTime());
		// The entry's status becomes the response result code, and its protocol name is carried
		// over.
		HiberResponse hresp = new HiberResponse(req, hte.getStatus(), hte.getProtocolName());
	    return hresp;
	}


	/**
     * @see net.sf.ehcache.event.CacheEventListener#dispose()
     */
    public void dispose()
      {
      }


    /**
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementEvicted(Ehcache,Element)
     */
    public void notifyElementEvicted(Ehcache cache,Element element)
      {
      }


    /**
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementPut(Ehcache,Element)
     */
    public void notifyElementPut(Ehcache cache,Element element) throws CacheException
      {
      }


    /**
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementRemoved(Ehcache,Element)
     */
    public void notifyElementRemoved(Ehcache cache,Element element) throws CacheException
      {
      }


    /**
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementUpdated(Ehcache,Element)
     */
    public void notifyElementUpdated(Ehcache cache,Element element) throws CacheException
      {
      }


    /**
     * @see net.sf.ehcache.event.CacheEventListener#notifyRemoveAll(Ehcache)
     */
    public void notifyRemoveAll(Ehcache cache)
      {
      }
      
    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException
      {
        // Delegates to Object.clone; a successful copy keeps the same cache names.
        return super.clone();
      }
      
    /**
     * An internal class that implements Runnable and is used to Handle expired operation.
     */
    public class EventListenerThread implements Runnable 
      {

        /**
         * Set once by the constructor and published by run.
         */
        HiberResponse response;
        /**
         * Constructor
         * @param resp the response to publish as an alert
         */
        public EventListenerThread(HiberResponse resp) 
          {
            response = resp;
          }

        /**
         * Publishes the response as an alert, ignoring any failure
         */
        @Override
        public void run() 
          {
        	// Any exception from getting the tracer or publishing is discarded, so the thread ends
        	// quietly.
        	try
	          {
	        	BCTrace trace = TracerFactory.getTracer();
	            Vector<HiberResponse> alerts = new Vector<HiberResponse>();
	            alerts.add(response);
		        BCHiberAlerter.publishAlertMsg(alerts, trace);
	          }
        	catch (Exception e)
        		{
        		}
          }
      }

  }
