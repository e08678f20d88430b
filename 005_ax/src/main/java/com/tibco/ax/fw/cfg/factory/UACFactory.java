/*
 * Creates user auth contexts through one lazily built shared factory. dft returns the instance
 * once it exists and otherwise goes through the synchronized init, which re-checks the field so
 * that only one factory is stored. The shorter createContext overloads fill in defaults and end in
 * the four-argument form.
 */
package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.uac.BCUserCategory;
import com.tibco.ax.fw.util.MiscUtil;

/**
 * User auth context factory.
 */
public class UACFactory
{
  public static UACFactory dft() {
    return sDft != null ? sDft : init();
  }

  public IUserAuthContext createContext( String userId ) {
    return createContext( userId, false );
  }

  /**
   * Defaults to the SYSTEM_DEFINED category with no partner.
   */
  public IUserAuthContext createContext(String userId, boolean isSuper) {
    return createContext( userId, isSuper, BCUserCategory.SYSTEM_DEFINED, null);
  }
  public IUserAuthContext createContext(String userId, boolean isSuper, BCUserCategory categTag, String partnerCi) {

    // implementation class may be overridden by the bc.repo.impl.uac system property
	String uacImpl = System.getProperty("bc.repo.impl.uac","com.tibco.ax.fw.impl.om.OmUserAuthContext" );
    // If instantiation yields null, no fields are set and null is returned to the caller.
    IUserAuthContext ctx = (IUserAuthContext) MiscUtil.createInstance(uacImpl, null);
    if ( ctx != null ) {
    	ctx.setUsername( userId, null );

    	ctx.setSuperSuper( isSuper );
    	ctx.setCategory( categTag );
    	ctx.setPartnerOid(partnerCi);
    }
    return ctx;
  }

  public void destroyContext( IUserAuthContext ctx ) {
  }

  private static UACFactory sDft;
  private UACFactory()
  {
  }
  private static synchronized UACFactory init()  {
    if ( UACFactory.sDft == null )
      UACFactory.sDft = new UACFactory();
    return UACFactory.sDft;
  }


}
