/*
 * Collects the data gathered for one import or export: uploaded files, credentials and transports
 * grouped by party name, agreements between party pairs, predefined attributes, the exporting and
 * counter participants, and the target, trace and an opaque descriptor. The adders create each
 * party's inner map on first use. The getters hand back the live maps, so callers can change the
 * stored state through them. cleanup empties the collections but keeps the participants, target,
 * trace, type and descriptor.
 */
package com.tibco.ax.fw.impl.xi.ngix;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.cfgix.Target;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class XDesc extends IXDesc {

    private Map<String, IUploadedFile> files = new HashMap<String, IUploadedFile>();
    /**
     * Maps party name to credential name to credential; credentials added with a null party are
     * filed under the empty name.
     */
    private Map<String, Map<String, ICredential>> creds = new HashMap<String, Map<String, ICredential>>();
    private Map<String, Map<String, IChannelInfo>> trnps = new HashMap<String, Map<String, IChannelInfo>>();
    /**
     * Maps party name to the set of its counterpart names, kept as keys with empty-string values.
     */
    private Map<String, Map<String, String>> agreements = new HashMap<String, Map<String, String>>();
    private Map<String, String> predAtts = new HashMap<String, String>();
    private IParticipant exporter = null;
    private IParticipant counter = null;
    private int type = 0;
    private Target target;
    private BCTrace trace;

    private Object descr = null;

    public XDesc(int type) {
        this.type = type;
    }
    
    /**
     * Leaves type at 0; type can only be set by the int constructor.
     */
    public XDesc(Object descr) {
        this.descr = descr;
    }

    public Object getDescriptor() {
        return descr;
    }

    /**
     * Returns the descriptor being replaced.
     */
    public Object setDescriptor(Object descr) {
        Object o = this.descr;
        this.descr = descr;
        return o;
    }

    public Map<String, IUploadedFile> getFiles() {
        return files;
    }

    /**
     * The sorted, duplicate-free union of party names from creds and trnps, which can include the
     * empty name from addCred.
     */
    public Iterator<String> getCounterParties() {
        //The set of party names that have credentials or transports
        Set<String> s = new TreeSet<String>();
        s.addAll(creds.keySet());
        s.addAll(trnps.keySet());
        return s.iterator();
    }
    
    /**
     * For an unknown party a fresh empty map is returned. It is not stored, so adding to it
     * registers nothing.
     */
    public Map<String, ICredential> getCreds(String partyName) {
        Map m = creds.get(partyName);
        return m != null ? m : new HashMap<String, ICredential>();
    }

    public void addCred(IParticipant party, ICredential cred) {
        if (cred == null) {
            return;
        }
        String id = party != null ? party.getName() : "";
        Map<String, ICredential> m = creds.get(id);
        if (m == null) {
            creds.put(id, m = new HashMap<String, ICredential>());
        }
        // A second credential with the same name replaces the first for that party.
        m.put(cred.getName(), cred);
    }

    public Map<String, IChannelInfo> getTransports(String partyName) {
        Map m = trnps.get(partyName);
        return m != null ? m : new HashMap<String, IChannelInfo>();
    }

    public void addTransports(IParticipant party, IChannelInfo ci) {
        if (ci == null) {
            return;
        }
        // Unlike addCred, party must not be null here, because its name is read directly.
        Map<String, IChannelInfo> m = trnps.get(party.getName());
        if (m == null) {
            trnps.put(party.getName(), m = new HashMap<String, IChannelInfo>());
        }
        m.put(ci.getName(), ci);
    }

    public IParticipant getExporter() {
        return exporter;
    }

    public void setExporter(IParticipant exporter) {
        this.exporter = exporter;
    }

    public IParticipant getCounter() {
        return counter;
    }

    public void setCounter(IParticipant counter) {
        this.counter = counter;
    }

    /**
     * Checks agreements[party][counter], which addAgreementWithCounterFor(counter, party) fills
     * under its first argument. After addAgreementWithCounterFor(A, B), isAgreementWithPartyFor(A,
     * B) is true, while isAgreementWithPartyFor(B, A) stays false unless that pair is added
     * separately.
     */
    public boolean isAgreementWithPartyFor(IParticipant party, IParticipant counter) {
        if (party == null || counter == null) 
            return false;
        Map m = agreements.get(party.getName());
        return m != null && m.get(counter.getName()) != null;
    }

    public void addAgreementWithCounterFor(IParticipant counter, IParticipant party) {
        if (party == null || counter == null) 
            return;
        Map m = agreements.get(counter.getName());
        if (m == null) {
            agreements.put(counter.getName(), m = new HashMap<String, String>());
        }
        m.put(party.getName(), "");
    }

    public void addPredefinedAtt(String name, String val) {
        predAtts.put(name, val);
    }

    public String getPredefinedAtt(String name) {
        return predAtts.get(name);
    }

    /**
     * Returns the live entry set of name-to-value pairs.
     */
    public Set getPredefinedAtts() {
        return predAtts.entrySet();
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public void cleanup() {
        creds.clear();
        trnps.clear();
        files.clear();
        predAtts.clear();
        agreements.clear();
    }

    public int getType() {
        return type;
    }

    public BCTrace getTrace() {
        return trace;
    }

    public void setTrace(BCTrace trace) {
        this.trace = trace;
    }
    
}
