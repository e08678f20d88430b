/*
 * Keeps the current values of one control's attributes by name, next to the JMX attribute
 * descriptors and any monitors built from the same AttrModel array. The constructor fills values
 * with defaults and builds descriptors. preregister, once given the ObjectName, rebuilds the
 * descriptors and creates monitors for gauged attributes. Reads and writes check existence, access
 * and type under the value map's lock, and numeric writes are stored as Double. Descriptors name
 * their accessors "~<attr>Get"/"~<attr>Set", which ControlBean.invoke routes back to
 * getAttribute/setAttribute.
 */
package com.tibco.ax.fw.jmx.model;

import com.tibco.ax.fw.jmx.MgmtException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.monitor.Monitor;

/**
 * Holder of control's attributes.  Allows values to be 
 * stored and accessed uniformly.
 *
 */

public class AttsProxy implements IMgmtConstants {

    /**
     * Current value per attribute name; every read, write and offset synchronizes on this map, so
     * a check and its update happen as one step.
     */
    private Map<String, Object> nameVal = new HashMap<String, Object>();
    /**
     * Descriptor per attribute name; existence, readability and writability are decided from this
     * map, not from nameVal.
     */
    private Map<String, ModelMBeanAttributeInfo> nameAtt =
        new HashMap<String, ModelMBeanAttributeInfo>();
    /**
     * Stays empty until preregister, and then holds entries only for gauged attributes.
     */
    private Map<String, Monitor> nameGauge =
        new HashMap<String, Monitor>();

    /**
     * The name monitors observe; it may be null when the proxy is built before registration.
     */
    private ObjectName controlName;
    private com.tibco.ax.fw.jmx.model.AttrModel[] mAtts;

    /**
     * @param atts attributes
     * @param oName object name
     * @throws MgmtException exception
     */
    AttsProxy(com.tibco.ax.fw.jmx.model.AttrModel[] atts, ObjectName oName) 
        throws MgmtException {
        this.controlName = oName;
        this.mAtts = atts;
        // Two models with the same name overwrite each other, so the later one's default and
        // descriptor win.
        for (AttrModel att : mAtts) {
            nameVal.put(att.getName(), att.getDefaultValue());
            nameAtt.put(att.getName(), generateBeanInfo(att));
        }

    }

    /**
     * negotiate name with mbean server
     * @param name requested name
     * @throws MgmtException exception
     */
    void preregister(ObjectName name) throws MgmtException {
        // The name must be set before the loop because generateGaugeInfo passes it to
        // addObservedObject.
        setName(name);
        for (AttrModel att : mAtts) {
            // Replaces the constructor's descriptors, so changes made through the models' setters
            // since construction are picked up.
            nameAtt.put(att.getName(), generateBeanInfo(att));
            Monitor gm = generateGaugeInfo(att);
            if (gm != null) {
                nameGauge.put(att.getName(), gm);
            }
        }
    }


    private ModelMBeanAttributeInfo generateBeanInfo(AttrModel att) {
        DescriptorSupport d = new DescriptorSupport();
        d.setField("name", att.getName());
        d.setField("descriptorType", "attribute");
        d.setField("displayName", att.getDisplayName());
        // For attribute "count" these become "~countGet" and "~countSet", which ControlBean.invoke
        // turns into getAttribute/setAttribute calls.
        d.setField("getMethod", "~" + att.getName() + "Get");
        d.setField("setMethod", "~" + att.getName() + "Set");
        d.setField("visibility", "1");
        d.setField("default", att.getDefaultValue());
        d.setField("value", att.getDefaultValue());
        // The trailing false marks the attribute as not using an "is" getter.
        return new ModelMBeanAttributeInfo(att.getName(), att.getType(),
             att.getDescription(), att.isReadable(), att.isWritable(), 
             false, d);
    }

    private Monitor generateGaugeInfo(AttrModel att) throws
        MgmtException {
        // A null return tells preregister to store no monitor for this attribute.
        if (!att.isGauged()) {
            return null;
        }
        // Numeric and boolean kinds are taken from the default value's runtime class, the string
        // kind from the declared type name; number is tested first.
        boolean isNum = (att.getDefaultValue() instanceof Number);
        boolean isStr = (att.getType().equals(String.class.getName()));
        boolean isBool = (att.getDefaultValue() instanceof Boolean);
        Monitor mon = null;
        if (isNum) {
            // The cast expects a numeric default to come only from a NumberAttrModel.
            NumberAttrModel natt = (NumberAttrModel) att;
            NumberGauge ng = new NumberGauge(this, att);
            ng.setNotifyHigh(natt.wantHiNotif());
            ng.setNotifyLow(natt.wantLowNotif());
            // A threshold is read only for a side whose notification is wanted; the other side
            // stays null.
            Double high = ng.getNotifyHigh() ? 
                (natt).getHighThreshold() : null;
            Double low = ng.getNotifyLow() ? 
                (natt).getLowThreshold() : null;
            // A missing side is derived one unit away: high 80 alone gives low 79, low 5 alone
            // gives high 6, and neither side set throws.
            if (high != null &&
                low == null) {
                low = high - 1d;
            }
            if (high == null && 
                low != null) {
                high = low +1d;
            }
            if (high == null &&
                low == null) {
                throw new MgmtException(
                "Invalid gauge threshold on attribute: " + 
                    att.getName());
            }
            ng.setThresholds(high, low);
            mon = ng;
        } else if (isStr) {
            StringAttrModel satt = (StringAttrModel) att;
            StringGauge sg= new StringGauge(this, att);
            // The string monitor compares the observed value with the model's reference string and
            // notifies on difference and/or match as the model asks.
            sg.setNotifyDiffer(satt.getGaugedDifferent());
            sg.setNotifyMatch(satt.getGaugedMatch());
            sg.setStringToCompare(satt.getReference());
            mon = sg;
        } else if (isBool){
            BooleanAttrModel batt = (BooleanAttrModel) att;
            // No thresholds or reference are set for booleans; the notification text is filled in
            // by BooleanGauge.sendNotification.
            BooleanGauge bg = new BooleanGauge(this, att);
            mon = bg;
        }
        mon.addObservedObject(controlName);
        mon.setObservedAttribute(att.getName());
        // The gauge mode counts seconds: GAUGE_MODE_NORMAL (10) gives a 10000 ms period and
        // GAUGE_MODE_FAST (2) gives 2000 ms.
        mon.setGranularityPeriod(att.getGaugeGranularity() * 1000);
        return mon;
    }

    ObjectName getName() {
        return controlName;
    }

    void setName(ObjectName name) {
        this.controlName = name;
    }

    /**
     * retrieve attribute by name
     * @param name attribute name
     * @return value
     */
    public Object getAttribute(String name) {
        // The public read always enforces readability.
        return getAttribute(name, true);
    }

    /**
     * retrieve attribute with option to skip the readability check
     * @param name attr name
     * @param check check readability or not
     * @return value
     */
    public Object getAttribute(String name, boolean check) {
        synchronized (nameVal) {
            if (check) {
                // With check false only existence is required, so internal callers can read
                // attributes that are not readable.
                verifyAttr(name, false);
            } else {
                exists(name);
            }
            // With write false this only confirms that a descriptor exists.
            verifyAttrType(name, null, false);
            Object o =  nameVal.get(name);
            return o;
        }
    }

    /**
     * set attr value
     * @param name attr name
     * @param val value
     */
    public void setAttribute(String name, Object val) {
        // Dispatches by runtime type with check false, so writability is not enforced; any value
        // other than a String, a null or a Number throws.
        if (val instanceof String || val == null) {
            setAttribute(name, (String)val,false);
        } else if (val instanceof Number) {
            setAttribute(name, (Number)val, false);
        } else {
            throw new RuntimeException("Attribute type not supported: " + 
                val.getClass().getName());
        }
    }


    /**
     * sets string attribute.
     * @param name attr name
     * @param val value
     */
    public void setAttribute(String name, String val) {
        // These typed overloads enforce writability.
        setAttribute(name, val, true);
    }

    /**
     * Sets numeric attribute value.
     * @param name attr name
     * @param val value
     */
    public void setAttribute(String name, Number val) {
        setAttribute(name, val, true);
    }

    /**
     * sets double attribute value
     * @param name attr name
     * @param val value
     */
    public void setAttribute(String name, Double val) {
        setAttribute(name, val, true);
    }

    /**
     * set attr value
     * @param name attr name
     * @param val value
     * @param check whether need to check
     */
    public void setAttribute(String name, Object val, boolean check) {
        synchronized (nameVal) {
            if (check) {
                verifyAttr(name, true);
            } else {
                exists(name);
            }
            verifyAttrType(name, val, true);
            // Numbers are normalized through their string form, for example Integer 5 becomes
            // Double 5.0, so later reads and offsetNumericAttribute's Double cast see a Double.
            if (val instanceof Number) {
                val = new Double(val.toString());
            }
            nameVal.put(name, val);
        }
    }

    /**
     * 
     * @param name String  
     * @param check boolean
     * @return double [A double]
     */
    public double incrementNumericAttribute(String name, boolean check) {
        // Adds 1.0 and returns the new value.
        return offsetNumericAttribute(name, 1.0d, check);
    }

    /**
     * 
     * @param name String  
     * @param check boolean
     * @return double [A double]
     */
    public double decrementNumericAttribute(String name, boolean check) {
        return offsetNumericAttribute(name, -1.0d, check);
    }

    /**
     * @param name name of attribute
     * @param offset amount to add
     * @return resultant value
     * @param check boolean
     * @throws RuntimeException not numeric
     */
    public double offsetNumericAttribute(String name, 
            double offset, boolean check) {
        synchronized (nameVal) { 
            if (check) {
                verifyAttr(name, true);
            } else {
                exists(name);
            }
            // The stored value must already be numeric; a String or null value throws here. No
            // type check beyond that is applied.
            Object val = nameVal.get(name);
            if (!(val instanceof Number)) {
                throw new RuntimeException("Attribute not numeric'" + name + "'");
            }
            // Example: a stored 3.0 with offset -1.0 stores and returns 2.0.
            val = (Double) val + offset;
            nameVal.put(name, val);
            return (Double) val;
        }
    }

    /**
     * Returns the descriptor so verifyAttr can reuse it without a second lookup.
     */
    private ModelMBeanAttributeInfo exists(String name) {
        ModelMBeanAttributeInfo i = getInfo(name);
        if (i == null) {
            throw new RuntimeException("Invalid attribute '" + name + "'");
        }
        return i;
    }
    
    private void verifyAttr(String name, boolean write) {
        ModelMBeanAttributeInfo i = exists(name);
        if (write && !i.isWritable()) {
            throw new RuntimeException("Attribute '" + name + "' not writable");
        }
        if (!write && !i.isReadable()) {
            throw new RuntimeException("Attribute '" + name + "' not readable");
        }
    }
    
    private void verifyAttrType(String name, Object val, boolean write) {
    	// Declared type names that accept a Number value; the list is rebuilt on every call.
    	List list = new ArrayList();
    	list.add("java.lang.Byte");
    	list.add("java.lang.Double");
    	list.add("java.lang.Float");
    	list.add("java.lang.Integer");
    	list.add("java.lang.Long");
    	list.add("java.lang.Short");
    	list.add("java.math.BigInteger");
    	list.add("java.math.BigDecimal");
    	list.add("java.util.concurrent.atomic.AtomicLong");
    	list.add("java.util.concurrent.atomic.AtomicInteger");
    	list.add("java.lang.Number");
        ModelMBeanAttributeInfo i = getInfo(name);
        if (i == null) {
            throw new RuntimeException("Invalid attribute '" + name + "'");
        }
        // Reads need nothing beyond the existence check above.
        if (!write) {
            return;
        }
        // A null value is accepted only for attributes declared as java.lang.String.
        if (write && val == null &&
            !i.getType().equals(String.class.getName())) {
            throw new RuntimeException("Attribute value for '" + 
                name + "' must be of type: " + i.getType());        	
        }
        // A Number is accepted only if the declared type is one of the listed numeric types; for
        // example an Integer written to a String-typed attribute throws.
        if (write && val instanceof Number  &&
        	!list.contains(i.getType())) {
            throw new RuntimeException("Attribute value for '" + 
                name + "' must be of type: " + i.getType());
        }
        // An attribute declared exactly as java.lang.Number rejects any non-numeric value.
        if (write && !(val instanceof Number) &&
        	i.getType().equals(Number.class.getName())) {
            throw new RuntimeException("Attribute value for '" + 
                name + "' must be of type: " + i.getType());        	
        }
    }


    ModelMBeanAttributeInfo getInfo(String name) {
        // Uses its own lock, separate from nameVal, so descriptor lookups do not wait on value
        // updates.
        synchronized (nameAtt) {
            ModelMBeanAttributeInfo info = nameAtt.get(name);
            return info;
        }
    }

    ModelMBeanAttributeInfo[] getInfos() {
        synchronized (nameAtt) {
            // Returns a snapshot array whose order comes from the HashMap, not from the model
            // array.
            ModelMBeanAttributeInfo[] infos = nameAtt.values()
                   .toArray(new ModelMBeanAttributeInfo[0]);
            return infos;
        }
    }

    Monitor[] getMonitors() {
        synchronized (nameGauge) {
            // Returns an empty array before preregister has run.
            Monitor[] monitors = nameGauge.values()
                    .toArray(new Monitor[0]);
            return monitors; 
        }
    }

}
