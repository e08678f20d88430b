// Stand-in for the maker's XML library class: hands out parsers that build in-memory trees.
package com.tibco.xml.datamodel;

import com.tibco.xml.datamodel.nodes.Parser;

public final class XiParserFactory {
    private XiParserFactory() {
    }

    public static XiParser newInstance() {
        return new Parser();
    }
}
