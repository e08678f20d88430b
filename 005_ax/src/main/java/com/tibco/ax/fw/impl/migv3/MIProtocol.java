/*
 * Reads one protocol element of a migration XML stream and applies its settings to the
 * partner-profile model, writing a report as it goes. The constructor records the protocol name,
 * and for EDI- protocols it takes a clone of the scheduled-transmission settings. startXmle hands
 * each nested "assoc" to a child handler and sends each "string" property to setAttrs. setAttrs
 * writes a property directly, or packs RosettaNet host settings as "|Name.value|" tokens into the
 * main location description. When the enclosing assoc ends, preQuit wires doc-exchange security,
 * smart routes, credentials and domain identities, then unpacks those tokens.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISharedSecretCredential;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IProtocolProperties;
import com.tibco.ax.fw.cfg.pprofiles.BCEncryptionAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCSchdTxConstant;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCode;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCodeCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCode;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCodeCatalog;
import com.tibco.ax.fw.cfg.routing.IProtocolSpecs;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.cfg.routing.IRoutingSpecs;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.impl.om.OmOperationBinding;
import com.tibco.ax.fw.impl.om.OmProtocolBinding;
import com.tibco.ax.fw.impl.om.OmProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmSchdTransmissionsInfo;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MIProtocol extends MISaxBase {
	/**
	 * Zero until the first "string" property arrives, so the "Protocol Properties" heading is
	 * printed once per protocol.
	 */
	int count=0;
	/**
	 * Holds the clone() result made in iniz for EDI- protocols; dealWithFunkyProtocolSpecificStuff
	 * writes batching frequency and threshold into it, and it stays null otherwise.
	 */
	public OmSchdTransmissionsInfo m_si;
	/**
	 * Set when an "outboundDocExchanges" assoc is seen; resyncDocEx reads its m_dxs map, so the
	 * binding path in preQuit needs it to be non-null.
	 */
	private MIObdxs m_ob;
	/**
	 * Inbound counterpart of m_ob, with the same requirement in resyncDocEx.
	 */
	private MIIbdxs m_ib;

		/**
		 * The protocol name gm is stored before iniz runs, because iniz passes m_std to mark() and
		 * tests its "EDI-" prefix.
		 */
		public MIProtocol(String gm, XmlHandlerBase backToHandler) {
			super(backToHandler);
			m_std = gm;
			iniz();
			// The heading is printed only when ep() is non-null, which is the same test startXmle
			// uses to decide whether to process content at all.
			if( ep() != null )
				MIWriteToReport.printHeading1("protocol = " + gm);
		}

		/**
		 * Dispatches on element name: "assoc" elements pick a child handler by their name
		 * attribute, and "string" elements carry a name/value property pair.
		 */
		protected void startXmle(String ln, Map atts) {
			// When ep() is null nothing is applied; nested assoc starts are only counted so that
			// their end tags in endXmle cancel out and the enclosing end still brings the count to
			// zero.
			if( ep() == null ) {
				if( "assoc".equals(ln) )
					++m_assocCnt;
				return;
			}
			String id = (String)atts.get("name");
			String v = (String)atts.get("value");
			if( "assoc".equals(ln) ) {
				// Each child handler is built with this object. Only the role-binding and
				// doc-exchange handlers are kept in fields, because preQuit and resyncDocEx read
				// their maps later.
				if( "roleBindings".equals(id) ) {
					MIWriteToReport.printHeading2("RoleBinding");
					m_rb = new MIRoleBindings(this);
				} else if( "outboundTransports".equals(id) ) {
					MIWriteToReport.printHeading2("Outbound Transport");
					new MIObtxs(this);
				} else if( "inboundTransports".equals(id) ) {
					MIWriteToReport.printHeading2("Inbound Transport");
					new MIIbtxs(this);
				} else if( "outboundDocExchanges".equals(id) ) {
					MIWriteToReport.printHeading2("Outbound DocExchange");
					m_ob = new MIObdxs(this);
				} else if( "inboundDocExchanges".equals(id) ) {
					MIWriteToReport.printHeading2("Inbound DocExchange");
					m_ib = new MIIbdxs(this);
				} else if( "locationIds".equals(id) ) {
					MIWriteToReport.printHeading2("Location IDs");
					new MILocationIDs(this);
				} else if( "bindingsLocalTPAsClient".equals(id) ) {
					MIWriteToReport.printHeading2("Inbound operation binding");
					new MIOpBinds(this);

				} else if( "bindingsLocalTPAsServer".equals(id) ) {
					MIWriteToReport.printHeading2("Outbound operation binding");
					new MIOpBinds(this);
				} else if( "collabAgreements".equals(id) ) {
					new MICollabAgreement(this);


				} else if( "cpas".equals(id) ) {
					new MICpas(this);


				} else if( "deliveryChannels".equals(id) ) {

					new MIDeliveryChannels(this);
				}
			} else if( "string".equals(ln) ) {
				if(count==0)
				{
					MIWriteToReport.printHeading2("Protocol Properties");
					count++;
				}
				// For RosettaNet the property is stored inverted under its opposite name: "true"
				// becomes DisableResponseAlways=false, and any other value, null included, becomes
				// "true".
				if(("RosettaNet".equals(ep().getName()))&&("EnableResponseAlways".equals(id))){
					id="DisableResponseAlways";
					if("true".equals(v))
						v="false";
					else
						v="true";
				}
				setAttrs(id,v);
			}
		}

		/**
		 * m_assocCnt starts at 1, so the end tag that closes this protocol's enclosing assoc
		 * drives it to zero and triggers preQuit exactly once.
		 */
		protected void endXmle(String ln, String data) {
			if( "assoc".equals(ln) )
				if( --m_assocCnt == 0 ) {
					preQuit();
					reset_assoc(ln);
				}
		}

		/**
		 * mark(m_std) runs first, before any ep() lookup below.
		 */
		private void iniz() {
	
			mark(m_std);
	
			// Only EDI- protocols with a non-null ep() get schedule info. Later property edits go
			// to the clone() result rather than to the instance ep() returned.
			if( ep() != null && m_std.startsWith("EDI-") ) {
	
				m_si = (OmSchdTransmissionsInfo)ep().getSchdTransmissionsInfo();
	
				if( m_si != null )
					m_si = (OmSchdTransmissionsInfo)m_si.clone();
	
			}
		}

		/**
		 * Check if Smart ID is available, if yes, set smart router 
		 */
		private void checkRNSmartID(IProtocolBindingView pbv,boolean local) {
			// For each operation binding, the "Private Process.PP_Settings_Label" value is split
			// on "|||". The first token is the smart id and an optional second token is the cm
			// name; for example, tokens [S1, C1] give smartid S1 and cmname C1. A route entry is
			// then added for the operation's path. Bindings of any other protocol are left
			// untouched.
			if("RosettaNet".equals(ep().getName())){
//				get all Pips for this Protocol binding
				String cmname="";
				String[] str=new String[1];
				if(pbv.getAllOperations()!=null){
					Iterator opIter= pbv.getAllOperations().values().iterator();
					while(opIter.hasNext()){
						OmOperationBinding ob=(OmOperationBinding)opIter.next();
	
//						step 1 check if this pip has smart id
						IPropertyValue pv=(IPropertyValue)ob.getOverridingOperationInfo().get("Private Process.PP_Settings_Label");
						if(pv!=null) {
							if (StringUtils.isEmpty(StringUtil.objectToString(pv.getValue())))
								continue;
							else {
								str = StringUtil.tokenize(StringUtil.objectToString(pv.getValue()), "|||");
	
								// An empty split result clears the label and skips the operation;
								// no route is created.
								if (str == null || (str != null && str.length == 0)) {
									pv.setValue("");
									continue;
								}

								String smartid = "";
								cmname = "";
								smartid = str[0];
	
								if (str.length == 2)
									cmname = str[1];
	
								// The label is cleared whenever it held a value, even when no
								// router exists or the smart id is empty.
								pv.setValue("");
	
								ISystemStore ss = repo().getSystemStore();
								ISmartRouteClient smartRouter = ss.getSmartRouteClient();
								if (StringUtils.isNotEmpty(smartid)) {
									//								step 2 create smart route entry
									if (smartRouter != null) {
										// edit() is called on the router before the entry is
										// created and added.
										smartRouter.edit();
										String localid = lp().getEnabledProtocolByName("RosettaNet").getDefaultDomainId().getIdentity();
										String tpid = pp().getEnabledProtocolByName("RosettaNet").getDefaultDomainId().getIdentity();
										String fromtpid;
										String totpid;
										String direction;
										// local=true means the host view: the route runs from the
										// host's RosettaNet default identity to the partner's,
										// outbound. Otherwise the two identities are swapped and
										// the direction is inbound.
										if (local) {
											fromtpid = localid;
											totpid = tpid;
											direction = "outbound";
										} else {
											fromtpid = tpid;
											totpid = localid;
											direction = "inbound";
										}
										IRouteEntry re1 = smartRouter.createEntry("RosettaNet",
												fromtpid,
												totpid,
												direction,
												ob.getOperation().getPath());

										IRoutingSpecs rs1 = re1.createRoutingSpec();
										//	set values to the route spec attributes
										rs1.put("smartid", smartid);
										cmname = StringUtils.isEmpty(cmname) ? "" : cmname;
										rs1.put("cmname", cmname);
										IProtocolSpecs ps1 = re1.createProtocolSpec();
										// The protocol spec matches any location, protocol version
										// and tracking id with "*".
										ps1.put("locationID", "*");
										ps1.put("protocolVersion", "*");
										ps1.put("ppTrackingID", "*");
										//	add entry into system store
										smartRouter.addEntry(re1);
									}
								}//End if( smrouter/smartid empty )
							}
						}

					}// End while Loop
				}//End if( pbv.getAllOperations/////)
	
	
			}//End outer if( RosettaNet==)
		}
		/**
		 * Steps run in a fixed order: a disabled protocol is removed and nothing else happens;
		 * then binding and doc-exchange wiring; then shared-secret credentials; finally domain
		 * identity or RosettaNet host settings.
		 */
		private void preQuit() {
//			a disabled protocol is removed from the participant and from the agreement
			if(m_enabled!=null && m_enabled==false)
			{
				if(ep()!=null)
				{
					IParticipant p=ep().getProfile();  // the particpant to which it is attached
					if(p!=null)
						p.removeEnabledProtocolByName(m_std);
				}
				if(pb()!=null)
				{
					IBizAgreement ba=pb().getAgreement();
					if(ba!=null)
					ba.removeBindingByName(m_std);
				}
				return;
			}

			//no host version of rn role binding: keep the host role bindings for later use
			if(pb()==null&&ep()!=null&&ep().getName().equals("RosettaNet"))
				MITask_Host.m_hostRBS = m_rb;
	
			// With no binding, as on the host-only path where role bindings were stashed into
			// MITask_Host.m_hostRBS, all view, doc-exchange and transport wiring is skipped.
			if( pb() != null ) {
	
				OmProtocolGrammar g = (OmProtocolGrammar)pb().getGrammar();
	
				OmProtocolBinding pb = (OmProtocolBinding)pb();

				IProtocolBindingView pv = pb.getView(pp());
	
				IProtocolBindingView hv = pb.getView(lp());
	
				IEnabledProtocol ep = pp().getEnabledProtocolByName(g.getName());
	
				// The primary transport is read from the host view. Its HTTPS client identity
				// becomes the host view's authentication key before the loop below nulls
				// identities out.
				IChannelInfo ci = pb().getView(lp()).getPrimaryTransport();
	
	//setup the https authentication key
			//check if rnsmartid  exist
				checkRNSmartID(pv, false);
				checkRNSmartID(hv, true);

			if( ci instanceof IHttpsTransport ) {
					IHttpsTransport h = (IHttpsTransport)ci;
	
			IPrivateKeyCredential clientAuth = h.getAuthenticationIdentity();
	
					hv.setAuthenticationKey(clientAuth);
				}
	

				// resync runs before resyncDocEx, so the doc-exchange and operation wiring works
				// on the views after resync.
				pb.resync();
	//resolve all the dx s that were originally refs only
		     	resyncDocEx (g,hv,pv, m_ob, m_ib, m_rb);
	
	//now clean up the authentication identity on the https transports

				Iterator it = ep.getTransports().values().iterator();
				// This runs after resyncDocEx, which copied each HTTPS transport's identity onto
				// its operation bindings; only then is the identity cleared on every HTTPS
				// transport of the partner's enabled protocol.
				while( it.hasNext() ) {
					ci = (IChannelInfo)it.next();
					if( ci instanceof IHttpsTransport ) {
						IHttpsTransport h = (IHttpsTransport)ci;
						h.setAuthenticationIdentity(null);
					}
				}
			}
			// Every shared-secret credential of pp() is detached. For cXML with an agreement, one
			// whose display name equals the inbound doc exchange signer's also has its secret
			// copied into tpSecretKey and hostSecretKey, and the mode becomes "SharedSecret".
			Map credentials=pp().getCredentials();
			IPropertyValue pv=null;
			if(credentials!=null){
				Iterator iter=credentials.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry element = (Map.Entry) iter.next();
					Object ic = element.getValue();
					if(ic instanceof ISharedSecretCredential) {
						if(ep()!=null&&"cXML".equals(ep().getName())&&ba()!=null){
							ISigningInfo it=ba().getBindingByName("cXML").getView(pp()).getInboundDocExchange().getSigner();
							if(StringUtils.equals(((ISharedSecretCredential)ic).getDisplayName(),it.getDisplayName())){
								String key=((ISharedSecretCredential)ic).getSecretAsString();
								pv=ep().getPropertyByName("tpAuthenticationMode");
								if(pv!=null)
								pv.setValue("SharedSecret");

								pv=ep().getPropertyByName("tpSecretKey");
								// An empty secret leaves both key properties unchanged, although
								// the mode property is still set.
								if( StringUtils.isNotEmpty(key) && pv!=null)
								pv.setValue(key);

								pv=ep().getPropertyByName("hostSecretKey");
								if( StringUtils.isNotEmpty(key) && pv!=null)
								pv.setValue(key);

							}
						}
					
						pp().detachCredential((ISharedSecretCredential)ic);
					}
				}
			}

		// Exactly one branch applies: RosettaNet unpacks packed host settings; a protocol with
		// both EDI interchange values sets that identity; a protocol with neither falls back to
		// the host's default domain id.
		if(ep()!=null&&"RosettaNet".equals(ep().getName())) {

			if(lp()!=null&&pp()!=null){
				Map m = ep().getTransports();
				if(m!=null&&m.size()>0)
				resetHttpParams();
				// Without braces only resetHttpParams depends on the transport map;
				// resetHostOverriddenConfigurations runs whenever lp() and pp() are non-null.
				resetHostOverriddenConfigurations();
			}

		} else if(StringUtils.isNotEmpty(m_interDomain)&&StringUtils.isNotEmpty(m_interId)) {

			// A missing domain type is added to the catalog. The id is added to lp() only when no
			// profile, lp() or pp() already uses it; otherwise the earlier lookup result is kept,
			// and a null there means no override is set.
			IDomainId did = lp().getDomainIdByName(m_interDomain, m_interId);
			IDomainType dom=repo().getPProfileStore().getDomainTypeCatalog().getDomainTypeByName(m_interDomain);
			if(dom==null)
				dom = repo().getPProfileStore().getDomainTypeCatalog().addDomainType(m_interDomain);
			if(!isDomainIDUsed(dom,m_interId))
				did =  lp().addDomainId(dom,m_interId);

			if(lp().getEnabledProtocolByName(m_std)!=null&&did!=null){
				IProtocolBindingView pbv=ba().getBindingByName(m_std).getView(lp());
				pbv.setDomainIdentity(did);
				pbv.setOverrideBase(true);
			}
		} else if(ba()!=null&&StringUtils.isEmpty(m_interDomain)&&StringUtils.isEmpty(m_interId)) {
			// Used when neither interchange value was seen; a protocol not enabled on lp() only
			// produces a warning and ends preQuit.
			IEnabledProtocol ep=lp().getEnabledProtocolByName(m_std);
			if(ep==null) {
				MIWriteToReport.printWarning(lp().getName()+" is not enabled by "+m_std +" missing default domain id");
				return;
			}
			IDomainId did = ep.getDefaultDomainId();
			if(did!=null){
				IProtocolBindingView pbv=ba().getBindingByName(m_std).getView(lp());
				pbv.setDomainIdentity(did);
				pbv.setOverrideBase(true);
			}
		}
	}

		/**
		 * Parses the "|Name.value|" tokens that setAttrs appended to pp()'s main location
		 * description. StringUtils.split drops empty tokens, and substringAfter keeps everything
		 * after the first dot, so "OverrideHostDomainName.A.B" yields "A.B". Boolean.valueOf gives
		 * true only for "true" in any case.
		 */
		private void resetHostOverriddenConfigurations() {
			String desc = pp().getMainLocation().getDescription();
			String[] ids = StringUtils.split(desc, "|");
			boolean overrideHostIdentitySettings=false;
			boolean overrideHostSettings=false;
	     	String overrideHostDomainName=null;
		    String overrideHostDomainIdentity=null;
			String hostPartnerClassificationCode=null;
		    String hostSupplyChainCode=null;
			if(ids!=null){
				for(int i=0;i<ids.length;i++){
					String v = StringUtils.substringAfter(ids[i], ".");
					if(ids[i].startsWith("OverrideHostIdentitySettings.")){
						try{ overrideHostIdentitySettings = Boolean.valueOf(v); }catch(Exception ex){}
					}
					if(ids[i].startsWith("OverrideHostDomainName.")){
						try{ overrideHostDomainName = v; }catch(Exception ex){}
					}
					if(ids[i].startsWith("OverrideHostDomainIdentity.")){
						try{ overrideHostDomainIdentity = v; }catch(Exception ex){}
					}
					if(ids[i].startsWith("OverrideHostSettings.")){
						try{ overrideHostSettings = Boolean.valueOf(v); }catch(Exception ex){}
					}
					if(ids[i].startsWith("HostPartnerClassificationCode.")){
						try{ hostPartnerClassificationCode = v; }catch(Exception ex){}
					}
					if(ids[i].startsWith("HostSupplyChainCode.")){
						try{ hostSupplyChainCode = v; }catch(Exception ex){}
					}

				}
			}
			// The domain identity is applied only when OverrideHostIdentitySettings is true and
			// the name/identity pair exists on lp(). The classification and supply-chain codes
			// need OverrideHostSettings and an existing catalog entry.
			IProtocolBindingView pbv = ba().getBindingByName(m_std).getView(lp());
			IDomainId did = lp().getDomainIdByName(overrideHostDomainName, overrideHostDomainIdentity);
			if(overrideHostIdentitySettings&&did!=null)
				pbv.setDomainIdentity(did);
			IPartnerCCodeCatalog pcc=repo().getPProfileStore().getPartnerCCodeCatalog();
			IPartnerCCode pc=pcc.getPartnerClassificationCodeByName(hostPartnerClassificationCode);
			if(overrideHostSettings&&pc!=null)
			pbv.setPartnerClassificationCode(pc);

			ISupplyCCodeCatalog scc=repo().getPProfileStore().getSupplyCCodeCatalog();
			ISupplyCCode sc=scc.getSupplyChainCodeByName(hostSupplyChainCode);
			if(overrideHostSettings&&sc!=null)
				pbv.setSupplyChainCode(sc);
			// The description is cleared once the tokens are used, so the packed settings do not
			// remain on the location.
			pp().getMainLocation().setDescription(null);
		}

		/**
		 * Host values start at count 3 and interval 15 and are replaced by HTTPRetry tokens in
		 * lp()'s main location description; a non-numeric value keeps the previous number. Partner
		 * tokens count only when OverrideHostHTTPRetrySettings is "true" in any case. For example,
		 * host count 5 with partner override count 7 but no override flag gives 5.
		 */
		private void resetHttpParams() {
			String desc = lp().getMainLocation().getDescription();
			String[] ids = StringUtils.split(desc, "|");
			int hostRetryCount=3;
			int hostRetryInt=15;
			if(ids!=null){
				for(int i=0;i<ids.length;i++){
					String v = StringUtils.substringAfter(ids[i], ".");
					if(ids[i].startsWith("HTTPRetryInterval.")){
						try{ hostRetryInt = Integer.parseInt(v); }catch(Exception ex){}
					}
					if(ids[i].startsWith("HTTPRetryCount.")){
						try{ hostRetryCount = Integer.parseInt(v); }catch(Exception ex){}
					}
				}
			}
			desc = pp().getMainLocation().getDescription();
			ids = StringUtils.split(desc, "|");
			boolean override=false;
			int tpRetryCount=hostRetryCount;
			int tpRetryInt=hostRetryInt;
			if(ids!=null){
				for(int i=0;i<ids.length;i++){
					String v = StringUtils.substringAfter(ids[i], ".");
					if(ids[i].startsWith("OverrideHostHTTPRetrySettings.")){
						override = "true".equalsIgnoreCase(v);
					}
					if(ids[i].startsWith("OverriddenHTTPRetryInterval.")){
						try{ tpRetryInt = Integer.parseInt(v); }catch(Exception ex){}
					}
					if(ids[i].startsWith("OverriddenHTTPRetryCount.")){
						try{ tpRetryCount = Integer.parseInt(v); }catch(Exception ex){}
					}
				}
			}
			if(!override){
				tpRetryCount=hostRetryCount;
				tpRetryInt=hostRetryInt;
			}
			// Every HTTP-type transport of ep() gets the same interval and count.
			Iterator it = ep().getTransports().values().iterator();
			while( it.hasNext() ) {
				IChannelInfo ci = (IChannelInfo)it.next();
				if( ci instanceof IHttpTransport ) {
					IHttpTransport h = (IHttpTransport)ci;
					h.setRetryInterval(tpRetryInt);
					h.setRetryCount(tpRetryCount);
				}
			}
		}

		/**
		 * Returns true when any profile owns the domain/value pair, or when lp() or pp() already
		 * holds it.
		 */
		private boolean isDomainIDUsed(IDomainType dom,String v){
			IParticipant p=repo().getPProfileStore().getProfileByDomainId(dom,v);
			if(p!=null)//if p is associated with this ID
				return true;
			if(lp().getDomainIdByName(dom.getName(),v)!=null)
				return true;
			if(pp().getDomainIdByName(dom.getName(),v)!=null)
				return true;
			return false;
		}

	 private void resyncDocEx (IProtocolGrammar g, IProtocolBindingView hv, IProtocolBindingView pv, MIObdxs ob, MIIbdxs ib, MIRoleBindings rb)
     { String n = g.getName();
     	// The three maps come from the child handlers, so m_ob, m_ib and m_rb must all have been
     	// created by their assoc elements.
     	Map out = ob.m_dxs;
     	Map in = ib.m_dxs;
     	Map r = rb.m_rbs;

     	// For RosettaNet the named default entries are removed. The first entry of each map in
     	// iteration order then serves as the single outbound and inbound doc exchange.
     	if ("RosettaNet".equals(n)) { //clear the defaults for rn
       	out.remove("defaultOutoundDocExchange");
       	in.remove("defaultInboundDocExchange");
     	}

     	MIObdx odx = (MIObdx)out.get("defaultOutoundDocExchange");
     	MIIbdx idx = (MIIbdx)in.get("defaultInboundDocExchange");

//rn is a special case: use the first doc exchange of each direction
     	if ("RosettaNet".equals(n)){
			if(out.size()>0)//if there is any Outbound Doc Exchange
				odx = (MIObdx)out.values().iterator().next();
			if(in.size()>0)
				idx = (MIIbdx)in.values().iterator().next();
       	Iterator iter = r.values().iterator();
       	while (iter.hasNext()) 
			{
          // Stops once the outbound exchange has encryption and the inbound one has both
          // encryption and signing; a null exchange counts as complete.
          if ((odx == null || odx.m_ei != null) && ((idx == null) || idx.m_ei != null && idx.m_si != null)) break; //we have both already!
          MIRoleBinding mRB = (MIRoleBinding)iter.next ();
          // Gaps are filled from the role bindings in iteration order: outbound encryption from
          // m_pei, inbound encryption from m_hei, and inbound signing only from a
          // RemotePartnerRoleBinding.
          if (odx != null && odx.m_ei == null) odx.m_ei = mRB.m_pei;
          if (idx != null && idx.m_ei == null)  idx.m_ei = mRB.m_hei; 
			if (idx != null && idx.m_si == null && "RemotePartnerRoleBinding".equals(mRB.m_partnerType))  idx.m_si = mRB.m_si; //always set signing and encryption separately
          }

      	if (MITask_Host.m_hostRBS != null) 
			{ iter = MITask_Host.m_hostRBS.m_rbs.values().iterator(); 	//if we find any at all in the host .. 
	  			// Outbound signing comes from the host role bindings stashed by an earlier
	  			// host-only pass; each is assigned in turn until one gives a non-null value.
	  			while (iter.hasNext() && odx != null && odx.m_si == null) 
				{ MIRoleBinding mRB = (MIRoleBinding) iter.next();
				odx.m_si = mRB.m_si;
	  			}
       	}
     	}

     	// The chosen defaults go onto the host view's protocol-level doc exchanges; for RosettaNet
     	// these are the only ones set.
     	if (odx != null) 
		{setOBDX(hv.getOutboundDocExchange(), odx.m_ei, odx.m_si); }
     	if (idx != null) 
		{ setIBDX(hv.getInboundDocExchange(), idx.m_ei, idx.m_si); }
	if ("RosettaNet".equals(n)) return; //one-docex!
/*
	each operation description is expected to hold 3 tokens separated by "%2E":
	outbound doc exchange, inbound doc exchange and transport name, each with a 2 character prefix
*/
	IEnabledProtocol rep = pp().getEnabledProtocolByName(n);

	// Each host operation's description is split on "%2E" into outbound exchange, inbound exchange
	// and transport name, and the first two characters of each token are dropped. For example,
	// "abOUT1%2EcdIN1%2EefTR1" gives OUT1, IN1 and TR1. Every token must be at least two
	// characters long for substring(2).
	Map m = hv.getAllOperations();

     	Iterator it = m.values().iterator();
     	while (it.hasNext()) 
		{IOperationBinding iob = (IOperationBinding)it.next();
			String[] tkns = null;
			n = iob.getDescription();
			if(StringUtils.isNotEmpty(n))
				tkns = n.split("%2E");
				// Descriptions that are empty or do not give exactly three tokens are skipped;
				// only operations that match are wired.
				if (tkns != null && tkns.length == 3) 
				{	n = tkns[0]; 
		//must strip off the prefix
		   		n = n.substring(2);
				if(StringUtils.isNotEmpty(n)) {
		   			odx = (MIObdx)out.get(n); if (odx != null) setOBDX(iob.getOutboundDocExchange(), odx.m_ei, odx.m_si);
				}
	   			n = tkns[1];
	   			n = n.substring(2);
				if(StringUtils.isNotEmpty(n)){
		   			idx = (MIIbdx)in.get(n); if (idx != null) setIBDX(iob.getInboundDocExchange(), idx.m_ei, idx.m_si);
				}
	   			n = tkns[2]; //n must be its transport name
				n = n.substring(2);
				if(StringUtils.isNotEmpty(n)){
					// The transport is looked up on the partner's enabled protocol. For HTTPS its
					// client identity is copied as the operation's key; this happens before
					// preQuit nulls those identities.
					IChannelInfo ci = rep.getTransportByName(n);
					if(ci!=null){
						if( ci instanceof IHttpsTransport ) {
				 			IHttpsTransport h = (IHttpsTransport)ci;
			 				IPrivateKeyCredential clientAuth = h.getAuthenticationIdentity();
					        iob.setAuthenticationKey(clientAuth);
						}
						iob.setPrimaryTransport(ci);
					}
				}
    		}
		}
//now the same for the partner side
	m = pv.getAllOperations();
	IOperationBinding iob = null;
    	Iterator it1 = m.values().iterator();
     	while (it1.hasNext()) 
		{ iob = (IOperationBinding)it1.next();
		    String[] tkns = null;
			n = iob.getDescription();
			if(StringUtils.isNotEmpty(n))
				tkns = n.split("%2E");
		    if (tkns != null && tkns.length == 3) 
		    {	n = tkns[0];
				n = n.substring(2);
			    if(StringUtils.isNotEmpty(n)){
					odx = (MIObdx)out.get(n);
					if (odx != null)
						setOBDX(iob.getOutboundDocExchange(), odx.m_ei, odx.m_si);
			    }
			    n = tkns[1];
	 			n = n.substring(2);
				if(StringUtils.isNotEmpty(n)){
		    		idx = (MIIbdx)in.get(n);
					if (idx != null)
						setIBDX(iob.getInboundDocExchange(), idx.m_ei, idx.m_si);
				}
			    n = tkns[2];
				n = n.substring(2);
				if(StringUtils.isNotEmpty(n)) {
					IChannelInfo ci = rep.getTransportByName(n);
					if (ci != null) {
						if (ci instanceof IHttpsTransport) {
							IHttpsTransport h = (IHttpsTransport) ci;
							IPrivateKeyCredential clientAuth = h.getAuthenticationIdentity();
							iob.setAuthenticationKey(clientAuth);
						}
						iob.setPrimaryTransport(ci);
					}
				}
		    }
		}
	}

	/**
	 * For outbound exchanges the signing credential is looked up on lp() and the encryption
	 * credential on pp(); setIBDX swaps these. The algorithm is set even when the credential name
	 * is not found, and each result is reported.
	 */
	private void setOBDX(IDocExchange dx, MIEncryptionInfo ei, MISigningInfo si)
	{
		String n = dx.getName();
		if(si!=null) {
	   		ISigningInfo s = dx.getSigner();
			String c = si.cred();
			String a = si.algo();
			ICredential cred = c == null ? null : lp().getCredentialByName(c);
			if(cred != null)
				s.setCredential(cred);
			if (a != null)
				s.setAlgorithm(BCSigningAlgo.fromString(a));
			if (cred != null)
				MIWriteToReport.printHeading2ln ( n + ", Signing, " + cred.getName() + ", "+  s.getAlgorithm().toString());
			else
                                MIWriteToReport.printHeading2ln( n + ", Signing = null");
        }
        if(ei!=null) {
	   		IEncryptionInfo e = dx.getEncrypter();
			String c = ei.cred();
			String a = ei.algo();
	      	ICredential cred = c == null?null:pp().getCredentialByName(c);
			if(cred != null)
				e.setCredential(cred);
			if (a != null)
				e.setAlgorithm(BCEncryptionAlgo.fromString(a));
			if (cred != null)
				MIWriteToReport.printHeading2ln( n + ", Encryption, " + cred.getName() + ", "+ e.getAlgorithm().toString());
			else
                                MIWriteToReport.printHeading2ln( n + ", Encryption = null");
		}

    	}
	/**
	 * Inbound mirror of setOBDX: signing credentials come from pp() and encryption credentials
	 * from lp().
	 */
	private void setIBDX(IDocExchange dx, MIEncryptionInfo ei, MISigningInfo si)
    {	String n = dx.getName();
    	if(si!=null) {
			ISigningInfo s = dx.getSigner();
			String c = si.cred();
			String a = si.algo();
			ICredential cred = c == null?null:pp().getCredentialByName(c);
			if(cred != null)
			s.setCredential(cred);
			if (a != null)
			s.setAlgorithm(BCSigningAlgo.fromString(a));

			if (cred != null)
				MIWriteToReport.printHeading2ln(n + ", Signing, " + cred.getName() + ", "+  s.getAlgorithm().toString());
			else
				MIWriteToReport.printHeading2ln(n + ", Signing = null");
		}

	   	if(ei!=null) {
	   		IEncryptionInfo e = dx.getEncrypter();

			String c = ei.cred();
			String a = ei.algo();

			ICredential cred = c == null ? null : lp().getCredentialByName(c);

			if(cred != null)
				e.setCredential(cred);
			if (a != null)
				e.setAlgorithm(BCEncryptionAlgo.fromString(a));
				if (cred != null)
					MIWriteToReport.printHeading2ln(n + ", Encryption, " + cred.getName() + ", " + e.getAlgorithm().toString());
				else
					MIWriteToReport.printHeading2ln(n + ", Encryption = null");
            }

    	}
	/**
	 * decodeForDot is applied to the property name first. Named cases are handled here and
	 * anything else goes through dealWithFunkyProtocolSpecificStuff, then RosettaNet packing, then
	 * a generic property set.
	 */
	private void setAttrs(String pn,String v) {
		boolean bcrn = "RosettaNet".equals(ep().getName());
		IBizLocation headQtr = pp().getMainLocation();
    	pn = decodeForDot(pn);
		boolean ebXML="ebXML".equals(ep().getName());
		boolean cXML="cXML".equals(ep().getName());
		String credentialName="";
		if(!"defaultDomain".equals(pn))
			MIWriteToReport.printHeading2ln(pn + " , " +v);
		if("defaultDomain".equals(pn)) {
			// The value is matched against the description of each pp() domain identity; the first
			// match becomes ep()'s default, and no match changes nothing.
			Iterator it = pp().getDomainIdentities().values().iterator();
			while( it.hasNext() ) {
				IDomainId did = (IDomainId)it.next();
				String name = did.getDescription();
                                if( name.equals(v) ) {
				    ep().setDefaultDomainId(did);
				        MIWriteToReport.printHeading2ln(pn + ": " + did.getDomainType().getName() + ", " + did.getIdentity());
				    return;
				}
			}
		} else if("ValidFrom".equals(pn))
		{if(cXML||ebXML){
			Date date=null;
			// Used only for cXML and ebXML. A '-' past the first character selects yyyy-MM-dd and
			// a '/' selects MM/dd/yyyy, after year expansion; for example, "05-01-31" becomes
			// "2005-01-31". An unparsable value passes a null date on.
			if(StringUtils.isNotBlank(v)&&v.indexOf("-")>0) {
				date = parseDateFormat(generateDate(v), "yyyy-MM-dd");
				ba().setValidStart(date);
			}else if(StringUtils.isNotBlank(v)&&v.indexOf("/")>0){
				date = parseDateFormat(generateDate(v), "MM/dd/yyyy");
				ba().setValidStart(date);
			}
		}} else if("ValidTo".equals(pn))
		{if(cXML||ebXML){
			Date date=null;
			if(StringUtils.isNotBlank(v)&&v.indexOf("-")>0) {
				date = parseDateFormat(generateDate(v), "yyyy-MM-dd");
				ba().setValidEnd(date);
			}else if(StringUtils.isNotBlank(v)&&v.indexOf("/")>0){
				date = parseDateFormat(generateDate(v), "MM/dd/yyyy");
				ba().setValidEnd(date);
			}
		}} else if ("isEnabled".equals(pn))
		{if("false".equals(v))
			m_enabled=false;
		} else if( "FacsimileNumber".equals(pn))
		{if (v != null && StringUtil.noLength(v) && bcrn){
			v = "Not Available";
		}

		headQtr.setFax(v);
		} else {
		   	pn = dealWithFunkyProtocolSpecificStuff(pn,v);
		   	// Null means dealWithFunkyProtocolSpecificStuff consumed the property.
		   	if (pn==null) return;
			if (bcrn && "OverrideHostHTTPRetrySettings".equals(pn)){
				// Each RosettaNet host or override setting is appended as "|Name.value|" to pp()'s
				// main location description; preQuit's resetHttpParams and
				// resetHostOverriddenConfigurations decode these tokens later.
				String desc=headQtr.getDescription();
				desc+="|OverrideHostHTTPRetrySettings."+v+"|";
				headQtr.setDescription(desc);
			}else if (bcrn && "OverriddenHTTPRetryInterval".equals(pn)){
				String desc=headQtr.getDescription();
				desc+="|OverriddenHTTPRetryInterval."+v+"|";
				headQtr.setDescription(desc);
			}else if (bcrn && "OverriddenHTTPRetryCount".equals(pn)){
				String desc=headQtr.getDescription();
				desc+="|OverriddenHTTPRetryCount."+v+"|";
				headQtr.setDescription(desc);
			}else if (bcrn && "HTTPRetryInterval".equals(pn)){
				String desc=headQtr.getDescription();
				desc+="|HTTPRetryInterval."+v+"|";
				headQtr.setDescription(desc);
			}else if (bcrn && "HTTPRetryCount".equals(pn)){
				String desc=headQtr.getDescription();
				desc+="|HTTPRetryCount."+v+"|";
				headQtr.setDescription(desc);
			}else if (bcrn && "OverrideHostIdentitySettings".equals(pn)){
				String desc=headQtr.getDescription();
				desc+="|OverrideHostIdentitySettings."+v+"|";
				headQtr.setDescription(desc);
			}else if (bcrn && "OverrideHostDomainName".equals(pn)){
				String desc=headQtr.getDescription();
				desc+="|OverrideHostDomainName."+v+"|";
				headQtr.setDescription(desc);
			}else if (bcrn && "OverrideHostDomainIdentity".equals(pn)){
				String desc=headQtr.getDescription();
				desc+="|OverrideHostDomainIdentity."+v+"|";
				headQtr.setDescription(desc);
			}else if (bcrn && "OverrideHostSettings".equals(pn)){
				String desc=headQtr.getDescription();
				desc+="|OverrideHostSettings."+v+"|";
				headQtr.setDescription(desc);
			}else if (bcrn && "HostPartnerClassificationCode".equals(pn)){
				String desc=headQtr.getDescription();
				desc+="|HostPartnerClassificationCode."+v+"|";
				headQtr.setDescription(desc);
			}else if (bcrn && "HostSupplyChainCode".equals(pn)){
				String desc=headQtr.getDescription();
				desc+="|HostSupplyChainCode."+v+"|";
				headQtr.setDescription(desc);
			}else if (bcrn && "PartnerClassificationCode".equals(pn)){
				 // An unregistered code is only added to the catalog and is not assigned on this
				 // pass; an existing one is set on ep(). SupplyChainCode below works the same way.
				 IPartnerCCodeCatalog cat2=repo().getPProfileStore().getPartnerCCodeCatalog();
				 IPartnerCCode pcode =cat2.getPartnerClassificationCodeByName(v);
				 if(pcode==null)//pcode is not registered
					 cat2.addPartnerClassificationCode(v);
				 else
					 ep().setPartnerClassificationCode(pcode);
			}else if (bcrn && "SupplyChainCode".equals(pn)){
				ISupplyCCodeCatalog cat1=repo().getPProfileStore().getSupplyCCodeCatalog();
				ISupplyCCode pcode=cat1.getSupplyChainCodeByName(v);
				if(pcode==null)//pcode is not registered
					cat1.addSupplyChainCode(v);
				else
					ep().setSupplyChainCode(pcode);
			}else if(bcrn && "From".equals(pn)){
				ep().setInboundEmailMonikers(v);
			}else if(bcrn && "IgnoreFromIdentity".equals(pn))
		  {IPluginInfo pi = repo().getOperationStore().getPluginByName("RosettaNet") ;
			IProtocolProperties props= pi == null?null:pi.getProtocolProperties();
						
			if(props!=null) {
			IPropertyDefinition pd = (IPropertyDefinition)props.getProperties().get("bcrn.ignore.from.identity") ;
			pd.setDefaultValue(v);
			}
		  }
		  else {
			// Anything left is set as an ep() property by name; an unknown name only produces a
			// report warning.
			IPropertyValue pv = ep().getPropertyByName(pn);
			if (pv == null) {
				MIWriteToReport.printWarning("unmatched grammar property : " + pn);
				if(MIWriteToReport.isInternal)
				System.out.println("WARNING: "+pn+" is an old attribute. Not supported in BC5.x.");
			} else
			pv.setValue(v);
		}
		}
	}

	/**
	 * Applies the EDI specific properties. Returns null when the property
	 * has been handled here.
	 * 
	 */
	private String dealWithFunkyProtocolSpecificStuff(String pn, String v) {
	  	// Only EDI- protocols are handled. Batching keys need the cloned schedule info, and a
	  	// non-numeric max-transaction value throws from parseInt.
	  	if (m_std.startsWith("EDI-")){
			if (m_si != null) {
				if ("Batching._tpSchedulerTimeInterval".equals (pn)) {
					if (StringUtils.isNotEmpty(v)) {
						m_si.setFrequency(BCSchdTxConstant.fromString(v));
					}
					pn = null;
				} else if ("Batching._tpSchedulerMaxNumTx".equals (pn)) {
					if (StringUtils.isNotEmpty(v)) {
						m_si.setMaxTransThreshold(Integer.parseInt(v));
					}
					pn = null;
				}
			}
			// File-poller keys go to gm()'s outbound file poller; an empty value consumes the key
			// without changing anything.
			if ("Server Settings._hostFilePollerIgnoreCurrent".equals(pn)) {
					if (StringUtils.isNotEmpty(v)) {
						gm().getOutboundFilePoller().setIgnoreCurrentFiles("true".equalsIgnoreCase(v));
					}
					pn = null;
			} else if ("Server Settings._hostFilePollerDeleteAfter".equals(pn)) {
					if (StringUtils.isNotEmpty(v)) {
						gm().getOutboundFilePoller().setDeleteFlag("true".equalsIgnoreCase(v));
					}
					pn = null;
			} else if ("Server Settings._hostFilePollerInterval".equals(pn)) {
					if (StringUtils.isNotEmpty(v)) {
						gm().getOutboundFilePoller().setPollingInterval(Long.parseLong(v));
					}
					pn = null;
			} else if ("Server Settings._hostErrorDir".equals(pn)) {
					if (StringUtils.isNotEmpty(v)) {
						gm().getOutboundFilePoller().setErrorDir(v);
					}
					pn = null;
			} else if ("Server Settings._hostFilePollerDir".equals(pn)) {
					if (StringUtils.isNotEmpty(v)) {
						gm().getOutboundFilePoller().setDirToMonitor(v);
					}
					pn = null;
			} else if ("Server Settings._hostFilePollerEnable".equals(pn)) {
					if (StringUtils.isNotEmpty(v)) {
						gm().getOutboundFilePoller().setEnabled("true".equalsIgnoreCase(v));
					}
					pn = null;
            }else if ("_tpAllowAllTxns".equals (pn)) {
				IProtocolBinding pb = pb ();
				IProtocolBindingView hv = pb == null ? null : pb.getView(lp());
				if (pb != null)
					{
					 pb.setAllowAllOps("true".equals(v));

					}
				pn = null;
			} else if ("Logging._tpNRRequest".equals (pn)) {
				IProtocolBinding pb = pb ();
				IProtocolBindingView hv = pb == null ? null : pb.getView(lp());
				if (pb != null)
				pb.setNREnabled("true".equals(v));
				pn = null;
			} else if ("Interchange Header._tpHostID".equals (pn)) {
				// The interchange host values are saved for preQuit's domain-id step while pn is
				// returned unchanged, so setAttrs also tries them as ordinary properties.
				m_interId = v;
			} else if ("Interchange Header._tpHostDomain".equals (pn)) {
				m_interDomain = v;
			}
	  	}
		return pn;
	}

	 /*
	 * @param pattern date pattern like "yyyy-MM-dd"
	 */
	public synchronized static Date parseDateFormat(String strDate, String pattern)
	{
		// A new formatter is built on each call; any parse failure, including null input, returns
		// null instead of throwing.
		SimpleDateFormat sdf = new SimpleDateFormat();
		synchronized(sdf)
		{
		Date date = null;
		sdf.applyPattern(pattern);
		try
		{
		date = sdf.parse(strDate);
		}
		catch(Exception e){}

		return date;
		}
	}
	/**
	 * Expands a two digit year of the given date to four digits
	 * (0-5 become 20xx, 6-9 become 19xx).
	 *
	 */
	  public static String generateDate(String date){
		// A dash past the first character marks the year as the leading field and a slash marks it
		// as the trailing field. Only two-character years are expanded, for example "1/2/99"
		// becomes "1/2/1999"; four-digit years stay unchanged.
		if(StringUtils.isBlank(date))return date;
		String twentyYear="012345",nineteenYear="6789",str="",temp="";
		if(date.indexOf("-")>0){
			str = date.substring(0, date.indexOf("-"));
			temp=str.substring(0,1);
			if(str.length()==2&&StringUtils.contains(twentyYear,temp))
				date="20".concat(date);
			else if(str.length()==2&&StringUtils.contains(nineteenYear,temp))
				date="19".concat(date);
		}else if (date.lastIndexOf("/")>0) {
			str = date.substring(date.lastIndexOf("/")+1, date.length());
			temp=str.substring(0,1);
			if(str.length()==2&&StringUtils.contains(twentyYear,temp))
				str="20".concat(str);
			else if(str.length()==2&&StringUtils.contains(nineteenYear,temp))
				str="19".concat(str);
			temp=date.substring(0, date.lastIndexOf("/")+1);
			date=temp.concat(str);
		}
		return date;
	  }
	/**
	 * Set from the roleBindings assoc; preQuit may stash it in MITask_Host.m_hostRBS, and
	 * resyncDocEx reads its m_rbs map.
	 */
	private MIRoleBindings m_rb = null;
	/**
	 * Starts at 1 to account for the enclosing assoc whose end tag triggers preQuit.
	 */
	private int m_assocCnt = 1;
	private String m_std;
	/**
	 * Set, together with m_interId, from the EDI interchange header properties; preQuit uses the
	 * pair only when both are non-empty.
	 */
	private String m_interDomain = null;
	private String m_interId = null;
	/**
	 * Three states: null when not given, false from isEnabled="false" (the protocol is removed in
	 * preQuit), and true is never assigned here.
	 */
	private Boolean m_enabled = null;
}
