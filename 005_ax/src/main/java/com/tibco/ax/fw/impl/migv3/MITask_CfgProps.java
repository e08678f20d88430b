/*
 * Migrates per-protocol .cfg properties into the repository as a miscellaneous migration task. For
 * each plugin in the operation store, it locks the plugin and loads a protocol-specific
 * ICfgPropsHandler by reflection. It then applies that handler's maps in a fixed order:
 * plugin-level properties, participant-level properties, participant-protocol properties, and
 * finally a report of obsolete properties. Plugins with no matching protocol name, or whose
 * handler class cannot be found, are unlocked and skipped. After the loop, execute records
 * completion through MIUtil and applies the repository as a checkpoint.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.util.MiscUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MITask_CfgProps implements IMiscTask {

    /**
     * Repository captured once at construction from MISaxBase.repo(); lookups go through this
     * field, while several locks and apply calls below call MISaxBase.repo() directly.
     */
    IRepository m_repo50;
    public MITask_CfgProps() { m_repo50 = MISaxBase.repo(); }

    /**
     * Completion is recorded only if migrateBCProperties returns normally, and checkpt then
     * commits the repository. Any exception, checked or not, is rethrown wrapped in
     * BCImportExportException.
     */
    public void execute(Object task, MIUtil miUtil) {
        try {
            migrateBCProperties();
            miUtil.setCompleted(task, true);
            // setAllDone is called only when isAllDone returns true.
            if (miUtil.isAllDone()) {
                miUtil.setAllDone();
            }
            checkpt();
        }
        catch(Exception e) { throw new BCImportExportException(e); }
    }
    /**
     * Commits pending repository changes by calling apply on the repository returned by
     * MISaxBase.repo().
     */
    private void checkpt() {
        MISaxBase.repo().apply();
    }

    protected void migrateBCProperties() throws Exception {
        MIWriteToReport.printHeading0("Migrating .cfg properties...");

        String className="com.tibco.ax.bc.migration";
        // protocolClass is reassigned for each plugin that reaches the handler step, because
        // unmatched names and missing classes continue before it is used.
        Class protocolClass=null;

        IOperationStore ios = m_repo50.getOperationStore();
        // Each entry is re-fetched by name and locked, so edits happen on the copy obtained inside
        // the transaction.
        Iterator iter = ios.getPlugins().values().iterator();
        while (iter.hasNext())
        {
            IPluginInfo pi=(IPluginInfo)iter.next();
            String protocolName=pi.getName();
            // The skip branches below unlock pi themselves; on the handler path, migrateProps
            // performs the unlock.
            pi = (IPluginInfo) ios.lockForEdit(ios.getPluginByName(protocolName)); // get within transaction

            MIWriteToReport.printHeading1(protocolName);
            try
            {
                // Names match case-insensitively, so a plugin named "soap" loads SOAPMigrateProps
                // from the package in className.
                if ("RosettaNet".equalsIgnoreCase(protocolName))
                    protocolClass = Class.forName(className+".RNMigrateProps");
                else if ("EDI".equalsIgnoreCase(protocolName))
                    protocolClass = Class.forName(className+".EDIMigrateProps");
                else if ("SOAP".equalsIgnoreCase(protocolName))
                    protocolClass = Class.forName(className+".SOAPMigrateProps");
                else if ("cXML".equalsIgnoreCase(protocolName))
                    protocolClass = Class.forName(className + ".CXMLMigrateProps");
                else if ("tibXML".equalsIgnoreCase(protocolName))
                    protocolClass = Class.forName(className + ".tibXMLMigrateProps");
                else if ("ebXML".equalsIgnoreCase(protocolName))
                    protocolClass = Class.forName(className + ".EBXMLMigrateProps");
                else
                {
                    // A protocol with no handler is left untouched, and its lock is released
                    // before moving on.
                    ios.unlock(pi);
                    continue;
                }
            }
            catch (ClassNotFoundException e)
            {
                // Stack traces print only in internal mode; the report always gets a warning, and
                // the plugin is unlocked and skipped.
                if (MIWriteToReport.isInternal) e.printStackTrace();
                MIWriteToReport.printWarning("Missing " + protocolName + " .cfg properties migration classes");
                ios.unlock(pi);
                continue;
            }

            try
            {
                // newInstance needs an accessible no-argument constructor, and a class that is not
                // an ICfgPropsHandler ends in the ClassCastException branch.
                ICfgPropsHandler migratePropsClass = (ICfgPropsHandler) protocolClass.newInstance();
                // The profile store is set before any of the property getters below are called.
                migratePropsClass.setProfileHandler(m_repo50.getPProfileStore());
                // Plugin-level properties go first; migrateProps applies them and unlocks pi, so
                // the participant steps run after the plugin lock is released.
                migrateProps(migratePropsClass.getProperties(), protocolName, pi);
                migrateProps2TP(migratePropsClass.getProps2TP());
                // The map form and the string form of participant-protocol properties are passed
                // together; the string form is split and merged into the map before anything is
                // written.
                migrateProps2TPplugin(migratePropsClass.getProps2TPplugin(),
                                    migratePropsClass.getProps2TPpluginAsList());
                reportObsoletProps(migratePropsClass.getObsoleteProps());
            }
            catch (InstantiationException ie)
            {
                // The three instantiation failures share one report line and do not stop the loop,
                // so the remaining plugins are still processed.
                if (MIWriteToReport.isInternal) ie.printStackTrace();
                MIWriteToReport.printHeading1ln("Cannot start the instance.");
            }
            catch (IllegalAccessException iae)
            {
                if (MIWriteToReport.isInternal) iae.printStackTrace();
                MIWriteToReport.printHeading1ln("Cannot start the instance.");
            }
            catch (ClassCastException cce)
            {
                if (MIWriteToReport.isInternal) cce.printStackTrace();
                MIWriteToReport.printHeading1ln("Cannot start the instance.");
            }
        }
    }

    /**
     * Keys have the form participant.protocol.property, and the property part may contain dots;
     * for example "TP1.EDI.a.b" targets participant TP1, protocol EDI and property a.b.
     */
    private void migrateProps2TPplugin(Map props, Map propsToConvertList)
    {
        if (propsToConvertList!=null)
        {
            // Each value here is a "||"-separated string that becomes a List stored in props under
            // the same key, replacing any entry already there.
            Iterator iter=propsToConvertList.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry mapEntry = (Map.Entry) iter.next();
                String key = (String) mapEntry.getKey();
                String value = (String) mapEntry.getValue();
                List list = new ArrayList();
                // A null value adds nothing, so that key keeps whatever props already held.
                if (value != null)
                {
                    // StringUtils.split treats the separator as a set of characters and drops
                    // empty pieces, so both "x||y" and "x|y" give [x, y].
                    String[] parts = StringUtils.split(value, "||");
                    for (int i = 0; i < parts.length; i++)
                    {
                        list.add(parts[i]);
                    }
                    // When the map form is null, a map from MiscUtil.nullEmptyMap collects the
                    // list entries.
                    if (props == null)
                        props = MiscUtil.nullEmptyMap();
                    props.put(key, list);
                }
            }
        }

        // Nothing is written when neither input supplied entries.
        if (props == null)
            return;

        Iterator iter = props.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            // The key needs at least three dot-separated parts; a limit of 0 means the number of
            // parts is not capped.
            String[] keyStr = StringUtils.split(key, ".", 0);
            String tp = keyStr[0];
            String protocolName = keyStr[1];
            String prop = keyStr[2];

            int i;
            // Parts after the third are rejoined with dots to rebuild a dotted property name.
            for (i = 3; i < keyStr.length; i++)
            {
                prop = prop + "." + keyStr[i];
            }

            IParticipant p = m_repo50.getPProfileStore().getProfileByName(tp);
            // A missing participant is reported and skipped before any lock is taken.
            if (p == null)
            {
                MIWriteToReport.printError(key + "=" + value + ". Caused: Participant " + tp + " is missing.");
                continue;
            }
            // From here, each skip path unlocks p before continuing.
            p = (IParticipant) MISaxBase.repo().getPProfileStore().lockForEdit(p); // lock for update
            IEnabledProtocol enableProt = p.getEnabledProtocolByName(protocolName);
            if (enableProt == null)
            {
                MIWriteToReport.printError(
                        key + "=" + value + ". Caused: Participant.Protocol " + tp + "." + protocolName + " is missing.");
                MISaxBase.repo().getPProfileStore().unlock(p);
                continue;
            }

            IPropertyValue pv = enableProt.getPropertyByName(prop);
            if (pv == null)
            {
                MIWriteToReport.printError("this property " + prop + " doesn't exist in GRAMMAR. It cannot be migrated");
                MISaxBase.repo().getPProfileStore().unlock(p);
                continue;
            }

            // The value may be a String or, for entries from the string form, a List. apply runs
            // once per property, before the unlock.
            pv.setValue(value); // set the new value
            MISaxBase.repo().apply();
            MISaxBase.repo().getPProfileStore().unlock(p);
            MIWriteToReport.printHeading1ln(key + "=" + value + " is migrated to " + tp + "." + protocolName + " level");
        }
    }

    /**
     * Writes each obsolete key and its value to the report as key:value; nothing in the repository
     * changes.
     */
    private void reportObsoletProps(Map props)
    {
        if (props == null)
            return;

        Iterator iter = props.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            MIWriteToReport.printHeading1ln(key + ":" + value);
        }
    }

    /**
     * Writes plugin-level properties onto the locked plugin and releases its lock both on the
     * null-map return and at the normal end.
     */
    private void migrateProps(Map propMap, String protocolName, IPluginInfo pi)
    {
        if (propMap==null)
        {
            MIWriteToReport.printError("No properties found in " + protocolName + ".cfg");
            m_repo50.getOperationStore().unlock(pi);
            return;
        }
        Iterator propsIter = propMap.entrySet().iterator();
        while (propsIter.hasNext())
        {
            Map.Entry entry = (Map.Entry) propsIter.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            // check if plugin has the property, if not, skip ...
            if (pi.getProtocolProperties().getProperties().get(key) == null)
                continue;

            MIWriteToReport.printHeading1ln(key + ", value  " + value);
            pi.getProtocolProperties().setPropertyValueByName(key, value);
            // Migrated properties are also made visible by clearing their hidden flag.
            pi.getProtocolProperties().setPropertyHiddenByName(key, false);
        }
        // A single apply covers all properties of this plugin and runs before the unlock.
        MISaxBase.repo().apply(); // store properties
        m_repo50.getOperationStore().unlock(pi);
    }

    
    /**
     * Keys have the form participant.property, with dots allowed in the property; "TP1.x.y" sets
     * property x.y on participant TP1.
     */
    private void migrateProps2TP(Map props)
    {
        if (props == null)
            return;

        int i=0;
        Iterator iter = props.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            // The key needs at least two dot-separated parts, and parts after the second are
            // rejoined with dots below.
            String[] keyStr = StringUtils.split(key, ".");
            String tp = keyStr[0];
            String prop = keyStr[1];
            for (i=2;i<keyStr.length;i++)
            {
                prop = prop+"."+keyStr[i];
            }

            IParticipant p=m_repo50.getPProfileStore().getProfileByName(tp);
            if (p==null)
            {
                MIWriteToReport.printError(key+"="+value+". Caused: Participant "+tp+" is missing.");
                continue;
            }

            p = (IParticipant) MISaxBase.repo().getPProfileStore().lockForEdit(p); // lock for update

            // Only a property that already has a non-null value on the participant is written; the
            // report line prints either way.
            Object o=p.getValue(prop);
            if (o!=null) {
                p.setValue(prop, value); // set the new value
                MISaxBase.repo().apply();
            }
            MISaxBase.repo().getPProfileStore().unlock(p);
            MIWriteToReport.printHeading1ln(key+"="+value+" migrated to "+tp+" level");
        }
    }
}
