/*
 * Builds the input and output schemas of the fault tolerance activity from the reflected method,
 * turns the activity's input XML into the argument array for that method, and turns an ILock
 * result into a claim-check string in the output. Only the method names sAcquireLock and
 * sRenewLock get input fields and argument values; any other method gets an empty input type and
 * an array of nulls. The renew input reads back the claim check that sAppendOutputData writes,
 * under the same element name taken from the ILock class name.
 */
package com.tibco.plugin.gateway;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.ILock;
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

/**
 * This class contains logic to convert gateway plugin input into FaultTolerance input/output attributes to interface to FaultTolerance
 * flowAPI 
 */
public class FaultToleranceDataBridge implements GatewayPluginConstants {
    private final static String ACQUIRE_LOCK_METHOD_NAME = "sAcquireLock";

    private final static String RENEW_LOCK_METHOD_NAME = "sRenewLock";

    public static SmElement sAppendInputClass(MutableSchema schema, MutableType rootType, Method method) {
        SmElement inputClass = null;
        // A method with no parameters gets no input element at all, so the caller receives null.
        if (method.getParameterTypes().length > 0) {
            String methodName = method.getName();
            if (ACQUIRE_LOCK_METHOD_NAME.equals(methodName)) {
                MutableSupport.addRequiredLocalElement(rootType, "expiryTime", XSDL.LONG);
                MutableSupport.addRequiredLocalElement(rootType, "waitSeconds", XSDL.INTEGER); 
            }else if (RENEW_LOCK_METHOD_NAME.equals(methodName)) {
                MutableSupport.addRequiredLocalElement(rootType, "expiryTime", XSDL.LONG);
                MutableSupport.addRequiredLocalElement(rootType, "waitSeconds", XSDL.INTEGER); 
                // This element carries the claim-check string of a lock returned earlier, not the
                // lock itself.
                MutableSupport.addRequiredLocalElement(rootType, ""+ILock.class.getName(), UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE); 
            }
            inputClass = MutableSupport.createElement(schema, "FaultToleranceInputRoot", rootType);
        }
        return inputClass;
    }
    
    public static Object[] sGetInputData(ProcessContext pc, final XiNode parent, final Method method, final BCTrace trace)
            throws XmlAtomicValueCastException, ActivityException {
        final Class[] inputParameters = method.getParameterTypes();
        // The array is sized from the parameter types, so the acquire branch needs at least three
        // and the renew branch at least four parameters, or the stores throw
        // ArrayIndexOutOfBoundsException.
        final Object[] objRef = new Object[inputParameters.length];
        final String methodName = method.getName();
        if (inputParameters.length > 1) {
            if (ACQUIRE_LOCK_METHOD_NAME.equals(methodName)) {
                long longVal = XiChild.getLong(parent,ExpandedName.makeName("expiryTime"));
                objRef[0]=new Long(longVal);
                // waitSeconds is read as a double and truncated toward zero, so 2.9 becomes 2.
                int intVal = (int) XiChild.getDouble(parent,ExpandedName.makeName("waitSeconds")); 
                objRef[1]=new Integer(intVal);
                objRef[2]=trace;
            }
            else if (RENEW_LOCK_METHOD_NAME.equals(methodName)) {
                long longVal = XiChild.getLong(parent,ExpandedName.makeName("expiryTime"));
                objRef[0]=new Long(longVal);
                int intVal = (int) XiChild.getDouble(parent,ExpandedName.makeName("waitSeconds")); 
                objRef[1]=new Integer(intVal);
                String tokenName = XiChild.getString(parent,ExpandedName.makeName(""+ILock.class.getName()));
                // Resolves the claim-check string back to the object the process context stored
                // for it.
                objRef[2]=pc.getCheckedObject(tokenName);
                objRef[3]=trace;
            }
        }
        return objRef;
    }
    
    
    public static void sAppendOutputClass(MutableType rootType, Class iLockType)
    {
        if(iLockType!=null)
            MutableSupport.addOptionalLocalElement(rootType, ""+iLockType.getName(), UtilitySchema.JAVA_NATIVE_OBJECT_REFERENCE_TYPE);
    }

    public static void sAppendOutputData(ProcessContext pc, XiNode parent, Object lock)
    {
        // Results that are not ILock instances, including null, add nothing, so the optional
        // element is left out.
        if(lock!=null&&lock instanceof ILock)
        {
            ILock iLockObj = (ILock)lock;
            // The lock is checked in with the process context, and only its claim-check string
            // goes into the XML.
            String trToken = pc.checkinObject(iLockObj);
            XiChild.appendString(parent,ExpandedName.makeName(""+ILock.class.getName()),trToken);
        }
    }
    
}
