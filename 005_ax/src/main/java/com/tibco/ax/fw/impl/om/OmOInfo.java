/*
 * Answers operation-level questions (notify or not, response timeout, root elements, DTD and XSD
 * schema files, parameter infos) for one operation. The constructor takes the grammar from the
 * operation and resolves the extension class once through the grammar's ancillary info. Each
 * public getter asks getMethod for a static hook of the same name taking an OmOInfo and runs it
 * through invoke. Without a hook it falls back to the underscore-prefixed method, which reads a
 * property, named by the ancillary info, from the operation's request-side or response-side action
 * info.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IActionTypeMeta;
import com.tibco.ax.fw.cfg.opns.IOInfo;
import com.tibco.ax.fw.cfg.opns.IOParamInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.StringUtil;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides simplified access to extended operation data. Each value is
 * taken from the grammar's extension class when it declares a matching static method,
 * otherwise from the action infos associated with the operation.
 */
public class OmOInfo implements IOInfo {
	
	private IProtocolGrammar m_pg;
	/**
	 * Extension class, possibly null, in which case no hooks are found and every getter uses its
	 * default.
	 */
	private Class m_ec;
	private IOperationInfo m_op;
	
	public OmOInfo(IOperationInfo op) {
		m_pg = op.getGrammar();
		m_op = op;
		// Resolved once, with this class's class loader passed in.
		m_ec = m_pg.getAncillaryInfo().getExtension(getClass().getClassLoader());
	}
	
	/**
	 * @see com.tibco.ax.fw.cfg.opns.IOInfo#isNotify()
	 */
	public boolean isNotify() {
		Method mtd = getMethod("isNotify");
		if (mtd != null) {
			// A hook must return a non-null Boolean.
			Boolean b = (Boolean) invoke(mtd);
			return b.booleanValue();
		}
		// Notify only when the grammar supports notify and the operation has exactly one action;
		// for example, a request-only operation with one action is notify, while one with request
		// and response actions is not.
		return m_pg.getAncillaryInfo().supportsNotify() ? m_op.getActions().size() == 1 : false;
	}

	/**
	 * @see com.tibco.ax.fw.cfg.opns.IOInfo#getResponseTimeout()
	 */
	public int getResponseTimeout() {
		Method mtd = getMethod("getResponseTimeout");
		if (mtd != null) {
			Integer n = (Integer) invoke(mtd);
			return n.intValue();
		}
		return __getResponseTimeout();
	}
	
	public int __getResponseTimeout() {
		// A notify operation gets 0, since no response is awaited.
		if (isNotify())
			return 0;
		String n = getResponseTimeoutProp();
		if (StringUtils.isEmpty(n))
			return 0;
		// The timeout is read from the response-side action.
		Object o = getActionPropValue(false, n);
		if (o == null)
			return 0;
		int i;
		try {
			i = Integer.parseInt(o.toString());
		} 
		catch (NumberFormatException e) {
			i = 0;
		}
		// The value is taken as seconds and converted to milliseconds, so "30" gives 30000. Zero
		// or negative values such as "-1" pass through unchanged, and non-numeric text gives 0.
		return (i <= 0) ? i : i * 1000; // convert seconds to milliseconds
	}

	/**
	 * @see com.tibco.ax.fw.cfg.opns.IOInfo#getOutputParamInfos()
	 */
	public IOParamInfo[] getOutputParamInfos() {
		Method mtd = getMethod("getOutputParamInfos");
		if (mtd != null) {
			return (IOParamInfo[]) invoke(mtd);
		}
		return __getOutputParamInfos();
	}
	
	public IOParamInfo[] __getOutputParamInfos() {
		// Always a one-element array; its root element and schema files come through the public
		// getters, so hooks apply to them as well.
		IOParamInfo[] ret = new IOParamInfo[1];
		ret[0] = new OmOParamInfo(isDTDValidationSupported(), isXSDValidationSupported(),
				getOutputRootElement(), getDTDOutputSchemaURI(), getXSDOutputSchemaURI());
		return ret;
	}

	/**
	 * @see com.tibco.ax.fw.cfg.opns.IOInfo#getInputParamInfos()
	 */
	public IOParamInfo[] getInputParamInfos() {
		Method mtd = getMethod("getInputParamInfos");
		if (mtd != null) {
			return (IOParamInfo[]) invoke(mtd);
		}
		return __getInputParamInfos();
	}
	
	public IOParamInfo[] __getInputParamInfos() {
		// Mirrors __getOutputParamInfos but reads the request-side values.
		IOParamInfo[] ret = new IOParamInfo[1];
		ret[0] = new OmOParamInfo(isDTDValidationSupported(), isXSDValidationSupported(),
				getInputRootElement(), getDTDInputSchemaURI(), getXSDInputSchemaURI());
		return ret;
	}

	public String getOutputRootElement() {
		Method mtd = getMethod("getOutputRootElement");
		if (mtd != null) {
			return (String) invoke(mtd);
		}
		return __getOutputRootElement();
	}
	
	public String __getOutputRootElement() {
		String s = m_pg.getAncillaryInfo().getOutputRootElementProp();
		// The value must be a String, or the cast fails.
		return (String) getActionPropValue(false, s);
	}

	public IUploadedFile getDTDOutputSchemaURI() {
		Method mtd = getMethod("getDTDOutputSchemaURI");
		if (mtd != null) {
			return (IUploadedFile) invoke(mtd);
		}
		return _getDTDOutputSchemaURI();
	}
	
	public IUploadedFile _getDTDOutputSchemaURI() {
		String s = m_pg.getAncillaryInfo().getOutputDTDSchemaURIProp();
		// The response action's value for this property must be an IUploadedFile, or the cast
		// fails.
		return (IUploadedFile) getActionPropValue(false, s);
	}

	public IUploadedFile getXSDOutputSchemaURI() {
		Method mtd = getMethod("getXSDOutputSchemaURI");
		if (mtd != null) {
			return (IUploadedFile) invoke(mtd);
		}
		return _getXSDOutputSchemaURI();
	}
	
	public IUploadedFile _getXSDOutputSchemaURI() {
		String s = m_pg.getAncillaryInfo().getOutputXSDSchemaURIProp();
		return (IUploadedFile) getActionPropValue(false, s);
	}

	public String getInputRootElement() {
		Method mtd = getMethod("getInputRootElement");
		if (mtd != null) {
			return (String) invoke(mtd);
		}
		return __getInputRootElement();
	}
	
	public String __getInputRootElement() {
		String s = m_pg.getAncillaryInfo().getInputRootElementProp();
		// Input values come from the request-side action (true).
		return (String) getActionPropValue(true, s);
	}

	public IUploadedFile getDTDInputSchemaURI() {
		Method mtd = getMethod("getDTDInputSchemaURI");
		if (mtd != null) {
			return (IUploadedFile) invoke(mtd);
		}
		return _getDTDInputSchemaURI();
	}
	
	public IUploadedFile _getDTDInputSchemaURI() {
		String s = m_pg.getAncillaryInfo().getInputDTDSchemaURIProp();
		return (IUploadedFile) getActionPropValue(true, s);
	}

	public IUploadedFile getXSDInputSchemaURI() {
		Method mtd = getMethod("getXSDInputSchemaURI");
		if (mtd != null) {
			return (IUploadedFile) invoke(mtd);
		}
		return _getXSDInputSchemaURI();
	}
	
	public IUploadedFile _getXSDInputSchemaURI() {
		String s = m_pg.getAncillaryInfo().getInputXSDSchemaURIProp();
		return (IUploadedFile) getActionPropValue(true, s);
	}

	public boolean isXSDValidationSupported() {
		return m_pg.getAncillaryInfo().supportsXSD();
	}

	public boolean isDTDValidationSupported() {
		return m_pg.getAncillaryInfo().supportsDTD();
	}
	
	private String getResponseTimeoutProp() {
		return m_pg.getAncillaryInfo().getResponseTimeoutProp();
	}
	
	// get a property value from the operation's request or response action info
	private Object getActionPropValue(boolean request, String prop) {
		ITransactionTypeMeta tt = m_op.getTransactionType();
		IActionTypeMeta am;
		// Request-side action types are tried in a fixed order (notify, request, Request,
		// Outbound, outbound), and the first that exists wins.
		if (request) {
			am = tt.getActionByName("notify");
			if (am == null)
				am = tt.getActionByName("request");
			if (am == null)
				am = tt.getActionByName("Request");
			if (am == null)
				am = tt.getActionByName("Outbound");
			if (am == null)
				am = tt.getActionByName("outbound");
		}
		else {
			// Response-side action types are tried in the order response, Response, Inbound,
			// inbound.
			am = tt.getActionByName("response");
			if (am == null)
				am = tt.getActionByName("Response");
			if (am == null)
				am = tt.getActionByName("Inbound");
			if (am == null)
				am = tt.getActionByName("inbound");
		}
		// The action type's name then selects the operation's action info; a missing type, info or
		// property all yield null.
		IActionInfo ai = (am == null) ? null : m_op.getActionByType(am.getName());
		return (ai == null) ? null : ai.getValue(prop);
	}
	
	public IProtocolGrammar getGrammar() {
		return m_pg;
	}
	
	public IOperationInfo getOI() {
		return m_op;
	}
	
	public String toDetailedString() {
		// Every value is fetched through the public getters, so hooks run here too, and schema
		// files print by URL or as "null".
		StringBuffer buf = StringUtil.sb(512);
		buf.append("[\n");
		buf.append("OperationExtensionInfo: isNotify\t\t\t=").append(isNotify());
		buf.append("\nresponseTimeout\t\t\t=").append(getResponseTimeout());
		buf.append("\nisDTDValidationSupported\t\t\t=").append(isDTDValidationSupported());
		buf.append("\nisXSDValidationSupported\t\t\t=").append(isXSDValidationSupported());
		buf.append("\noutputRootElement\t\t\t=").append(getOutputRootElement());
		buf.append("\ninputRootElement\t\t\t=").append(getInputRootElement());
		IUploadedFile u = getDTDOutputSchemaURI();
		buf.append("\ndtdOutputSchemaURI\t\t\t=").append(u == null ? "null" : u.getUrl());
		u = getXSDOutputSchemaURI();
		buf.append("\nxsdOutputSchemaURI\t\t\t=").append(u == null ? "null" : u.getUrl());
		u = getDTDInputSchemaURI();
		buf.append("\ndtdinputSchemaURI\t\t\t=").append(u == null ? "null" : u.getUrl());
		u = getXSDInputSchemaURI();
		buf.append("\nxsdinputSchemaURI\t\t\t=").append(u == null ? "null" : u.getUrl());
		buf.append("\n");
		IOParamInfo[] pis = getOutputParamInfos();
		if (pis != null) {
			for (int j = 0; j < pis.length; j++) {
				// The cast requires each parameter info to be an OmOParamInfo.
				OmOParamInfo oo = (OmOParamInfo) pis[j];
				buf.append(oo.toDetailedString());
			}
		}
		pis = getInputParamInfos();
		if (pis != null) {
			for (int j = 0; j < pis.length; j++) {
				OmOParamInfo oo = (OmOParamInfo) pis[j];
				buf.append(oo.toDetailedString());
			}
		}
		buf.append("\n]\n");
		return buf.toString();
	}

	// looks up a static hook taking this OmOInfo on the extension class, if any
	private Method getMethod(String methodName) {
		if (m_ec != null) {
			try {
				// getDeclaredMethod finds only methods declared on the extension class itself with
				// exactly one OmOInfo parameter; any lookup failure is swallowed and yields null,
				// which selects the default.
				return m_ec.getDeclaredMethod(methodName, new Class[] { OmOInfo.class });
			} 
			catch (Exception e) {
			}
		}
		return null;
	}

	private Object invoke(Method method) {
		try {
			// The null receiver means the hook must be static; this OmOInfo is its only argument.
			return method.invoke(null, new Object[] { this });
		}
		catch (BCRuntimeException e) {
			// A BCRuntimeException passes through unchanged, while any other exception is wrapped
			// in BCObjectModelException.
			throw e;
		}
		catch (Exception e) {
			throw new BCObjectModelException(e);
		}
	}
}
