/*
 * A group's permission on one target: it exports its action, target type and target name under a
 * GroupPermAssignment element for UAC exports, and can rename itself to a key rebuilt from a
 * target name and its stored type.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.uac.BCUACTargetType;
import com.tibco.ax.fw.cfg.uac.IGroup;
import com.tibco.ax.fw.cfg.uac.IGroupPermAssignment;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

public class OmGroupPermAssignment extends OmPermAssignment implements IGroupPermAssignment {

	public static final String MONIKER = "GroupPermAssignment";

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	public OmGroupPermAssignment() {
		super(getGlobalMoniker());
	}

	public OmGroupPermAssignment(OmGroup parent, String toid) {
		super(parent, getGlobalMoniker(), toid);
	}

	protected String getMoniker() {
		return MONIKER;
	}

	public IGroup getGroup() {
		return (OmGroup) getParent();
	}

	public void refreshName(String targetName) {
		// The stored type string is parsed back to a constant so the new name follows the same
		// combineTarget key scheme that OmGroup uses for lookups.
		rename(OmPermAssignment.combineTarget(targetName, BCUACTargetType
				.fromString(this.getTargetType())));
	}

	public Element exp(Element parent, XDesc caller) throws B2BException {
		Element me = null;
		if (caller.getType() == XDesc.TYPE_UAC) {
			me = getExportRoot(parent, "GroupPermAssignment");
			me.setAttribute("_id", getName());
			me.setAttribute("desc", this.getDescription());
			me.setAttribute("action", this.getAction());
			me.setAttribute("targetType", this.getTargetType());
			me.setAttribute("targetName", this.getTargetName());

			// An agreement is also referred to by its companyA and companyB
			BCUACTargetType ttype = BCUACTargetType.fromString(this
					.getTargetType());
			// These two attributes are what OmGroup.imp reads back for agreement targets; when
			// getTarget returns null they are simply omitted.
			if (BCUACTargetType.BIZAGREEMENT == ttype) {
				IBizAgreement ba = (IBizAgreement) this.getTarget();
				if (ba != null) {
					IParticipant companyA = ba.getCompanyA();
					IParticipant companyB = ba.getCompanyB();
					me.setAttribute("companyA", companyA.getName());
					me.setAttribute("companyB", companyB.getName());
				}
			}

		}

		// A non-UAC export returns null and attaches nothing.
		if (parent != null && me != null) {
			parent.appendChild(me);
		}
		return me;
	}
}
