/*
 * Parses an XML control descriptor, validated against a schema loaded from the classpath, into
 * ControlModel objects and keeps them in two maps keyed by full path: one for the static model and
 * one for dynamic models added later. Each control element becomes attribute, operation and timer
 * models plus an implementor created by reflection, whose public methods are checked against the
 * declared operations before the implementor is initialised with an attribute proxy and the
 * operation models. Static controls are registered with the MgmtServer either straight away or on
 * a later register() call, after which cloneControl refuses further changes. Dynamic controls go
 * through dynamicModel, registerDynamicModel and cloneDynamicControl, and those use the server
 * obtained by the static registration.
 */
package com.tibco.ax.fw.jmx.model;

import com.tibco.ax.fw.jmx.Config;
import com.tibco.ax.fw.jmx.IControlModel;
import com.tibco.ax.fw.jmx.IModel;
import com.tibco.ax.fw.jmx.MgmtException;
import com.tibco.ax.fw.jmx.NotRenamedException;
import com.tibco.ax.fw.xml5.BCXmlBuilder;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.nodes.Document;
import com.tibco.xml.datamodel.nodes.Element;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.InputSource;

/**
 * The model definition parser. 
 * A XML document input stream (validated against the model descriptor XSD) is parsed and used to build
 * the control models, which are then registered with the management server.
 */
public class ModelBuilder implements IModel {
	
	/**
	 * Namespace of every descriptor element; attributes are looked up in the empty namespace
	 * instead (see getEN).
	 */
	private static final String NS = "http://www.tibco.com/20090902/BCJMX";
	private static final String MODEL_NAME = "name";
	private static final String MODEL_DESC = "description";	
	private static final String MODEL_DEFVAL = "defaultValue";
	private static final String MODEL_ROOT = "mgmtControlDescriptor";
	private static final String MODEL_CONTROL = "control";
	private static final String MODEL_CONTORL_IMPL = "implementor";
	private static final String MODEL_TIMERS = "timers";
	private static final String MODEL_ATTS = "attributes";
	private static final String MODEL_ATTS_DISPLAY = "displayName";
	private static final String MODEL_ATTS_READABLE = "readable";
	private static final String MODEL_ATTS_WRITABLE = "writable";
	private static final String MODEL_ATTS_GAUGEMODE = "gaugeMode";
	private static final String MODEL_TIMER = "timer";	
	private static final String MODEL_NUMATT = "numericAttribute";
	private static final String MODEL_NUMATT_LOW = "lowThreshold"; 
	private static final String MODEL_NUMATT_HI = "highThreshold";	
	private static final String MODEL_NUMATT_WANTLOW = "wantLowNotification"; 
	private static final String MODEL_NUMATT_WANTHI = "wantHighNotification";
	private static final String MODEL_STRATT = "stringAttribute";	
	private static final String MODEL_STRATT_REF = "referenceString";
	private static final String MODEL_STRATT_WANTDIFF = "wantDiffNotification";
	private static final String MODEL_STRATT_WANTMATCH = "wantMatchNotification";
	private static final String MODEL_BOOATT = "booleanAttribute";	
	private static final String MODEL_TIMERATT_TYPE = "type";	
	private static final String MODEL_TIMERATT_MSG = "message";	
	private static final String MODEL_TIMERATT_INTV = "interval";	
	private static final String MODEL_OPS = "operations";
	private static final String MODEL_OP_RETTYPE = "returnType";
	private static final String MODEL_PARAM = "parameter";
	private static final String MODEL_PARAM_TYPE = "type";
	private static final String MODEL_GAUGEMODE_OFF = "off";
	private static final String MODEL_GAUGEMODE_SLOW = "slow";
	private static final String MODEL_GAUGEMODE_NORMAL = "normal";
	private static final String MODEL_GAUGEMODE_FAST = "fast";
	private static final String MODEL_METHOD_RETTYPE_VOID = "void";
	/**
	 * Classpath resource path of the validation schema, opened through this class's class loader
	 * in getModelSchema.
	 */
	private static final String MODEL_SCHEMA = "com/tibco/ax/fw/jmx/resources/mgmt.xsd";
	
	/**
	 * Static controls keyed by ControlModel.getFullPath(). A second control with the same path in
	 * the descriptor is an error, and every lookup by control name in this class uses this key.
	 */
	private Map<String,ControlModel> cmMap = new HashMap<String, ControlModel>();
	/**
	 * Dynamic controls keyed the same way. Unlike cmMap, a path already present is skipped while
	 * parsing, and cloneDynamicControl replaces an existing entry.
	 */
	private Map<String,ControlModel> cmMap_dynamic = new HashMap<String, ControlModel>();
	/**
	 * Becomes true once registerControlModels has registered every static control; after that a
	 * second registration and cloneControl both throw.
	 */
	private boolean isRegistered=false; 
	
	private Config cfg;

	/**
	 * Assigned only in registerControlModels; registerDynamicControlModels and cloneDynamicControl
	 * rely on it having been set there.
	 */
	private MgmtServer svr;
	
	public ModelBuilder(InputStream controlModel,Config cfg) throws MgmtException 
	{
		// Parses and registers in one step (prepare is false).
		this(controlModel, false, cfg);
	}
	
	/**
	 * Loads a model represented by a XML inputstream.
	 * @param controlModel The XML model descriptor stream.
	 * @param prepare If true, only prepares the model, registration is done separately (see register() method).
	 * @param cfg Configuration override object.
	 * @throws MgmtException In case of any error.
	 */
	public ModelBuilder(InputStream controlModel, boolean prepare,Config cfg) throws MgmtException {
		// cfg is stored before buildControls because, with prepare false, buildControls registers
		// immediately and MgmtServer.getInstance receives cfg. Any failure, including schema
		// validation errors from parse, is rewrapped as MgmtException carrying the original
		// message.
		try {
			this.cfg=cfg;
			BCXmlBuilder builder = new BCXmlBuilder();
			builder.init(controlModel, null, getModelSchema(), null);
			builder.parse();
			buildControls((Document)builder.getDomSink().getNode(),prepare);
		} catch (Exception e) {
			throw new MgmtException(e.getMessage(),e);
		}
	}
	
	@Override
	public void dynamicModel(InputStream controlModel) throws MgmtException {
		// Same parse and validation as the constructor, but the controls go to cmMap_dynamic and
		// nothing is registered. The stack trace is printed before the exception is rethrown.
		try {
			BCXmlBuilder builder = new BCXmlBuilder();
			builder.init(controlModel, null, getModelSchema(), null);
			builder.parse();
			buildDynamicControls((Document)builder.getDomSink().getNode());
		} catch (Exception e) {
			e.printStackTrace();
			throw new MgmtException(e.getMessage(),e);
		}
	}
	/**
	 * Walks each control child of the root element, rejects a second control with the same full
	 * path, stores the model, and initialises its implementor with an AttsProxy over its attribute
	 * models plus its operation models. Registration happens only when prepareOnly is false. If a
	 * later control fails, the earlier ones stay in cmMap.
	 */
	private void buildControls(Document model, boolean prepareOnly) throws MgmtException {
		try {

			// Only the first root element is used; schema validation in the caller is what
			// guarantees one is present.
			Element root = model.getChildren(new ExpandedName(NS, MODEL_ROOT)).next();
			Iterator<Element> controls = root.getChildren(new ExpandedName(NS, MODEL_CONTROL));
			while (controls.hasNext()) {
			
				ControlModel cm = buildControlModel(controls.next());
				if (cmMap.get(cm.getFullPath()) != null) {
					throw new MgmtException(cm.getFullPath()+
							": multiple definition of control: " + cm.getFullPath());
				}
				
				cmMap.put(cm.getFullPath(), cm);
				AttsProxy proxy = new AttsProxy(cm.getAttrModels(), null);
				ControllerBase base=cm.getControlImpl();
				base.init(proxy, cm.getOpModels());
			}
			if (!prepareOnly) {
				registerControlModels();
			}
		} catch (Exception e) {
			throw new MgmtException(e.getMessage(),e);
		}
	}	
	
	/**
	 * Same loop as buildControls, but for the dynamic map. A full path that is already loaded is
	 * silently skipped, so loading the same descriptor twice keeps the first model and its
	 * implementor. The new model, including a freshly constructed implementor, is still built
	 * before it is dropped.
	 */
	private void buildDynamicControls(Document model) throws MgmtException {
		try {

			Element root = model.getChildren(new ExpandedName(NS, MODEL_ROOT)).next();
			Iterator<Element> controls = root.getChildren(new ExpandedName(NS, MODEL_CONTROL));
			while (controls.hasNext()) {
			
				ControlModel cm = buildControlModel(controls.next());
				if (cmMap_dynamic.get(cm.getFullPath()) != null) {
					continue;
				}
				
				cmMap_dynamic.put(cm.getFullPath(), cm);
				AttsProxy proxy = new AttsProxy(cm.getAttrModels(), null);
				ControllerBase base=cm.getControlImpl();
				base.init(proxy, cm.getOpModels());
			}
		} catch (Exception e) {
			throw new MgmtException(e.getMessage(),e);
		}
	}

	/**
	 * Registers a previously loaded model (see constructor with prepare = true).
	 * @throws MgmtException In case of any error.
	 */
	@Override
	public void register() throws MgmtException {
		registerControlModels();
	}
	@Override
	public void registerDynamicModel() throws MgmtException {
		registerDynamicControlModels();
	}
	
	/**
	 * Fetches the server for cfg and registers every static control in HashMap order, then sets
	 * the flag. If one registration throws, the flag stays false and the controls registered
	 * before it remain registered.
	 */
	private void registerControlModels() throws MgmtException {
		if(isRegistered())
		{
			throw new MgmtException("Model already registered");
		}
		svr = MgmtServer.getInstance(cfg);
		for (ControlModel cm : cmMap.values()) {
			svr.registerManagedControl(cm);
		}
		setRegistered(true);
	}
	
	/**
	 * Registers only dynamic controls whose register flag is still false and then marks them.
	 * Repeated calls after further dynamicModel loads therefore register just the newly added
	 * controls.
	 */
	private void registerDynamicControlModels() throws MgmtException {
		for (ControlModel cm : cmMap_dynamic.values()) {
			if (!cm.isRegister()) {
				svr.registerManagedControl(cm);
				cm.setRegister(true);
			}
		}
	}
	
	/**
	 * The name is split by ControlName into path and leaf name, then attributes, operations and
	 * timers are parsed. The implementor class is loaded by name and created through its public
	 * no-argument constructor, and the operations are verified against it. Every failure surfaces
	 * as MgmtException.
	 */
	private ControlModel buildControlModel(Element control) throws MgmtException {

		try {
			
			String fullpath = getAttrValue(control, MODEL_NAME);
			ControlName cn = createControlName(fullpath);
			String [] path = cn.getPath();
			String name = cn.getName();
			String desc = getAttrValue(control, MODEL_DESC);
			String impl = getAttrValue(control, MODEL_CONTORL_IMPL);		
			AttrModel[] atts = getAttributeModels(fullpath,control);
			OpModel[] ops = getOperationModels(fullpath, control);
			TimerModel[] timers = getTimerModels(fullpath, control);
			ControllerBase implementor = null;
			
			try {
				// Class.forName(String) uses this class's defining loader, so the implementor
				// class must be visible to it.
				Class implClass = Class.forName(impl);
				Constructor ctor = implClass.getConstructor();
				Object instance = ctor.newInstance();
				// The type check happens after construction, so the implementor's constructor runs
				// even when the class is then rejected.
				if (!(instance instanceof ControllerBase)) {
					throw new Exception("Implementor must be a subclass of "+ControllerBase.class.getName());
				}
				implementor = (ControllerBase)instance;
			} catch (Exception e) {
				throw new MgmtException("Control implementor unavailable: " + impl+ ": " + e.getMessage(),e);
			}
			
			ControlModel cm = new ControlModel(path, name, desc, atts,ops,timers,implementor);
			cm.setBuilder(this);
			verifyImplementor(cm.getFullPath(), implementor, ops);			
			return cm;
		} catch (Exception e) {
			throw new MgmtException(e.getMessage(),e);
		}
	}	

	public ControlName createControlName(String name) throws MgmtException
	{
		return new ControlName(name);
	}
	
	/**
	 * For each operation, resolves every parameter type name with Class.forName and looks up a
	 * public method (getMethod, so inherited public methods count) with that exact name and
	 * parameter list. Primitive names such as int are not loadable by Class.forName, so they fail
	 * here. The declared return type must be assignable from the real one: a model type of
	 * java.lang.Number accepts a method returning Integer, while void skips the check.
	 */
	private void verifyImplementor(String controlName, Object impl, OpModel [] ops) throws Exception {			
		for(OpModel op : ops)
		{			
			List<Class> pList = new Vector<Class>();
			
			String name = op.getName();
			OpModel.ParameterModel [] params = op.getParams();
			for (OpModel.ParameterModel p : params)
			{
				try 
				{					
					Class paramClass = Class.forName(p.getType());
					pList.add(paramClass);
				} catch (Exception e)
				{
					throw new MgmtException(controlName + ": Parameter in method " + name +
							" cannot be resolved: name [" + p.getName()+"], type ["+ p.getType()+"]");
				}					
			}
			Class wantedParam [] = pList.toArray(new Class[0]);
			Method method = null;
			Class wantedReturn = null;
			try {
				method = impl.getClass().getMethod(name, wantedParam);
			} catch (Exception e){
				throw new MgmtException(controlName + ": Method " + name +
						" cannot be resolved on implementor: "+ impl.getClass().getName());
			}
			
			try
			{
				String type = op.getType();
				wantedReturn =  MODEL_METHOD_RETTYPE_VOID.equals(type) ? null : Class.forName(op.getType());
					
			} catch (Exception e){
				throw new MgmtException(controlName + ": Method " + name +
						" returns unknown type: "+ op.getType());
			}							
			Class realReturn = method.getReturnType();
			if (wantedReturn==null) 
			{
				//OK (anything goes)
			} else {
				if (!wantedReturn.isAssignableFrom(realReturn))
				{
					throw new MgmtException(controlName + ": Method " + name +
							" returns "+realReturn+", model asserts: "+ op.getType());
				}
			}		

		}		
	}
		
	
	/**
	 * Reads every element child of the first operations element, whatever its name. Operation
	 * names must be unique within the control. Parameters keep descriptor order, and
	 * verifyImplementor matches the method signature in that order.
	 */
	private OpModel[] getOperationModels(String parent, Element control) throws Exception 
	{
		List<OpModel> opList = new LinkedList<OpModel>();
		Map opMap = new HashMap();
		// Requires an operations element under the control, because next() is taken without a
		// hasNext() check.
		Iterator <Element> ops = getElements(getElements(control, MODEL_OPS).next());
		while (ops.hasNext()) 
		{
			Element operation = ops.next();
			String name = getAttrValue(operation, MODEL_NAME);
			if (opMap.get(name) != null) {
				throw new MgmtException(parent+ ": multiple definition of operation: " + name);
			}			
			String desc = getAttrValue(operation,MODEL_DESC);
			String retType = getAttrValue(operation,MODEL_OP_RETTYPE);
			List<OpModel.ParameterModel> paramList = new LinkedList<OpModel.ParameterModel>();
			Iterator <Element> params = getElements(operation, MODEL_PARAM);
			while (params.hasNext()) 
			{
				Element param = params.next();
				String pName = getAttrValue(param,MODEL_NAME);
				String pDesc = getAttrValue(param,MODEL_DESC);
				String pType = getAttrValue(param,MODEL_PARAM_TYPE);
				OpModel.ParameterModel pm =  new OpModel.ParameterModel(pName, pType, pDesc);
				paramList.add(pm);				
			}			
			OpModel om = new OpModel(name,desc,retType,paramList.toArray(new OpModel.ParameterModel[0]));			
			opList.add(om);
			// Only the keys of opMap matter; the empty-string value just marks a name as seen.
			opMap.put(om.getName(), "");
		}
		return opList.toArray(new OpModel[0]);
	}
		
	/**
	 * Each child of the attributes element becomes a number, string or boolean model depending on
	 * its local name, and names must be unique within the control. Thresholds that fail to parse
	 * fall back to 0.0, and a numeric default that fails to parse stays null, because those
	 * exceptions are swallowed.
	 */
	private AttrModel[] getAttributeModels(String parent, Element control) throws Exception 
	{
		List <AttrModel> attList = new LinkedList<AttrModel>();
		Map attMap = new HashMap();
		Iterator <Element> attributes = getElements(getElements(control,MODEL_ATTS).next());
		while (attributes.hasNext()) {
			Element attribute = attributes.next();
			
			// The kind is decided by local name alone; the namespace is not compared here.
			boolean numAttr = attribute.getName().getLocalName().equals(MODEL_NUMATT);
			boolean strAttr = attribute.getName().getLocalName().equals(MODEL_STRATT);
			boolean boolAttr = attribute.getName().getLocalName().equals(MODEL_BOOATT);			
			
			AttrModel attrModel = null;
			
			String name = getAttrValue(attribute, MODEL_NAME);
			if (attMap.get(name) != null) {
				throw new MgmtException(parent+ ": multiple definition of attribute: " + name);
			}
			
			String desc = getAttrValue(attribute,MODEL_DESC);
			String disp = getAttrValue(attribute,MODEL_ATTS_DISPLAY);
			// Boolean.parseBoolean yields true only for a case-insensitive "true"; any other text,
			// or null, gives false.
			boolean read = Boolean.parseBoolean(getAttrValue(attribute,MODEL_ATTS_READABLE));
			boolean write = Boolean.parseBoolean(getAttrValue(attribute,MODEL_ATTS_WRITABLE));
			// For example, gaugeMode="fast" gives 2, "slow" gives 20, and any unrecognised value
			// is treated like off (0).
			String gaugeVal = getAttrValue(attribute,MODEL_ATTS_GAUGEMODE);
			// gauge granularity: 0 = off, otherwise the polling step (larger is slower)
			int gaugeMode = MODEL_GAUGEMODE_OFF.equals(gaugeVal) ? 0 :
							MODEL_GAUGEMODE_SLOW.equals(gaugeVal) ? 20 : 
							MODEL_GAUGEMODE_NORMAL.equals(gaugeVal) ? 10 : 
							MODEL_GAUGEMODE_FAST.equals(gaugeVal) ? 2 : 
							0; 
							
			if (numAttr) 
			{
				Double lowThreshold = 0.0;
				try {
					lowThreshold =  Double.parseDouble(getAttrValue(attribute,MODEL_NUMATT_LOW));
				} catch (Exception e){}
				Double hiThreshold = 0.0;
				try
				{				
					hiThreshold = Double.parseDouble(getAttrValue(attribute,MODEL_NUMATT_HI));				
				} catch (Exception e){}
				boolean wantLow = Boolean.parseBoolean(getAttrValue(attribute,MODEL_NUMATT_WANTLOW));
				boolean wantHi = Boolean.parseBoolean(getAttrValue(attribute,MODEL_NUMATT_WANTHI));							
				Number defaultVal = null;
				try
				{
					// Parsed as a Double, so an integer default such as 5 becomes 5.0 and the
					// attribute's type name becomes java.lang.Double.
					defaultVal = (Number) Double.parseDouble(getAttrValue(attribute,MODEL_DEFVAL));
				} catch (Exception e){}
				NumberAttrModel am = new NumberAttrModel(name, desc, disp, read, write,defaultVal);
				am.setGauged(gaugeMode);
				am.setHighThreshold(hiThreshold);
				am.setLowThreshold(lowThreshold);
				am.setWantHiNotif(wantHi);
				am.setWantLowNotif(wantLow);
				attrModel = am;
			}
			else if (strAttr)
			{
				String defaultVal = null;
				try
				{
					defaultVal = getAttrValue(attribute,MODEL_DEFVAL);				
				} catch (Exception e){}
				boolean wantDiff = Boolean.parseBoolean(getAttrValue(attribute,MODEL_STRATT_WANTDIFF));
				boolean wantMatch = Boolean.parseBoolean(getAttrValue(attribute,MODEL_STRATT_WANTMATCH));
				String refStr = getAttrValue(attribute,MODEL_STRATT_REF);				
				StringAttrModel am = new StringAttrModel(name, desc, disp, read, write,defaultVal);
				am.setGauged(gaugeMode);
				am.setGaugedDifferent(wantDiff);
				am.setGaugedMatch(wantMatch);
				am.setReference(refStr);
				attrModel = am;
			} 
			else if (boolAttr)
			{
				Boolean defaultVal = null;
				try
				{
					// parseBoolean itself does not throw; any text other than true becomes false
					// rather than null.
					defaultVal = Boolean.parseBoolean(getAttrValue(attribute,MODEL_DEFVAL));				
				} catch (Exception e){}
				BooleanAttrModel am = new BooleanAttrModel(name, desc, disp, read, write,defaultVal);
				am.setGauged(gaugeMode);			
				attrModel = am;
			}
			
			attList.add(attrModel);
			attMap.put(attrModel.getName(), "");
		}
		return attList.toArray(new AttrModel[0]);
	}
	
	/**
	 * Reads the children of the first timers element, and timer names must be unique. The interval
	 * is read as a decimal and rounded to the nearest int, so 1500.6 becomes 1501. Any failure
	 * while reading a timer is rethrown with the timer's name in the message.
	 */
	private TimerModel[] getTimerModels(String parent, Element control) throws Exception 
	{
		
		List<TimerModel> timerList = new LinkedList<TimerModel>();
		Map timerMap = new HashMap();
		Iterator <Element> timers = getElements(getElements(control,MODEL_TIMERS).next());
		while (timers.hasNext()) {
			Element timer = timers.next();
			String name = getAttrValue(timer, MODEL_NAME);			
			if (timerMap.get(name) != null) {
				throw new MgmtException(parent+ ": multiple definition of attribute: " + name);
			}
			
			try
			{
				String desc = getAttrValue(timer,MODEL_DESC);
				String disp = getAttrValue(timer,MODEL_ATTS_DISPLAY);
				boolean read = Boolean.parseBoolean(getAttrValue(timer,MODEL_ATTS_READABLE));
				boolean write = Boolean.parseBoolean(getAttrValue(timer,MODEL_ATTS_WRITABLE));
				String type = getAttrValue(timer,MODEL_TIMERATT_TYPE);
				String msg = getAttrValue(timer,MODEL_TIMERATT_MSG);
				// Math.round(double) returns a long; the cast to int keeps only its low 32 bits,
				// so values beyond the int range wrap.
				int intv = (int) Math.round(Double.parseDouble(getAttrValue(timer,MODEL_TIMERATT_INTV)));
	
				TimerModel timerModel = new TimerModel(name, desc, type, disp, read, write);
				timerModel.setmessage(msg);
				timerModel.setInterval(intv);				
				timerList.add(timerModel);
				timerMap.put(timerModel.getName(), "");
			}
			catch (Exception e) {
				// name was read before the try block; a null name is reported as unknown.
				name = name != null ? name : "unknown";
				throw new Exception("Timer model '"+ name +"' failed: "+ e.getMessage(), e);
			}
		}
		
		return timerList.toArray(new TimerModel[0]);
	}
	
	
	/**
	 * Looks up an unqualified descriptor attribute by local name and returns it as a string.
	 */
	private String getAttrValue(Element node, String attr)
	{
		return node.getAttribute(getEN(attr)).getStringValue();
	}
	
	private ExpandedName getEN(String attr) {
		// Descriptor attributes are unqualified, so the empty namespace is used here, unlike
		// element lookups, which use NS.
		return new ExpandedName("", attr);
	}
	
	private Iterator <Element> getElements(Element node)
	{
		return getElements(node,null);
	}
	
	private Iterator <Element> getElements(Element node, String name)
	{
		// A null name returns all element children; otherwise only children in NS with that local
		// name are returned.
		return name != null ? node.getChildren(new ExpandedName(NS, name)) : node.getChildren();
	}
	
	/**
	 * Wraps the schema resource in an InputSource. The fixed system id gives the parser a base for
	 * resolving any relative references inside the schema.
	 */
	private InputSource getModelSchema() throws MgmtException {
		try {
			InputSource is = new InputSource(getClass().getClassLoader().getResourceAsStream(MODEL_SCHEMA));
			is.setSystemId("JMX_MM_ModelSchemaID.xsd");
			return is;
		}
		catch (Exception e) {
			throw new MgmtException(e.getMessage(), e);
		}
	}
	@Override
	public String[] getControlNames() {
		List<String> l = new LinkedList<String>();
		for (Iterator<ControlModel> it = cmMap.values().iterator(); it.hasNext();) {
				l.add(it.next().toString());			
		}
		return l.toArray(new String[0]); 
	}
	@Override
	public List<IControlModel> getControls() {
		List<IControlModel> l = new LinkedList<IControlModel>();
		for (Iterator<ControlModel> it = cmMap.values().iterator(); it.hasNext();) {
				l.add(it.next());			
		}
		return l; 
	}
	/**
	 * The key is the full path. Returns null when the control is absent, whereas the name listings
	 * below throw.
	 */
	@Override
	public IControlModel getControlByName(String controlName)
	{
		return cmMap.get(controlName);
	}
	@Override
	public IControlModel getDynamicControlByName(String controlName)
	{
		return cmMap_dynamic.get(controlName);
	}
	
	/**
	 * This method, getOperationNames, getTimerNames and getController look only at static controls
	 * and throw MgmtException for an unknown name.
	 */
	@Override
	public String [] getAttributeNames(String controlName) throws MgmtException {
		List<String> l = new LinkedList<String>();		
		ControlModel cm = cmMap.get(controlName);
		if (cm == null) {
			throw new MgmtException("Control "+ controlName +" is not defined");
		}
		AttrModel [] atts = cm.getAttrModels();
		for (AttrModel att : atts) {
				l.add(att.getName());
		}
		return l.toArray(new String[0]); 
	}
	
	@Override
	public String [] getOperationNames(String controlName) throws MgmtException {
		List<String> l = new LinkedList<String>();		
		ControlModel cm = cmMap.get(controlName);
		if (cm == null) {
			throw new MgmtException("Control "+ controlName +" is not defined");
		}
		OpModel [] ops = cm.getOpModels();
		for (OpModel op : ops) {
				l.add(op.getName());
		}
		return l.toArray(new String[0]); 
	}
	
	@Override
	public String [] getTimerNames(String controlName) throws MgmtException {
		List<String> l = new LinkedList<String>();		
		ControlModel cm = cmMap.get(controlName);
		if (cm == null) {
			throw new MgmtException("Control "+ controlName +" is not defined");
		}
		TimerModel [] timers = cm.getTimerModels();
		for (TimerModel op : timers) {
				l.add(op.getName());
		}
		return l.toArray(new String[0]); 
	}

	@Override
	public ControllerBase getController(String controlName) throws MgmtException {
		ControlModel cm = cmMap.get(controlName);
		if (cm == null) {
			throw new MgmtException("Control "+ controlName +" is not defined");
		}
		return cm.getControlImpl();
	}
	
	/**
	 * Delegates with no controller passed on to rename.
	 */
	@Override
	public IControlModel cloneControl(String name, Map nameMap) throws MgmtException
	{
		return cloneControl(name, nameMap, null);
	}
	
	/**
	 * Renames a dynamic control through ControlModel.rename with nameMap and the given controller.
	 * If the resulting full path is already present, the server is asked to unregister newcm
	 * before the map entry is replaced. A null result from rename is reported as
	 * NotRenamedException.
	 */
	public IControlModel cloneDynamicControl(String name, Map nameMap, ControllerBase controller) throws MgmtException
	{
		ControlModel cm = cmMap_dynamic.get(name);
		if(cm == null)
		{
			throw new MgmtException("No control found: "+name);
		}
		
		ControlModel newcm  = (ControlModel) cm.rename(nameMap, controller);
		if( null != newcm)
		{
			if(cmMap_dynamic.get(newcm.getFullPath()) != null){
				svr.unregisterManagedControl(newcm);
			}
			cmMap_dynamic.put(newcm.getFullPath(), newcm);
			return newcm;
		}
		else {
			throw new NotRenamedException("Not renamed: "+name);
		}
	}
	
	/**
	 * Only allowed before registration, because registerControlModels walks cmMap exactly once. A
	 * renamed copy whose path already exists is rejected rather than replaced. With prepare true,
	 * a caller can therefore clone controls first and then call register() to register originals
	 * and clones together.
	 */
	@Override
	public IControlModel cloneControl(String name, Map nameMap, ControllerBase controller) throws MgmtException
	{
		if(isRegistered())
		{
			throw new MgmtException("Model already registered");
		}

		ControlModel cm = cmMap.get(name);
		if(cm == null)
		{
			throw new MgmtException("No control found: "+name);
		}	
	
		ControlModel newcm  = (ControlModel) cm.rename(nameMap, controller);
		if( null != newcm)
		{
			if(cmMap.get(newcm.getFullPath()) != null){
				throw new MgmtException("Control already exists: "+newcm.getFullPath());
			}
			cmMap.put(newcm.getFullPath(), newcm);
			return newcm;
		}
		else {
			throw new NotRenamedException("Not renamed: "+name);
		}
	}
	private boolean isRegistered() {
		return isRegistered;
	}

	private void setRegistered(boolean registered) {
		this.isRegistered = registered;
	}
}
