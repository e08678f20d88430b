/*
 * Looks up localized message text in property resource bundles that are registered by component
 * name, fills numbered placeholders and prefixes a component/property tag. The constructor stores
 * the locale parts and clears the registry, and both are static, so every instance shares them.
 * add(String) then loads bundles for that locale and binds each one under its own name and under
 * any names in its BC.IMPORTCOMPONENT entry. Each get*Msg method picks a category prefix (BC,
 * BCINFO, BCWARN, BCAUDIT, BCERROR, BCDEBUG), fetches the value through handleGetObject and passes
 * it to resolve.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.msgs.IIntlConstants;
import com.tibco.ax.fw.util.msgs.IIntler;

import java.util.Hashtable;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OmIntlerImpl: internationalizer resolving messages from component resource bundles
 */

public class OmIntlerImpl implements IIntler, IIntlConstants, BCConstants
{
    //
    private static final String IMPORTDEF = "BC.IMPORTCOMPONENT";
    //
    private static Hashtable sBundleMap = new Hashtable();
    /**
     * Holds language, country and optional variant, in that order; it is static, so the most
     * recent constructor's locale is used by every instance's later add calls.
     */
    private static String [] sLocale = new String [3];   // locale parts reconstituted
    //
    private static final String PARAMEXP = "\\{\\d+\\}";  // message parameter placeholder, e.g. {0}
    /**
     * Compiled once and shared; resolve walks each {n} occurrence with it.
     */
    private static final Pattern mPat = Pattern.compile (PARAMEXP);
    //
    private int decorate = 3;
    private BCTrace mTracer = com.tibco.ax.fw.util.TracerFactory.getTracer();

    //
    // constructor
    //
    public OmIntlerImpl (String locale)
    {
        super();
        // A null locale is rejected before any static state is touched.
        if (locale == null) throw new B2BRuntimeException ("Locale must be specified for internationalizer.");
        // A locale such as "en_US" or "en_US_POSIX" is split on underscores; a single part such as
        // "en" makes the second nextToken throw NoSuchElementException.
        StringTokenizer tkz = new StringTokenizer (locale, "_");
        sLocale [0] = tkz.nextToken();
        sLocale [1] = tkz.nextToken();
        // Tokens past the third are ignored.
        sLocale [2] = tkz.hasMoreTokens() ? tkz.nextToken() : null;
        // Empties the registry for all instances, so bundles must be added again after any new
        // internationalizer is constructed.
        sBundleMap.clear();
        // now internationalizer is ready to go.
        mTracer.info ("Internationalizer is initialized with locale '" + locale + "'.");
    }
    
    /**
     *
     * empty constructor.
     */
    public OmIntlerImpl () {
        // Leaves the locale parts and registry as an earlier constructor set them; with no earlier
        // constructor the parts are null, so new Locale throws inside add(String) and no bundle
        // loads.
        super ();
    }

    /**
     * @see com.tibco.ax.fw.util.msgs.IIntler#isDecorate()
     */
    public int isDecorate () {
        // Returns the decoration bit mask: bit 1 adds the component, bit 2 adds the property, and
        // the default 3 adds both.
        return decorate;
    }

    /**
     * @see com.tibco.ax.fw.util.msgs.IIntler#setDecorate(int)
     */
    public void setDecorate (int decorate) {
        this.decorate = decorate;
    }

    public String getMsg (String prop) {
        return getMsg (prop, null);
    }
    
    /**
     * Uses the general category BC with the fixed component BC-GEN.
     */
    public String getMsg (String prop, Object [] params) {
        String v = handleGetObject ("BC", "BC-GEN", prop);
        return resolve ("BC-GEN", prop, v, params);
    }

    public String getMsg (String component, String prop, Object [] params) {
        String v = handleGetObject ("BC", component, prop);
        return resolve (component, prop, v, params);
    }
    
    public String getInfoMsg (String component, String prop) {
        return getInfoMsg (component, prop, null);
    }

    /**
     * The other get*Msg pairs follow the same path with their own category; the two-argument forms
     * pass null params, so the text comes back unsubstituted and undecorated.
     */
    public String getInfoMsg (String component, String prop, Object [] params) {
        String v = handleGetObject ("BCINFO", component, prop);
        return resolve (component, prop, v, params);
    }

    public String getWarnMsg (String component, String prop) {
        return getWarnMsg (component, prop, null);
    }
    
    public String getWarnMsg (String component, String prop, Object [] params) {
        String v = handleGetObject ("BCWARN", component, prop);
        return resolve (component, prop, v, params);
    }

    public String getAuditMsg (String component, String prop) {
        return getAuditMsg (component, prop, null);
    }
    
    public String getAuditMsg (String component, String prop, Object [] params) {
        String v = handleGetObject ("BCAUDIT", component, prop);
        return resolve (component, prop, v, params);
    }

    public String getErrorMsg (String component, String prop) {
        return getErrorMsg (component, prop, null);
    }
    
    public String getErrorMsg (String component, String prop, Object [] params) {
        String v = handleGetObject ("BCERROR", component, prop);
        return resolve (component, prop, v, params);
    }

    public String getDebugMsg (String component, String prop) {
        return getDebugMsg (component, prop, null);
    }
    
    public String getDebugMsg (String component, String prop, Object [] params) {
        String v = handleGetObject ("BCDEBUG", component, prop);
        return resolve (component, prop, v, params);
    }

    //
    
    private String handleGetObject (String cat, String comp, String prop) {
        PropertyResourceBundle bundle = (PropertyResourceBundle) sBundleMap.get (comp);
        // If no bundle is bound for the component, the property name itself is returned as the
        // text, e.g. getErrorMsg("X", "NOFILE") yields "NOFILE".
        if (bundle == null) return prop;
        // Key layout is category.component.property, e.g. "BCERROR.BC-GEN.X". A bundle bound under
        // an imported name must define keys with that imported name.
        // The lookup also searches the bundle's parent chain.
        // A missing key yields null, and resolve hands that null back unchanged.
        String propval = cat + "." + comp + "." + prop;
        return bundle.containsKey (propval) ? (String)bundle.getObject (propval) : null;
    }

    private String resolve (String comp, String prop, String phrase, Object [] params) {
        StringBuffer result = null;
        String param = null;
        try {
            // Returns the phrase unchanged and undecorated when there is nothing to substitute;
            // (?s) lets a placeholder on a later line still match. A null phrase given params
            // makes matches throw, and the catch below returns that null.
            if (prop == null || params == null || params.length == 0 || !phrase.matches ("(?s)^.*" + PARAMEXP + ".*$")) return phrase;
            Matcher m = mPat.matcher (phrase);
            result = new StringBuffer();
            while (m.find()) {
                param = phrase.substring (m.start(), m.end());
                // Strips the braces to get the index, e.g. "{12}" gives 12.
                int pos = Integer.parseInt (param.substring (1, param.length() - 1));
                // An index inside params is replaced by that value, quoted so that $ and \ stay
                // literal; an index past the end is replaced by "--".
                if (pos < params.length)
                    m.appendReplacement (result, Matcher.quoteReplacement ((String) params [pos]));
                else m.appendReplacement (result, "--");
            }
            m.appendTail (result);
        } catch (Exception e) {
            // Any failure (a non-String or null param, or an index too large for int) returns the
            // raw phrase with its placeholders and no tag.
            return phrase;
        }
        StringBuffer dcr = new StringBuffer();
        // Example: with decorate 3, comp "BC-GEN", prop "X", phrase "File {0} of {1}" and params
        // {"a.txt"}, the result is "[BC-GEN:X] File a.txt of --"; with decorate 2 it is "[X] File
        // a.txt of --".
        if ((decorate & 1) > 0) dcr.append ("[" + comp);
        if ((decorate & 2) > 0) dcr.append ((dcr.length() > 0 ? ":" : "[") + prop);
        if (decorate != 0) dcr.append ("]");
        return dcr.toString() + " " + result.toString();
    }
    
    // bind this component bundle under each imported component name
    private void resolveComponentImports (PropertyResourceBundle bundle, String name) {
        // PropertyResourceBundle.handleGetObject reads only this bundle's own entries, so parent
        // bundles' import lists are ignored.
        String imports = (String)bundle.handleGetObject (IMPORTDEF);
        // A missing entry becomes an empty list, so only the self-binding below happens.
        StringTokenizer st = new StringTokenizer (imports == null ? "" : imports, ",");
        while (st.hasMoreTokens()) {
            // Each name is trimmed, e.g. "BC-GEN, BC-EDI" binds this bundle under "BC-GEN" and
            // "BC-EDI"; its own name is bound last.
            String compkey = st.nextToken().trim();
            addBinding (compkey, bundle, name);
        }
        // now bind itself
        addBinding (name, bundle, name);
    }
    
    private void addBinding (String key, PropertyResourceBundle bundle, String bundlename) {
        // put replaces any bundle already under the key, so the last bundle added wins and an
        // import can shadow another component's own bundle.
        Object o = sBundleMap.put (key, bundle);
        if (o != null) {
            // an existing entry was replaced; only traced, not treated as an error.
            mTracer.debug ("(BCI18N) Updating existing component bundle with name '" + key + "'.");
        }
    }

    //
    /**
     * dynamically add a new properties bundle to the current internationalizer.
     */
    public void add (String bundle) {
        // A null or blank list is a no-op.
        if (bundle == null || bundle.trim().equals("")) return;
        StringTokenizer btkn = new StringTokenizer (bundle, ",");
        int numbundles = btkn.countTokens();
        String [] extras = new String [numbundles];
        for (int i = 0; i < numbundles; i++) {
            extras [i] = btkn.nextToken().trim();
            // Tokens that are only whitespace are skipped.
            if (extras [i].equals ("")) continue;
            PropertyResourceBundle rb = null;
            // Derives the component name from the text after the last slash, e.g.
            // "res/msgs/BC-GEN" gives "BC-GEN"; with no slash, lastIndexOf returns -1 and the
            // whole string is used.
            String name = extras [i].substring (extras [i].lastIndexOf ("/") + 1);
            try {
                // The variant is used only when the constructor saw a third locale part; the cast
                // requires a properties-backed bundle.
                rb = (PropertyResourceBundle) PropertyResourceBundle.getBundle (
                    extras [i],
                    sLocale [2] == null ? new Locale (sLocale [0], sLocale [1]) : new Locale (sLocale [0], sLocale [1], sLocale [2]));
                add (name, rb);
                mTracer.info ("(BCI18N) Bundle added: " + name);
            } catch (Exception e) {
                // A missing bundle, a non-properties bundle or null locale parts is only traced at
                // debug level, and the loop goes on to the next name.
                mTracer.debug ("(BCI18N) Bundle is not added for '" + name + "': " + e.getMessage());
            }
        }
    }
    
    // upto the caller to verify isnull (rb) and isnull (trimmed (name));
    public void add (String name, PropertyResourceBundle bundle) {
        // Binds an already loaded bundle without locale lookup, under its name and its imports.
        resolveComponentImports (bundle, name);
    }
}
