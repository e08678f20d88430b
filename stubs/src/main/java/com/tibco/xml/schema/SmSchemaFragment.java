// Stand-in for the maker's XML library class com.tibco.xml.schema.SmSchemaFragment: a schema as a fragment of a TNS document.
package com.tibco.xml.schema;

import com.tibco.xml.tns.parse.TnsFragment;

public interface SmSchemaFragment extends SmNamespace, TnsFragment {
}
