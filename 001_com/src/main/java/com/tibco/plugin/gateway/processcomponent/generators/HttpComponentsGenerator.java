/*
 * Generates two components for an HTTP-family transport: a shared HTTP resource and a process
 * definition that refers to it. The constructor fixes a common file-name prefix from the flavor,
 * host and port. generateProcessComps picks the SSL identity location and the transport-type label
 * from the transport subtype. It fills the shared-resource template first and then passes that
 * component's file name into the process template, so the two steps must stay in this order.
 */
package com.tibco.plugin.gateway.processcomponent.generators;

import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsCaTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class HttpComponentsGenerator extends SimpleContentGenerator {

  public static final String HTTP_ID_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/httpSC.template";
  public static final String HTTP_SSLCERT_EXT = ".id"; // put into the
                                                       // httpSCRoot

  public static final String HTTP_SR_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/httpSR.template";
  public static final String HTTP_SR_EXT = ".sharedhttp";

  public static final String HTTP_PD_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/httpPD.template";
  public static final String HTTP_PD_EXT = ".process";

  public static final String HTTP_PROJ_ROOT = "Gateway/DMZ/From-Partners/HTTP";
  public static final String HTTP_PROJ_RESOURCEDIR = "/Resources/";
  
  public static final String HTTPSCA_SSL_IDENTITY_LOC = "Gateway/DMZ/From-Partners/HTTP/Resources/httpscaCert.id"; // put into the
  // httpSCRoot

  public static final String HTTPS_SSL_IDENTITY_LOC = "Gateway/DMZ/From-Partners/HTTP/Resources/httpsCert.id"; // put into the
  // httpSCRoot
   
  
  /**
   * The {@link IHttpTransport} associated with this instance.
   */
  private IHttpTransport mHttpTransport;
  /**
   * For example, flavor "HTTPS", host "gw" and port "443" give "HTTPSgw443".
   */
  private String mCommonFilePrefix;// Contains the common prefix to use in all
  // generated file names).

  protected Iterator getHTTPSRMappings(String identityLocation) {
    List mappings = new ArrayList();
    // Both HTTPS kinds count as SSL. Plain HTTP maps USESSL to "false" and leaves SSLCERT and
    // REQCA without any mapping.
    boolean isSSL = (mHttpTransport instanceof IHttpsTransport)
        || (mHttpTransport instanceof IHttpsCaTransport);
    mappings.add(new String[] { "{{HTTP_SR_USESSL}}", "" + isSSL });
    mappings.add(new String[] { "{{HTTP_SR_PORT}}", mHttpTransport.getPort() });
    if (isSSL) {
      mappings.add(new String[] { "{{HTTP_SR_SSLCERT}}", identityLocation });
      // This line is reached for both SSL kinds, so an IHttpsCaTransport must also implement
      // IHttpsTransport for this cast to succeed.
      boolean isca = ((IHttpsTransport) mHttpTransport)
          .getRequiredClientAuthentication();
      mappings.add(new String[] { "{{HTTP_SR_REQCA}}", "" + isca });
    }

    return mappings.iterator();
  }

  protected Iterator getHTTPPDMappings(String sharedResLocation, String txType) {
    List mappings = new ArrayList();
	StringBuffer buf = new StringBuffer();
	// Wrapping in &quot; entities makes the value read as a double-quoted string once the
	// template's XML is parsed.
	buf.append("&quot;").append(txType).append("&quot;");
	
    mappings.add(new String[] { "{{HTTP_PD_NAME}}", mCommonFilePrefix });
    mappings.add(new String[] { "{{HTTP_PD_SHAREDRESOURCENAME}}", sharedResLocation });
    mappings.add(new String[] { "{{HTTP_PD_TRANSPORTTYPE}}", buf.toString()});
    return mappings.iterator();
  }

  public HttpComponentsGenerator(IHttpTransport httpTransport) {
    mHttpTransport = httpTransport;
    String trType = httpTransport.getFlavor().toString();
    mHttpTransport.getHost();
    mHttpTransport.getPort();
    mHttpTransport.getUrl();

    this.mCommonFilePrefix = trType + mHttpTransport.getHost() + mHttpTransport.getPort();
  }

  public Vector generateProcessComps() {
    Vector processComponents = new Vector();
    String resourcePath = HTTP_PROJ_ROOT + HTTP_PROJ_RESOURCEDIR;
    String txType = "HTTP";
    String identityLocation = null;
    // HTTPSCA is tested first, so a transport that implements both interfaces gets the label
    // HTTPSCA and the httpscaCert.id location.
    if (mHttpTransport instanceof IHttpsCaTransport) {
    	identityLocation = HTTPSCA_SSL_IDENTITY_LOC;
    	txType = "HTTPSCA";
    } else if (mHttpTransport instanceof IHttpsTransport) {
        	identityLocation = HTTPS_SSL_IDENTITY_LOC;
        	txType = "HTTPS";
    }

    String content = generate(HTTP_SR_TEMPLATE, getHTTPSRMappings(identityLocation));
    ProcessComponent httpsr = new ProcessComponent(mCommonFilePrefix + HTTP_SR_EXT, resourcePath, content);
    processComponents.add(httpsr);

    // Now do the HTTP Private Process
    String sharedRSLocation = httpsr.getFileName(); // The full path names...	
    // The shared resource's file name becomes the process's shared-resource value. The process is
    // placed directly in HTTP_PROJ_ROOT, while the resource goes in its Resources subfolder.
    content = generate(HTTP_PD_TEMPLATE, getHTTPPDMappings(sharedRSLocation, txType));
    ProcessComponent httppd = new ProcessComponent(mCommonFilePrefix + HTTP_PD_EXT, HTTP_PROJ_ROOT, content);
    processComponents.add(httppd);


    return processComponents;
  }

}
