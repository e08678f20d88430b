package com.tibco.ax.fw.crypto;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.util.List;
import java.util.Vector;

/**
 * A SecurityProvider that additionally recognizes the MIC algorithms
 * SHA256, SHA384 and SHA512 when the base provider finds none.
 */

public class SMimeSp extends SecurityProvider {

	@Override
	public AlgorithmID[] getMicAlgs(String aid) {
		AlgorithmID[] ids = super.getMicAlgs(aid);
		if (ids == null || ids.length == 0) {
			List<AlgorithmID> idList = new Vector<AlgorithmID>();
			String[] aids = aid.split("\\,");
			for (String a : aids) {
				a = a.trim().replace("-", "").toLowerCase();
				if ("sha256".equals(a))
					idList.add(AlgorithmID.sha256);
				if ("sha384".equals(a))
					idList.add(AlgorithmID.sha384);
				if ("sha512".equals(a))
					idList.add(AlgorithmID.sha512);
			}
			ids = idList.toArray(new AlgorithmID[idList.size()]);
		}
		return ids;
	}

}
