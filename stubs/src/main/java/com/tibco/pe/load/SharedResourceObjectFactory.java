// Stand-in for the integration engine's com.tibco.pe.load.SharedResourceObjectFactory: reads a shared-resource file of the project as an XML tree.
package com.tibco.pe.load;

import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.xml.datamodel.XiParserFactory;

import java.io.File;

import org.xml.sax.InputSource;

public class SharedResourceObjectFactory implements ObjectProvider.Factory {
    public Object read(File file) throws Exception {
        return XiParserFactory.newInstance().parse(new InputSource(file.toURI().toString()));
    }
}
