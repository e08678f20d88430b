package com.tibco.plugin.ax.bc;

import com.tibco.bw.store.RepoAgent;
import com.tibco.sdk.MTree;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmFactory;
import com.tibco.xml.schema.SmMetaForeignAttribute;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmParticleTerm;
import com.tibco.xml.schema.SmWildcard;
import com.tibco.xml.schema.build.MutableComponentFactory;
import com.tibco.xml.schema.build.MutableElement;
import com.tibco.xml.schema.build.MutableParticle;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.build.MutableSupport;
import com.tibco.xml.schema.build.MutableType;
import com.tibco.xml.schema.build.MutableWildcard;
import com.tibco.xml.schema.flavor.XSDL;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class B2BaeInfo implements B2BPluginConstants {

    /**
     * Sole constructor
     */
    public B2BaeInfo(RepoAgent ra, XiNode cfg, XiNode ae) throws B2BException {
        /*
         * Layout relevant fields
         */
        extract (cfg, ae);
        
        /*
         * Create the complete subjects (with BC decorator)
         * IMPORTANT: 'smart' Subjects are constructed in the getter!
         */
        String suffixSubject = mInterfaceSubjectWithBC;
        
        // suffixSubject keeps the raw configured subject, because the next line overwrites
        // mInterfaceSubjectWithBC. All three formatted subjects and both decorators must be built
        // from that raw value.
        mGenericSubjectWithBC = B2BUtil.formatGenericRvSubject (ra, cfg, suffixSubject);
        mInterfaceSubjectWithBC = B2BUtil.formatRvSubject (ra, cfg, suffixSubject);
        mNeutralSubjectWithBC = B2BUtil.formatNeutralSubject (ra, cfg, suffixSubject);

        /*
         * Create the subject decorators (prefix/suffix) used for 'smart' subjects
         */

        mGenSubjectDecorator = B2BUtil.renderSmartDecoration (B2BUtil.formatGenericRvSubject (ra, cfg, ""), suffixSubject);
        // Each decorator is rendered from a subject formatted with an empty suffix plus the raw
        // subject. getSubject and getGenericSubject index the result with SUB_PRE and SUB_SFX.
        mSpcSubjectDecorator = B2BUtil.renderSmartDecoration (B2BUtil.formatRvSubject (ra, cfg, ""), suffixSubject);
    }


    /**
     * Set the smart ID that is inserted into the subjects of this message.
     */
    public void makeSmart (String id) {
        mSmartID = id;
    }

    /**
     * True if a "smart/partner" ID is present
     */
    public boolean madeSmart () {
        // Only the empty string counts as "no ID", so a null passed to makeSmart counts as
        // present.
        if ("".equals (mSmartID)) {
            return false;
        }
        return true;
    }
    /**
     * Retrieve the partnerID token that may be part of the subject
     */
    public String getSmartID () {
        return mSmartID;
    }

    /**
     * @return true in case the Business Document is optional
     */
    public boolean isPayloadOptional () {
        return bPayloadOptional;
    }

    protected void extract (XiNode cfg, XiNode ae) throws B2BException {
        /*
         * Layout relevant fields
         */
        if (cfg == null)
            throw new B2BException ("BW-BCPLUGIN-100002");

        if (ae == null)
            throw new B2BException ("BW-BCPLUGIN-100005");

        mStandardID = XiChild.getString (cfg, B2BUtil.toEN ("bc_protocol"));

        mAeMsgName = XiChild.getString (ae, B2BUtil.toEN ("name"));

        mBaseType = XiChild.getString (ae, B2BUtil.toEN ("baseType"));

        mProtocolIDFld = XiChild.getString (ae, B2BUtil.toEN ("protocolIDFld"));

        mInterfaceSubjectWithBC = XiChild.getString (ae, B2BUtil.toEN ("subject"));

        mMessageIDFld = XiChild.getString (ae, B2BUtil.toEN ("messageIDFld"));
        mOperationIDFld = XiChild.getString (ae, B2BUtil.toEN ("operationIDFld"));
        mClosureFld = XiChild.getString (ae, B2BUtil.toEN ("closureFld"));
        mPayloadFld = XiChild.getString (ae, B2BUtil.toEN ("payLoadFld"));

        mIsMiscellaneousMsg = B2BUtil.getBoolean (ae, "isMiscMsg");
        mAeClassName = XiChild.getString (ae, B2BUtil.toEN ("aeClassName"));

        mIsMessageFromBC = B2BUtil.getBoolean (ae, "isFromBC");
        XiNode t;

        if (null != (t = XiChild.getChild (ae, B2BUtil.toEN ("aeSchemaDetails")))) {
            mRootElement = XiChild.getString (t, B2BUtil.toEN ("rootElementName"));
        }
    }

    public String getBaseType () {
        return mBaseType;
    }

    public SmElement getIOClass (String rootElement, int bodyStyle, int send) throws B2BException {
        SmElement sme = null;
        // Body styles 0 and 1 are cached separately in mAeSm; any other value returns null. A
        // cached element keeps the rootElement and send of the call that built it, so later
        // arguments are ignored.
        if (bodyStyle == 0) {
            if (null == mAeSm[0])
                mAeSm[0] = generateSchema (rootElement, 0, send);
            sme = mAeSm[0];
        }
        if (1 == bodyStyle) {
            if (null == mAeSm[1])
                mAeSm[1] = generateSchema (rootElement, 1, send);
            sme = mAeSm[1];
        }
        return sme;
    }


    /**
     * Creates the AE Schema definition for this message: a root element
     * holding the AE message element followed by a 'body' element.
     * If no body schema is available from the BC info, the 'body' holds
     * a single 'stringData' string element.
     * @param rootElement Name of processView/receiveView rootElement
     * @param bodyStyle A numeric ID describing how to name and where to place the body elements
     */
    protected SmElement generateSchema (String rootElement, int bodyStyle, int send)
        throws B2BException {
        MutableSchema schema = null;
        try {
            schema = SmFactory.newInstance ().createMutableSchema ();


            MutableType rootType = MutableSupport.createType (schema, rootElement);

            MutableType contentType = null;
            MutableElement contentElement = null;
            MutableElement bodyElement = null;

            /*
             * Extract the element and the schema for this ae message.
             * Use the extracted schema. Keep the element name.
             */
            SmElement aeSchemaElement = getAeSchema ();

            // The namespace comes from the AE element. If getAeSchema returns null, the resulting
            // exception is caught below and rethrown as B2BException.
            schema.setNamespace (aeSchemaElement.getNamespace ());
            // This must run before isPayloadOptional is read below, because the walk sets
            // bPayloadOptional. Each call also appends to mFiltered, so building both body styles
            // records each suppressed path twice.
            contentType = buildNestedContentModel (schema, aeSchemaElement, mAeMsgName, send, "");
            contentElement = MutableSupport.createElement (schema, mAeMsgName, contentType);


            MutableSupport.addRequiredElement (rootType, contentElement);

            if (bodyStyle == 1) {           // Ignore/filter out the 'normal' body
                bodyElement = null;
            } else {                        // take the body schema from the BC info, if any


                // mFlow is passed as the send selector: 1 picks the input schema list, and
                // anything else picks the output list. Until setContext is called, mFlow is 3, so
                // the output list would be used.
                bodyElement = (null != mBcInfo) ? mBcInfo.generateBodySchema (schema, mFlow) : null;
            }

            if (null == bodyElement) {
                // Compose value 0 gives a sequence, matching the single-schema case in B2BbcInfo.
                MutableType bodyType = MutableSupport.createType (schema, "body", 0);
                MutableSupport.addRequiredElement (bodyType, MutableSupport.createElement (schema, "stringData", XSDL.STRING));
                bodyElement = MutableSupport.createElement (schema, "body", bodyType);
                /*
                 * Remember In/Out specific information, to control in/out filtering.
                 */
                bHasBodySchema = false;
            } else {
                /*
                 * Remember In/Out specific information, to control in/out filtering.
                 */
                bHasBodySchema = true;
            }

            if (null != bodyElement) {
                // Without a payload field in the AE message, bPayloadOptional stays at its default
                // true, so the body is optional.
                if (isPayloadOptional ())
                    MutableSupport.addOptionalElement (rootType, bodyElement);
                else
                    MutableSupport.addRequiredElement (rootType, bodyElement);
            }

            return MutableSupport.createElement (schema, rootElement, rootType);

        } catch (Throwable t) {
            // Every Throwable, including errors, is wrapped here.
            throw new B2BException ("BW-BCPLUGIN-100503", t);
        } finally {
            // The schema is locked even when building fails. On success the return value is
            // already created before the lock.
            if (null != schema)
                schema.lock ();
        }
    }

    public String getName () {
        return mAeMsgName;
    }

    /**
     * Real name of the AE message
     */
    public String getRealName () {
        return mAeMsgRealName;
    }


    /**
     * True if AE message is a BC's response, otherwise it's a process request
     */
    public boolean getIsFromBC () {
        return mIsMessageFromBC;
    }


    /**
     * Constructs and returns the smart subject for this message
     */
    public String getSubject () {
        // With a smart ID, the result is prefix + ID + "." + suffix, e.g. "a." + "P1" + "." + "b"
        // gives "a.P1.b". Without one, the formatted interface subject is returned.
        return (!"".equals (mSmartID))
                ? mSpcSubjectDecorator[SUB_PRE]
                + mSmartID + "."
                + mSpcSubjectDecorator[SUB_SFX]
                : mInterfaceSubjectWithBC;
    }

    /**
     * Provide the neutral subject.
     */
    public String getNeutralSubject () {
        return mNeutralSubjectWithBC;
    }


    /**
     * Provide the standardID as defined by the BC
     */
    public String getStandard () {
        return mStandardID;
    }


    /**
     * Constructs and returns the smart+generic subject for this message
     */
    public String getGenericSubject () {
        return (!"".equals (mSmartID))
                ? mGenSubjectDecorator[SUB_PRE]
                + mSmartID + "."
                + mGenSubjectDecorator[SUB_SFX]
                : mGenericSubjectWithBC;
    }

    public String getOperationIDFld () {
        return mOperationIDFld;
    }

    public String getProtocolIDFld () {
        return mProtocolIDFld;
    }

    public String getPayloadFld () {
        return mPayloadFld;
    }

    public String getMessageIDFld () {
        return mMessageIDFld;
    }

    public String getClosureFld () {
        return mClosureFld;
    }

    public boolean hasBodySchema () {
        return bHasBodySchema;
    }

    /**
     * This method is responsible to retrieve the actually specific
     * instance of this element, with the intend to later create
     * a specialized (AE business specific) schema from the former.
     */
    public SmElement getAeSchema () throws B2BException {
        SmElement sme = null;

        // When B2BUtil.nol accepts mRootElement, the shared "stringData" class is used instead of
        // a lookup in BCSchemaStore.
        if (B2BUtil.nol (mRootElement)) {
            sme = B2BServerSharedConfig.getInstance ().getConfigClass ("stringData");
        } else {
            sme = BCSchemaStore.getInstance ().getElement (B2BUtil.aeSchemaGUID (mStandardID), mRootElement);
        }

        if (null != sme) {
            /*
             * Extract and remember the real name of this AE message
             * from this element
             */
            for (Iterator it = sme.getType ().getMetaForeignAttributes (); it.hasNext ();) {
                SmMetaForeignAttribute fatt = (SmMetaForeignAttribute) it.next ();
                if ("aeLocal".equals (fatt.getName ())) {
                    mAeMsgRealName = fatt.getValue ();
                    break;
                }
            }
        }

        // If no "aeLocal" attribute is found, the real name falls back to the configured message
        // name.
        if (null == mAeMsgRealName) {
            mAeMsgRealName = mAeMsgName;
        }

        return sme;

    }

    /**
     * Creates the schema type for the given element, filtering out and
     * adapting fields of the AE message according to the configured field names.
     */
    protected MutableType buildNestedContentModel (MutableSchema schema, SmElement root, String rootName, int send,
            String destPath) {

        /*
         * Initialization
         */
        if (B2BUtil.nol (rootName))
            rootName = root.getName ();

        // The root's type must have a content model. Recursion below only happens for elements
        // whose type has one.
        SmModelGroup cmod = root.getType ().getContentModel ();
        Iterator it = cmod.getParticles ();

        SmElement element = null;
        MutableType type = MutableSupport.createType (schema, rootName);
        MutableType tmp = null;

        while (it.hasNext ()) {

            SmParticle p = (SmParticle) it.next ();
            String name = p.getTerm ().getName ();
            /*
             * Particles with the magic maxOccurrence 911 are suppressed
             * (unless showing them is enabled); their path is remembered.
             */
            if (!bShow911 && p.getMaxOccurrence () == 911) {
                mFiltered.add (destPath + "/" + name);
                continue;
            }

            /*
             * Terms are either elements or wildcards
             */
            SmParticleTerm t = p.getTerm ();

            if (t instanceof SmElement) {
                element = (SmElement) t;
            } else if (t instanceof SmWildcard) {
                SmWildcard wc = (SmWildcard) t;
                MutableComponentFactory f = schema.getComponentFactory ();
                MutableWildcard nw = f.createWildcard ();

                nw.setProcessContents (wc.getProcessContents ());
                nw.setSchema (schema);

                for (Iterator ns = wc.getAllowedNamespaces (); ns.hasNext ();) {
                    String sns = (String) ns.next ();
                    nw.addAllowedNamespace (sns);
                }

                for (Iterator ns = wc.getProhibitedNamespaces (); ns.hasNext ();) {
                    String sns = (String) ns.next ();
                    nw.addProhibitedNamespace (sns);
                }

                MutableParticle np = f.createParticle ();
                np.setTerm (nw);
                // Wildcards are copied with their namespaces, processContents and min/max
                // occurrence, and bypass all the field-name rules below.
                MutableSupport.addParticleTerm (type, nw,
                        p.getMinOccurrence (),
                        p.getMaxOccurrence ());
                continue;
            }

            /*
             * With hint 2 only the message ID field is kept.
             */
            if (2 == send) {
                if (element.getName ().equalsIgnoreCase (mMessageIDFld)) {
                    MutableSupport.addElement (type,
                            MutableSupport.createElement (schema, element.getName (), element.getType ()),
                            1, 1);
                }
                continue;
            }

            /*
             * The payload field is not added; it only tells whether
             * the business document is optional.
             */

            if (element.getName ().equalsIgnoreCase (mPayloadFld)) {
                bPayloadOptional = (p.getMinOccurrence () == 0);
                continue;
            }

            /*
             * A closure field of a non-string type is exposed as an optional string.
             */
            if (element.getName ().equalsIgnoreCase (mClosureFld) && element.getType () != XSDL.STRING) {
                MutableSupport.addOptionalElement (type,
                        MutableSupport.createElement (schema, element.getName (), XSDL.STRING));
                continue;
            }

            /*
             * The following code is responsible to prevent
             * "Message Addressing" fields to appear somewhere visible in process view.
             */

            if (!mIsMessageFromBC) {
                if (element.getName ().equals (mOperationIDFld)
                        || element.getName ().equals (mProtocolIDFld))
                    continue;
            }

            int min = p.getMinOccurrence ();
            int max = p.getMaxOccurrence ();

            if (element.getType ().getContentModel () == null) {
                // For simple content, an unbounded max uses the repeating form. A bounded min..max
                // is copied as it is, e.g. 0..3 stays 0..3.
                if (max == Integer.MAX_VALUE) {
                    MutableSupport.addRepeatingElement (type,
                            MutableSupport.createElement (schema, element.getName (), element.getType ()));
                } else {
                    MutableSupport.addElement (type,
                            MutableSupport.createElement (schema, element.getName (), element.getType ()),
                            min, max);
                }
            } else {
                /*
                 * Complex content: build the nested type recursively
                 */
                tmp = buildNestedContentModel (schema, element, null, send,
                        destPath + "/" + name);
                MutableElement me = MutableSupport.createElement (schema, element.getName (), tmp);
                // For complex content only three shapes exist: min > 0 becomes required, min 0
                // with unbounded max becomes repeating, and any other range becomes optional.
                if (min > 0) {
                    MutableSupport.addRequiredElement (type, me);
                } else {
                    if (max == Integer.MAX_VALUE) {
                        MutableSupport.addRepeatingElement (type, me);
                    } else {
                        MutableSupport.addOptionalElement (type, me);
                    }
                }
            }
        }
        return type;
    }

    /**
     * Extract the value of a 'key' from the data branch of an AE tree.
     * With 'key' being <<closureTransactionID>>, the closure key field is returned.
     */
    public Object getValueForKey (MTree input, String key) throws B2BException {
        // A null input or a key rejected by B2BUtil.nol gives null rather than an exception.
        if (null == input || B2BUtil.nol (key))
            return null;

        MTree fromReader = null;
        Object val = input.getValue ("^data^");

        /*
         * Extract the DATA root branch
         */
        if (val == null || !(val instanceof MTree))
            throw new B2BException ("BW-BCPLUGIN-100301", mAeMsgName);
        else
            fromReader = (MTree) val;

        /*
         * Seek the input key in the 'DATA' branch
         */
        if ("<<closureTransactionID>>".equals (key))
            val = getClosureKeyFld (fromReader);
        else
            val = fromReader.getValue (key);

        return val;
    }

    public List getFiltered () {
        // This returns a read-only view, so it shows paths added by later schema builds.
        return Collections.unmodifiableList (mFiltered);
    }

    /**
     * Method to extract closure from a Tree
     */
    public Object getClosureKeyFld (MTree input) throws B2BException {
        // With no closure field configured, the result is null. A non-string value fails and names
        // its class in the message.
        if (null == input || B2BUtil.nol (mClosureFld))
            return null;

        Object val = input.getValue (mClosureFld);

        if (val == null)
            return null;
        else if (!(val instanceof String))
            throw new B2BException ("BW-BCPLUGIN-100701", val.getClass ().getName ());
        else
            return getClosure ("systemClosure", (String) val);
    }

    /**
     * Extract a part from the system closure
     */
    protected Object getClosure (String tagName, String b2bClosure) {
        return B2BUtil.getClosure (b2bClosure, tagName);
    }

    protected String formatNamespace (int bodyStyle) {
        // Body style 0 gives "/p" and any other value gives "/r". The class name is appended
        // directly, with no separator.
        return "http://www.vendor.example/bw/ax/bc"
                + ((bodyStyle == 0) ? "/p" : "/r")
                + mAeClassName;
    }

    /**
     * Add a (one-to-one) reference to the container BC info element
     */
    public void setContext (B2BbcInfo up, int dir) {
        mFlow = dir;
        mBcInfo = up;
    }

    public B2BbcInfo getContext () {
        return mBcInfo;
    }

    /**
     * getter for correlation
     */
    public String getCorrelation () {
        return mCorrelator;
    }

    /**
     * Setter for the correlator field.
     */
    public void setCorrelation (String corr) {
        mCorrelator = corr;
    }

    /**
     *
     * @return ClassName of given message
     */
    public String getClassName () {
        return mAeClassName;
    }





    /*========================= Fields =========================*/
    /*
     * Holds the generated ROOT elements per body style
     */
    protected SmElement[] mAeSm = new SmElement[ 2 ];

    /*
     ** The name of message as published in AE configuration
     */
    protected String mAeMsgName;


    /*
     * Real name of the AE message, taken from the 'aeLocal' meta attribute;
     * defaults to mAeMsgName
     */
    protected String mAeMsgRealName;


    /*
     ** The base type of the message
     */
    protected String mBaseType;


    /*
     ** Field's name
     */
    protected String mProtocolIDFld;


    /*
     ** The subjects, formatted from the configured subject
     */
    protected String mInterfaceSubjectWithBC;
    protected String mGenericSubjectWithBC;
    protected String mNeutralSubjectWithBC;

    /*
     ** Prefix/suffix decorators for the generic and specific smart subjects
     */
    protected String[] mGenSubjectDecorator, mSpcSubjectDecorator;


    /*
     ** Field's name
     */
    protected String mMessageIDFld;


    /*
     ** Field's name
     */
    protected String mOperationIDFld;


    /*
     ** Field's name
     */
    protected String mClosureFld;


    /*
     ** Field's name
     */
    protected String mPayloadFld;


    /**
     * True if this is a miscellaneous message
     */
    protected boolean mIsMiscellaneousMsg;


    /**
     * Provides the class name from which AE is to
     * build dynamically the message.
     */
    protected String mAeClassName;


    /*
     * True if the message comes from the BC
     */
    protected boolean mIsMessageFromBC;


    /*
     ** This is the rootElement used for extracting the target schema
     */
    protected String mRootElement;



    /*========================= BC support Attribs =========================*/
    /**
     * The BC protocol ID from the configuration
     */
    protected String mStandardID;

    /*
     ** The BCInfo is maintained here by Reference
     */
    protected B2BbcInfo mBcInfo = null;

    /*
     ** Number to select from BCInfo, the in or the out type of Schema
     */
    protected int mFlow = 3;


    /*
     ** The resolved constants for subject concatenation
     */
    protected static final int SUB_PRE = 0;
    protected static final int SUB_SFX = 1;


    /*
     ** Correlation information
     */
    protected String mCorrelator;


    /*
     ** The smart ID inserted into the subjects
     */
    protected String mSmartID = "";


    /*
     * Constraints
     */
    protected boolean bPayloadOptional = true;
    protected boolean bHasBodySchema = false;


    /*
     * Filtering information
     */
    protected Vector mFiltered = new Vector ();
    protected boolean bShow911;


    /*
     * Initialization
     */
    {
        // Instance initializers run before the constructor body, so the flag is set before any
        // schema is built.
        bShow911 = B2BTracer.isShow911 ();
    }
}
