/*
 * Describes one control: its path segments, its name, its attribute, operation and timer models,
 * and a controller instance. The lookups by name scan the arrays in order and return the first
 * match, or null. A template control whose path segments or name are written as "#tag#" becomes a
 * concrete copy through rename. rename fills in the tags from a map, clones every model, supplies
 * a controller and binds it to a new AttsProxy. Cloning by full path goes to the ModelBuilder, so
 * setBuilder must be called first. getObjectName builds JMX names of the form
 * domain:type=..,type1=..,name=...
 */
package com.tibco.ax.fw.jmx.model;

import com.tibco.ax.fw.jmx.IAttrModel;
import com.tibco.ax.fw.jmx.IControlModel;
import com.tibco.ax.fw.jmx.IOperationModel;
import com.tibco.ax.fw.jmx.ITimerModel;
import com.tibco.ax.fw.jmx.MgmtException;

import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.management.ObjectName;

/**
 * Top-level concrete representation of a bean.
 *
 */

public class ControlModel implements IControlModel {

    /**
     * Path segments, joined with "|" by getFullPath; a segment may be a "#tag#" placeholder that
     * rename replaces.
     */
    private String[] path;
    private String name;
    private String description;
    private AttrModel[] attrModels;
    private OpModel[] opModels;
    private TimerModel[] timerModels;
    private ControllerBase controlImpl;

    /**
     * Built in the constructor; it stays null if building its ObjectName throws, because that
     * exception is discarded.
     */
    private ControlNotifier notifier;

    /**
     * rename accepts only controls that are still abstract and not yet derived.
     */
    private boolean isAbstract = true;
    private boolean isDerived = false;
    /**
     * Set on the source control once rename has produced a copy from it.
     */
    private boolean isDerivedFrom = false;

    /**
     * Needed by cloneControl, cloneDynamicControl, and by rename when a substituted value contains
     * "|"; it is null until setBuilder is called.
     */
    private ModelBuilder builder;
    private boolean isRegister;
    /**
     * @param path control location path
     * @param name control name
     * @param desc description
     * @param atts attributes
     * @param ops operations
     * @param timers timers
     * @param control control impl
     */
    public ControlModel(String[] path, String name,
            String desc, AttrModel[] atts,
            OpModel[] ops,
            TimerModel[] timers,
            ControllerBase control) {
        this.path = path;
        this.name = name;
        this.description = desc;
        this.attrModels = atts;
        this.opModels = ops;
        this.timerModels = timers;
        this.controlImpl = control; 
        try {
        	// The notifier is named under a fixed domain with the control's path and its name plus
        	// "-notifier"; any failure leaves the notifier null.
        	ObjectName on = getObjectName("BusinessConnect", getPath(), getName()+ "-notifier");
        	this.notifier = new ControlNotifier(this.getName(), null, on);
        } catch (Exception e) {}
    }

    public String[] getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public AttrModel[] getAttrModels() {
        return attrModels;
    }

    public OpModel[] getOpModels() {
        return opModels;
    }

    public TimerModel[] getTimerModels() {
        return timerModels;
    }

    public ControllerBase getControlImpl() {
        return controlImpl;
    }

    public String getFullPath() {
        // Example: path ["a","b"] with name "c" gives "a|b|c"; an empty path gives just "c".
        StringBuffer sb = new StringBuffer();
        for (String p : path) {
            sb.append(p + "|");
        }
        sb.append(name);
        return sb.toString();
    }
    public String toString() {
         return getFullPath();
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.jmx.IControlModel#getControlName()
     */
    public String getControlName() {
        return getFullPath();
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.jmx.IControlModel#getAttributeNames()
     */
    @Override
    public String[] getAttributeNames() throws MgmtException {
    	// Names come back in the order of the attrModels array.
    	List<String> l = new LinkedList<String>();
    	AttrModel[] atts = getAttrModels();
    	for (AttrModel att:atts) {
    		l.add(att.getName());
    	}
    	return l.toArray(new String[0]);
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.jmx.IControlModel#getAttributes()
     */
    @Override
    public IAttrModel[] getAttributes() throws MgmtException {
    	List<IAttrModel> l = new LinkedList<IAttrModel>();
    	AttrModel[] atts = getAttrModels();
    	for (AttrModel att:atts) {
    		l.add(att);
    	}
    	return l.toArray(new IAttrModel[0]);
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.jmx.IControlModel#getAttributeByName(java.lang.String)
     */
    @Override
    public IAttrModel getAttributeByName(String name) throws MgmtException {
    	AttrModel[] atts = getAttrModels();
    	for (AttrModel att:atts) {
    		// The first model whose name equals the argument is returned; with no match the result
    		// is null.
    		if (att.getName().equals(name)) {
    			return att;
    		}
    	}
    	return null;
    }
    
    /* (non-Javadoc)
     * @see com.tibco.ax.fw.jmx.IControlModel#getOperationNames()
     */
    @Override
    public String[] getOperationNames() throws MgmtException {
    	List<String> l = new LinkedList<String>();
    	OpModel[] ops = getOpModels();
    	for (OpModel op:ops) {
    		l.add(op.getName());
    	}
    	return l.toArray(new String[0]);
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.jmx.IControlModel#getOperations()
     */
    @Override
    public IOperationModel[] getOperations() throws MgmtException {
    	List<IOperationModel> l = new LinkedList<IOperationModel>();
    	OpModel[] ops = getOpModels();
    	for (OpModel op:ops) {
    		l.add(op);
    	}
    	return l.toArray(new IOperationModel[0]);
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.jmx.IControlModel#getOperationByName(java.lang.String)
     */
    @Override
    public IOperationModel getOperationByName(String name)
    		throws MgmtException {
    	OpModel[] ops = getOpModels();
    	for (OpModel op:ops) {
    		if (op.getName().equals(name)) {
    			return op;
    		}
    	}
    	return null;
    }

    @Override
    public ITimerModel[] getTimers() throws MgmtException {
        List<ITimerModel> l = new LinkedList<ITimerModel>();
        TimerModel[] atts = getTimerModels();
        for (TimerModel att:atts) {
                l.add(att);
        }
        return l.toArray(new ITimerModel[0]);
    }

    @Override
    public ITimerModel getTimerByName(String name) throws MgmtException {
        TimerModel[] timers = getTimerModels();
        for (TimerModel timerModel : timers) {
            if (timerModel.getName().equals(name)) {
                return timerModel;
            }
        }
        return null;
    }

    @Override
    public ControllerBase getController() {
        return this.getControlImpl();
    }    
    
    /**
     * @see #cloneControl(Map, ControllerBase)
     */
    @Override
    public IControlModel cloneControl(Map nameMap) throws MgmtException {
        return cloneControl(nameMap, null);
    }    

    /**
     * @see #cloneDynamicControl(Map, ControllerBase)
     * @throws MgmtException exception
     */
    @Override
    public IControlModel cloneDynamicControl(Map nameMap)
            throws MgmtException {        
        return cloneDynamicControl(nameMap, null);
        
    }

    /**
     *
     * @param nameMap Map  
     * @param controller ControllerBase
     * @return IControlModel [A IControlModel]
     */
    @Override
    @SuppressWarnings("FCBL_FIELD_COULD_BE_LOCAL")
    public IControlModel cloneControl(Map nameMap, ControllerBase controller) throws MgmtException {
        // The builder looks the control up by its full path, so setBuilder must have been called.
        return builder.cloneControl(getFullPath(), nameMap, controller);
        
    }

    public IControlModel cloneDynamicControl(Map nameMap, ControllerBase controller) throws MgmtException {
        return builder.cloneDynamicControl(getFullPath(), nameMap, controller);
    }

    /*
     * (non-Javadoc)
     * @see com.tibco.ax.fw.jmx.IControlModel#getControlNotifier()
     */
    @Override
    public INotifier getControlNotifier() throws MgmtException {
    	return this.notifier;
    }
    
    void setControlNotifier(ControlNotifier notifier) {
    	this.notifier = notifier;
    }

    /**
     * 
     * @param nameMap Map  
     * @param controller ControllerBase
     * @return IControlModel [A IControlModel]
     * @throws MgmtException exception
     */
    @SuppressWarnings({"NUFC","FCBL_FIELD_COULD_BE_LOCAL"})
    public IControlModel rename(Map<String,String> nameMap, ControllerBase controller) throws MgmtException {
        // Only a template (abstract, not yet derived) can be renamed; otherwise a MgmtException is
        // thrown.
        if (!isAbstract()) {
            throw new MgmtException("Control is not abstract: " + 
                getFullPath());
        }
        if (isDerived()) {
            throw new MgmtException("Control is already derived: " + 
                getFullPath());
        }
        boolean create = false;
        List<String> pathResolver = new Vector<String>();
        // Each segment that is a "#tag#" with a mapping is replaced. A mapped value containing "|"
        // is parsed by the builder, and its path segments followed by its name are appended in
        // place of the one segment.
        for (int i=0; i <path.length; i++) {
            String newn0;
            String n0 = nameTag(path[i]);
            if (n0 != null && (newn0 = nameMap.get(n0)) != null) {
                if (newn0.indexOf("|") >=0) {
                    ControlName cn = builder.createControlName(newn0);
                    String[] path2 = cn.getPath();
                    for (String p2: path2) {
                        pathResolver.add(p2);
                    }
                    pathResolver.add(cn.getName());
                } else {
                    pathResolver.add(newn0);
                }
                // create records whether any tag was actually substituted.
                create = true;
            } else {
                pathResolver.add(path[i]);
            }
       }
       String[] newPath = pathResolver.toArray(new String[0]);
       // A name that is not a tag, or a tag with no mapping, keeps the original name.
       String newName = nameTag(name);
       if (newName != null)  {
           newName =  nameMap.get(newName);
           create = create || newName != null;
       }
       newName =  (newName != null) ? newName : name;
       // With no substitution anywhere, null is returned, and nothing is cloned or flagged.
       if (!create) {
           return null;
       }

       // A new name containing "|" is parsed too: its path segments go after newPath and its last
       // part becomes the name.
       if (newName.indexOf("|") >=0) {
          ControlName cn = builder.createControlName(newName);
                 String[] path2 =  new String[newPath.length + 
                   cn.getPath().length];
                 System.arraycopy(newPath, 0, path2, 0, newPath.length);
                 System.arraycopy(cn.getPath(),0,path2,newPath.length, cn.getPath().length);
          newPath = path2;
          newName = cn.getName();
       }
        
        // Models are cloned so the copy does not share settings with the template; this relies on
        // each concrete subclass overriding clone, since AttrModel's own clone returns null.
        AttrModel[] newAttrModels = new AttrModel[attrModels.length];
        for (int i=0; i < attrModels.length; i++) {
            newAttrModels[i] = (AttrModel)attrModels[i].clone();
        }
        OpModel[] newOpModels = new OpModel[opModels.length];
        for (int i=0; i < opModels.length; i++) {
            newOpModels[i] = (OpModel)opModels[i].clone();
        }
        TimerModel[] newTimerModels = new TimerModel[timerModels.length];
        for (int i=0; i < timerModels.length; i++) {
            newTimerModels[i] = (TimerModel)timerModels[i].clone();
        }
        // A caller-supplied controller is used as given; otherwise a new instance of the template
        // controller's class is made through its public no-argument constructor, and any failure
        // becomes a MgmtException.
        ControllerBase ci0 = controller;
        if (ci0 == null) {
            try {
                Class ci = getController().getClass();
                Constructor c = ci.getConstructor();
                ci0 = (ControllerBase)c.newInstance();
            } catch (Exception e) {
                throw new MgmtException("Cannot find controller on abstract control");
            }
        }
        // The template is marked before the copy is built, so it stays marked even if controller
        // init throws.
        setDerivedFrom(true);
        ControlModel newModel =  new ControlModel(newPath, newName, description, newAttrModels,
                newOpModels, newTimerModels, ci0);             
        // The proxy starts with a null ObjectName, default values and descriptors but no monitors;
        // those are only built by a later preregister.
        AttsProxy proxy = new AttsProxy(newModel.getAttrModels(), null);
        ci0.init(proxy, newModel.getOpModels());
        // Marking the copy derived makes rename refuse it later.
        newModel.setDerived(true);
        return  newModel;        
    }    


    private String nameTag(String tag) {
    	// Only a whole string of the form "#x#" with at least one character inside counts as a
    	// tag, and every '#' is removed: "#region#" gives "region", while "region" gives null.
    	if (tag.matches("\\#.+#")) {
    		return tag.replace("#", "");
    	}
    	return null;
    }


    boolean isAbstract() {
        return isAbstract;
    }


    void setAbstract(boolean anAbstract) {
        isAbstract = anAbstract;
    }


    boolean isDerived() {
        return isDerived;
    }


    void setDerived(boolean derived) {
        isDerived = derived;
    }


    boolean isDerivedFrom() {
        return isDerivedFrom;
    }


    void setDerivedFrom(boolean derivedFrom) {
        isDerivedFrom = derivedFrom;
    }
    
    public void setBuilder(ModelBuilder b) {
    	builder = b;
    }
    
    ObjectName getObjectName(String domain, String[] path, String name)
			throws MgmtException {
		return getObjectName(domain, path, null, name);
	}
	
	ObjectName getObjectName(String domain, String[] path,
			String folder, String name) throws MgmtException {
		
		// The name is rejected only when the path is null or empty and the name is also null or
		// blank.
		if (((path == null || path.length == 0) && (name == null || name
				.trim().equals("")))) {
			throw new MgmtException(
					"Control's path/name cannot be undefined");
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(domain + ":");
		// Keys are numbered after the first: path ["a","b"] with folder "f" and name "n" gives
		// "D:type=a,type1=b,type2=f,name=n".
		int pos =1;
		boolean first = true;
		if (path != null) {
			for (String sub:path) {
				sb.append("type"+(first ? "" : pos++) + "=" + sub).append(",");
				first = false;
			}
		}
		if (folder != null) {
			sb.append("type" + (first ? "" : pos++) + "=" + folder).append(",");
		}
		// The name is appended without quoting, so a value JMX cannot parse ends up as a
		// MgmtException wrapping the original error.
		sb.append("name="+name);
		try {
			return new ObjectName(sb.toString());
		} catch (Exception e) {
			throw new MgmtException(e.getMessage(), e);
		}
	} 
	
	/**
	 * The register flag is only stored and returned here.
	 */
	public boolean isRegister() {
		return isRegister;
	}

	public void setRegister(boolean isRegister) {
		this.isRegister = isRegister;
	}
}
