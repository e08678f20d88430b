// Stand-in for the designer's com.tibco.ae.tools.palettes.generalpalette.TextDocumentResource: a text file of the project.
package com.tibco.ae.tools.palettes.generalpalette;

import com.tibco.ae.designerapi.AEResource;

public class TextDocumentResource extends AEResource {
    private String mText;

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
