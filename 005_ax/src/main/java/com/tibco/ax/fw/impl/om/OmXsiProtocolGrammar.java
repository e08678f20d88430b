/*
 * Reads a protocol grammar document into an OmXsiTypeGroup whose root element is ProtocolGrammar.
 * It builds a specialised definition class for each list or type whose _id attribute it
 * recognises. SAX events arrive in starte, which counts BC elements and forwards only those inside
 * the first BC to the group's own handling. The group then calls back into createTypeListDef or
 * createTypeDef for each LOXSI or XSI element. startDocument must run before the first element so
 * that the counter starts at -1.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.xml.sax.SAXException;

public class OmXsiProtocolGrammar extends OmXsiTypeGroup {
    public static OmXsiProtocolGrammar fromXml(InputStream s) {
        return (OmXsiProtocolGrammar) new OmXsiProtocolGrammar().parse(s);
    }

    public OmXsiProtocolGrammar(XmlHandlerBase backToHandler, Map atts) {
        super(backToHandler, atts);
    }

    public OmXsiProtocolGrammar() {
        super();
    }

    public void startDocument() throws SAXException {
        mInd = -1;
    }

    // Only elements of the first BC block are handed on
    protected void starte(final String uri, final String ln, final String qn,
            final Map atts) throws SAXException {
        // Each BC start raises the counter: the first moves it from -1 to 0 and a second to 1.
        // From then on nothing more is forwarded, because no end handler lowers the counter again.
        if ("BC".equals(ln)) {
            mInd++;
        } else if (mInd == 0) {
            // The BC element itself is never forwarded, so for <BC><XSI/></BC><BC><XSI/></BC> only
            // the first XSI reaches the group.
            super.starte(uri, ln, qn, atts);
        }
    }

    protected OmXsiTypeListDef createTypeListDef(XmlHandlerBase base, Map atts) {
        String n = (String) atts.get("_id");
        // An unrecognised or missing _id falls through to the group's plain list definition; the
        // recognised ones are built with a null first argument and this group.
        if ("nodes".equals(n)) {
            return new OmNodeTypes(null, this, atts);
        }
        if ("transactions".equals(n)) {
            return new OmTransactionTypes(null, this, atts);
        }
        return super.createTypeListDef(base, atts);
    }

    /**
     * This counter is kept apart from the protected field of the same name in OmXsiTypeGroup,
     * which this class never sets.
     */
    private int mInd;

    @Override
    protected OmXsiTypeDef createTypeDef(XmlHandlerBase base, final Map atts) {
        final String n = (String) atts.get("_id");
        if ("protocolSettings".equals(n)) {
            return new OmProtocolSettings(null, this, atts);
        }

        if ("protocolProperties".equals(n)) {
            return new OmProtocolProps(null, this, atts);
        }

        if ("hostProtocolBindingDefs".equals(n)) {
            return new OmHostBindingDefs(null, this, atts);
        }

        if ("protocolBindingDefs".equals(n)) {
            return new OmProcBindingDefs(null, this, atts);
        }

        if ("auditLogFields".equals(n)) {
            return new OmAuditLogFields(null, this, atts);
        }

        if ("nrLogFields".equals(n)) {
            return new OmNrLogFields(null, this, atts);
        }

        if ("msgQueueFields".equals(n)) {
            return new OmMsgQueueLogFields(null, this, atts);
        }

        if ("resendFields".equals(n)) {
            return new OmResendLogFields(null, this, atts);
        }

        if ("scheduledTransmissions".equals(n)) {
            return new OmSchdTransmission(null, this, atts);
        }

        if ("msgInfos".equals(n)) {
            return new OmMsgInfos(null, this, atts);
        }

        if ("ancillaryOperationInfo".equals(n)) {
            return new OmAncillaryOInfo(null, this, atts);
        }

        if ("pollerDefs".equals(n)) {
            return new OmPollerDefs(null, this, atts);
        }
        
        if ("smartRouteAncillaryFields".equals(n)) {
            return new OmSmartRouteFields(null, this, atts);
        }

        return super.createTypeDef(base, atts);
    }

    /**
     * The group matches this element name as its root and writes it back out in toXml.
     */
    protected String getKey() {
        return "ProtocolGrammar";
    }

    public static void main(String[] args) {
        try {
            // Parses a fixed grammar file and prints it back as XML; any failure, including a
            // missing file, only prints its stack trace.
            final OmXsiProtocolGrammar g = OmXsiProtocolGrammar
                    .fromXml(new FileInputStream(
                            "c:/tibco/eai/bc/50/grm/RosettaNet.grm.xml"));
            final String s = g.toXml();
            System.out.println(s);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
