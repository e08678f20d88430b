package com.tibco.plugin.ax.client.extension;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Default protocol info extension. This class is responsible for returning the
 * operation descriptors defined in side a private protocol grammar.
 */
public class DefaultProtocolInfoExtension implements ProtocolInfoExtension {

	/**
	 * repository instance
	 */
	protected IRepository m_cfg;

	/**
	 * protocol grammar instance
	 */
	protected IProtocolGrammar m_pgm;

	/**
	 * Constructor for the class.
	 * 
	 * @param cfg
	 *            config instance
	 * @param pgm
	 *            protocol grammar instance
	 */
	public DefaultProtocolInfoExtension(IRepository cfg, IProtocolGrammar pgm) {
		m_cfg = cfg;
		m_pgm = pgm;
	}

	/******************************
	 * Inherit Public Methods
	 ******************************/

	/**
	 * Returns the list of operations in a protocol grammar.
	 * @return list of the paths of the operations defined by the protocol
	 * grammar.
	 * @exception Exception
	 */
	public List getOperationIDs() throws Exception {
		ArrayList arl = new ArrayList();
		// Collects operation paths, which getOperationInfo accepts back as its opID.
		getOperationIDs(m_pgm.getInterfaces(), arl);
		return arl;
	}
	
	public ArrayList getOperationIDs(Map interfaces, ArrayList al)
			throws Exception {

		// Every map value must be an IOperationInfo, or the cast throws ClassCastException. Order
		// follows the map's iteration order.
		for (Iterator iter = interfaces.values().iterator(); iter.hasNext();) {
			IOperationInfo opinf = (IOperationInfo) iter.next();
			al.add(opinf.getPath());
		}

		// The caller's list is appended to and returned, not copied.
		return al;
	}

	/**
	 * Returns list of operation ids of serving operations.
	 * 
	 * @return list of operation ids
	 * @exception Exception
	 */
	public List getOperationIDsHostServe() throws Exception {
		// Returns null rather than an empty list.
		return null;
	}

	/**
	 * Returns list of operation ids of invokeable operations.
	 * 
	 * @return list of operation ids
	 * @exception Exception
	 */
	public List getOperationIDsHostCanInvoke() throws Exception {
		return null;
	}

	/**
	 * Gets the operations of given an operation id.
	 * 
	 * @param opID the operation path
	 * @return OperationInfo
	 * @throws Exception
	 */
	public IOperationInfo getOperationInfo(String opID) throws Exception {
		// opID is matched as a path, the same form getOperationIDs returns.
		return m_pgm.getOperationByPath(opID);
	}
}
