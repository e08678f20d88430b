/*
 * Contract for validating repository configuration objects such as participants, agreements,
 * credentials, locations, nodes, operations and server settings. Most checks return a CheckStatus
 * holding error messages. The protocol-binding and route-entry checks instead write into a status
 * the caller supplies. The three icon constants are fixed marker strings.
 */
package com.tibco.ax.gui.bcwebadmin.checker;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.cfg.systems.IServerInfo;

public interface IProtocolChecker {

	static String ERROR_ICON = "__ERROR__";
	public static String ENCRYPTION_ICON = "__ENCRYPTION__";
	public static String COMPRESSION_ICON = "__COMPRESSION__";

	public CheckStatus checkParticipant(IRepository store,
			IParticipant participant);

	public CheckStatus checkEnabledProtocol(IRepository store,
			IEnabledProtocol prot);

	public CheckStatus checkBizAgreement(IRepository store, IBizAgreement agmt);

	public CheckStatus checkCredential(IRepository store, ICredential cred);

	public CheckStatus checkBizLocation(IRepository store, IBizLocation bizLoc);

	public CheckStatus checkNode(IRepository iRepository,
			IInterfaceDir interfaceDirectory);

	public CheckStatus checkOperation(IRepository iRepository,
			IOperationInfo operationInfo);

	public CheckStatus checkServerSettings(IRepository store,
			IServerInfo serverInfo);

	/**
	 * Appends into the caller's status instead of returning one, so binding and route errors can
	 * be gathered into one status together with the results of other checks.
	 */
	public void checkProtocolBinding(IRepository store,
			IProtocolBinding protocolBinding, CheckStatus status);

	public void checkRouteEntry(IRepository store, IRouteEntry routeEntry,
			CheckStatus status);

}
