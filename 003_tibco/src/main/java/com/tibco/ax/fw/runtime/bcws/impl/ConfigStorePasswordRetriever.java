/*
 * Looks up external users in the UAC store reached through the runtime bootstrap configuration and
 * uses them in two ways for a web-service handler. getPassword records the user's authentication
 * details, partner identity and permission settings on the handler, then returns the stored
 * password. authenticate checks the user name and password set beforehand through setUsername and
 * setPassword, plus the partner name when setPartnerName supplied one. Both throw BCWsException
 * when the handler has no service or the user is unknown.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.cfg.uac.BCUACTargetType;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.cfg.uac.IUserPermAssignment;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis.utils.StringUtils;

/**
 * This class determines the user who will be used when authenticating WS-BC
 * Service
 * 
 */
public class ConfigStorePasswordRetriever implements IPasswordRetriever {
  /**
   * Required handler, checked non-null in the constructor; it supplies the service and receives
   * the user authentication data.
   */
  protected IBAbstractWSHandler mHandler;

  /**
   * When non-null, authenticate also requires the user's partner name to equal this value.
   */
  protected String mPartnerName;

  protected String mUsername;

  protected String mPassword;

  public ConfigStorePasswordRetriever(IBAbstractWSHandler handle) {
    if (handle == null)
      throw new IllegalArgumentException();

    mHandler = handle;
  }

  public void setPartnerName(String pname) {
    mPartnerName = pname;
  }

  public IBAbstractWSHandler getHandler() {
    return mHandler;
  }

  /**
   * Fetches the external user from the UAC store, records its authentication
   * information and permissions on the handler and returns its password.
   */
  public String getPassword(String userName) throws BCWsException {
    String errorCode;
    String errorMsg;
    IUACStore us = RuntimeBootstrap.sGetInstance().getConfigHandle()
        .getUACStore();
    IBMSHService service = mHandler.getService();
    // A missing service and an unknown user raise the same BCWS-193503 error, with the user name
    // as parameter.
    if (service == null) {
      errorCode = Utils.getErrorCode("BCWS-193503");
      String[] params = { userName };
      errorMsg = Utils.getErrorDescription("BCWS-193503", params);
      throw new BCWsException(errorCode, errorMsg, null, errorMsg);
    }
    service.getMessageContext().getProtocolName();

    IUser user = us.getExternalUser(userName);

    if (user == null) {
      errorCode = Utils.getErrorCode("BCWS-193503");
      String[] params = { userName };
      errorMsg = Utils.getErrorDescription("BCWS-193503", params);
      throw new BCWsException(errorCode, errorMsg, null, errorMsg);
    }
    
    IUserAuthentication userAuth = mHandler.fetchUserAuthInformation(userName,
        user.getPassword());
    mHandler.setUserAuthInformation(userAuth);
    // The cast requires fetchUserAuthInformation to return a UserAuthentication; the same object
    // was just passed to setUserAuthInformation, so the fields set below apply to that instance.
    UserAuthentication ua = (UserAuthentication) userAuth;
    ua.setUserOid(user.getOidAsString());
    ua.setParticipantName(user.getPartner().getName());
    ua.setParticipantOid(user.getPartnerOid());
    List<IUserPermAssignment> paPermList = user
        .getUserPermAssignmentsByType(BCUACTargetType.PARTICIPANT);
    List<IPermSettings> paSettings = new ArrayList<IPermSettings>();
    // One MappedPermSettings per participant assignment, in list order, including the audit-log
    // read flag; no assignments give an empty list.
    for (IUserPermAssignment upa : paPermList) {
      MappedPermSettings mps = new MappedPermSettings();
      mps.setCanCreate(upa.canCreate());
      mps.setCanDelete(upa.canDelete());
      mps.setCanRead(upa.canRead());
      mps.setCanReadLogReport(upa.canReadAuditLog());
      paSettings.add(mps);
    }
    ua.setPASetting(paSettings);

    List<IUserPermAssignment> bizAPermList = user
        .getUserPermAssignmentsByType(BCUACTargetType.BIZAGREEMENT);
    List<IPermSettings> baSettings = new ArrayList<IPermSettings>();
    // Business agreement settings copy the create, delete and read flags but not the audit-log
    // flag.
    for (IUserPermAssignment upa : bizAPermList) {
      MappedPermSettings mps = new MappedPermSettings();
      mps.setCanCreate(upa.canCreate());
      mps.setCanDelete(upa.canDelete());
      mps.setCanRead(upa.canRead());
      baSettings.add(mps);
    }
    ua.setBASetting(baSettings);
    // The password returned is the one held in the UAC store, for the caller to compare.
    return user.getPassword();
  }

  public void setPassword(String password) {
    mPassword = password;
  }

  public void setUsername(String userName) {
    mUsername = userName;
  }

  /**
   * Authenticates the configured user name and password against the UAC
   * store, optionally checking the bound partner.
   * 
   * @return true when authentication succeeds
   * @throws BCWsException 
   */
  public boolean authenticate() throws BCWsException {
    boolean result = false;
    String errorCode;
    String errorMsg;
    try {
      IUACStore us = RuntimeBootstrap.sGetInstance().getConfigHandle()
          .getUACStore();
      IBMSHService service = mHandler.getService();
      if (service == null) {
        errorCode = Utils.getErrorCode("BCWS-193503");
        String[] params = { mUsername };
        errorMsg = Utils.getErrorDescription("BCWS-193503", params);
        throw new BCWsException(errorCode, errorMsg, null, errorMsg);
      }
      service.getMessageContext().getProtocolName();

      IUser user = us.getExternalUser(mUsername);

      if (user == null) {
        errorCode = Utils.getErrorCode("BCWS-193503");
        String[] params = { mUsername };
        errorMsg = Utils.getErrorDescription("BCWS-193503", params);
        throw new BCWsException(errorCode, errorMsg, null, errorMsg, null);
      }

      // An empty password, as judged by StringUtils.isEmpty, becomes an IOException, which the
      // generic catch below wraps as a Server fault whose message is password is empty.
      if (StringUtils.isEmpty(mPassword))
        throw new IOException("password is empty");

      // Both passwords are compared as UTF-8 byte arrays with MessageDigest.isEqual rather than
      // String.equals.
      if (MessageDigest.isEqual(user.getPassword().getBytes("UTF-8"),
          mPassword.getBytes("UTF-8")) == false) {
        errorMsg="Failed to authenticate due to invalid password";
    	// This code is used as a literal, not looked up through Utils like the others.
    	errorCode = "BCWS-193505";
        throw new BCWsException(errorCode, errorMsg, null, errorMsg);
      }

      // The partner check runs only after the password has matched.
      if ((mPartnerName != null)
          && (user.getPartner().getName().equals(mPartnerName) == false)) {
    	errorCode = Utils.getErrorCode("BCWS-193503");
        errorMsg = "Failed to fetch the user bound to " + mPartnerName;
        throw new BCWsException(errorCode, errorMsg, null, errorMsg, null);
      }

      result = true;
    }
    
    catch (BCWsException e) {          
          throw e;    
    } 
    catch (Exception ee) {
    	  if(ee instanceof BCWsException)
    		  throw (BCWsException)ee;
          throw new BCWsException("Server", "Authentication failed", null, ee
              .getMessage(), ee);
     
    }

    // Every failure path throws, so the method either returns true or raises BCWsException.
    return result;
  }

}
