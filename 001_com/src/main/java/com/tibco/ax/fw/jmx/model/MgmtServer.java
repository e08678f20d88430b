/*
 * Owns one JMX MBean server, started through an MBeanEndpoint from a Config, and registers control
 * models in it. getInstance(cfg) creates the shared instance once, and the no-argument getInstance
 * fails until that has happened. Models are kept in a map keyed by full path, which rejects a
 * second control with the same path. Registration builds a model MBean from the control's
 * ControllerBase and proxy, then registers its monitors, timers and notifier under names made from
 * the server domain and the control's path and name; unregistration rebuilds the same names to
 * remove them.
 */
package com.tibco.ax.fw.jmx.model;

import com.tibco.ax.fw.jmx.Config;
import com.tibco.ax.fw.jmx.ITimerModel;
import com.tibco.ax.fw.jmx.MgmtException;
import com.tibco.ax.fw.jmx.transport.MBeanEndpoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Descriptor;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.monitor.Monitor;
import javax.management.timer.Timer;

public class MgmtServer{

	private MBeanServer server;
	private String domain;
	private Config cfg;
	
	/**
	 * Keyed by ControlModel.getFullPath(); every access holds the map's lock.
	 */
	private Map<String, ControlModel> controls = new HashMap<String, ControlModel>();
	
	private static MgmtServer instance = null;
	
	
	public static synchronized MgmtServer getInstance() throws MgmtException {
		if(instance == null) throw new MgmtException("Management server not initialized");
		return instance;
	}
	
	public static synchronized MgmtServer getInstance(Config cfg) throws MgmtException {
		if(instance != null) throw new MgmtException("Management server already initialized");
		instance = new MgmtServer(cfg);
		return instance;
	}
	
	/**
	 * These constructors do not set instance, so objects built with them are never returned by
	 * getInstance.
	 */
	MgmtServer() throws MgmtException{
		init(new Config());
	}
	
	MgmtServer(Config cfg) throws MgmtException{
		if(cfg == null) cfg = new Config();
		init(cfg);
	}

	void addModel(ControlModel cm) throws MgmtException{
		synchronized(this.controls){
			if(this.controls.get(cm.getFullPath()) != null){
				throw new MgmtException(cm.getFullPath() + ": multiple definition of control: " + cm.getFullPath());
			}
			this.controls.put(cm.getFullPath(), cm);
		}
	}
	
	void removeModel(ControlModel cm) throws MgmtException{
		synchronized(this.controls){
			if(this.controls.get(cm.getFullPath()) != null){
				this.controls.remove(cm.getFullPath());
			}
		}
	}
	
	public ControlModel getModel(String fullpath){
		ControlModel r = null;
		synchronized(this.controls){
			r = this.controls.get(fullpath);
		}
		return r;
	}
		
	private void init(Config cfg) throws MgmtException{
		try{
			this.cfg = cfg;
			// A null domain in the config falls back to DEFAULT_DOMAIN.
			this.domain = cfg.getDomain() == null ? IMgmtConstants.DEFAULT_DOMAIN : cfg.getDomain();
			this.server = initServer();
		}catch(Exception e){
			throw new MgmtException(e.getMessage(), e);
		}
	}
	
	/**
	 * Unregisters the managed beans of a control from the JMX server
	 * and removes its model.
	 *  
	 * @param control control model object representation of a certain managed bean instance
	 * @throws MgmtException if unable to unregister the instance
	 */
	public void unregisterManagedControl(ControlModel control) throws MgmtException{
		try{
			// Registration returns before creating MBeans for abstract derived controls. Here such
			// a control only has its model removed.
			if(control.isAbstract() && control.isDerivedFrom()){ removeModel(control); return; }

			//unregister any MBeans in the appserver domain
			Set<ObjectInstance> objects = this.server.queryMBeans(null, null);
			// Each MBean in the appserver domain is removed, whichever control registered it; one
			// failure is ignored so the others are still tried.
			for (ObjectInstance o : objects) {
			    String domain = o.getObjectName().getDomain();
			    if("appserver".equals(domain)){
			    	try{
			    		this.server.unregisterMBean(o.getObjectName());
			    	}catch(Exception e){
			    		
			    	}
			    }
			}

			final NotificationBroadcasterSupport ne = new NotificationBroadcasterSupport();
			new StandardEmitterMBean(ne, NotificationEmitter.class, false, ne);
			ControlNotifier cn = (ControlNotifier)control.getControlNotifier();
			ObjectName on;
			// The notifier name is worked out as in registration: a notifier outside the server
			// domain is replaced by one named with the -notifier suffix in that domain, otherwise
			// its own name is used.
			if(this.domain != null && !this.domain.equals(cn.getNotifierName().getDomain())){
				on = control.getObjectName(this.domain, control.getPath(), control.getName() + "-notifier");
				cn = new ControlNotifier(control.getName(), ne, on);
				control.setControlNotifier(cn);
			}else{
				on = cn.getNotifierName();
				cn.setEmitter(ne);
			}
			// Any unregistration that fails from here on stops the remaining steps with a
			// MgmtException, and the model stays in the map.
			this.server.unregisterMBean(on);
			
			//timers
			for(ITimerModel tm : control.getTimers()){
				final Timer t = new TimerGauge(tm);
				Date start = tm.getStart();
				start = start != null ? start : new Date();
				t.addNotification(tm.getType(), tm.getMessage(), tm.getUserData(), start, tm.getInterval());
				// Timer names follow registration: the mgmt key with the control name, a dash and
				// the timer name.
				this.server.unregisterMBean(control.getObjectName(this.domain, control.getPath(), "mgmt", control.getName() + "-" + tm.getName()));
			}
			
			ControllerBase base = control.getControlImpl();
			AttsProxy proxy = base.getProxy();
			
			//generate control managed bean
			final ControlBean bean = generateManagedBean(control, base);
			//generate name and ask proxy to preregister it
			proxy.preregister(control.getObjectName(this.domain, control.getPath(), control.getName()));
			//preregister operations
			base.preregister(control.getOpModels());
			//gauges
			Monitor[] mons = proxy.getMonitors();
			for(Monitor gm : mons){
				((IObjectGauge)gm).setController(bean);
				// Monitor names use the monitors key with the control name, a dash and the gauge
				// name, as at registration.
				this.server.unregisterMBean(control.getObjectName(this.domain, control.getPath(), "monitors", control.getName() + "-" + ((IObjectGauge)gm).getName()));
			}			
			
			this.server.unregisterMBean(proxy.getName());
			
			// The model goes last, so its full path stays taken until every MBean has been
			// removed.
			removeModel(control);
		
		}catch(Exception e){
			throw new MgmtException(e.getMessage(), e);
		}
	}
	
	/**
	 * Registers a control's managed bean, monitors, timers and notifier
	 * in the JMX server.
	 *  
	 * @param control control model object representation of a certain managed bean instance
	 * @throws MgmtException if unable to register the instance
	 */
	public void registerManagedControl(ControlModel control) throws MgmtException{
		List<ObjectName> registered = new ArrayList<ObjectName>();
		boolean added = false;
		try {
			// The model is added first so a duplicate full path fails before any MBean exists;
			// added tells the rollback whether to remove it.
			this.addModel(control);
			added = true;
			ControllerBase base = control.getControlImpl();
			AttsProxy proxy = base.getProxy();
			//generate name and ask proxy to preregister it
			proxy.preregister(control.getObjectName(this.domain, control.getPath(), control.getName()));
			//preregister operations
			base.preregister(control.getOpModels());
			// Abstract derived controls stop here: the model stays in the map and the proxy and
			// operations are prepared, but no MBean is registered.
			if(control.isAbstract() && control.isDerivedFrom()) return;

			//generate control managed bean
			ControlBean bean = generateManagedBean(control, base);
			// The bean is registered under the name the proxy was just given; each name is
			// recorded at once so a later failure can undo it.
			registered.add(this.server.registerMBean(bean, proxy.getName()).getObjectName());
			//gauges
			Monitor[] mons = proxy.getMonitors();
			for(Monitor gm : mons){
				((IObjectGauge)gm).setController(bean);
				registered.add(this.server.registerMBean(gm, control.getObjectName(this.domain, control.getPath(), "monitors", control.getName() + "-" + ((IObjectGauge)gm).getName())).getObjectName());
				gm.start();
			}
			//timers
			for(ITimerModel tm : control.getTimers()){
				Timer t = new TimerGauge(tm);
				Date start = tm.getStart();
				// A timer without a start date starts now; for control pump and timer tick, the
				// name uses the mgmt key and pump-tick.
				start = start != null ? start : new Date();
				t.addNotification(tm.getType(), tm.getMessage(), tm.getUserData(), start, tm.getInterval());
				registered.add(this.server.registerMBean(t, control.getObjectName(this.domain, control.getPath(), "mgmt", control.getName() + "-" + tm.getName())).getObjectName());
				t.start();
			}
			//set up notification emitter
			final NotificationBroadcasterSupport ne = new NotificationBroadcasterSupport();
			Object mbean = new StandardEmitterMBean(ne, NotificationEmitter.class, false, ne);
			ControlNotifier cn = (ControlNotifier)control.getControlNotifier();
			ObjectName on;
			// A notifier outside the server domain is replaced by a new one in that domain and
			// stored back in the model; otherwise the existing notifier keeps its name and sends
			// through the new broadcaster.
			if(this.domain != null && !this.domain.equals(cn.getNotifierName().getDomain())){
				on = control.getObjectName(this.domain, control.getPath(), control.getName() + "-notifier");
				cn = new ControlNotifier(control.getName(), ne, on);
				control.setControlNotifier(cn);
			}else{
				on = cn.getNotifierName();
				cn.setEmitter(ne);
			}
			
			// The emitter MBean wraps the same broadcaster the notifier sends through, so sendMsg
			// reaches listeners on this name.
			registered.add(this.server.registerMBean(mbean, on).getObjectName());

			//unregister any MBeans in the appserver domain
			Set<ObjectInstance> objects = this.server.queryMBeans(null, null);
			// After registration, each MBean in the appserver domain is removed; a failure on one
			// is ignored.
			for (ObjectInstance o : objects) {
			    String domain = o.getObjectName().getDomain();
			    if("appserver".equals(domain)){
			    	try{
			    		this.server.unregisterMBean(o.getObjectName());
			    	}catch(Exception e){
			    		
			    	}
			    }
			}
		}catch(Exception e){
			// MBeans registered so far and the model entry added here are removed again.
			for(ObjectName n : registered){
				// Errors while undoing are ignored, so the exception thrown is the one that caused
				// the rollback.
				try{ this.server.unregisterMBean(n); }catch(Exception ue){}
			}
			if(added) removeModel(control);
			throw new MgmtException(e.getMessage(), e);
		}
		
	}
	
	/**
	 * Builds the MBean info from the proxy's attributes and base's operations, with no
	 * constructors or notifications, and names the descriptor after the control; base is the
	 * managed resource.
	 */
	private ControlBean generateManagedBean(ControlModel control, ControllerBase base) throws MgmtException{
		try{
			
			Descriptor d = new DescriptorSupport();
			d.setField("name", control.getName());
			d.setField("descriptorType", "mbean");
			
			ControlBean mbean = null;
			
			ModelMBeanInfoSupport modelMBeanInfo = new ModelMBeanInfoSupport(base.getClass().getName(), control.getDescription(), base.getProxy().getInfos(), null, base.getOperationModelInfos(), null, d);
			mbean = new ControlBean(modelMBeanInfo);
			mbean.setManagedResource(base, "ObjectReference");
			
			return mbean;
		}catch(Exception e){
			throw new MgmtException(e.getMessage(), e);
		}
	}
	
	private MBeanServer initServer() throws MgmtException {
		// Uses the cfg that init stores just before calling this method.
		MBeanEndpoint ep = new MBeanEndpoint();
		return ep.start(cfg);
	}
	
}
