// Stand-in for the maker's XML library class: the entry point that makes parsers.
package com.tibco.xml;

import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiParser;
import com.tibco.xml.datamodel.XiParserFactory;

public class XMLSDK {
    public XMLSDK() {
    }

    public XiFactory createNodeFactory() {
        return XiFactoryFactory.newInstance();
    }

    public XiParser createParser() {
        return XiParserFactory.newInstance();
    }
}
