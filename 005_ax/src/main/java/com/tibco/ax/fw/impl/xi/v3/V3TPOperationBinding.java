/*
 * Handles a TPOperationBinding element: init resolves the named operation in the current
 * protocol's grammar and adds it as an operation to invoke on either the host's or the partner's
 * view of the agreement's binding, keeping the result in mOB. While mOB is null the element's
 * children are ignored; otherwise OverridingTransaction and actions children go to handlers that
 * receive mOB and the direction.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmOperationBinding;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class V3TPOperationBinding extends V3HandlerBase {
	protected OmOperationBinding mOB;
	protected int m_dir;

	public V3TPOperationBinding(XmlHandlerBase backToHandler, Map atts, int dir) {
		super(backToHandler);
		init(atts);
		// The direction is stored after init runs, so init cannot use m_dir.
		m_dir = dir;
	}
	protected void startXmle(String ln, Map atts) {
		// we are within an ignored operation binding.
		if (mOB == null)
			return;

		if ("OverridingTransaction".equals(ln))
			new V3OverriddingTransaction(mOB, this, atts, m_dir);
		else if ("actions".equals(ln))
			new V3OverriddingActionsGroup(mOB, this);
	}
	protected void endXmle(String ln) {
		if ("TPOperationBinding".equals(ln))
			resetDocumentHandler();
	}

	protected void init(Map atts) {
		IBizAgreement ba = getAgreement();
		IEnabledProtocol ep = getProtocol();

		if (ep == null) {
			mOB = null;
			return;
		}

		IProtocolGrammar gm = ep.getGrammar();
		IProtocolBinding pb = ba.getBindingByName(gm.getName());
		IProtocolBindingView vh = pb.getView(getHost());
		IProtocolBindingView vp = pb.getView(getProfile());

		boolean hi = MiscUtil.isTrue(get(atts, "localTPCLient"));
		IProtocolBindingView pbv = hi ? vh : vp;

		String op = getName(atts);

		// if Rosettanet we have to strip the first 2 tokens
		// of the '/' separated path.
		if ("RosettaNet".equals(gm.getName())) {
			// Empty tokens are dropped by the split, so "/a/b/c/d" gives four tokens and op
			// becomes "c/d"; a path with two tokens or fewer is left unchanged.
			String[] tkns = StringUtils.split(op, "/");
			if (tkns != null && tkns.length > 2) {
				StringBuffer buf = new StringBuffer(256);
				for (int j = 2; j < tkns.length; j++) {
					if (buf.length() > 0)
						buf.append("/");
					buf.append(tkns[j]);
				}
				op = buf.toString();
			}
		}

		// A path the grammar does not know leaves mOB null, so the element's children are skipped.
		IOperationInfo opi = gm.getOperationByPath(op);
		IOperationBinding opb = (opi == null ? null : pbv
				.addOperationToInvoke(opi));
		if (opb != null) {
			opb.setOperationInfoOverridden(MiscUtil.isTrue(get(atts,
					"isOperationInfoOverriden")));
			opb
					.setActionsOverridden(MiscUtil.isTrue(get(atts,
							"isActionsOverriden")));
			mOB = (OmOperationBinding) opb;
		}
	}
}
