/*
 * Builds a WSDL for a protocol's interfaces from the repository and writes it to a stream supplied
 * by the caller. The constructor only stores its inputs. generate() first runs export(), which
 * parses the protocol grammar's schema into a fresh mutable copy, builds a WsdlExporter and feeds
 * it operations. It then runs generateWSDL(), which writes the exporter's bytes and closes the
 * stream. Setters must be called before generate(), because export() hands the service name,
 * namespace and both flags to the exporter when it builds it, and reads the URL when it adds the
 * transport.
 */
package com.tibco.ax.fw.util.bowsdl;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.xml5.OtherURLEntityResolver;
import com.tibco.ax.fw.xml5.XmlParserUtil;
import com.tibco.xml.schema.SmComponent;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.impl.DefaultSchema;
import com.tibco.xml.schema.parse.SmParseSupport;
import com.tibco.xml.validation.kernel.DefaultSchemaCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.InputSource;

/**
 * Primary class for generating WSDLs from BC artifacts
 *
 */
public class PPWsdlGenerator
{

    /**
     * Built in export() and null until generate() runs, so the operation-building methods below
     * depend on export() having reached that point.
     */
    private WsdlExporter exporter;
    private IRepository mRepo;
    /**
     * A copy of the parsed grammar schema, held in a DefaultSchema. It is given to the exporter
     * when the exporter is built, and again after each operation in updateAeSchema.
     */
    private MutableSchema aeSchema;
    private String mProtocolName;
    /**
     * Entries have the form "path/version". When null, checkInterfaces fills this with the path of
     * every component in the grammar that holds operations.
     */
    private String[] mInterfaces;
    /**
     * Written once and closed by generateWSDL.
     */
    private OutputStream mOs;
    private BCTrace mTrace;
    /**
     * When false, updateAeSchema stops after setting the SOAP action, so no payload components
     * reach the exporter.
     */
    private boolean mEnforcePayloadSchema = true;
    private boolean mSoapActionOnBindings = true;
    /**
     * Sent to the exporter as the JMS transport address in createTransport.
     */
    private String mURL = "jms:default";
    private String serviceName = "BusinessConnect";
    private String serviceNamespace = "http://BusinessConnect/BackOffice";

    /**
     * Generate a WSDL for all interfaces of a protocol.
     * @param repo The repository handle
     * @param protocol Name of protocol.
     * @param os outputstream to send the WSDL to.
     * @param trace Trace facility to use.
     * @throws Exception There was a problem in generating the WSDL
     */
    public PPWsdlGenerator(IRepository repo, String protocol, OutputStream os, BCTrace trace) throws Exception
    {
        // A null interface list makes checkInterfaces gather every interface of the protocol.
        this(repo, protocol, null, os, trace);
    }
    /**
     * Generate a WSDL from a list of interfaces in a protocol.
     * @param repo The repository handle
     * @param protocol Name of protocol
     * @param interfaces List of interfaces (Format is "tibftp.MFT/1.0")
     * @param os outputstream to send the WSDL to.
     * @param trace Trace facility to use.
     * @throws Exception There was a problem in generating the WSDL
     */
    public PPWsdlGenerator(IRepository repo, String protocol, String[] interfaces, OutputStream os,
                           BCTrace trace) throws Exception
    {
        // Only the repository is checked here. The protocol name and the stream are first used in
        // export() and generateWSDL().
        if (repo == null)
            throw new BCRuntimeException("Repository handle must exist");
        mRepo = repo;
        mProtocolName = protocol;
        mInterfaces = interfaces;
        mOs = os;
        // A null trace falls back to the default tracer, so the debug calls in export() always
        // have a tracer.
        mTrace = trace == null ? TracerFactory.getTracer() : trace;
    }

    /**
     * Set the flag use our "toy" enforcement engine.
     * @param enforce true to enforce using our engine.
     */
    public void setEnforcePayloadAeSchema(boolean enforce)
    {
        mEnforcePayloadSchema = enforce;
    }

    /**
     * Get the status of enforcing using our "toy" enforcement engine.
     * @return true if enforcing using our engine.
     */
    public boolean isEnforcePayloadAeSchema()
    {
        return mEnforcePayloadSchema;
    }

    /**
     * Set the status of whether to include 'SOAPAction' information in WSDL
     * bindings.
     * @param action
     */
    public void setSoapActionOnBindings(boolean action)
    {
        mSoapActionOnBindings = action;
    }

    /**
     * Do we need to set the SOAP Action on bindings.
     */
    public boolean isSoapActionOnBindings()
    {
        return mSoapActionOnBindings;
    }

    /**
     * Set the URL entry in the transport part of the WSDL that is generated
     */
    public void setUrl(String url)
    {
        mURL = url;
    }

    public String getUrl()
    {
        return mURL;
    }

    public void setServiceName(String name)
    {
        serviceName = name;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceNamespace(String ns)
    {
        serviceNamespace = ns;
    }

    public String getServiceNamespace()
    {
        return serviceNamespace;
    }

    /**
     * Generate the WSDL
     * @throws Exception There was a problem in generating the WSDL
     */
    public void generate() throws Exception
    {
        // Order matters: export() creates the exporter and fills it, and generateWSDL() then reads
        // the exporter.
        export();
        generateWSDL();
    }

    private void export() throws Exception
    {
        IProtocolGrammar grm = mRepo.getOperationStore().getGrammarByName(mProtocolName);
        // An unknown protocol stops generation before any schema parsing or output.
        if (grm == null) {
            throw new Exception("Unknown protocol: " + mProtocolName);
        }
        String aesch = grm.getAeSchema(true, true);
        // Parse it by ourselves for now
        InputStream byteStream = new ByteArrayInputStream(aesch.getBytes());
        // The grammar's schema text is parsed from memory, with the same cache object passed in
        // both cache positions.
        InputSource input = XmlParserUtil.createInputSource(byteStream);
        DefaultSchemaCache schemaCache = new DefaultSchemaCache();
        SmSchema smSchema = SmParseSupport.parseSchema(input,
                                                       new OtherURLEntityResolver(),
                                                       null,
                                                       schemaCache,
                                                       schemaCache,
                                                       "NO_EXTENDED_CHECKS");
        Iterator it =
                smSchema.getComponents(-1);
        // Every component of the parsed schema, together with its namespace and flavor, is copied
        // into a new DefaultSchema. That gives aeSchema the MutableSchema type it needs.
        DefaultSchema schemaCopy =
                new DefaultSchema();
        while (it.hasNext()) {
            schemaCopy.addSchemaComponent((SmComponent) it.next());
        }
        schemaCopy.setNamespace(smSchema.getNamespace());
        schemaCopy.setFlavor(smSchema.getFlavor());
        aeSchema = schemaCopy;

        // The current service name, namespace and flags are fixed into the exporter here.
        exporter = new WsdlExporter(serviceName, serviceNamespace, mRepo,
                                    aeSchema, mProtocolName,
                                    mEnforcePayloadSchema, mSoapActionOnBindings);

        // Now loop on all interfaces specified
        checkInterfaces();
        for (int idx = 0; idx < mInterfaces.length; idx++) {
            String opName = mInterfaces[idx];
            // Splits at the last "/": "tibftp.MFT/1.0" gives interface "tibftp.MFT" and version
            // "1.0", and "a/b/1.0" gives "a/b" and "1.0". An entry with no "/" is only traced and
            // skipped.
            int indx = opName.lastIndexOf("/");
            if (indx == -1) {
                mTrace.debug("Invalid operation info: " + opName + " Operation skipped ");
            } else {
                String interfaceName = opName.substring(0, indx);
                String version = opName.substring(indx + 1);
                // The boolean result is ignored, so an interface or version that is not found is
                // only traced.
                createBaselineOperations(interfaceName, version);
            }
        }

        // Misc operations are added after all interface operations, and the transport is added
        // last.
        createMiscOperations();
        createTransport();
    }

    /* Verify that there is an interface to work with. */
    private void checkInterfaces()
    {
        // A list supplied by the caller is used exactly as given.
        if (mInterfaces != null)
            return;
        IInterfaceDir root = mRepo.getOperationStore().getGrammarByName(mProtocolName).getRootDir();
        // The TreeMap acts as a sorted set: keys are the paths of components that hold operations,
        // and values are empty. Several operations under the same parent therefore give one entry,
        // and entries come out in sorted order.
        Map m = new TreeMap();
        collectOps(root, m);
        if (m.isEmpty()) {
            throw new BCRuntimeException("No interfaces detected for protocol '" +
                                         mProtocolName +
                                         "'");
        }
        mInterfaces = (String[]) m.keySet().toArray(new String[0]);
    }

    /**
     * Walks subdirectories depth-first before this directory's own operations, recording each
     * operation's parent path in m.
     */
    private void collectOps(IInterfaceDir dir, Map m)
    {
        Map dirs = dir.getDirs();
        Iterator it = dirs.values().iterator();
        while (it.hasNext()) {
            collectOps((IInterfaceDir) it.next(), m);
        }
        Map ops = dir.getOperations();
        Iterator it1 = ops.values().iterator();
        while (it1.hasNext()) {
            m.put(((IInterfaceComponent) it1.next()).getParentComponent().getPath(), "");
        }
    }

    /**
     * Looks up the interface directory by path and then its version subdirectory. If either is
     * missing, the method traces and returns false. Otherwise every operation in that version
     * directory becomes two WSDL operations.
     */
    private boolean createBaselineOperations(String interfaceName, String version) throws Exception
    {
        mTrace.debug("Adding interface '" + interfaceName + "/" + version + "'");
        IInterfaceDir interfaceDir = (IInterfaceDir)
                mRepo.getOperationStore().
                getGrammarByName(mProtocolName).
                getInterfaceComponentByPath(interfaceName);
        if (interfaceDir == null) {
            mTrace.debug(interfaceName + "/" + version + " not found. Skipped");
            return false;
        }

        IInterfaceDir versionDir = interfaceDir.getDirByName(version);
        if (versionDir == null) {
            mTrace.debug(interfaceName + "/" + version + " not found. Skipped");
            return false;
        }

        Map operations = versionDir.getOperations();
        Iterator opIterator = operations.values().iterator();
        while (opIterator.hasNext()) {
            IOperationInfo opInfo = (IOperationInfo) opIterator.next();
            // The same descriptor goes to both createOperation calls. The second, non-solicited
            // call overwrites the message infos that setupAeBase set during the first.
            OperationDescriptor desc = new OperationDescriptor(opInfo);
            exporter.addOperation(interfaceName, version, createOperation(desc, true));
            exporter.addOperation(interfaceName, version, createOperation(desc, false));
        }
        return true;
    }

    /**
     * Each misc message from the exporter gets only the solicited form, added under interface
     * "Framework" and version "Adv" and keyed by the descriptor name. The method always returns
     * true.
     */
    private boolean createMiscOperations() throws Exception
    {
        IPrivProcMessageInfo[] msgs = exporter.getMiscMSGS();
        for (int idx = 0; idx < msgs.length; idx++) {
            OperationDescriptor desc = new OperationDescriptor(msgs[idx], true);
            WsdlMutableOperation op = createOperation(desc, true);
            // When desc.isMisc() holds, updateAeSchema sets no SOAP action, so it is set here from
            // the descriptor name.
            op.setSoapAction(desc.getName());
            exporter.addOperation("Framework", "Adv", op, desc.getName());
        }
        return true;
    }

    /**
     * For non-misc operations, this sets the SOAP action to the operation's repository path. If
     * enforcement is on, it also registers payload components for the request and response
     * actions, using the message infos that setupAeBase stored on the descriptor.
     */
    private void updateAeSchema(WsdlMutableOperation op,
                                OperationDescriptor desc) throws Exception
    {
        if (desc.isMisc())
            return;
        op.setSoapAction(desc.getOperationInfo().getPath());
        if (!mEnforcePayloadSchema)
            return;
        IPrivProcMessageInfo miIn = desc.getMessageInfoIn();
        IPrivProcMessageInfo miOut = desc.getMessageInfoOut();
        WsdlMutableAction req = op.getRequestAction();
        WsdlMutableAction resp = op.getResponseAction();

        IPrivProcMessageInfo payloadFieldReqMI = null;
        IPrivProcMessageInfo payloadFieldRespMI = null;

        // A solicited operation pairs its request with the descriptor's out message info and its
        // response with the in info. A non-solicited operation uses the reverse pairing.
        if (op.isSolicitor()) {
            payloadFieldReqMI = miOut == null ? null : miOut;
            payloadFieldRespMI = miIn == null ? null : miIn;
        } else {
            payloadFieldReqMI = miIn == null ? null : miIn;
            payloadFieldRespMI = miOut == null ? null : miOut;
        }
        // Notify operations have no response action, so only the request side is processed for
        // them.
        if (req != null)
            updateAeComponent(req, payloadFieldReqMI, desc);
        if (resp != null)
            updateAeComponent(resp, payloadFieldRespMI, desc);
        // Hands the schema back to the exporter after each operation's components are added.
        exporter.setAeSchema(aeSchema);
    }

    /**
     * Picks the request or response descriptor to match the action. The method needs both an
     * uploaded schema and a root element name; without either, or when the root element or its
     * type is not found in the parsed schema, it returns without adding anything.
     */
    private void updateAeComponent(WsdlMutableAction comp, IPrivProcMessageInfo payloadFieldMI,
                                   OperationDescriptor desc) throws
            Exception
    {
        ActionDescriptor ad = comp.isRequestAction() ? desc.getRequestDescriptor() :
                desc.getResponseDescriptor();
        String payloadRoot = ad.getRootElement();
        IUploadedFile payloadSchema = ad.getSchema();
        if ((payloadSchema == null) || (payloadRoot == null))
            return;
        // The uploaded schema is parsed again on every call. No parsed result is kept between
        // operations.
        SmSchema schema = fetchSchema(payloadSchema);
        SmElement rootelem = (SmElement) schema.getComponent(1,
                payloadRoot);
        SmType rootType = rootelem == null ? null : rootelem.getType();
        if (rootType == null)
            return;
        // Registers the root element's namespace and name, the action's header root, the operation
        // name and the message info chosen by the caller.
        exporter.addPayloadComp(rootelem.getNamespace(), payloadRoot, comp.getHeaderSchemaRootname(),
                                desc.getOperationInfo().getName(), payloadFieldMI);
    }


    private SmSchema fetchSchema(IUploadedFile file) throws Exception
    {
        InputSource input = new InputSource(file.getContentAsStream());
        return SmParseSupport.parseSchema(input,
                                          "NO_EXTENDED_CHECKS");
    }

    /**
     * Builds one operation from the descriptor. More than one action makes a sync or async
     * request-response operation, and otherwise a notify. Example: name "Ping", two actions, sync,
     * solicit false gives "Ping_REQUEST-RESPONSE" with TYPE_SYNC_RR. The same descriptor with
     * solicit true gives "Ping_SOLICIT-RESPONSE".
     */
    private WsdlMutableOperation createOperation(OperationDescriptor desc, boolean solicit) throws Exception
    {
        int opType = WsdlMutableOperation.TYPE_NOTIFY;
        if (desc.actions() > 1) {
            opType = desc.isSync() ? WsdlMutableOperation.TYPE_SYNC_RR : WsdlMutableOperation.TYPE_ASYNC_RR;
        } else {
            opType = WsdlMutableOperation.TYPE_NOTIFY;
        }
        String transmissionPrimitive;
        if (solicit) {
            transmissionPrimitive =
            opType == WsdlMutableOperation.TYPE_NOTIFY ?
            "_NOTIFICATION" : "_SOLICIT-RESPONSE";
        } else {
            transmissionPrimitive =
            opType == WsdlMutableOperation.TYPE_NOTIFY ?
            "_ONEWAY" : "_REQUEST-RESPONSE";
        }
        // Create the individual actions
        WsdlMutableOperation mutableOperation = new
                WsdlMutableOperation(desc.getName() + transmissionPrimitive,
                                     opType);
        // Both flags must be set before setupAeBase, which reads them from the operation.
        mutableOperation.setSolicitor(solicit);
        mutableOperation.setMiscMsg(desc.isMisc());
        mutableOperation.setOperationInfo(desc.getOperationInfo());
        WsdlMutableAction requestAction = new WsdlMutableAction(true);
        WsdlMutableAction responseAction = new WsdlMutableAction(false);

        ActionDescriptor requestActionInfo = desc.getRequestDescriptor();
        ActionDescriptor responseActionInfo = desc.getResponseDescriptor();

        // The request's header root name comes from setupAeBase. That call also stores the
        // request-side message info on the descriptor.
        String rootName = setupAeBase(mutableOperation, desc, true);
        // Set the request action payload schema information
        requestAction.setOpDesc(desc);
        requestAction.setName(requestActionInfo.getName());
        requestAction.setHeaderSchemaRootname(rootName);
        requestAction.setBodySchemaRootname(requestActionInfo.getRootElement());
        requestAction.setBodySchema(requestActionInfo.getSchema());
        // setRequestAction names the action "request" when the descriptor gave no name.
        mutableOperation.setRequestAction(requestAction);

        // Only request-response types get a response action, so notify operations keep a null
        // response.
        if (opType == WsdlMutableOperation.TYPE_SYNC_RR ||
            opType == WsdlMutableOperation.TYPE_ASYNC_RR) {
            // Set the response action information
            responseAction.setOpDesc(desc);
            responseAction.setName(responseActionInfo.getName());
            // Because this runs after the request call, the descriptor's default message info ends
            // up as the response-side one.
            responseAction.setHeaderSchemaRootname(setupAeBase(mutableOperation, desc, false));
            responseAction.setBodySchemaRootname(responseActionInfo.getRootElement());
            responseAction.setBodySchema(responseActionInfo.getSchema());

            mutableOperation.setResponseAction(responseAction);
        }
        // Must run last: it reads the actions attached above and the message infos that
        // setupAeBase stored.
        updateAeSchema(mutableOperation, desc);

        return mutableOperation;
    }

    /**
     * Non-solicited operations take INITREQ or INITRESP and store the request info as "in" and the
     * response info as "out". Solicited operations take RESPREQ or RESPRESP and store them the
     * other way round. Each call also makes the fetched info the default. Misc operations use the
     * descriptor name as root and copy the default info into "out".
     */
    private String setupAeBase(WsdlMutableOperation mutableOperation,
                                      OperationDescriptor desc, boolean isReq)
    {
        String rootName = null;
        if (!mutableOperation.isMiscMsg()) {
            IPrivProcMessageInfo mi;
            if (!mutableOperation.isSolicitor()) {
                mi = isReq ? exporter.getINITREQ() : exporter.getINITRESP();
                rootName = mi.getName();
                if (isReq)
                    desc.setMessageInfoIn(mi);
                else
                    desc.setMessageInfoOut(mi);
            } else {
                mi = isReq ? exporter.getRESPREQ() : exporter.getRESPRESP();
                rootName = mi.getName();
                if (isReq)
                    desc.setMessageInfoOut(mi);
                else
                    desc.setMessageInfoIn(mi);
            }
            desc.setDefaultMessageInfo(mi);
        } else {
            rootName = desc.getName();
            desc.setMessageInfoOut(desc.getDefaultMessageInfo());
        }
        return rootName;
    }

    /**
     * Writes all bytes at once, flushes, and closes the caller's stream.
     */
    private void generateWSDL() throws Exception
    {
        byte[] wsdlData = exporter.generateWSDL();
        mOs.write(wsdlData);
        mOs.flush();
        mOs.close();
    }

    /**
     * Adds exactly one transport, JMS, with the configured URL.
     */
    private void createTransport() throws Exception
    {
        exporter.addTransport(WsdlExporter.TRANSPORT_TYPE_JMS, mURL);
    }
}
