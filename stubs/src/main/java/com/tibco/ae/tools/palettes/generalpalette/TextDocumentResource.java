// Stand-in for the host class com.tibco.ae.tools.palettes.generalpalette.TextDocumentResource.
package com.tibco.ae.tools.palettes.generalpalette;

public class TextDocumentResource {
}
