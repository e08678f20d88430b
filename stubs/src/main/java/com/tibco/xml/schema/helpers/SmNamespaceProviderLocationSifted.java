// Stand-in for the maker's XML library class com.tibco.xml.schema.helpers.SmNamespaceProviderLocationSifted: a provider that only gives namespaces read from relevant locations.
package com.tibco.xml.schema.helpers;

import com.tibco.xml.schema.SmNamespace;
import com.tibco.xml.schema.SmNamespaceProvider;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.tns.parse.TnsFragment;

public class SmNamespaceProviderLocationSifted implements SmNamespaceProvider {
    /** Says which document locations may give namespaces. */
    public interface LocationSieve {
        boolean locationIsRelevant(String location);
    }

    private final SmNamespaceProvider mProvider;
    private final LocationSieve mSieve;

    public SmNamespaceProviderLocationSifted(SmNamespaceProvider provider, LocationSieve sieve) {
        mProvider = provider;
        mSieve = sieve;
    }

    /** The provider's namespace, unless it was read from a location the sieve finds irrelevant. */
    public SmNamespace getNamespace(String namespaceURI) {
        SmNamespace n = mProvider == null ? null : mProvider.getNamespace(namespaceURI);
        if (n == null || mSieve == null) {
            return n;
        }
        String location = null;
        if (n instanceof TnsFragment && ((TnsFragment) n).getDocument() != null) {
            location = ((TnsFragment) n).getDocument().getLocation();
        } else if (n instanceof SmSchema) {
            location = ((SmSchema) n).getLocation();
        }
        return location == null || mSieve.locationIsRelevant(location) ? n : null;
    }
}
