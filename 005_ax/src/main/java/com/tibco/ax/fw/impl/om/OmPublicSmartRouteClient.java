/*
 * Holds an OmPublicSmartRouteBase and forwards entry creation, lookup, routing decisions and table
 * edits to it, running every edit under one lock object. The constructor builds a fixed catalogue
 * of routing attributes for each transport, and getAttribute and getAttributesByTransport hand
 * these out only as clones, so callers cannot alter the shared definitions. exp and imp move the
 * whole entry table to and from XML. Both first call edit(), which swaps the held base for the
 * instance returned by the item store's lockForEdit; every later call goes to that instance.
 * Imported rules arrive as Base64 text and become PublicRouteEntry objects inserted in document
 * order.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IPublicSmartRouteClient;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.cfg.routing.pub.ICondition;
import com.tibco.ax.fw.cfg.routing.pub.IOperand;
import com.tibco.ax.fw.cfg.routing.pub.IPublicDecision;
import com.tibco.ax.fw.cfg.routing.pub.IPublicRequest;
import com.tibco.ax.fw.cfg.routing.pub.IPublicRouteEntry;
import com.tibco.ax.fw.impl.routing.pub.AttributeImpl;
import com.tibco.ax.fw.impl.routing.pub.ConditionImpl;
import com.tibco.ax.fw.impl.routing.pub.OperandImpl;
import com.tibco.ax.fw.impl.routing.pub.PublicRouteEntry;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.Base64;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

public class OmPublicSmartRouteClient implements IPublicSmartRouteClient
{
    
    /**
     * The router base that every call is forwarded to. The constructor guarantees it is non-null
     * at first, but edit() replaces it with whatever the item store's lockForEdit returns.
     */
    private OmPublicSmartRouteBase mBase;
    /**
     * Guards only the mutating delegations: add, insert, remove, update, remove-all, move and
     * swap. Two edits through this client therefore never interleave, but reads such as getEntry,
     * getAllEntries and getRoute take no lock. The lock belongs to this instance, so edits made on
     * the base directly or through another client are not covered.
     */
    private Object mAlterLock    = new Object();
    /**
     * Maps a BCTransportType to an inner HashMap from attribute name to AttributeImpl. It is
     * filled once by init() in the constructor and only read afterwards.
     */
    private HashMap mAttributesByTransport = new HashMap();
        
    /**
     * Description texts attached to attributes in init(). Several are shared by attributes of the
     * same kind on different transports, and DIM_BYTES is the dimension given to every size
     * attribute.
     */
    private final static String DESC_SIZE           = "The size of the message (e.g. 1400000)";
    private final static String DESC_FROM           = "Name or address of the sending party (e.g. user@mycompany.example)";
    private final static String DESC_TO             = "Name or address of the receiving party (e.g. user@mycompany.example)";
    private final static String DESC_AS2_FROM       = "The AS2 name or address of the sending party (e.g. as2_from_user)";
    private final static String DESC_AS2_TO         = "The AS2 name or address of the receiving party (e.g. as2_to_user)";
    private final static String DESC_ISLARGE        = "The size of the message exceeds the threshold";
    private final static String DESC_SUBJECT        = "The subject of the email (e.g. email55)"; 
    private final static String DESC_FILENAME       = "The full name of the file (e.g. /dir/mydata.txt)";
    private final static String DESC_FROM_PARTICIPANT    = "The name of the sending participant (e.g. MyPartner)";
    private final static String DESC_TO_PARTICIPANT      = "The name of the receiving participant (e.g. MyHost)";
    private final static String DESC_ISSECURE       = "The transport is protected by cryptographic services";
    private final static String DESC_HTTP_VERSION   = "The version of the http protocol (e.g. 1.0)";
    private final static String DESC_HOST           = "The value of the 'Host' header field (e.g. www.mycompany.com)";
    private final static String DESC_ISCA           = "The transport requests client authentication";
    private final static String DESC_PROTOCOL       = "The name of the business protocol";
    private final static String DIM_BYTES           = "Bytes";
    
    //----------------------------------------------------------------------------------------------
    public OmPublicSmartRouteClient(OmPublicSmartRouteBase base)
    {
        // A null base is rejected here because the delegating methods dereference mBase without a
        // check of their own.
        if (base == null)
            throw new B2BRuntimeException("Smart Routing: Fatal Error in creating client: No public router base exists.");
        setBase(base);
        // Fills the per-transport attribute catalogue; no other code in this class adds to it.
        init();
    }
    
    
    protected OmPublicSmartRouteBase getBase()
    {
        return mBase;
    }

    
    // see IPublicSmartRouteClient
    //----------------------------------------------------------------------------------------------
    public IPublicRouteEntry createEntry()
    {
        // Passes this client along with the request, so the base creates the entry bound to it.
        return mBase.createEntry(this);
    }

    /**
     * Package-private, and rebuilds an entry from its stored byte form.
     * OmPublicSmartRouteEntryItem.makeEntry calls it when an item is loaded.
     */
    IPublicRouteEntry createEntry(byte[] ser)
    {
        return mBase.createEntry(this, ser);
    }

    
    //----------------------------------------------------------------------------------------------
    public IPublicRequest createRequest(IAttribute[] atts)
    {
        return mBase.createRequest(atts);
    }

    
    //----------------------------------------------------------------------------------------------
    public IPublicRequest createRequest(IAttribute[] atts, BCTrace trace)
    {
        return mBase.createRequest(atts, trace);
    }

    
    //----------------------------------------------------------------------------------------------
    public int addEntry(IPublicRouteEntry re)
    {
        // The base's return value is passed back from inside the synchronized block, so it
        // reflects the table as it was during this locked edit.
        synchronized (mAlterLock)
        {
            return mBase.addEntry(re);
        }                
    }
    
    
    //----------------------------------------------------------------------------------------------
    public Map getAllEntries()
    {
        return mBase.getAllEntries();
    }
    
    
    //----------------------------------------------------------------------------------------------
    public IPublicRouteEntry getEntry(int pos)
    {
        return mBase.getEntry(pos);
    }

    
    //----------------------------------------------------------------------------------------------
    public void insertEntry(IPublicRouteEntry re, int pos)
    {
        synchronized (mAlterLock)
        {
            // The position is passed through unchanged; imp calls this method with positions
            // counting from 1.
            mBase.insertEntry(re, pos);
        }                        
    }

    
    //----------------------------------------------------------------------------------------------    
    public IPublicRouteEntry removeEntry(int pos)
    {
        synchronized (mAlterLock)
        {
            return mBase.removeEntry(pos);
        }                                
    }

    
    //----------------------------------------------------------------------------------------------    
    public void updateEntry(int pos, IPublicRouteEntry re)
    {
        synchronized (mAlterLock)
        {    
            mBase.updateEntry(pos, re);
        }    
    }
    
    
    //----------------------------------------------------------------------------------------------
    public boolean removeAllEntries()
    {
        synchronized (mAlterLock)
        {
            return mBase.removeAllEntries();
        }                                
    }

    
    //----------------------------------------------------------------------------------------------
    public boolean moveUp(int pos)
    {
        synchronized (mAlterLock)
        {
            return mBase.moveUp(pos);
        }                                
    }
    
    
    //----------------------------------------------------------------------------------------------
    public boolean moveDown(int pos)
    {
        synchronized (mAlterLock)
        {
            return mBase.moveDown(pos);
        }                                
    }
    

    //----------------------------------------------------------------------------------------------
    public boolean swap(int pos1, int pos2)
    {
        synchronized (mAlterLock)
        {
            return mBase.swap(pos1, pos2);
        }                                
    }
    
    
    //----------------------------------------------------------------------------------------------
    public Map getUsedIDs()
    {
        return mBase.getUsedIDs();
    }

    
    //----------------------------------------------------------------------------------------------
    public IPublicDecision getRoute(IPublicRequest request)
    {
        // Routing decisions take no lock, so they can run while another thread is editing the
        // table through this client.
        return mBase.getRoute(request);
    }
    


    //----------------------------------------------------------------------------------------------
    void buildTable()
    {
        // Forwards to the base's buildTable; no method in this class calls it.
        mBase.buildTable();
    }
    

    //----------------------------------------------------------------------------------------------
    public void edit()
    {
        // Replaces mBase with the object that lockForEdit returns. From then on every call on this
        // client, including calls after release(), goes to that instance.
        mBase = (OmPublicSmartRouteBase) mBase.getItemStore().lockForEdit(mBase);
    }


    //----------------------------------------------------------------------------------------------
    public void release() 
    {
        // Unlocks the current base in its item store but keeps the mBase reference, so the client
        // goes on using that object after the lock is gone.
        if (mBase != null) 
            mBase.getItemStore().unlock(mBase);
    }


    
    //----------------------------------------------------------------------------------------------
    public IOperand createOperandByType(int type) 
    {
        return new OperandImpl(type);
    }

    
    //----------------------------------------------------------------------------------------------
    public IOperand createNumericOperand(float value)
    {
        // The float is boxed into a Float tagged TYPE_NUMERIC, the same boxed type that init()
        // uses for numeric attribute defaults. createBooleanOperand likewise boxes into a Boolean.
        return new OperandImpl(IOperand.TYPE_NUMERIC, new Float(value));
    }
    
    
    //----------------------------------------------------------------------------------------------
    public IOperand createBooleanOperand(boolean value)
    {
        return new OperandImpl(IOperand.TYPE_BOOLEAN, new Boolean(value));
    }
    
    
    //----------------------------------------------------------------------------------------------
    public IOperand createStringOperand(String value)
    {
        return new OperandImpl(IOperand.TYPE_STRING, value);
    }

    
    //----------------------------------------------------------------------------------------------
    public ICondition createCondition() 
    {
        return new ConditionImpl(this);
    }

    
    //----------------------------------------------------------------------------------------------
    public IAttribute[] getAttributesByTransport(BCTransportType transport) 
    {
        OmTransportDefMeta meta = null;
        // Transport definitions sit in two catalogues: HTTPSCA is looked up among the event
        // sources, and every other transport among the activities.
        if (transport==BCTransportType.HTTPSCA) 
        {
            meta = (OmTransportDefMeta) OmConfigGrammar.dft().getEventSources().getTransportByName(transport.toString());
        }
        else
        {
            meta = (OmTransportDefMeta) OmConfigGrammar.dft().getActivities().getTransportByName(transport.toString());
        }
        // A throwaway channel instance named "tmp" is created only to ask which routing attributes
        // the transport declares. dropDead is called on it as soon as the names have been read,
        // before any catalogue lookup.
        IChannelInfo ci = meta.createInstance(null, "tmp");
        IRADescriptor[] avail_atts = ci.getRoutingAttributeNames();
        ((OmChannelInfo)ci).dropDead();
        Vector vec = new Vector();
        // Each descriptor carries its own transport, so the result may include attributes
        // registered under a transport other than the one requested. A descriptor missing from the
        // catalogue makes getAttribute throw, which aborts the whole call.
        for (int i=0; i<avail_atts.length; i++) 
        {
            vec.add(getAttribute(avail_atts[i].getTransport(), avail_atts[i].getName()));
        }
        // An empty result is treated as an error rather than returned as an empty array, so a
        // successful call always yields at least one attribute.
        if (vec.isEmpty()) 
        {
            throw new BCRuntimeException("No routing attributes found for transport: " + transport.toString());    
        }
        // toArray with an AttributeImpl[] needs every element to be an AttributeImpl at runtime,
        // which holds as long as AttributeImpl.clone returns one.
        AttributeImpl[] attarray = (AttributeImpl[]) vec.toArray(new AttributeImpl[0]);
        // Each element is cloned once more before it is returned, so the AttributeImpl objects
        // held in mAttributesByTransport never leave this class.
        for (int idx=0; idx<attarray.length; idx++)
        {
            attarray[idx] = (AttributeImpl) attarray[idx].clone();                
        }
        return attarray;
    }

    //----------------------------------------------------------------------------------------------
    public IAttribute getAttribute(BCTransportType transport, String name) 
    {
        // The lookup runs in two levels, first by transport and then by name. A miss at either
        // level throws a BCRuntimeException that names what was missing, so the method never
        // returns null.
        HashMap atts = (HashMap) mAttributesByTransport.get(transport);
        if (atts==null) 
        {
            throw new BCRuntimeException("No routing attributes found for transport: " + transport.toString());
        }
        AttributeImpl att = (AttributeImpl) atts.get(name);
        if (att==null)
        {
            throw new BCRuntimeException("No routing attribute with name '" + name + "' found for transport: " + transport.toString());
        }
        //  clone to prevent modifications..
        return (IAttribute) att.clone();
    }

    
    //----------------------------------------------------------------------------------------------
    public Element exp(Element element, XDesc descr) throws B2BException
    {
        // The export root is appended to the caller's element and each entry writes itself beneath
        // it. The method returns the caller's element, not the new child.
        Element psrElem    = (Element) element.appendChild(Utils.getExportRoot(element, "PublicSmartRoutingInfo"));
        try {
            // Takes the edit lock through the item store before the entries are read. release() in
            // the finally block unlocks the base even when an entry's export throws.
            edit();
            for (Iterator psreIt = getAllEntries().values().iterator(); psreIt.hasNext();)
            {
                ((IPublicRouteEntry)psreIt.next()).exp(psrElem, descr);
            }
        } finally {
            release();
        }
        return element;
    }

    //----------------------------------------------------------------------------------------------
    public Element imp(XMLStreamReader reader, IDesc descr) throws B2BException
    {
        // Counts the entries inserted so far; the finally block logs this count even when the
        // import ends with an exception.
        int added = 0;
        Element  infoElem = null;
        
        try
        {
            // Switches mBase to the locked base from the item store, so every insertEntry below
            // goes to that instance.
            edit();
            // Insert positions start at 1 and advance only after a successful insert, so skipped
            // entries leave no gaps. For example, with three Entry elements where the second
            // fails, the first and third land at positions 1 and 2.
            int order = 1;
            infoElem = Utils.getImportRoot(reader, "PublicSmartRoutingInfo");
            
            Element impElem;
            // Reads Entry elements one after another until getImportRoot returns null.
            while((impElem = Utils.getImportRoot(reader, "Entry", true)) != null)
            {
                String sid = impElem.getAttribute("smartid");
                String rule = impElem.getAttribute("pblrule");
                // Only the exact text "false" disables an entry. A missing isEnabled attribute
                // reads as an empty string from the DOM and leaves the entry enabled, and so does
                // "FALSE".
                boolean disabled = "false".equals(impElem.getAttribute("isEnabled"));
                // Decoding happens outside the per-entry try, so a failure here is not skipped. It
                // ends the whole import and is wrapped in a B2BException by the outer catch unless
                // it already is one.
                byte[] binrule = Base64.decode(rule);
                try {
                    // Any exception while building, configuring or inserting this one entry is
                    // logged at debug level with its smartid. Only that entry is skipped, and the
                    // loop goes on with the next Entry.
                    PublicRouteEntry re = new PublicRouteEntry(this, binrule);
                    re.setID(sid);
                    re.setEnabled(!disabled);
                    insertEntry(re, order);
                    order++;
                    ++added;
                    
                } catch (Exception e) {
                    descr.getTrace().debug("-- Skipped public smart route for " + sid + ": " + e.getMessage());
                }
            }
        } catch (B2BException e) {
            
            // A B2BException is rethrown as it is so it is not wrapped twice; any other exception
            // is wrapped exactly once below.
            throw e;
            
        } catch (Exception e) { 
            
            throw new B2BException(e); 
            
        } finally {
            if (added > 0) 
            {
                descr.getTrace().info("-- Added " + added + " public smart route(s).");
            }
            
        }
        
        // Returns the PublicSmartRoutingInfo root read at the start, not any of the entries.
        return infoElem;    

    }

    //----------------------------------------------------------------------------------------------
    public void undo() 
    {
        // Forwarded to the current base, which after edit() is the locked instance.
        mBase.undo();
    }
    
    
    //----------------------------------------------------------------------------------------------
    private void setBase(OmPublicSmartRouteBase base)
    {
        mBase = base;
    }
    
    
    //----------------------------------------------------------------------------------------------
    private void init()
    {
        // Registers 29 attributes: 4 for FILE, 4 for SMTP, 6 for FTP, 8 for HTTP, 2 for AS2_HTTP
        // and 5 for SSHFTP. Each takes one input operand and gets a default that matches its
        // operand type: Float 0 for numeric, Boolean false for boolean and a fixed text for
        // string. The att variable is reused, but each storeAttribute call keeps its own new
        // instance.
        AttributeImpl att = null;
        
        // Numeric size attributes carry DIM_BYTES as their dimension; every other attribute gets
        // an empty dimension.
        att = new AttributeImpl(BCTransportType.FILE, IOperand.TYPE_NUMERIC,  "public.routing.file.message.size" , "File_Size");
        att.setDefault(new Float(0));
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_SIZE); 
        att.setDimension  (DIM_BYTES); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.FILE, IOperand.TYPE_STRING,  "public.routing.file.message.filename" , "File_Name");
        att.setDefault("<unknown filename>");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_FILENAME); 
        att.setDimension  (""); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.FILE, IOperand.TYPE_BOOLEAN,  "public.routing.file.message.islarge" , "Large_File");
        att.setDefault(new Boolean(false));
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_ISLARGE); 
        att.setDimension  (""); 
        storeAttribute(att); 

        att = new AttributeImpl(BCTransportType.FILE, IOperand.TYPE_STRING,  "public.routing.file.protocol" , "Protocol");
        att.setDefault("<unknown protocol>");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_PROTOCOL); 
        att.setDimension  (""); 
        storeAttribute(att); 

        // -----
        
        att = new AttributeImpl(BCTransportType.SMTP, IOperand.TYPE_NUMERIC,  "public.routing.smtp.message.size" , "Content_Size");
        att.setDefault(new Float(0));
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_SIZE); 
        att.setDimension  (DIM_BYTES); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.SMTP, IOperand.TYPE_STRING,  "public.routing.smtp.message.from" , "Sender");
        att.setDefault("<unknown sender>");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_FROM); 
        att.setDimension  (""); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.SMTP, IOperand.TYPE_STRING,  "public.routing.smtp.message.to" , "Recipient");
        att.setDefault("<unknown recipient>");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_TO); 
        att.setDimension  (""); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.SMTP, IOperand.TYPE_STRING,  "public.routing.smtp.message.subject" , "Subject");
        att.setDefault("<unknown subject>");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_SUBJECT); 
        att.setDimension  (""); 
        storeAttribute(att); 
        // -----
        att = new AttributeImpl(BCTransportType.FTP, IOperand.TYPE_STRING,  "public.routing.ftp.message.filename" , "File_Name");
        att.setDefault("<unknown filename>");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_FILENAME); 
        att.setDimension  (""); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.FTP, IOperand.TYPE_NUMERIC,  "public.routing.ftp.message.size" , "File_Size");
        att.setDefault(new Float(0));
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_SIZE); 
        att.setDimension  (DIM_BYTES); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.FTP, IOperand.TYPE_STRING,  "public.routing.ftp.message.sendertp" , "From_Partner");
        att.setDefault("MyPartner");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_FROM_PARTICIPANT); 
        att.setDimension  (""); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.FTP, IOperand.TYPE_STRING,  "public.routing.ftp.message.receivertp" , "To_Partner");
        att.setDefault("MyHost");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_TO_PARTICIPANT); 
        att.setDimension  (""); 
        storeAttribute(att); 
        
        // Boolean flags such as this one default to false, so a request that leaves the value out
        // is treated as not secure only if the default is applied.
        att = new AttributeImpl(BCTransportType.FTP, IOperand.TYPE_BOOLEAN,  "public.routing.ftp.issecure" , "Secure_SSL");
        att.setDefault(new Boolean(false));
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_ISSECURE); 
        att.setDimension  (""); 
        storeAttribute(att);
        
        att = new AttributeImpl(BCTransportType.FTP, IOperand.TYPE_STRING,  "public.routing.ftp.protocol" , "Protocol");
        att.setDefault("unknown protocol");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_PROTOCOL); 
        att.setDimension  (""); 
        storeAttribute(att); 
        
        // -----
        
        att = new AttributeImpl(BCTransportType.HTTP, IOperand.TYPE_NUMERIC,  "public.routing.http.msg.size" , "Content_Size");
        att.setDefault(new Float(0));
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_SIZE); 
        att.setDimension  (DIM_BYTES); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.HTTP, IOperand.TYPE_BOOLEAN,  "public.routing.http.msg.islarge" , "Large_Content");
        att.setDefault(new Boolean(false));
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_ISLARGE); 
        att.setDimension  (""); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.HTTP, IOperand.TYPE_STRING,  "public.routing.http.version" , "HTTP_Version");
        att.setDefault("<unknown version>");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_HTTP_VERSION); 
        att.setDimension  (""); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.HTTP, IOperand.TYPE_STRING,  "public.routing.http.header.host" , "HTTP_Host");
        att.setDefault("<unknown host>");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_HOST); 
        att.setDimension  (""); 
        storeAttribute(att); 

        att = new AttributeImpl(BCTransportType.HTTP, IOperand.TYPE_BOOLEAN,  "public.routing.http.issecure" , "Secure_SSL");
        att.setDefault(new Boolean(false));
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_ISSECURE); 
        att.setDimension  (""); 
        storeAttribute(att);
        
        att = new AttributeImpl(BCTransportType.HTTP, IOperand.TYPE_BOOLEAN,  "public.routing.http.isclientauth" , "Client_Auth");
        att.setDefault(new Boolean(false));
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_ISCA); 
        att.setDimension  (""); 
        storeAttribute(att);
        
        // Request_URI and Query_String take inline description texts instead of DESC_ constants.
        att = new AttributeImpl(BCTransportType.HTTP, IOperand.TYPE_STRING,  "public.routing.http.requestUri" , "Request_URI");
        att.setDefault("<unknown uri>");
        att.setNumberOfInputOperands(1);
        att.setDescription("The URI string of the request"); 
        att.setDimension("");
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.HTTP, IOperand.TYPE_STRING,  "public.routing.http.query" , "Query_String");
        att.setDefault("<unknown query>");
        att.setNumberOfInputOperands(1);
        att.setDescription("The query string of the request"); 
        att.setDimension("");
        storeAttribute(att); 
        
        // -----
        
        att = new AttributeImpl(BCTransportType.AS2_HTTP, IOperand.TYPE_STRING,  "public.routing.http.msg.as2from" , "AS2_From");
        att.setDefault("<unknown_as2from>");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_AS2_FROM); 
        att.setDimension  (""); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.AS2_HTTP, IOperand.TYPE_STRING,  "public.routing.http.msg.as2to" , "AS2_To");
        att.setDefault("<unknown_as2to>");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_AS2_TO); 
        att.setDimension  (""); 
        storeAttribute(att); 
        
        // -----
        
        att = new AttributeImpl(BCTransportType.SSHFTP, IOperand.TYPE_NUMERIC,  "public.routing.sshftp.message.size" , "File_Size");
        att.setDefault(new Float(0));
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_SIZE); 
        att.setDimension  (DIM_BYTES); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.SSHFTP, IOperand.TYPE_STRING,  "public.routing.sshftp.message.filename" , "File_Name");
        att.setDefault("<unknown filename>");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_FILENAME); 
        att.setDimension  (""); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.SSHFTP, IOperand.TYPE_STRING,  "public.routing.sshftp.message.sendertp" , "From_Partner");
        att.setDefault("MyPartner");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_FROM_PARTICIPANT); 
        att.setDimension  (""); 
        storeAttribute(att); 
        
        att = new AttributeImpl(BCTransportType.SSHFTP, IOperand.TYPE_STRING,  "public.routing.sshftp.message.receivertp" , "To_Partner");
        att.setDefault("MyHost");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_TO_PARTICIPANT); 
        att.setDimension  (""); 
        storeAttribute(att);  
        
        att = new AttributeImpl(BCTransportType.SSHFTP, IOperand.TYPE_STRING,  "public.routing.sshftp.protocol" , "Protocol");
        att.setDefault("unknown protocol");
        att.setNumberOfInputOperands(1);
        att.setDescription(DESC_PROTOCOL); 
        att.setDimension  (""); 
        storeAttribute(att);   
        
    }
    
    private void storeAttribute(AttributeImpl att)
    {
        // Creates the inner map for a transport the first time it is used. A later attribute with
        // the same transport and name replaces the earlier one.
        HashMap attcat = (HashMap) mAttributesByTransport.get(att.getTransport());
        if (attcat == null)
        {
            mAttributesByTransport.put(att.getTransport(), attcat = new HashMap());
        }
        attcat.put(att.getName(), att);        
    }
    
}
