// Stand-in for the maker's XML library class: hands out the node factory.
package com.tibco.xml.datamodel;

import com.tibco.xml.datamodel.nodes.Factory;

public final class XiFactoryFactory {
    private XiFactoryFactory() {
    }

    public static XiFactory newInstance() {
        return Factory.getInstance();
    }
}
