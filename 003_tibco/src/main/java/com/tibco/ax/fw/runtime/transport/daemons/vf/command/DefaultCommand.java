/*
 * Base command that sets a partner context around a VFS request and checks partner access.
 * preProcess builds a PartnerThreadContext from the event's partner name, target host and params,
 * and hands it to the RuntimeExtension for the transport's business protocol. postProcess and
 * handleException both unset that context, so it is cleared both after success and after a
 * VFSException. process returns the service unchanged. isAuthorized resolves the sending partner
 * and leaves the decision to DefaultPermissionChecker.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.command;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.AuthorizationException;
import com.tibco.ax.fw.runtime.impl.DefaultPermissionChecker;
import com.tibco.ax.fw.runtime.impl.InteractiveIBMessageContext;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.transport.daemons.AccessDeniedException;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.runtime.transport.daemons.vf.impl.SFFile;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.PartnerThreadContext;
import com.tibco.ax.tcm.service.ISServiceUserManager;
import com.tibco.ax.tcm.share.common.user.SServiceUserManagerFactory;
import com.tibco.plugin.runtime.om.transport.gateway.OmGatewayTransport;

import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DefaultCommand extends AbstractVFSCommand {

	protected void handleException(Exception e, IBMSHService svc,
			BcEvent event, BCTrace trace) {
		// Trace first, then clear the context exactly as postProcess does, so a failed request
		// does not keep the context set in preProcess.
		trace.trace(e);
		OmGatewayTransport omTrans = (OmGatewayTransport) svc.getMessageContext().getRuntimeTransport();
		String protocolName = omTrans.getBusinessProtocol();
        RuntimeExtension msExt = null;
        try {
            // Lookup failures are swallowed; with no extension found there is nothing to unset.
            msExt = RuntimeExtension.sFetchExtension(protocolName);
        } catch ( Exception ez ) {           
        } 
        if ( null != msExt ) {
            msExt.unsetPartnerContext() ;
        }
    	
	}



	protected IBMSHService postProcess(IBMSHService svc, IVFSBuilder mVFS,
			BcEvent event, BCTrace trace) throws VFSException {
		
		OmGatewayTransport omTrans = (OmGatewayTransport) svc.getMessageContext().getRuntimeTransport();
		String protocolName = omTrans.getBusinessProtocol();
        RuntimeExtension msExt = null;
        try {
            // Same lookup as in handleException; a missing extension is silently skipped.
            msExt = RuntimeExtension.sFetchExtension(protocolName);
        } catch ( Exception e ) {           
        } 
        if ( null != msExt ) {
            msExt.unsetPartnerContext() ;
		}
        
		return svc;
	}



	protected IBMSHService process(IBMSHService svc, IVFSBuilder mVFS,
			BcEvent event, BCTrace trace) throws VFSException,
			EntryNotFoundException, AccessDeniedException {
	
		return svc;
	}



	protected IBMSHService preProcess(IBMSHService svc, IVFSBuilder mVFS,
			BcEvent event, BCTrace trace) throws VFSException {
		
		OmGatewayTransport omTrans = (OmGatewayTransport) svc.getMessageContext().getRuntimeTransport();
		String protocolName = omTrans.getBusinessProtocol();
		// Three branches set the op-list flag. For the HTTP gateway protocol it comes from the
		// JSON "all" key. For FTPS and SFTP, and for an SFFile param, it is "true" only when the
		// path starts with /inbox. If params are null, or the protocol matches neither gateway
		// name and the params are not an SFFile, no context is set.
		if(protocolName.equals("GatewayServerPX") && event.getParams()!=null){
			PartnerThreadContext ptc = new PartnerThreadContext();
			ptc.setPartnerName(event.getTPName());
			ptc.setHostName(event.getToHost());
			String pathHTTP = (event.getParams()).toString();
			
			// Keeps the text from the brace after the first "/{" onward, e.g. "x/{"all":true}"
			// gives {"all":true}; if "/{" is absent, indexOf gives -1 and the whole string is
			// parsed.
			String listHTTP = pathHTTP.substring(pathHTTP.indexOf("/{")+1);
			JSONObject objHTTP = (JSONObject) JSONValue.parse(listHTTP);
			
			String oplist = null;
			
			// A missing "all" key defaults to "false"; otherwise the value's string form is used,
			// so true becomes "true".
			if(objHTTP.get("all") == null) {
				oplist = "false";
			} else {
				oplist = objHTTP.get("all").toString();
			}
			ptc.setOpList(oplist);//indicate OPERATION list read rights
			
			RuntimeExtension msExt = null;
	        try {
	            msExt = RuntimeExtension.sFetchExtension(protocolName);
	        } catch ( Exception e ) {
	        }
	        if ( null != msExt ) {
	            msExt.setPartnerContext(ptc);
	        } 
		} else if((protocolName.equals("GatewayServerFTPS") || protocolName.equals("GatewayServerSFTP")) && event.getParams()!=null){
			PartnerThreadContext ptc = new PartnerThreadContext();
			ptc.setPartnerName(event.getTPName());
			ptc.setHostName(event.getToHost());
			String path = (event.getParams()).toString();
			String oplist = "false";
			// Only paths under /inbox get "true", e.g. "/outbox/a" stays "false".
			if(path.startsWith("/inbox")){
				oplist = "true";
			}
			ptc.setOpList(oplist);
			
			RuntimeExtension msExt = null;
	        try {
	            msExt = RuntimeExtension.sFetchExtension(protocolName);
	        } catch ( Exception e ) {
	        }
	        if ( null != msExt ) {
	            msExt.setPartnerContext(ptc);
	        } 
			
		} else if(event.getParams() instanceof SFFile){
			PartnerThreadContext ptc = new PartnerThreadContext();
			ptc.setPartnerName(event.getTPName());
			ptc.setHostName(event.getToHost());
			// This branch takes the path from the file's absolute path instead of from the params'
			// toString.
			String path = ((SFFile)event.getParams()).getAbsolutePath();
			String oplist = "false";
			if(path.startsWith("/inbox")){
				oplist = "true";
			}
			ptc.setOpList(oplist);//indicate OPERATION list read rights
			
			RuntimeExtension msExt = null;
	        try {
	            msExt = RuntimeExtension.sFetchExtension(protocolName);
	        } catch ( Exception e ) {
	        }
	        if ( null != msExt ) {
	            msExt.setPartnerContext(ptc);
	        } 
			
		}
		return svc;
	}
	
    
    /**
     * The context must be an InteractiveIBMessageContext, because it is cast to read the access
     * list. If no sending participant is set, one is looked up from the event's external user name
     * through the service-user manager and stored on the context. Any failure there is printed and
     * ignored, and if the participant is still null, access is refused.
     */
    public boolean isAuthorized(IBMSHService service, BcEvent event, MessageContext context,  BCTrace trace) throws AuthorizationException {
		
    	OmGatewayTransport omTrans = (OmGatewayTransport) service.getMessageContext().getRuntimeTransport();
		List<String> mAccessAuthList = ((InteractiveIBMessageContext) context).
			getAccessAuthList();
    	IParticipant partner = context.getFromParticipant();
    	if(partner==null){
    		try {
				IRepository r = service.getConfigReader().repo();
				ISServiceUserManager sManager = SServiceUserManagerFactory.getInstance(r);
				String tpName = sManager.getTPNameByExternalUserName(event.getUser());
				context.setFromPartner(r.getPProfileStore().getProfileByName(tpName));
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	if(context.getFromParticipant()==null){
    		return false;
    	}
    	// The decision rests on the partner name, the external user, the business protocol and the
    	// access list together.
    	DefaultPermissionChecker d = new DefaultPermissionChecker(
				context.getFromParticipant().getName(), event.getUser(),
				omTrans.getBusinessProtocol(), mAccessAuthList);
		return d.isAccessEnabled();
		
	}



	
}
