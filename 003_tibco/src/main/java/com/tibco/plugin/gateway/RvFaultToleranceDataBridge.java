/*
 * Bridges the process engine's XML data and reflective calls on RvFaultTolerance methods, choosing
 * its behaviour by whether the flow method's name is sCreateRvFT or runRvFT. sAppendInputClass
 * declares the input elements, and sGetInputData reads them back into a positional argument array
 * in the same order, followed by the logger. sGetInstance supplies the receiver object for the
 * call. sAppendOutputClass and sAppendOutputData describe and fill the result. A returned
 * RvFaultTolerance is checked into the process context, and its token is written out under the
 * class name. A later runRvFT call reads that token to get the same object back.
 */
package com.tibco.plugin.gateway;

import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RvFaultTolerance;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.build.MutableSchema;
import com.tibco.xml.schema.build.MutableSupport;
import com.tibco.xml.schema.build.MutableType;
import com.tibco.xml.schema.flavor.XSDL;
import com.tibco.xml.xdata.UtilitySchema;

import java.lang.reflect.Method;

public class RvFaultToleranceDataBridge
        implements GatewayPluginConstants
{
    /**
     * Matched by exact name against the flow method; this name selects the full set of connection
     * and timing inputs.
     */
    private static final String INITIALIZE_FT_METHOD_NAME = "sCreateRvFT";

    /**
     * Matched by exact name; this method takes only the logger as an argument and runs on a
     * checked-out fault tolerance object.
     */
    private static final String RUN_FT_METHOD_NAME = "runRvFT";

    /**
     * Returns null when the flow method takes no parameters, so no input element exists. For
     * sCreateRvFT it adds service, network and daemon as optional strings, and groupName, weight
     * and the two intervals as required elements. For runRvFT it adds one required object
     * reference. Element names must stay in step with sGetInputData and sGetInstance. A method
     * with parameters but another name still gets the root element, with whatever rootType already
     * holds.
     */
    public static SmElement
    sAppendInputClass(MutableSchema schema,
            MutableType rootType,
            Method flowMethod)
    {
        SmElement inputClass = null;

        if (flowMethod.getParameterTypes().length > 0)
        {
            String methodName =  flowMethod.getName();
            if (INITIALIZE_FT_METHOD_NAME.equals(methodName))
            {
                MutableSupport.addOptionalLocalElement(rootType,"service",
                        XSDL.STRING);
                MutableSupport.addOptionalLocalElement(rootType,"network",
                        XSDL.STRING);
                MutableSupport.addOptionalLocalElement(rootType,"daemon",
                        XSDL.STRING);
                MutableSupport.addRequiredLocalElement(rootType,"groupName",
                        XSDL.STRING);
                MutableSupport.addRequiredLocalElement(rootType,"weight",
                        XSDL.INTEGER);
                MutableSupport.addRequiredLocalElement(rootType,
                        "heartbeatInterval", XSDL.DOUBLE);
                MutableSupport.addRequiredLocalElement(rootType,
                        "activationInterval", XSDL.DOUBLE);
            }
            else if (RUN_FT_METHOD_NAME.equals(methodName))
            {
                // The "" + prefix only yields the class name as a string; sGetInstance reads the
                // token back under this same element name.
                MutableSupport.addRequiredLocalElement(rootType, ""
                        + RvFaultTolerance.class.getName(),
                        UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
            }

            inputClass = MutableSupport.createElement(schema,
                    "RvFaultToleranceInputRoot", rootType);
        }

        return inputClass;
    }

    /**
     * The array is sized from the method's parameter count and filled by position. The order of
     * the assignments below must match the reflected method's parameter order. With no parameters,
     * an empty array is returned. An unmatched name leaves every slot null.
     */
    public static Object[]
    sGetInputData(ProcessContext ctx,
            XiNode farmNode,
            Method flowMethod,
            BCTrace logger)
            throws XmlAtomicValueCastException, ActivityException
    {
        Class[] inputParameters = flowMethod.getParameterTypes();
        Object[] objRef = new Object[inputParameters.length];
        String methodName = flowMethod.getName();

        if (inputParameters.length > 0)
        {
            int index = 0;
            if (INITIALIZE_FT_METHOD_NAME.equals(methodName))
            {
                String stringVal = XiChild.getString(farmNode, ExpandedName
                        .makeName("service"));
                objRef[index++] = stringVal;

                stringVal = XiChild.getString(farmNode, ExpandedName
                        .makeName("network"));
                objRef[index++] = stringVal;

                stringVal = XiChild.getString(farmNode, ExpandedName
                        .makeName("daemon"));
                objRef[index++] = stringVal;

                stringVal = XiChild.getString(farmNode, ExpandedName
                        .makeName("groupName"));
                objRef[index++] = stringVal;

                // Boxed so the value can sit in the Object[] passed to a reflective invoke.
                int intVal = XiChild.getInt(farmNode, ExpandedName
                        .makeName("weight"));
                objRef[index++] = new Integer(intVal);

                double doubVal = XiChild.getDouble(farmNode, ExpandedName
                        .makeName("heartbeatInterval"));
                objRef[index++] = new Double(doubVal);

                doubVal = XiChild.getDouble(farmNode, ExpandedName
                        .makeName("activationInterval"));
                objRef[index++] = new Double(doubVal);

                // The logger is always the last argument, after the seven values read from the
                // input, so the array needs eight slots.
                objRef[index++] = logger;
            }
            else if (RUN_FT_METHOD_NAME.equals(methodName))
            {
                // Only the logger is passed; the object the method runs on comes from
                // sGetInstance, not from the argument array.
                objRef[index++] = logger;
            }
        }
        return objRef;
    }

    /**
     * Returns null as the receiver for sCreateRvFT and for any unrecognised method. For runRvFT it
     * returns the object checked in earlier by sAppendOutputData.
     */
    public static Object
    sGetInstance(ProcessContext ctx,
            XiNode farmNode, Method flowMethod, BCTrace logger)
            throws ActivityException
    {
        String methodName = flowMethod.getName();
        if (INITIALIZE_FT_METHOD_NAME.equals(methodName))
        {
            return null;
        }
        else if (RUN_FT_METHOD_NAME.equals(methodName))
        {
            // look up the checked-in fault tolerance object by its token
            String obArg1 = XiChild.getString(farmNode, ExpandedName
                    .makeName("" + RvFaultTolerance.class.getName()));
            // The token was produced by ctx.checkinObject in sAppendOutputData, so this returns
            // that same checked-in instance.
            Object tibrvFaultToleranceObj = ctx.getCheckedObject(obArg1);
            return tibrvFaultToleranceObj;
        }
        return null;
    }

    /**
     * An Integer result type gets three required boolean flags. An RvFaultTolerance result type
     * gets one object reference, named as sAppendOutputData writes it. A null or any other type
     * adds nothing.
     */
    public static void
    sAppendOutputClass(MutableType rootTypeDef,
            Class serviceType)
    {
        if (serviceType != null)
        {
            if (serviceType == Integer.class)
            {
                MutableSupport.addRequiredLocalElement(rootTypeDef, "activate",
                        XSDL.BOOLEAN);
                MutableSupport.addRequiredLocalElement(rootTypeDef,
                        "deactivate", XSDL.BOOLEAN);
                MutableSupport.addRequiredLocalElement(rootTypeDef,
                        "ib-file-enabled", XSDL.BOOLEAN);
            }
            else if (serviceType == RvFaultTolerance.class)
            {
                MutableSupport.addRequiredLocalElement(rootTypeDef, ""
                        + serviceType.getName(),
                        UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
            }
        }
    }

    /**
     * A null result writes nothing at all. Each branch below must emit exactly the elements that
     * sAppendOutputClass declared for that result type.
     */
    public static void
    sAppendOutputData(ProcessContext ctx,
            XiNode plugOutputNode,
            Object result)
    {
        if (result != null)
        {
            RvFaultTolerance faultToleranceObj = null;

            if (result instanceof Integer)
            {
                // The action code maps to two flags. For example, 2 gives activate=true and
                // deactivate=false, 3 gives the reverse, and any other value leaves both false.
                int action = ((Integer) result).intValue();
                XiChild.appendBoolean(plugOutputNode, ExpandedName
                        .makeName("activate"), (action == 2));
                XiChild.appendBoolean(plugOutputNode, ExpandedName
                        .makeName("deactivate"),  (action == 3));
                // This flag comes from RuntimeBootstrap's global setting, not from the result.
                XiChild.appendBoolean(plugOutputNode, ExpandedName
                        .makeName("ib-file-enabled"),  (RuntimeBootstrap.isIBFileEnabled()));
            }
            else if (result instanceof RvFaultTolerance)
            {
                faultToleranceObj = ((RvFaultTolerance) result);

                // check the object in and hand out its token
                String trToken = ctx.checkinObject(faultToleranceObj);
                XiChild.appendString(plugOutputNode, ExpandedName
                        .makeName("" + RvFaultTolerance.class.getName()),
                        trToken);
            }
            else
            {
                // Any other non-null result type still produces the object element, with an empty
                // token.
                XiChild.appendString(plugOutputNode, ExpandedName
                        .makeName("" + RvFaultTolerance.class.getName()), "");
            }
        }
    }
}
