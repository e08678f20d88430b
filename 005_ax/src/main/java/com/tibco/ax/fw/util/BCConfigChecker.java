package com.tibco.ax.fw.util;

import com.tibco.ax.fw.cfg.common.BCAS2Constant;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.BCSmtpConstant;
import com.tibco.ax.fw.cfg.common.IAS1Transport;
import com.tibco.ax.fw.cfg.common.IAS2HttpTransport;
import com.tibco.ax.fw.cfg.common.IAS2HttpsTransport;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPublicKeyCredential;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IProtocolSettingsMeta;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This is a default implementation of IConfigChecker.
 * 
 * @see IConfigChecker
 * @see BCConfigCheckerFactory
 *
 */
public class BCConfigChecker implements IConfigChecker{

	/**
	 * Shared tracer; it only records the message of exceptions caught during the enabled-protocol
	 * and action checks.
	 */
	private static BCTrace LOG=TracerFactory.getTracer();
	/**
	 * Validation of File Transport configuration 
	 * @param trans - The transport object to verify
	 * @param errorMsg - List of error message.  
	 */
	@Override
	public void checkInboundFileTransport(IFileTransport trans, List<String> errorMsg)
		{
		
			// A missing transport adds no error here.
			if(trans==null) return;
									
			// Disabled transports are not checked, so incomplete settings are accepted while the
			// transport is off.
			if(trans.isEnabled()){									    
				if(StringUtils.isEmpty( trans.getDirToMonitor() ) )
					errorMsg.add("Directory to Monitor cannot be empty");						

				// Zero and negative intervals are both rejected.
				if(trans.getPollingInterval()<=0)
					errorMsg.add("Polling interval must have a value greater than 0");										
			}			 						
		}

	
	/**
	 * Validation of FTP Transport configuration 
	 * @param trans - The transport object to verify
	 * @param errorMsg - List of error message. 
	 */
	@Override
	public void checkInboundFtpTransport(IFtpTransport trans, List<String> errorMsg)
	{
		
		if(trans==null) return;				
			
		
	}
	
	
	/**
	 * Validation of Email Transport configuration 
	 * @param trans - The transport object to verify
	 * @param errorMsg - List of error message. 
	 * @param pos - position of the transport, used in the error messages
	 */
	@Override
	public void checkInboundEmailTransport(ISmtpTransport trans, List<String> errorMsg
			,int pos )
	{
		// A missing transport adds no error here.
		if(trans==null) return;
		
		if(trans.isEnabled())
		{
			// Every message carries the position, e.g. pos 2 gives "Transport #2: POP3 Server not
			// specified", so errors from several email transports can be told apart.
			String pfx="Transport #"+pos+": ";
			if(StringUtils.isEmpty(trans.getPop3()) )
				errorMsg.add(pfx+"POP3 Server not specified");
									
				if(trans.getPollingInterval()<=0)
					errorMsg.add(pfx+"Polling interval must have a value greater than 0");					
			
			// The dispatch settings are checked independently, so one transport can add up to five
			// messages.
			if(trans.getDispatchAttempts()<=0)
				errorMsg.add(pfx+"Dispatch attempts must have a value greater than 0");
			if(trans.getDispatchInterval()<=0)
				errorMsg.add(pfx+"Dispatch interval must have a value greater than 0");
			 if(trans.getDispatchTimeout()<=0)
				 errorMsg.add(pfx+"Dispatch timeout must have a value greater than 0");
		}		
	}
	
	

	/**
	 * Validation of HTTP Transport configuration 
	 * @param trans - The transport object to verify
	 * @param errorMsg - List of error messages.
	 */
	@Override
	public void checkInboundHttpTransport(IHttpTransport trans, List<String> errorMsg)
	{
		
		if(trans.isEnabled()){
			// check for valid port
			String port=trans.getPort();
			// The port is held as text. Empty or non-numeric text fails to parse and gives
			// "Invalid Port value". "0" or "-5" parse but give the greater-than-0 message.
			try{
				Integer temp=new Integer(port);
				
				if(temp.intValue()<=0)
					errorMsg.add("Invalid Port value. Value must be greater than 0 ");
			}catch(Exception ex)	{
				errorMsg.add("Invalid Port value");				
			}			
		}		
		
		// The HTTPS check runs after the port check, so one HTTPS transport can report both a port
		// error and a missing server key.
		if(trans instanceof IHttpsTransport)
		{
			checkInboundHttpsTransport((IHttpsTransport)trans,errorMsg);			
		}
	}
	/**
	 * Validation of HTTPS Transport configuration 
	 * @param trans - The transport object to verify
	 * @param errorMsg - List of error message.
	 */
	@Override
	public void checkInboundHttpsTransport(IHttpsTransport trans, List<String> errorMsg)
	{

		if(trans==null) return;
	
		
		// The server key is required only for enabled transports.
		if(trans.isEnabled())
		{
			// check for server key
			IPrivateKeyCredential cred=trans.getHostIdentity();
			if(cred==null)
				errorMsg.add("Server Key not specified");			
		}		 
	}

	
	/**
	 * Binding view specific validation of transports
	 * @param pbv
	 * @param errorMsg
	 */
	@Override
	public void checkBindingViewTransport(IProtocolBindingView pbv, List<String> errorMsg)
	{
		if(pbv==null) return;
		
		// A binding view must name a primary transport. A null view is skipped.
		if(pbv.getPrimaryTransport()==null)
		{
			errorMsg.add("Primary Transport cannot be none");
		}
	}		

	
	/**
	 * Domain Identity validation 
	 * @param type - domain type
	 * @param domType - domain type
	 * @param identity - domain identity
	 * @param grm - protocol grammar
	 * @param errorMsg - Error list
	 */
	@Override
	public void checkDomainIdentity(String type,IDomainType domType, String identity
			,IProtocolGrammar grm,List<String> errorMsg)
	{
		
		
		grm.getProtocolSettingsMeta().getDomainLabel();
		grm.getProtocolSettingsMeta().getIdentityLabel();
		String errorStr="Identity cannot be empty";
		// The AS2 domain type gets its own message. Every other type uses the generic one.
		if("as2domid".equals(type))
		{
			errorStr="Invalid AS2 Identifiter";
		}		
		
		// A null type is reported even when an identity is given.
		if(type==null || StringUtils.isEmpty(identity ))
			errorMsg.add(errorStr);				
	}
	
	/**
	 * Credential validation 
	 * @param cred - credential
	 * @param errorMsg - Error List. 
	 */
	@Override
	public void checkCredential(ICredential cred,List<String> errorMsg)	
	{
		// Unlike the transport checks, a null credential is reported rather than skipped.
		if(cred==null)
		{
			errorMsg.add("Empty Credential");
			return;
		}
		
		String alias=cred.getName();
		
		checkOneField( "Alias", alias,errorMsg);											
	}

	/**
	 * This method checks one required field.
	 * 
	 * @param aliasPrefix - Short presentation of field name
	 * @param alias - Value of the field
	 * @param errorMsg - Pass error messages in this list. 
	 */
	@Override
	public void checkOneField(String aliasPrefix,String alias,List<String> errorMsg)
	{
		// Empty means null or "". Whitespace-only text passes. The placeholder "unnamed" is
		// rejected in any letter case, e.g. "Alias cannot be UNNAMED".
		if(StringUtils.isEmpty(alias))
			errorMsg.add(aliasPrefix +" cannot be empty");	
		else if("unnamed".equalsIgnoreCase(alias))
		{
			errorMsg.add(aliasPrefix + " cannot be "+ alias);
		}
	}
	
	/**
	 * Validation of Outbound transport configuration 
	 * @param trans - the transport object to verify
	 * @param errorMsg - error list. 
	 */
	@Override
	public void checkOutboundTransport(IChannelInfo trans, List<String> errorMsg)
	{
		// Alias and URL checks run for every outbound transport. Errors from all applicable type
		// checks then collect in the same list.
		checkTransportBasic(trans,errorMsg);
		
		if(trans instanceof IAS2HttpsTransport || trans instanceof IAS2HttpTransport )
		{
			checkAS2Transport((IAS2HttpTransport)trans,errorMsg);
		}
		if(trans instanceof IAS1Transport )
		{
			checkAS1Transport((IAS1Transport)trans,errorMsg);
		}
		
		if(trans instanceof IHttpsTransport )
		{
			ICertificateCredential cred=((IHttpsTransport)trans).getRemoteServerIdentity();
			IPrivateKeyCredential key=((IHttpsTransport)trans).getAuthenticationIdentity();
			
			// Either a remote server certificate or an authentication key satisfies this check.
			// Only when both are missing is an error added.
			if(cred==null 
				&&	key==null)
			{
				errorMsg.add("HTTPS Server certificate not specified");
			}			
		}
		if(trans instanceof ISshFtpTransport )
		{
			ISshPublicKeyCredential cred=((ISshFtpTransport)trans).getRemoteServerIdentity();
			if(cred==null)
				errorMsg.add("SSH Server Public Key not specified");
		}		
		
		//FTP & FTPS
		if(trans instanceof IFtpTransport)
		{
			// Inside this block an FTPS transport also needs a remote server certificate. Plain
			// FTP needs only a user name.
			if(trans instanceof IFtpsTransport)
			{
				IFtpsTransport t=((IFtpsTransport)trans);
				
				if(StringUtils.isEmpty(t.getUsername()))
					errorMsg.add("Invalid User Name"); 
				
				if(t.getRemoteServerIdentity()==null)
						errorMsg.add("Remote Server Certificate not specified");
				
			}else if(trans instanceof IFtpTransport)
			{
				IFtpTransport t=((IFtpTransport)trans);
				
				if(StringUtils.isEmpty(t.getUsername()))
					errorMsg.add("Invalid User Name"); 												
			}			
		}		
	}
	
	@Override
	public void checkProxyInfo(IProxyInfo inf, List<String> errorMsg)
	{
		// Flavors are compared by their string form. An unrecognized flavor adds no error.
		if(BCProxyType.HTTP.toString().equals(inf.getProxyFlavor().toString()))
		{
			checkHTTPProxy(inf,errorMsg);
		}

		if(BCProxyType.FTP.toString().equals(inf.getProxyFlavor().toString()))
		{
			checkFTPProxy(inf,errorMsg);
		}

		if(BCProxyType.SOCKS4.toString().equals(inf.getProxyFlavor().toString()))
		{
			checkSocks4Proxy(inf,errorMsg);
		}

		if(BCProxyType.SOCKS5.toString().equals(inf.getProxyFlavor().toString()))
		{
			checkSocks5Proxy(inf,errorMsg);
		}

		if(BCProxyType.SMTP.toString().equals(inf.getProxyFlavor().toString()))
		{
			checkSmtpProxy(inf,errorMsg);
		}
	}
	
	@Override
	public  void checkHTTPProxy(IProxyInfo inf, List<String> errorMsg)
	{
		if(StringUtils.isEmpty(inf.getHost()))
			errorMsg.add("Missing Proxy Host");										
		if(StringUtils.isEmpty(inf.getPort()))
			errorMsg.add("Missing Proxy Port");										
	}
	@Override
	public  void checkSocks5Proxy(IProxyInfo inf, List<String> errorMsg)
	{
		if(StringUtils.isEmpty(inf.getHost()))
			errorMsg.add("Missing Proxy host");										
		if(StringUtils.isEmpty(inf.getPort()))
			errorMsg.add("Missing Proxy port");										
	}
	@Override
	public  void checkSocks4Proxy(IProxyInfo inf, List<String> errorMsg)
	{
		if(StringUtils.isEmpty(inf.getHost()))
			errorMsg.add("Missing Proxy Host");										
		if(StringUtils.isEmpty(inf.getPort()))
			errorMsg.add("Missing Proxy Port");										
	}

	@Override
	public  void checkSmtpProxy(IProxyInfo inf, List<String> errorMsg)
	{
		// An SMTP proxy needs only a host; no port is checked.
		if(StringUtils.isEmpty(inf.getHost()))
			errorMsg.add("Missing SMTP server name");										
	}
	@Override
	public  void checkFTPProxy(IProxyInfo inf, List<String> errorMsg)
	{
		if(StringUtils.isEmpty(inf.getHost()))
			errorMsg.add("Missing Proxy Host");										
		if(StringUtils.isEmpty(inf.getPort()))
			errorMsg.add("Missing Proxy Port");										
	}
	
	
	/**
	 * AS2 outbound transport validation
	 * @param trans
	 * @param errorMsg
	 */
	@Override
	public void checkAS2Transport(IAS2HttpTransport trans, List<String> errorMsg)
	{
		// These checks apply only when Non-Repudiation of Receipt is on. Signing must be on, and a
		// missing, unsigned or NONE receipt is rejected.
		if(trans.getNRR())
      	{
			// Sign setting should be turned ON
			 if(!trans.getSign())
				 errorMsg.add("Sign setting should be turned on when Non-Repudiation of Receipt is turned on");
				
			BCAS2Constant receipt=trans.getRequestReceipt(); 
			// A null receipt becomes "" so the isEmpty test reports it instead of dereferencing
			// null.
			String httpRequestReceipt="";						
			if(receipt!=null)
				httpRequestReceipt=receipt.toString();
			
			if(StringUtils.isEmpty(httpRequestReceipt) ||
				BCAS2Constant.ASYNC_UNSIGNED.toString().equals(httpRequestReceipt) ||
					BCAS2Constant.SYNC_UNSIGNED.toString().equals(httpRequestReceipt) ||
						BCAS2Constant.NONE.toString().equals(httpRequestReceipt))									
				{ 					
					 errorMsg.add("Request Receipt must be Signed");					
				}				              		
      	}		
	}		
	
	/**
	 * Validation of the AS1 transport
	 * @param trans - the transport object
	 * @param errorMsg -the error list.  
	 */
	@Override
	public void checkAS1Transport(IAS1Transport trans, List<String> errorMsg)
	{
		// With Non-Repudiation of Receipt required, signing must be on, and the receipt text must
		// not be empty or one of the listed unsigned values.
		if(trans.getNRRequired())
      	{
			// Sign setting should be turned ON
			 if(!trans.getSign())
				 errorMsg.add("Sign setting should be turned on when Non-Repudiation of Receipt is turned on");
			
			BCSmtpConstant receipt=trans.getRequestReceipt(); 
			String httpRequestReceipt="";						
			if(receipt!=null)
				httpRequestReceipt=receipt.toString();
			
			if(StringUtils.isEmpty(httpRequestReceipt) ||
					BCAS2Constant.ASYNC_UNSIGNED.toString().equals(httpRequestReceipt) ||
						BCAS2Constant.SYNC_UNSIGNED.toString().equals(httpRequestReceipt) ||
							BCAS2Constant.NONE.toString().equals(httpRequestReceipt))									
			{ 					
				 errorMsg.add("Request Receipt must be Signed");					
			}									              		
      	}		
	}		
	
	
	/**
	 * JMS transport validation
	 * @param trans
	 * @param errorMsg
	 */
	@Override
	public void checkJMSTransport(IJmsTransport trans, List<String> errorMsg)
	{
		// All four JMS settings are required, and each missing one adds its own message.
		String queueConnFactory=trans.getQueueConnFactory();
		if(StringUtils.isEmpty(queueConnFactory))
			errorMsg.add("Queue Connection Factory not specified");

		String topicConnFactory=trans.getTopicConnFactory();
		if(StringUtils.isEmpty(topicConnFactory))
			errorMsg.add("Topic Connection Factory not specified");
			
		String jndiContextFactory=trans.getJndiContextFactory();
		if(StringUtils.isEmpty(jndiContextFactory))
			errorMsg.add("JNDI Context Factory not specified");		

		String jndiContextUrl=trans.getJndiContextUrl();
		if(StringUtils.isEmpty(jndiContextUrl))
			errorMsg.add("JNDI Context URL not specified");					
	}	
	
	/**
	 * Validation of transport. 
	 * 
	 * @param trans
	 * @param errorMsg
	 */
	@Override
	public void checkTransportBasic( IChannelInfo trans, List<String> errorMsg)
	{
		// Check transport alias		
		checkOneField("Transport Alias",trans.getName(),errorMsg);
		
		
		// Check the URL without its protocol prefix
		String prefix=trans.getProtocolPrefix();
  		String url=trans.getUrl();
  		if(url!=null && prefix!=null && url.length()>=prefix.length())
  			url=url.substring(prefix.length());
		checkOneField("URL of transport["+trans.getName()+"]",url,errorMsg );				 
	}	
	
	/**
	 * Validation of the Business Partner Agreement 
	 * @param agreement - the IBizAgreement object
	 * @param errorMsg - the error list.
	 */
	@Override
	public void checkBizAgreement( IBizAgreement agreement, List<String> errorMsg)
	{
		// Dates are checked only for agreements marked valid. Both dates null means no validity
		// window and passes.
		if(agreement.isValid())
		{
			Date startDate=agreement.getValidStart();
			Date endDate=agreement.getValidEnd();			
			
			if(startDate==null
					&& endDate==null )
			{
				return;				
			}
				
			if(startDate==null 
					&& endDate!=null)
			{
				errorMsg.add("Start Date cannot be empty if End Date is valid");					
			}
				
			if(startDate!=null 
					&& endDate==null)
			{
				errorMsg.add("End Date cannot be empty if Start Date is valid");  				
			}
			
			// Equal start and end dates pass; only a start strictly after the end is rejected.
			if(startDate!=null 
					&& endDate!=null
					&& startDate.getTime()>endDate.getTime())
			{
				errorMsg.add("Start Date cannot be after End Date");					
			}				
		}						
	}
	
	/**
	 * Verification of the CredAlerter Settings; currently performs no checks.
	 */
	@Override
	public void checkCredAlerterSettings()
	{					
	}

	/**
	 * Validation of the enabledProtocol object 
	 * @param ep - the IEnabledProtocol object which contains the configuration of a participant profile.  
	 * @param errorMsg - the error list
	 */
	@Override
	public void checkEnabledProtocol(IEnabledProtocol ep, List<String> errorMsg)
	{
		// Inactive profiles are not validated at all, including their transports.
		if(!ep.getProfile().isActive()) return;
						
		IProtocolGrammar grm=ep.getGrammar();
		IProtocolSettingsMeta meta=grm.getProtocolSettingsMeta();
		    				
		// The message uses the grammar's labels, e.g. "Default <domain label>-<identity label> not
		// set".
		if (meta.isDefaultDomainIdentityRequired()){
			IDomainId domid=ep.getDefaultDomainId();    					
			if(domid==null)
				errorMsg.add("Default "+meta.getDomainLabel()+"-"+meta.getIdentityLabel()+" not set");	 																    						 					
		}
		
		// Property failures are caught here so the transport checks below still run. The exception
		// message becomes an error entry.
		try{
			
			Map mp=null;
			BCParticipantCategory cat=ep.getProfile().getFlavor();
			// Host profiles use the host binding metadata. Every other category uses the partner
			// binding metadata.
			if(BCParticipantCategory.HOST.toString().equals(cat.toString()))
					mp=grm.getHostBindingsMeta().getProperties();
			else
					mp=grm.getPartnerBindingsMeta().getProperties();
		
			Iterator itr=mp.keySet().iterator();
			
			while(itr.hasNext())
			{
				String name=(String) itr.next();
				
				// get definition
				IPropertyDefinition def=(IPropertyDefinition)mp.get(name);
				
				// Hidden and binding-time-only properties are not validated here.
				if(def.isHidden() || def.isVisibleAtBindingTimeOnly())
					continue;
				
				// check whether it was not set
				IPropertyValue value=ep.getPropertyByName(name);		
				// A null prefix makes checkValue use the property display name.
				checkValue( def, value, errorMsg, null);					
			}									
		}catch(Exception ex)
		{
			LOG.debug(ex.getMessage());
			errorMsg.add("Enabled Protocol check failed:"+ex.getMessage());    				
		}
		
		
		// Transport information
		Map mp=ep.getTransports();
		Iterator itr=mp.values().iterator();
		
		while(itr.hasNext())
		{
			IChannelInfo inf=(IChannelInfo) itr.next();
			
			// Each transport gathers its errors separately so they can be grouped under its name.
			// For example, two errors give "Check failed for transport - X" followed by "{ e1; e2;
			// }".
			List<String> transportCheck=new ArrayList<String>();
			checkOutboundTransport(inf,transportCheck);			
									
			if(transportCheck.size()>0)
			{
				errorMsg.add("Check failed for transport - "+inf.getName());
				StringBuffer buf=new StringBuffer("{ ");
				Iterator trerritr=transportCheck.iterator();
				while(trerritr.hasNext())
				{
					String error=(String)trerritr.next();
					buf.append(error).append("; ");
				}
				buf.append(" }");
				errorMsg.add(buf.toString());							
			}					
		}
		
	}									
		
	/**
	 * Validation of the operation. 
	 * @param operation - the IOperationInfo object to verify.
	 * @param errorMsg -the error list.  
	 */
	@Override
	public void checkActions(IOperationInfo operation, List<String> errorMsg)
	{
		
		// An exception ends the whole loop. Remaining actions go unchecked, and one error entry
		// carries the message.
		try{
			// get all actions of operation			
			Map actionsMap=operation.getActions();
			Iterator itrActions=actionsMap.values().iterator();
			
			while(itrActions.hasNext())
			{
				IActionInfo inf=(IActionInfo) itrActions.next();							
			
				String oname = inf.getName();
				
				// Only the "unnamed" placeholder is flagged here, in any letter case; an empty
				// name is not.
				if("unnamed".equalsIgnoreCase(oname))
				{
					errorMsg.add(operation.getTransactionType().getDisplayName()+" Action Name : "+ oname +" should be changed to valid value");					
				}
				
				// get all meta for this action type
				Map mpActionMeta=inf.getActionType().getProperties();									
			
				Iterator itr=mpActionMeta.keySet().iterator();
				
				while(itr.hasNext())
				{
					String name=(String) itr.next();
					
					// get definition
					IPropertyDefinition def=(IPropertyDefinition)mpActionMeta.get(name);
					
					if(def.isHidden() || def.isVisibleAtBindingTimeOnly())
						continue;
					
					// check whether it was not set
					IPropertyValue val=inf.getValueByName(name);		
					String nodeTypeName = inf.getActionType().getDisplayName();
					// The prefix names the action type and property, e.g. "Action [T]: Name ".
					// checkValue then appends its own text after a space.
					String prefix="Action ["+ nodeTypeName +"]: "+def.getDisplayName() +" "; 
					checkValue( def, val, errorMsg, prefix);					
				}
			}
																		
		}catch(Exception ex)
		{
			LOG.debug(ex.getMessage());
			errorMsg.add("Action Required Fields Check failed  :"+ex.getMessage());    				
		}
		
	}
	
	
	/**
	 * Validate IPropertyValue object
	 * 
	 * @param def - the IPropertyDefinition object
	 * @param value - the IPropertyValue object
	 * @param errorMsg - error list 
	 * @param customPrefix - prefix in the error message
	 */
	@Override
	public void checkValue(IPropertyDefinition def, IPropertyValue value, List<String> errorMsg
				, String customPrefix)
	{
		BCPropertyDataType type= def.getFlavor();
		String required;
		
		// "Required" only changes the message text. Integer and decimal properties are checked
		// whether or not they are required.
		if(def.isRequired())
		{
			required="Required";
		}else
		{
			required="";
		}
		
		if(customPrefix==null)
		{
			customPrefix = def.getDisplayName();
		}
		if(BCPropertyDataType.INTEGER.toString().equals(type.toString()))
		{
			try{
				// A null value or null content throws and is reported the same way as non-numeric
				// text.
				new Integer(value.getValue().toString());
			}catch(Exception ex)
			{	
				errorMsg.add(customPrefix + " " +required+" field was not set with proper value");								
			}
				 							
		}else if(BCPropertyDataType.DECIMAL.toString().equals(type.toString()))
		{
			try{
				new Double(value.getValue().toString());				
			}catch(Exception ex)
			{
				errorMsg.add(customPrefix + " " +required+" field was not set with proper value");								
			}				 													
		}
		else if(BCPropertyDataType.STRING.toString().equals(type.toString()))
		{
			// String properties are checked only when required. A null value returns early so it
			// is never dereferenced.
			if(def.isRequired()){
				if(value==null)
				{
					errorMsg.add(customPrefix + " " +required+" field was not set with proper value");					
					return;
				}				
				if(StringUtils.isEmpty((String)value.getValue()))
				{
					errorMsg.add(customPrefix + " " +required+" field was not set with proper value");					
				}
			}						
		}    					    	
	}		
	
	
}
