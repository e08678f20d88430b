// Stand-in for the host class com.tibco.neo.svar.svarmodel.provider.SubstitutableObjectItemProvider.
package com.tibco.neo.svar.svarmodel.provider;

public class SubstitutableObjectItemProvider {
}
