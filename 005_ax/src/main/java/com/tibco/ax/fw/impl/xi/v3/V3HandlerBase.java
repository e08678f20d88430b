/*
 * Common base for the v3 SAX handlers, which form a chain through mBackToHandler. SAX start and
 * end events become startXmle and endXmle calls that carry the local name and an attribute Map.
 * Import state (repository, host, partner profile, enabled protocol, agreement, and the creds and
 * files maps) lives on the topmost handler. Every getter and setter walks up while the parent is
 * also a V3HandlerBase, so a value set by one nested handler is seen by all the others in the
 * chain.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.impl.om.OmBizAgreement;
import com.tibco.ax.fw.impl.om.OmEnabledProtocol;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class V3HandlerBase extends XmlHandlerBase implements V3Constants {
    //
    // constructor
    //
	public V3HandlerBase(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}
  
	public void startElement(String uri, String ln, String qn, Attributes atts)
			throws SAXException {
		// flush value
		getElementValueAndZero();
		// Any buffered character data is taken and dropped first, so text gathered before this
		// element is not carried into it.
		startXmle(ln, XmlParserUtil.attributesToMap(atts));
	}

	public void endElement(String uri, String ln, String qn) throws SAXException {
		endXmle(ln);
	}
  
	public IRepository getRepo(){
		if(mBackToHandler instanceof V3HandlerBase)
			return ((V3HandlerBase)mBackToHandler).getRepo();
		else
			return mRepo;
	}
	
	public IPProfileStore getPProfileStore(){
		return getRepo().getPProfileStore();
	}
  
	/**
	 * Resolves through the profile store's repository to the system store's server info and casts
	 * it to OmStoreItem; getRepo must not return null.
	 */
	public OmStoreItem getAnchor(){
		IPProfileStore ps = getPProfileStore();
		return (OmStoreItem)ps.getRepository().getSystemStore().getServerInfo();
	}
  
	public OmParticipant getHost(){
		if(mBackToHandler instanceof V3HandlerBase)
			return ((V3HandlerBase)mBackToHandler).getHost();
		else
			return mHost;
	}
  
	public OmParticipant getProfile(){
		if(mBackToHandler instanceof V3HandlerBase)
			return ((V3HandlerBase)mBackToHandler).getProfile();
		else
			return mPP;
	}
  
	/**
	 * Returns the _id attribute, or null when the element has none.
	 */
	public String getName(Map atts){
		return (String)atts.get(_ID);
	}
  
	public String get(Map atts, String attr){
		return (String)atts.get(attr);
	}
  
	/**
	 * A set on any handler lands on the topmost one. Protocol and agreement must be set there
	 * before the inbound transport or doc exchange groups run, because those groups dereference
	 * both.
	 */
	public void setHost(OmParticipant h){
		if(mBackToHandler instanceof V3HandlerBase)
		    ((V3HandlerBase)mBackToHandler).setHost(h);
		else
		    mHost = h;
	}
  
	public void setProfile(OmParticipant p){
		if(mBackToHandler instanceof V3HandlerBase)
		    ((V3HandlerBase)mBackToHandler).setProfile(p);
		else
		    mPP = p;
	}
  
	public OmEnabledProtocol getProtocol(){
		if(mBackToHandler instanceof V3HandlerBase)
		    return ((V3HandlerBase)mBackToHandler).getProtocol();
		else
			return mEP;
	}
  
	public void setProtocol(OmEnabledProtocol ep){
		if(mBackToHandler instanceof V3HandlerBase)
		    ((V3HandlerBase)mBackToHandler).setProtocol(ep);
		else
			mEP = ep;
	}
  
	public OmBizAgreement getAgreement(){
		if(mBackToHandler instanceof V3HandlerBase)
		    return ((V3HandlerBase)mBackToHandler).getAgreement();
		else
			return mBA;
	}
  
	public void setAgreement(OmBizAgreement ba){
		if(mBackToHandler instanceof V3HandlerBase)
		    ((V3HandlerBase)mBackToHandler).setAgreement(ba);
		else
			mBA = ba;
	}
  
	public Map getCreds(){
		if(mBackToHandler instanceof V3HandlerBase)
			return ((V3HandlerBase)mBackToHandler).getCreds();
		else
			return mCreds;
	}
  
	public Map getFiles(){
		if(mBackToHandler instanceof V3HandlerBase)
			return ((V3HandlerBase)mBackToHandler).getFiles();
		else
			return mFiles;
	}
  
	//
	// abstract methods
	//
	protected abstract void startXmle(String ln, Map atts);
	/**
	 * Group subclasses call resetDocumentHandler from endXmle when their own group tag closes.
	 */
	protected abstract void endXmle(String ln);
  
	/**
	 * These fields are only read on the topmost handler; on nested handlers the accessors bypass
	 * them.
	 */
	protected IRepository mRepo;
	protected OmParticipant mHost;
	protected OmParticipant mPP;
	protected OmEnabledProtocol mEP;
	protected OmBizAgreement mBA;
  
	//creds
	protected Map mCreds = new HashMap();
	//files
	protected Map mFiles = new HashMap();
}
