/*
 * Reads an operation node into an operation name, a notify flag, a response wait time and two
 * arrays of schema infos, taken from its inputSchemaList and outputSchemaList children. The
 * constructor does all parsing through extractInfo. generateBodySchema later turns one of those
 * arrays into a 'body' element inside a caller's mutable schema. A null operation node gives name
 * "*", notify true, wait 0 and empty schema arrays.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.bw.store.RepoAgent;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.build.MutableElement;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.build.MutableSupport;
import com.tibco.xml.schema.build.MutableType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class B2BbcInfo implements B2BPluginConstants {

    /**
     * Normal constructor
     */
    public B2BbcInfo (RepoAgent ra, XiNode cfg, XiNode node) throws B2BException {
        extractInfo (ra, cfg, node);
    }

    protected void extractInfo (RepoAgent ra, XiNode config, XiNode node) throws B2BException {

        if (config == null) {
            throw new B2BException ("BW-BCPLUGIN-100002");
        }
        // With a null node the iterator stays null and the loop below is skipped, so both schema
        // arrays end up empty.
        Iterator itr = (node == null) ? null : node.getChildren ();

        Object obj;
        Vector inputSchemas = new Vector ();
        Vector outputSchemas = new Vector ();

        // A null node means "any operation": the name becomes "*" and the notify flag defaults to
        // true.
        mOperationName = (node == null) ? "*" : XiChild.getString (node, B2BUtil.toEN ("name"));
        mNotifyOperation = (node == null) ? true : B2BUtil.getBoolean (node, "isNotify");
        mResponseWaitInterval = (node == null) ? 0 : B2BUtil.getLong (node, "responseWaitTime");


        while (itr != null && itr.hasNext ()) {
            // Children that are not XiNodes, or that have no name, are skipped.
            if (!((obj = itr.next ()) instanceof XiNode))
                continue;

            XiNode item = (XiNode) obj;
            if (item.getName () == null) {
                continue;
            }

            /*
             * Input schema list entries
             */
            String name = item.getName ().getLocalName ();

            // Names match case-insensitively; children other than the two schema lists are
            // ignored.
            if ("inputSchemaList".equalsIgnoreCase (name)) {
                B2BSchemaInfo si;
                if (null != (si = addSchema (ra, config, item))) {
                    inputSchemas.add (si);
                }
                continue;
            }

            /*
             * Output schema list entries
             */
            if ("outputSchemaList".equalsIgnoreCase (name)) {
                B2BSchemaInfo si;
                if (null != (si = addSchema (ra, config, item))) {
                    outputSchemas.add (si);
                }
                continue;
            }
        }
        // Typed conversion gives zero-length arrays, never null, when no schema entries were
        // found, so generateBodySchema can rely on length.
        mSchemaListIP = (B2BSchemaInfo[]) inputSchemas.toArray (new B2BSchemaInfo[0]);
        mSchemaListOP = (B2BSchemaInfo[]) outputSchemas.toArray (new B2BSchemaInfo[0]);
    }

    protected B2BSchemaInfo addSchema (RepoAgent ra, XiNode config, XiNode itm) throws B2BException {
        // Every schema info is built with the same "identity" value read from the plugin
        // configuration.
        return new B2BSchemaInfo (ra, XiChild.getString (config, B2BUtil.toEN ("identity")), itm);
    }


    /**
     * Builds the 'body' element from the root elements of the input or
     * output schema list.
     *
     * @param send 1 selects the input schema list, anything else the output list
     */
    protected MutableElement generateBodySchema (MutableSchema schema, int send) throws B2BException {

        // Only send == 1 selects the input list; B2BaeInfo passes its mFlow, which is 3 unless
        // setContext changes it, so the output list is the default.
        B2BSchemaInfo[] schemas = (1 == send)
                ? mSchemaListIP : mSchemaListOP;
        // A null result makes B2BaeInfo fall back to a body holding a single stringData string.
        if (0 == schemas.length)
            return null;

        /*
         * Choice for several schemas, sequence for a single one
         */
        int compose = (schemas.length > 1)
                ? 1
                : 0;

        // With three schemas compose is 1 (choice); with exactly one it is 0 (sequence).
        MutableType bodyType = MutableSupport.createType (schema, "body", compose);

        /*
         * Maps each root element name to the element already added
         */
        HashMap elementsByRoot = new HashMap ();

        for (int i = 0; i < schemas.length; i++) {

            B2BSchemaInfo si = schemas[ i ];

            String rootElementName = si.getRootElementName ();

            SmElement element = si.getElement (rootElementName);
            // A root name is skipped only when this very element instance was already added; a
            // different element under the same name is added too and replaces the map entry.
            SmElement existing = (SmElement) elementsByRoot.get (rootElementName);

            /*
             * Add the element unless the same element was already added
             */
            if ((null == existing || element != existing) && null != element) {
                elementsByRoot.put (rootElementName, element);
                MutableSupport.addRequiredElement (bodyType, element);
            }
        }
        // If every schema resolved to a null element, nothing was added and null is returned.
        if (elementsByRoot.size () > 0)
        {
            return MutableSupport.createElement (schema, "body", bodyType);
        }

        return null;
    }

    public boolean getIsNotify () {
        return mNotifyOperation;
    }

    public long getResponseWaitTimeInMillis () {
        return mResponseWaitInterval;
    }

    public String getName () {
        return mOperationName;
    }


    /*========= Fields =========*/
    protected B2BSchemaInfo[] mSchemaListIP = new B2BSchemaInfo[ 0 ];
    /**
     * extractInfo replaces both arrays, so neither is null after construction.
     */
    protected B2BSchemaInfo[] mSchemaListOP = new B2BSchemaInfo[ 0 ];
    protected String mOperationName;
    protected long mResponseWaitInterval;
    protected boolean mNotifyOperation;
}
