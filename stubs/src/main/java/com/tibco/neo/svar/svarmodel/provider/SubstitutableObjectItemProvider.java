// Stand-in for the process designer's (Eclipse) com.tibco.neo.svar.svarmodel.provider.SubstitutableObjectItemProvider: the item provider of substitutable model objects.
package com.tibco.neo.svar.svarmodel.provider;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;

public class SubstitutableObjectItemProvider extends ItemProviderAdapter {
    public SubstitutableObjectItemProvider(AdapterFactory factory) {
        super(factory);
    }
}
