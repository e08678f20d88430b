/*
 * Process activity that runs in one of two modes, set by the "serialize" configuration flag. In
 * serialize mode it takes an object token, fetches the object from the process context, and
 * returns its Java-serialized bytes as Binary. In deserialize mode it rebuilds an object from
 * Binary, checks it in, and returns the new token. The input and output schemas are built from the
 * same flag, so the Binary and object-reference elements swap sides between modes. Both outputs
 * also carry the process id and instance name. setConfigParms has to run before eval or the schema
 * methods for the flag to hold the configured value.
 */
package com.tibco.plugin.gateway;

import com.tibco.ax.fw.runtime.impl.Confirmation;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmFactory;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.build.MutableSupport;
import com.tibco.xml.schema.build.MutableType;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.xdata.UtilitySchema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SerializerDeserializerActivity extends AbstractGatewayActivity
{

    /**
     * Created lazily on the first call to getConfigErrorList.
     */
    ArrayList m_configErrorList = null;

    /**
     * True means serialize and false means deserialize; being a field, it stays false until
     * setConfigParms reads it.
     */
    private boolean mDoSerialize;

    public void setConfigParms(XiNode configParms, RepoAgent repo) throws ActivityException
    {
        super.setConfigParms(configParms, repo);
        // The default of false means a missing "serialize" element selects deserialize mode.
        mDoSerialize = XiChild.getBoolean(configParms, ExpandedName
                .makeName("serialize"), false);
    }

    public XiNode eval(ProcessContext ctx, XiNode inputNode) throws ActivityException
    {
        BCTrace logger = getTracer(ctx);
        XiNode returnNode = null;
        XiNode plugOutputNode = null;

        if (logger.isDebug())
            logger.debug(GatewayPluginUtil.buildTraceMsg((this.getClass()).getName(),
                    "eval", "Start"));

        XiNode activityInputNode = null;
        // Both branches read their single input element from this child of the input root.
        activityInputNode = XiChild.getChild(inputNode, ELM_SERDESER_INPUT_ROOT_EXP_NAME);
        if (mDoSerialize)
        {
            String objectToken = XiChild.getString(activityInputNode, ExpandedName
                    .makeName("" + Serializable.class.getName()));
            Serializable serObj = null;
            byte[] serData = null;
            try
            {
                // The object must implement Serializable; otherwise the cast throws
                // ClassCastException, which neither catch below handles.
                serObj = (Serializable) ctx.getCheckedObject(objectToken);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(serObj);
                // Closing flushes the stream's buffered data into bos before toByteArray; taking
                // the bytes first could return a truncated stream.
                oos.close();
                serData = bos.toByteArray();
            }
            catch (ActivityException e1)
            {
                logger.error(e1);
                throw new GatewayPluginException(e1, "ACTIVITY_INPUT_CONVERSION_ERROR",
                        e1.getClass().getName(), e1.toString());
            }
            catch (IOException e2)
            {
                logger.error(e2);
                throw new GatewayPluginException(e2, "ACTIVITY_INPUT_CONVERSION_ERROR",
                        e2.getClass().getName(), e2.toString());
            }
            // Output order is the Binary element first, then the process fields added after the
            // branch.
            XiFactory xiFactory = XiFactoryFactory.newInstance();
            returnNode = xiFactory.createDocument();
            plugOutputNode = returnNode
                    .appendElement(ELM_SERDESER_OUTPUT_ROOT_EXP_NAME);
            XiChild.appendBytes(plugOutputNode, ExpandedName.makeName("Binary"),
                    serData);
        }
        else
        {
            byte[] bytes = null;
            try
            {
                bytes = XiChild.getBytes(activityInputNode, ExpandedName
                        .makeName("Binary"));
            }
            catch (XmlAtomicValueCastException e)
            {
                throw new GatewayPluginException(e.getCause(),
                        "ACTIVITY_INPUT_CONVERSION_ERROR", e.getClass().getName(), e
                                .getCause().toString());
            }
            ObjectInputStream oos = null;
            try
            {
                String token = null;
                Serializable serObj = null;
                ByteArrayInputStream bos = new ByteArrayInputStream(
                        bytes);
                oos = new ObjectInputStream(bos);
                // readObject returns null only when null was serialized; that case is rejected as
                // a deserialization error.
                serObj = (Serializable) oos.readObject();
                if (serObj == null)
                {
                    logger.error("Error deserializing byte array");
                    throw new GatewayPluginException("DESERIALIZATION_ERROR");
                }

                // Debug-only trace linking a SyncReply's job id to this job's logger prefix.
                if (logger.isDebug() && (serObj instanceof SyncReply))
                {
                    logger.debug("MSH - DMZ job map: "
                            + ((SyncReply) serObj).getJobID() + " <==> "
                            + logger.getPrefix());
                }

                // The new token is the only output that refers to the rebuilt object; later
                // activities use it to fetch the object.
                token = ctx.checkinObject(serObj);
                // confirmations are also registered with the gateway bootstrap
                if (serObj instanceof Confirmation)
                    GatewayBootstrap.checkinObject((Confirmation) serObj, token);
                XiFactory xiFactory = XiFactoryFactory.newInstance();
                returnNode = xiFactory.createDocument();
                plugOutputNode = returnNode.appendElement(
                        ELM_SERDESER_OUTPUT_ROOT_EXP_NAME);
                XiChild.appendString(plugOutputNode, ExpandedName.makeName(""
                        + Serializable.class.getName()), token);
            }
            catch (Exception ex)
            {
                logger.error(ex);
                throw new GatewayPluginException(ex, "DESERIALIZATION_ERROR");
            }
            finally
            {
                // Runs on success and failure alike; a close error is only logged, so it neither
                // replaces the result nor hides the original exception.
                try
                {
                    if (oos != null)
                        oos.close();
                }
                catch (IOException e)
                {
                    logger.error(e);
                }
            }
        }

        // plugOutputNode is set by both branches before this point. These two elements follow the
        // mode-specific one, as in getOutputClass.
        XiChild.appendLong(plugOutputNode, ExpandedName.makeName("processId"), ctx
        		.getId());
        // String.valueOf turns a null name into the text "null" rather than writing no value.
        XiChild.appendString(plugOutputNode, ExpandedName.makeName("processInstanceName"), String.valueOf(ctx.getName()));
        return returnNode;
    }

    public ArrayList getConfigErrorList()
    {
        if (m_configErrorList == null)
        {
            m_configErrorList = new ArrayList();
        }
        return m_configErrorList;
    }

    /**
     * Builds a fresh schema on each call, declaring an object reference when serializing and
     * Binary bytes when deserializing, as eval reads them.
     */
    public SmElement getInputClass()
    {
        // schema root
        MutableSchema schemaDef = SmFactory.newInstance().createMutableSchema();
        schemaDef
                .setNamespace("www.tibco.com/plugin/gateway/SerializerDeserializerActivityInput");

        // root type
        MutableType rootTypeDef = MutableSupport.createType(schemaDef,
                "MTypeSerializerDeserializerInputRoot");

        if (mDoSerialize)
        {
            // object
            MutableSupport.addRequiredLocalElement(rootTypeDef, ""
                    + Serializable.class.getName(),
                    UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        }
        else
        {
            // byte array
            MutableSupport.addRequiredLocalElement(rootTypeDef, "Binary",
                    XSDL.BASE64_BINARY);
        }

        return MutableSupport.createElement(schemaDef,
                "SerializerDeserializerInputRoot", rootTypeDef);
    }

    /**
     * The mirror of getInputClass: Binary when serializing and an object reference when
     * deserializing, plus the two process fields that eval always appends.
     */
    public SmElement getOutputClass()
    {
        // schema root

        MutableSchema schemaDef = SmFactory.newInstance().createMutableSchema();
        schemaDef
                .setNamespace("www.tibco.com/plugin/gateway/SerializerDeserializerActivityOutput");

        // root type
        MutableType rootTypeDef = MutableSupport.createType(schemaDef,
                "MTypeSerializerDeserializerOutputRoot");

        if (mDoSerialize)
        {
            // byte array
            MutableSupport.addRequiredLocalElement(rootTypeDef, "Binary",
                    XSDL.BASE64_BINARY);
        }
        else
        {
            // object
            MutableSupport.addRequiredLocalElement(rootTypeDef, ""
                    + Serializable.class.getName(),
                    UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
        }

        //add additional output data: Process Id and Process Instace Name
        MutableSupport.addRequiredLocalElement(rootTypeDef,"processId",XSDL.LONG);
        MutableSupport.addRequiredLocalElement(rootTypeDef,"processInstanceName",XSDL.STRING);

        return MutableSupport.createElement(schemaDef, "SerializerDeserializerOutputRoot",
                rootTypeDef);
    }

    public boolean cancelled(ProcessContext ctx, XiNode inputData)
            throws ActivityException
    {
        //nothing to do.
        return false;
    }

    public void destroy() throws Exception
    {
        //nothing to do.
    }

}
