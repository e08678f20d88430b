/*
 * Abstract base for interactive file-daemon gateway extensions that show each partner agreement as
 * a virtual file system. For PUT and GET file events, building the message context is handed to
 * the protocol extension named in the file path; for other events an InteractiveIBMessageContext
 * is built. Directory requests are answered from the agreement's protocol bindings and the
 * grammar's operation paths, while file requests and deeper directory requests go to the
 * protocol's own extension. Hibernation alerts for expired sessions unregister those sessions from
 * gateway servers over JMX, delete their entries and log a timeout.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.runtime.auth.IAuthenticator;
import com.tibco.ax.fw.runtime.hibernation.HiberResponse;
import com.tibco.ax.fw.runtime.hibernation.HibernateTransEntry;
import com.tibco.ax.fw.runtime.hibernation.ISessionHibernator;
import com.tibco.ax.fw.runtime.hibernation.SessionHibernator;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBVFS;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.transport.daemons.IAttr;
import com.tibco.ax.fw.runtime.transport.daemons.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.IDir;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.IPermFlag;
import com.tibco.ax.fw.runtime.transport.daemons.ResourceFactory;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.transport.daemons.log.DaemonServiceLogFactory;
import com.tibco.ax.fw.runtime.transport.daemons.log.IDaemonServiceAuditLog;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.gs.mgmt.common.JMXRemoteClient;
import com.tibco.plugin.runtime.om.transport.gateway.OmFileDaemonTransport;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public abstract class InteractiveRuntimeExtension extends RuntimeExtension implements
		IConstants {
	
	// override the one in RuntimeExtension
	@Override
	public IBMessageContext createIBMessageContext(GatewayTransport transport) {
		IBMessageContext ctx = delegateIBMessageContext(transport);
		String from = transport.inferFromPartner();
		IParticipant fromp = m_repo.getPProfileStore().getProfileByName(from);
		String to = transport.inferToPartner();
		IParticipant top = m_repo.getPProfileStore().getProfileByName(to);
		if (top == null) {
			top = m_repo.getPProfileStore().getDefaultHost();
		}
		ctx.setFromPartner(fromp);
		ctx.setToPartner(top);
		return ctx;
	}
	
	public abstract IBVFS fetchVFSHandler(IBMSHService msh);

	@Override
	protected IAuthenticator getAuthenticator(GatewayTransport transp) {
		return new FileDaemonAuthenticator(m_repo);
	}
	

	/**
	 * The message context's runtime transport must be an OmFileDaemonTransport. Its event is
	 * passed, together with the service, to the subclass's VFS handler, and the handler's result
	 * becomes the service.
	 */
	@Override
	public IBMSHService delegateIBMSHService(IBMSHService msh, BCTrace trace) {
		// the daemon's event is handled by the protocol's virtual file system handler
		return fetchVFSHandler(msh).handleEvent(msh, ((OmFileDaemonTransport) msh
				.getMessageContext().getRuntimeTransport()).getEvent(), trace);
	}
	
	/**
	 * Receives a HiberResponse for an expired session and always returns null. For
	 * GatewayServerPX, the first pass tells each distinct gateway server recorded in the entries'
	 * aux1 field, over JMX, to unregister the session. The second pass runs for every protocol: it
	 * reads and deletes the entries, then logs a timeout for sign-on entries. A B2BException in
	 * either pass is only traced, so the second pass still runs after the first one fails.
	 */
	@Override
	public IBMsgReplyContext processHiberAlertMessage(Serializable message, BCTrace trace){
		final ISessionHibernator hiber = new SessionHibernator();
		String hiberId = ((HiberResponse)message).getHiberKey();
		String transType=null;
		String gsHostAndJmxPort=null;
		trace.debug("****************************************");
		trace.debug("Trying to remove the Session Id " + hiberId);
		trace.debug("****************************************");
		HiberResponse response = (HiberResponse)message;		
		if (((HiberResponse)message).getProtocolName().equals("GatewayServerPX")){
			transType="PX";
			try {	
				Condition cond = new Condition("HIBERKEY",10,hiberId);
		    	Criteria criteria = new Criteria(cond);
		        Vector v = hiber.retrieveHiberEntries(((HiberResponse)message).getProtocolName(), criteria, 0L, -1, trace);
		        if (v != null){
		        	List<String> usedHost = new ArrayList<String>();
					for (int i = 0; i < v.size(); i++)
					{
						HibernateTransEntry entry =  (HibernateTransEntry)v.elementAt(i);
						String aux = entry.getAux1();
						if(!usedHost.contains(aux)){
							usedHost.add(aux);
							// Each aux1 value is handled once, null included. It is used only in
							// the form host:port with exactly one colon; for example, gs1:9010
							// gives host gs1 and port 9010.
							if(aux!=null&&aux.trim().length()>0&&aux.split(":").length==2){
								String gsHost = aux.split(":")[0];
								String jmxPort = aux.split(":")[1];
								JMXRemoteClient client = new JMXRemoteClient(m_repo, 5);
								client.setbCanBeMornitoring(true);
								try{
									client.connect(gsHost, jmxPort);
									client.unregisterGSSession(transType, hiberId);
									trace.debug("****************************************");
									trace.debug("Removed the Session Id: " + hiberId+" , Gs location is : "+aux);
									trace.debug("****************************************");
								}catch(IOException e){
									// A failed connect or unregister is traced, and the loop moves
									// on to the next server.
									trace.error(e.getMessage());
									trace.debug("****************************************");
									trace.debug("Failed to remove the Session Id: " + hiberId+" , Gs location is : "+aux);
									trace.debug("****************************************");
								}
							
							}
						}
					}
		        }
			} catch (B2BException e) {
		    	trace.error(e.getMessage());
		    }
		}
	
		if (hiberId != null){
			try {
				Vector v = null;
				Condition cond = new Condition("HIBERKEY",0,hiberId);
				Criteria criteria = new Criteria(cond);
				// Entries are read before deleteSessionEntries so their type and audit id are
				// still available for the timeout log below.
				v = hiber.retrieveHiberEntries(((HiberResponse)message).getProtocolName(), criteria, 0L, -1, trace);
				hiber.deleteSessionEntries(hiberId, response.getProtocolName(), trace);
				if (v != null){
					for (int i = 0; i < v.size(); i++)
					{
						HibernateTransEntry entry =  (HibernateTransEntry)v.elementAt(i);
						String GsType = entry.getGsType();
						String auditLogId = entry.getAuditID();
						// Only SignOn entries with a non-blank audit id get the timeout record.
						if(StringUtils.isNotBlank(auditLogId) && StringUtils.equals(GsType, "SignOn")){
							IDaemonServiceAuditLog daemonServiceAuditLog = DaemonServiceLogFactory.newActivityLog(auditLogId);
							daemonServiceAuditLog.log("ERROR", "Timeout", "Session has been timeout.");
						}
						
					}
				}

			} catch (B2BException e) {
				trace.error("Session Hibernation Failed removing for key=" + response.getHiberKey());
			}
	    }
		return null;
	}
	
	/**
	 * PUT and GET file events carry an IFile whose path names the protocol. When that protocol's
	 * extension is found, the transport's business protocol is set to it before that extension
	 * builds the context. Any other action, a null event or an unknown protocol yields an
	 * InteractiveIBMessageContext.
	 */
	protected IBMessageContext delegateIBMessageContext(GatewayTransport transport){
		OmFileDaemonTransport t = (OmFileDaemonTransport) transport;
		BcEvent event = t.getEvent();
		if(event != null) {
	        if(event.getAction() == OP_PUT_FILE) {
	        	IFile file = (IFile)event.getParams();
	    		String path = file.getAbsolutePath();
	    		RuntimeExtension ext = getExtension(path);
	    		if(ext ==  null)
	    			return new InteractiveIBMessageContext(transport);
	    		t.setBusinessProtocol(ext.getProtocolName());
	    		return ext.createIBMessageContext(transport);
	        }else if(event.getAction() == OP_GET_FILE) {
	        	IFile file = (IFile)event.getParams();
	    		String path = file.getAbsolutePath();
	    		RuntimeExtension ext = getExtension(path);
	    		if(ext ==  null)
	    			return new InteractiveIBMessageContext(transport);
	    		t.setBusinessProtocol(ext.getProtocolName());
	    		return ext.createIBMessageContext(transport);
	        }
		}
		return new InteractiveIBMessageContext(transport);
	}
	
	/**
	 * The fully qualified name creates the InteractiveIBMSHService of the inbound package, not the
	 * class of the same name in this package.
	 */
	@Override
	public IBMSHService createIBMSHService(IBMessageContext ctx,
			BCTrace trace) {
		com.tibco.ax.fw.runtime.inbound.impl.InteractiveIBMSHService msh =
			new com.tibco.ax.fw.runtime.inbound.impl.InteractiveIBMSHService(ctx,trace);
		return msh;
	}
	
	/**
	 * Builds the root / with one subdirectory per protocol binding, named after the binding's
	 * grammar. The list is empty when the partners have no agreement, the agreement is invalid or
	 * the from-partner is inactive. Any exception yields null.
	 */
	public IDir getRootDir(IBMSHService msh, BCTrace trace) {
		try {
			IBizAgreement agr = msh.getMessageContext().getParticipantStore()
					.getBizAgreementCatalog().getAgreementByParticipants(
							msh.getMessageContext().getFromParticipant(),
							msh.getMessageContext().getToParticipant());
			
			Iterator it = (agr!=null && agr.isValid() 
					&& msh.getMessageContext().getFromParticipant().isActive())?
						agr.getBindings().values().iterator()
					: null;
			
			List<IDirEntry> l0 = new Vector<IDirEntry>();
	
			IAttr attr = ResourceFactory.createEntryAttribute(new IPermFlag[] {IPermFlag.ALL},
					new IPermFlag[] {IPermFlag.READ,IPermFlag.WRITE},
					new IPermFlag[] {IPermFlag.READ},
					"owner", "group", new Date(), new Date(), new Date());
			
			while (it != null && it.hasNext()) {
				IProtocolBinding pb = (IProtocolBinding) it.next();
				// Looks up the binding's inbound channel under the key from getType; a protocol is
				// listed only when isEnabledTransport accepts that channel.
				IChannelInfo ch = (IChannelInfo)agr.getBindingByName(pb.getName()).getView(
						msh.getMessageContext().getToParticipant()).getInboundTransports().get(getType());
				if(!isEnabledTransport(ch))
					continue;
				l0.add(ResourceFactory.createDir(pb.getGrammar().getName(), null, attr));
			}
			
			return ResourceFactory.createDir("/", null, attr, l0.toArray(new IDirEntry[0]));
		} catch(Exception e) {
			return null;
		}
	}
	
	public IDir getProtocolDir(String path, boolean wantsAttOnly, IBMSHService msh, BCTrace trace) {
		return (IDir)getProtocolDirEntry(path, true, wantsAttOnly, msh, trace);
	}
	
	/**
	 * Path elements begin with an empty string from the leading slash, so /X12/a gives the
	 * elements empty, X12 and a. Element 1 must name a binding whose grammar has the same name. A
	 * sixth element is a file, a five-element path may be a directory supplied by the extension,
	 * and every other case gets a listing of matching operation segments. Runtime exceptions
	 * propagate, while checked ones give null.
	 */
	public IDirEntry getProtocolDirEntry(String path, boolean wantsDir, boolean wantsAttOnly, 
			IBMSHService msh, BCTrace trace) {
		try {
			String elems[] = getPathElements(path);
			if(elems.length < 2 || elems.length > 6)
				return null;
			
			String file = null;
			if(elems.length == 6) {
				file = elems[5];
				// Quoting the file name and anchoring it at the end removes only the trailing
				// /file part, even when the name holds regex characters.
				path = path.replaceAll("\\/"+java.util.regex.Pattern.quote(file)+"$", "");
			}
			
			IParticipant from = msh.getMessageContext().getFromParticipant();
			IBizAgreement agr = msh.getMessageContext().getParticipantStore()
			.getBizAgreementCatalog().getAgreementByParticipants(from,
					msh.getMessageContext().getToParticipant());
	
			if(agr == null)
				return null;
			
			IProtocolBinding pb = agr.getBindingByName(elems[1]);
			if(pb==null || !pb.getGrammar().getName().equals(elems[1]))
				return null;
			
			if(elems.length == 2 && wantsAttOnly)
				return ResourceFactory.createDir(path, null, getDefaultAttr());
	
			// For /X12/ the elements are empty and X12, so modpath becomes empty. An operation a/b
			// then passes both checks and is listed as a, its segment at index 0, which is the
			// number of elements minus two.
			String modpath = path.replace("/" + elems[1] + "/", "");
			Map<String, IDirEntry> members = new HashMap<String, IDirEntry> ();
			Map ops = pb.getGrammar().getInterfaces();
			Iterator<String> o = ops.keySet().iterator();
			while(o.hasNext()) {
				String opname = o.next();
				String[] opParts = getPathElements(opname);
	
				//skip operations outside the requested path
				if(!"".equals(modpath) && !opname.startsWith(modpath))
					continue;
				
				opname = opname.replace(modpath, "");
				opname = getPathElements(opname)[0];
				
				//skip the invalid path
				if(!"".equals(opname) && !opParts[elems.length-2].equals(opname))
					continue;
				
				if(members.get(opname) == null)
					members.put(opname, ResourceFactory.createDir(opname, null, getDefaultAttr(), null));
			}
			
			if(members.size() == 0) {//no match
				return null;
			}
			
			//extension handles file below
			RuntimeExtension ext = RuntimeExtension.sFetchExtension(elems[1]);
	
			// A file request goes to the protocol extension with modpath plus the file name, and
			// its result is returned even when it is null.
			if(file != null) {
				IFile f = ext.getFile(msh, modpath + "/" + file, trace);
				return f;
			}

			IDir d = null;
			// Only a five-element path asks the extension for a directory. A null answer falls
			// back to the listing built above.
			if(elems.length == 5) {
				d = ext.getDirectory(msh, modpath, trace);
			}
			return d!=null? d : ResourceFactory.createDir(path, null, getDefaultAttr(),
					members.values().toArray(new IDirEntry[0]));
		} catch(RuntimeException rte) {
			throw rte;
		} catch(Exception e) {
			return null;
		}
	}
	
	
	/**
	 * The protocol name is the third element, after the empty element from the slash and one more
	 * segment, so /dir/X12/f gives X12. Shorter paths return null, through either the length check
	 * or the caught index exception.
	 */
	public RuntimeExtension getExtension(String path) {
		try {
			if(!path.startsWith("/"))
				path = "/" + path;
			String[] elems = getPathElements(path);
			if(elems.length < 2)
				return null;
			return RuntimeExtension.sFetchExtension(elems[2]);
		} catch(Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Removes the first /protocol occurrence and then the last segment, so /X12/a/b/f.txt with X12
	 * becomes /a/b. It accepts only when the to-participant's grammar has an interface component
	 * at that path with level 2. Any exception gives false.
	 */
	public boolean verifyOperation(String path, String protocolName, IBMSHService msh,
			BCTrace trace) {
		try {
			path = path.replaceFirst("/"+protocolName, "");
			path = path.substring(0, path.lastIndexOf("/"));
			
			IInterfaceComponent intf = msh.getToParticipant()
				.getItemStore().getRepository().getOperationStore()
				.getGrammarByName(protocolName)
				.getInterfaceComponentByPath(path);
			return intf != null && intf.getLevel() == 2;
		} catch(Exception e) {
			return false;
		}
	}
	
	protected boolean isRoot(String path) {
		return "/".equals(path) || "/.".equals(path) || "/./".equals(path);
	}
	
	//non public
	protected abstract IBMSHService handleError(IBMSHService msh, String msg, BCTrace trace);
	//non public
	protected abstract String getType();
	
	/**
	 * Decides whether getRootDir lists a binding, based on the channel found for getType.
	 */
	protected abstract boolean isEnabledTransport(IChannelInfo channel);
	
	/**
	 * A null path gives an empty array. A path that splits into nothing, such as /, gives the
	 * single element /.
	 */
	public String[] getPathElements(String path) {
		if(path == null)
			return new String[0];
		
		String[] names = path.split("\\/");
		return names.length == 0? new String[]{"/"} : names;
	}
	
	public IAttr getDefaultAttr() {
		return ResourceFactory.getDefaultAttr();
	}
}
