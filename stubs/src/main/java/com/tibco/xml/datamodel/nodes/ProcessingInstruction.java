// Stand-in for the maker's XML library: a processing instruction node of the in-memory tree.
package com.tibco.xml.datamodel.nodes;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlNodeKind;

public class ProcessingInstruction extends XiNodeBase {
    public ProcessingInstruction(String target, String data) {
        super(new ExpandedName(null, target), data == null ? "" : data);
    }

    public XmlNodeKind getNodeKind() {
        return XmlNodeKind.PROCESSING_INSTRUCTION;
    }

    protected XiNodeBase shallowCopy() {
        return new ProcessingInstruction(mName.getLocalName(), mValue);
    }
}
