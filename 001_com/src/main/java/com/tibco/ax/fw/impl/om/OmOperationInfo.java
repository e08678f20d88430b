/*
 * Models one operation inside an interface directory: the transaction type name is stored under
 * "txType" and the serialized XML under "content", and frag() turns them into a cached OmXmlFrag
 * the first time it is needed. That fragment's list holds the OmActionInfo children, keyed by
 * action code and created through the nested AList, and every action lookup walks that map.
 * preSave renames the cached fragment to the current path before saving it, and setType, onCreate
 * and postSubsume prepare the state the fragment depends on. importActions copies
 * Actions/Action/Properties/Property elements onto existing actions matched by type, and exp
 * writes a Txn element with an Actions child back out.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstraintException;
import com.tibco.ax.fw.cfg.common.IStoreItemList;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.BCDocExDirection;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IActionTypeMeta;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.cfg.pprofiles.IRoleCatalog;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OmOperationInfo extends OmInterfaceComponent implements IOperationInfo
{
    /**
     * Component id passed to the superclass by both constructors.
     */
    public final static String CID = "Info";

    /**
     * Fragment list whose children are always OmActionInfo; createFrag casts the def to
     * OmActionType, so every type def reaching this list must be an action type.
     */
    public static class AList extends OmXmlFragList
    {
        public AList(OmOperationInfo item, OmXmlFrag p, OmXsiTypeListDef def)
        {
            super(item, p, def);
        }

        protected OmXmlFrag createFrag(OmXsiTypeDef def)
        {
            return new OmActionInfo((OmOperationInfo) getItem(), this,
                    (OmActionType) def);
        }
    }

    public OmOperationInfo()
    {
        super(CID);
    }

    /**
     * setType runs after super because it reads the parent component's level, which the superclass
     * constructor sets up from info.
     */
    public OmOperationInfo(OmInterfaceDir info, OmTransactionType t, String alias)
    {
        super(info, alias, CID);
        setType(t);
    }

    public void rename(String newName)
    {
        // Operations that are not editable cannot be renamed; setOperationName goes through here
        // too, so the same check applies to it.
        if (!isEditable())
            throw new BCConstraintException("Operation " + getOperationId()
                    + " cannot be renamed.");

        super.rename(newName);
    }

    /**
     * Stores only the type name, places this operation one level below its parent, and calls
     * frag() so that a fragment exists, built from the stored txType if none was built before.
     */
    public OmOperationInfo setType(OmTransactionType t)
    {
        setValue("txType", t.getName());
        setLevel(getParentComponent().getLevel() + 1);
        frag();
        return this;
    }

    /**
     * The path doubles as the operation id and as the fragment name set in frag() and preSave.
     */
    public String getOperationId()
    {
        return getPath();
    }

    public String getOperationName()
    {
        return getName();
    }

    public void setOperationName(String name)
    {
        rename(name);
    }

    public String getOperationType()
    {
        return getOperationType(false);
    }

    /**
     * With retrieveActualOp true, or when the grammar's product is none of the three plugins
     * compared below, the "_type" descriptor of the fragment is returned unchanged.
     */
    public String getOperationType(boolean retrieveActualOp)
    {
        //
        // For the EDI, HIPAA and B2B plugins, async operations are reported
        // as 'Notify' unless the actual operation type is requested.
        //
        if (!retrieveActualOp) {
            String pluginName = getGrammar().getName();
            if (BCProductInfo.fromMoniker(pluginName).equals("BC-tibEDI") ||
                    BCProductInfo.fromMoniker(pluginName).equals("BC-tibHIPAA") ||
                    BCProductInfo.fromMoniker(pluginName).equals("BC-B2BPlugin")) {
                // Sync operations under these plugins still report their real "_type".
                if (isSync()) {
                    // Operation is sync
                    return (String) frag().getDescByName("_type");
                }
                // Operation is async: reported as 'Notify', lower-cased when
                // the runtime extension provides the PX operation list.
                Class rtClass = null;
                String inbox = null;
                try {
                    Object[] args = new Object[] {  };
                    // The runtime class is loaded by reflection through this class's loader, and
                    // its static method is called with no arguments; any failure, such as the
                    // class being absent, is swallowed and leaves inbox null.
                    rtClass = MiscUtil.loadClass("com.tibco.ax.fw.runtime.impl.RuntimeExtension", getClass().getClassLoader());
                    inbox = (String) rtClass.getMethod("getAllOperationListforPX").invoke(null, args);
                } catch (Exception e) {
                    //Ignore Exception
                }
                if (inbox != null) {
                    // A non-null result from the runtime call gives "notify"; a null result or a
                    // failed call gives "Notify".
                    return "Notify".toLowerCase();
                }
                return "Notify";
            }
        }
        return (String) frag().getDescByName("_type");
    }

    public ITransactionTypeMeta getTransactionType()
    {
        return (ITransactionTypeMeta) frag().getType();
    }

    public IActionInfo getActionByType(String actionTypeName)
    {
        // Linear scan in the map's iteration order; the first action whose type name matches wins,
        // ObjectUtils.equals lets null names compare equal, and null is returned when nothing
        // matches.
        Iterator i = frag().getList().getFrags().values().iterator();
        while (i.hasNext())
        {
            OmActionInfo i1 = (OmActionInfo) i.next();
            if (ObjectUtils.equals(i1.getActionType().getName(), actionTypeName))
                return i1;
        }
        return null;
    }

    public IActionInfo getActionByCode(String actionCode)
    {
        // Direct lookup, because the fragment map is keyed by action code.
        return (IActionInfo) frag().getList().getFrags().get(actionCode);
    }

    public Map getActions()
    {
        // Read-only view for callers; getActionsForEdit returns the backing map itself, so changes
        // made through it alter the fragment.
        return UnmodifiableMap.decorate(frag().getList().getFrags());
    }

    protected Map getActionsForEdit()
    {
        return frag().getList().getFrags();
    }

    public IActionInfo getRequestAction()
    {
        // The request action is the first action whose type direction is INIT2RESP; the response
        // action uses RESP2INIT.
        return getFirstActionOfGivenDirection(BCDocExDirection.INIT2RESP);
    }

    public IActionInfo getResponseAction()
    {
        return getFirstActionOfGivenDirection(BCDocExDirection.RESP2INIT);
    }

    public boolean isSync()
    {
        // Reads the "isSync" descriptor of the transaction type definition and passes false as the
        // default to getAsBoolean.
        OmXsiTypeDef d = (OmXsiTypeDef) frag().getType();
        return MiscUtil.getAsBoolean((String) d.getDescByName("isSync"),
                false);
    }

    public boolean isBindable()
    {
        OmXsiTypeDef d = (OmXsiTypeDef) frag().getType();
        // Same lookup as isSync, but for "isBindable" and with true as the default.
        return MiscUtil.getAsBoolean((String) d.getDescByName("isBindable"),
                true);
    }

    public void onCreate()
    {
        // The parent is expected to be an OmInterfaceDir; when no grammar is set, this operation
        // takes the directory's grammar.
        final OmInterfaceDir dir = (OmInterfaceDir) getParent();
        final OmProtocolGrammar g = (OmProtocolGrammar) getGrammar();

        if (g == null)
            setGrammar(dir.getGrammar());
    }

    public void preSave(SOStore con)
    {
        // Skipped when the fragment was never built; otherwise the fragment is renamed to the
        // current path so that a rename since it was built is saved under the new path.
        if (m_frag != null)
        {
            m_frag.setName(getPath());
            super.preSave(con);
        }
    }

    protected void postSubsume(MDynaObj other)
    {
        // Builds the fragment after subsuming another object if it is not built yet.
        frag();
    }

    private OmActionInfo getFirstActionOfGivenDirection(BCDocExDirection dir)
    {
        Iterator i = frag().getList().getFrags().values().iterator();
        while (i.hasNext())
        {
            OmActionInfo i1 = (OmActionInfo) i.next();
            IActionTypeMeta m = i1.getActionType();
            // Directions are compared with ==, so the match is by identity; null is returned when
            // no action has the direction.
            if (m.getDirection() == dir)
                return i1;
        }
        return null;
    }

    public void collect(List<IInterfaceComponent> list)
    {
        list.add(this);
    }

    public boolean isDir()
    {
        return false;
    }

    protected OmXmlFrag frag()
    {
        // Fast path with no lock once the fragment exists.
        if (m_frag != null)
            return m_frag;

        // lazily build the fragment from the stored content
        synchronized (this)
        {
            // Checked again inside the lock so that two threads arriving together build the
            // fragment only once.
            if (m_frag == null)
            {
                // The transaction type is resolved by the stored txType name in the grammar's type
                // metadata.
                OmTransactionType t = (OmTransactionType) getGrammar().getTransactionTypesMeta()
                        .getTransactionByName(getValueAsString("txType"));
                InputStream s = getValueAsStream("content");
                OmXmlFrag x = createFrag(t);
                // Without stored content the fragment stays empty of parsed values but still has
                // its type and name.
                if (s != null)
                    x.parse(s);
                x.setName(getPath());
                // Assigned only after parsing and naming, so the field is not set to a half-built
                // fragment.
                m_frag = x;
            }
        }
        return m_frag;
    }

    private OmXmlFrag createFrag(OmTransactionType type)
    {
        // Anonymous subclass whose only change is to create AList instances, so the fragment's
        // list holds OmActionInfo children.
        return new OmXmlFrag(this, null, type)
        {
            protected OmXmlFragList createFragList(OmXsiTypeListDef def)
            {
                return new AList((OmOperationInfo) getItem(), this, def);
            }
        };
    }

    public static String getDefaultInternalUser(IRepository repo)
    {
        // Matches the "None" entry that getAllInternalUsers puts at index 0.
        return "None";
    }

    public static Object[] getAllInternalUsers(IRepository repo)
    {
        IUACStore uacstore = repo.getUACStore();
        IStoreItemList storeLst = uacstore.getInternalUserList("*");
        Iterator itr = storeLst.iterator();
        // One slot larger than the user list so that "None" can come first; two internal users A
        // and B give {"None", A, B}.
        Object arr[] = new Object[storeLst.size() + 1];
        arr[0] = "None";
        int i = 1;
        while (itr.hasNext())
        {
            arr[i++] = ((IUser) itr.next()).getDisplayName();
        }
        return arr;
    }

    /**
     * Only "fromRole" and "toRole" lead to a role being added; for key "fromRole" with value
     * "Buyer", maybeAddOneRole("Buyer", null) runs.
     */
    protected void maybeCreateRoles(String key, String value)
    {
        String toRole = null;
        String fromRole = null;
        String toSvc = null;
        String fromSvc = null;

        if ("fromService".equals(key))
        {
            fromSvc = value;
        }
        if ("toService".equals(key))
        {
            toSvc = value;
        }
        if ("fromRole".equals(key))
        {
            fromRole = value;
        }
        if ("toRole".equals(key))
        {
            toRole = value;
        }

        if (fromRole != null)
            maybeAddOneRole(fromRole, fromSvc);

        if (toRole != null)
            maybeAddOneRole(toRole, toSvc);
    }

    private void maybeAddOneRole(String role, String svc)
    {
        try
        {
            IRoleCatalog cat = getItemStore().getRepository().getPProfileStore().getRoleCatalog();
            if (role != null)
            {
                String v = MiscUtil.nullToBlank(role);
                // Blank names and roles already in the catalog are skipped, so a role is added at
                // most once.
                if (!"".equals(v) && cat.getRoleByName(v) == null)
                {
                    IRole r = cat.addRole(v);
                    if (svc != null)
                    {
                        v = MiscUtil.nullToBlank(svc);
                        // The service is set only on a role created in this call, and only when it
                        // is not blank.
                        if (StringUtils.isNotEmpty(v))
                        {
                            r.setService(v);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // best effort only; failures are ignored
        }
    }

    public void importActions(Element elem, IDesc descr) throws B2BException
    {

        OmUploadedFileCatalog cat = (OmUploadedFileCatalog) getItemStore().getRepository().getCommonStore().getUploadedFileCatalog();

        // getElementsByTagName searches all descendants, so the first Actions element in document
        // order is used; without one nothing is imported.
        Element props = (Element) elem.getElementsByTagName("Actions").item(0);
        if (props == null)
            return;

        NodeList list = props.getElementsByTagName("Action");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element act = (Element) list.item(i);
            String id = act.getAttribute("_id");
            String type = act.getAttribute("_type");
            String desc = act.getAttribute("description");

            // Actions are matched by "_type" against the existing actions; an Action element with
            // no match is skipped, so import never creates actions.
            OmActionInfo ai = (OmActionInfo) getActionByType(type);
            if (ai == null)
                continue;

            // "_id" becomes the new action code; DOM getAttribute returns an empty string for a
            // missing attribute, never null.
            ai.renameActionCode(id);
            ai.setDescription(desc);

            Element actProps = (Element) act.getElementsByTagName("Properties").item(0);
            if (actProps != null)
            {
                NodeList actpropList = actProps.getElementsByTagName("Property");
                for (int j = 0; j < actpropList.getLength(); j++)
                {
                    Element actPropElem = (Element) actpropList.item(j);
                    String xptr = actPropElem.getAttribute("_xptr");

                    Object val;

                    // A non-empty "_xptr" makes the property value the uploaded file with that
                    // GUID; otherwise the plain "value" attribute string is stored.
                    if (xptr != null && xptr.length() > 0)
                    {
                        val = cat.getUploadedFileByGUID(xptr);
                    }
                    else
                    {
                        val = actPropElem.getAttribute("value");
                    }

                    ai.setValue(actPropElem.getAttribute("_id"), val);
                }
            }
        }
    }

    public Element exp(Element element, XDesc descr) throws B2BException
    {
        Element rootElem = getExportRoot(element, "Txn");
        // Attributes mirror those read by importActions: "_id" is the path, and "_editable" is
        // written as "true" or "false".
        rootElem.setAttribute("_id", getPath());
        rootElem.setAttribute("_type", getFrag().getTypeName());
        rootElem.setAttribute("description", getDescription());
        rootElem.setAttribute("_editable", isEditable() ? "true" : "false");
        exportProps(rootElem, getFrag().getValues(), descr);

        // Each Action element is appended under this Actions element, in the iteration order of
        // the action map.
        Element actsElem = (Element) rootElem.appendChild(getExportRoot(rootElem, "Actions"));

        Iterator<OmActionInfo> it = getActions().values().iterator();
        while (it.hasNext())
        {
            OmActionInfo act = it.next();

            Element actElem = (Element) actsElem.appendChild(getExportRoot(rootElem, "Action"));
            actElem.setAttribute("_id", act.getName());
            actElem.setAttribute("_type", act.getTypeName());
            actElem.setAttribute("actionType", act.getActionType().getName());
            actElem.setAttribute("description", act.getDescription());
            exportProps(actElem, act.getValues(), descr);
        }

        // With a null parent the root is returned unattached.
        if (element != null)
            element.appendChild(rootElem);
        return rootElem;
    }

    /**
     * Same import as the two-argument form, except that an uploaded file referenced by "_xptr" has
     * its content rewritten with the filenames map whenever that map is not empty.
     */
    public void importActions(Element elem, IDesc descr, HashMap<String, String> filenames) throws B2BException
    {

        OmUploadedFileCatalog cat = (OmUploadedFileCatalog) getItemStore().getRepository().getCommonStore().getUploadedFileCatalog();

        Element props = (Element) elem.getElementsByTagName("Actions").item(0);
        if (props == null)
            return;

        NodeList list = props.getElementsByTagName("Action");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element act = (Element) list.item(i);
            String id = act.getAttribute("_id");
            String type = act.getAttribute("_type");
            String desc = act.getAttribute("description");

            OmActionInfo ai = (OmActionInfo) getActionByType(type);
            if (ai == null)
                continue;

            ai.renameActionCode(id);
            ai.setDescription(desc);

            Element actProps = (Element) act.getElementsByTagName("Properties").item(0);
            if (actProps != null)
            {
                NodeList actpropList = actProps.getElementsByTagName("Property");
                for (int j = 0; j < actpropList.getLength(); j++)
                {
                    Element actPropElem = (Element) actpropList.item(j);
                    String xptr = actPropElem.getAttribute("_xptr");

                    Object val;

                    if (xptr != null && xptr.length() > 0)
                    {
                        val = cat.getUploadedFileByGUID(xptr);
                        if (filenames.size() > 0)
                        {
                            // replace the external file names with the new ones
                            replaceExternalFileName((IUploadedFile) val, filenames, cat);
                        }

                    }
                    else
                    {
                        val = actPropElem.getAttribute("value");
                    }

                    ai.setValue(actPropElem.getAttribute("_id"), val);
                }
            }
        }
    }

    // xml content values with external file ids:
    // replace them by the new ids
    //
    private void replaceExternalFileName(IUploadedFile uploadedFile, HashMap<String, String> filenames, OmUploadedFileCatalog cat)
    {
        // The content is decoded as UTF-8 text, rewritten and re-encoded, so the rewrite works on
        // characters, not bytes.
        byte[] con = uploadedFile.getContent();
        try
        {
            String conStr = new String(con, UTF8ENCODE);
            for (String oldName : filenames.keySet())
            {
                String newName = filenames.get(oldName);
                // For every map entry, whether or not its old name occurs in this content, the
                // file named by the new name is fetched by oid and rewritten with the same map by
                // the two-argument overload.
                IUploadedFile upfile = cat.getUploadedFileByOid("UploadedFile?" + newName);
                replaceExternalFileName(upfile, filenames); // also replace the ids inside the referenced file
                if (conStr.indexOf(oldName) != -1)
                {
                    // replace treats oldName and newName as literal text, so "." and "$" have no
                    // special meaning. With the map {"f1" -> "f9"}, "ref=f1" becomes "ref=f9".
                    conStr = conStr.replace(oldName, newName);
                }
            }
            // Re-encodes with the same charset used for decoding and replaces the file's content
            // even when no name matched.
            byte[] newContext = conStr.getBytes(Charset.forName(UTF8ENCODE));
            uploadedFile.setContent(newContext);
        }
        catch (UnsupportedEncodingException usee)
        {
            // TODO - replace with logger 
            //
            System.out.println(usee.getMessage());
        }
    }

    /**
     * Same rewrite as the three-argument version but without fetching further files, so references
     * are followed only one level deep.
     */
    private void replaceExternalFileName(IUploadedFile uploadedFile, HashMap<String, String> filenames)
    {
        byte[] con = uploadedFile.getContent();
        try
        {
            String conStr = new String(con, UTF8ENCODE);
            for (String oldName : filenames.keySet())
            {
                String newName = filenames.get(oldName);
                if (conStr.indexOf(oldName) != -1)
                {
                    conStr = conStr.replace(oldName, newName);
                }
            }
            byte[] newContext = conStr.getBytes(Charset.forName(UTF8ENCODE));
            uploadedFile.setContent(newContext);
        }
        catch (UnsupportedEncodingException usee)
        {
            // TODO - replace with logger 
            //
            System.out.println(usee.getMessage());
        }
    }

    /**
     * Charset name used both to decode and to re-encode uploaded file content.
     */
    public static String UTF8ENCODE = "UTF-8";

} // end class OmOperationInfo
