// Stand-in for the maker's XML library class com.tibco.xml.tns.impl.TnsPerFragmentProvider: finds a namespace from one fragment, else asks a fallback.
package com.tibco.xml.tns.impl;

import com.tibco.xml.tns.TargetNamespace;
import com.tibco.xml.tns.TargetNamespaceProvider;
import com.tibco.xml.tns.parse.TnsFragment;

import java.util.HashSet;

public class TnsPerFragmentProvider implements TargetNamespaceProvider {
    private final TnsFragment mFragment;
    private final TnsFragment mOther;
    private final TargetNamespaceProvider mFallback;

    /** context: the fragment looked in second; other: not used by this stand-in. */
    public TnsPerFragmentProvider(TnsFragment fragment, TnsFragment context, TargetNamespaceProvider fallback, Object other) {
        mFragment = fragment;
        mOther = context;
        mFallback = fallback;
    }

    public TargetNamespace getNamespace(String namespace, Class kind) {
        TargetNamespace t = mFragment == null ? null : TnsPerDocumentProvider.find(mFragment, namespace, kind, new HashSet());
        if (t == null && mOther != null && mOther != mFragment) {
            t = TnsPerDocumentProvider.find(mOther, namespace, kind, new HashSet());
        }
        if (t == null && mFallback != null) {
            t = mFallback.getNamespace(namespace, kind);
        }
        return t;
    }
}
