/*
 * A RequiredModelMBean whose invoke routes the synthetic operations named by AttsProxy
 * descriptors. An operation written "~<attr>Get" or "~<attr>Set" is turned into a getAttribute or
 * setAttribute call, with the attribute name added as a new first String argument. Every other
 * operation passes to the base class unchanged.
 */
package com.tibco.ax.fw.jmx.model;

import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.RequiredModelMBean;

/**
 * Defines special mbean so that accessors can be created 
 * and managed entirely by ControlBean.
 *
 */

public class ControlBean extends RequiredModelMBean implements
		IMgmtConstants {

	/**
	 * Default constructor.
	 * @throws MBeanException throw
	 */
	public ControlBean() throws MBeanException {
		super();

	}

	/**
	 * @param mbi bean info
	 * @throws MBeanException
	 * @throws RuntimeOperationsException
	 */
	public ControlBean(ModelMBeanInfo mbi) throws MBeanException,
			RuntimeOperationsException {
		super(mbi);
	}

	/* (non-Javadoc)
	 * @see javax.management.modelmbean.RequiredModelMBean#invoke(java.lang.String, java.lang.Object[], java.lang.String[])
	 */
	public Object invoke(String opName, Object[] opArgs, String[] sig)
			throws MBeanException, ReflectionException {
		// Example: "~countGet" with no arguments becomes getAttribute("count") with signature
		// [java.lang.String]. "~countSet" with [5.0] becomes setAttribute("count", 5.0), with the
		// String type added before the original signature.
		if (opName.startsWith("~")) {
			String attName = opName.substring(1);
			if (attName.endsWith("Get")) {
				attName = attName.substring(0, attName.length() - 3);
				opName = "getAttribute";
			} else if (opName.endsWith("Set")) {
				attName = attName.substring(0, attName.length() - 3);
				opName = "setAttribute";
			}
			Object newArgs[] = new Object[opArgs.length + 1];
			System.arraycopy(new String[] { attName }, 0, newArgs, 0, 1);
			System.arraycopy(opArgs, 0, newArgs, 1, opArgs.length);
			String[] newSigs = new String[sig.length + 1];
			System.arraycopy(new String[] { "java.lang.String" }, 0, newSigs, 0, 1);
			System.arraycopy(sig, 0, newSigs, 1, sig.length);
			opArgs = newArgs;
			sig = newSigs;
		}
		// Operations without the "~" prefix arrive here untouched.
		return super.invoke(opName, opArgs, sig);
	}

}
