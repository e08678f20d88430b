package com.tibco.ax.fw.xml5;

import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.schema.helpers.SmNamespaceProviderLocationSifted;
import com.tibco.xml.tns.TargetNamespace;
import com.tibco.xml.tns.TargetNamespaceProvider;
import com.tibco.xml.tns.impl.TnsPerDocumentProvider;
import com.tibco.xml.tns.impl.TnsPerFragmentProvider;
import com.tibco.xml.tns.parse.TnsDocument;

/**
 * <b>SiftedNsProvider</b> is used to translate our normal TATF targets into
 * those understood by TIBCO SDK.
 */
public class SiftedNsProvider
	extends
		SmNamespaceProviderLocationSifted
{
	private FilteredTnsCache mCache;

	private String mLocation;
	private TnsDocument mDoc;

	/**
	 * Constructor for SiftedNsProvider.
	 * @param prov the provider to ask for a namespace matching a particular URI
	 */
	public SiftedNsProvider(
		SmNamespaceProvider prov,
		SchemaSieve sieve,
		FilteredTnsCache cache) {
		super(prov, sieve);
		mCache = cache;
	}

	/**
	 * When a preferred target is set, the namespace is looked up only in that
	 * document; otherwise the location sifted provider is asked.
	 * @see com.tibco.xml.schema.helpers.SmNamespaceProviderLocationSifted#getNamespace(String)
	 */
	public SmNamespace getNamespace(String namespaceURI) {
		if (null != mDoc) {
			try {
				//Try to get Target from this Document-level cache
				TnsPerFragmentProvider prov =
					new TnsPerFragmentProvider(
						mDoc.getSingleFragment(),
						mDoc.getSingleFragment(),
						new TargetNamespaceProvider() {
						public TargetNamespace getNamespace(
							String namespace,
							Class kind) {
							return null;
						}
					},
						null);

				TnsPerDocumentProvider fallback =
					new TnsPerDocumentProvider(mDoc, prov, null);

				TnsPerDocumentProvider pdp =
					new TnsPerDocumentProvider(mDoc, fallback, null);

				TargetNamespace target =
					pdp.getNamespace(namespaceURI, SmNamespace.class);
				if (target instanceof SmNamespace) {
					return (SmNamespace) target;
				}
				return null;
			} catch (Exception e) {
				throw new IllegalStateException(
					"Namespace lookup failed for " + namespaceURI, e);
			}
		}

		SmNamespace ns = super.getNamespace(namespaceURI);
		return ns;
	}

	public void setLocation(String location) {
		mLocation = location;
	}

	public String getLocation() {
		return mLocation;
	}

	/**
	 * This <code>SiftedNsProvider</code> will use this document as its
	 * starting point when searching for a particular namespace.
	 * @param doc the <code>TnsDocument</code> to use as a starting point.
	 */
	public void setPreferredTarget(TnsDocument doc) {
		mDoc = doc;
	}

	public boolean hasPreferredTarget() {
		return mDoc != null;
	}

	/**
	 * Deactivate a particular preferred target so that subsequent lookups on 
	 * an identifier do not resolve against it.
	 */
	public void deactivatePreferredTarget() {
		mDoc = null;
	}

}
