/*
 * Backs a managed control by building the JMX operation metadata that a model MBean exposes and by
 * forwarding attribute reads, writes and numeric changes to an AttsProxy. init must run first to
 * supply the proxy and the declared operations, and until then every attribute method throws.
 * preregister rebuilds the operation list at registration, and getOperationModelInfos gives the
 * server a snapshot of it. Each build appends the declared operations, then three proxied
 * getAttribute/setAttribute operations aimed at the proxy.
 */
package com.tibco.ax.fw.jmx.model;

import com.tibco.ax.fw.jmx.MgmtException;

import java.util.List;
import java.util.Vector;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanOperationInfo;

public class ControllerBase implements IControl {

	private String description;
	private AttsProxy proxy;
	/**
	 * Operation metadata in build order; being a Vector, adds and the snapshot taken in
	 * getOperationModelInfos share one lock.
	 */
	private List<ModelMBeanOperationInfo> opsInfo = new Vector<ModelMBeanOperationInfo>();

	boolean inited = false;
	
	/**
	 * The proxy is stored before the operations are built because addProxiedOps puts it into its
	 * descriptors; opsInfo is not cleared here.
	 */
	public final void init(AttsProxy proxy, OpModel[] ops) throws MgmtException {
		this.proxy = proxy;
		initOpModels(ops);
		setInited(true);
	}
	
	final void preregister(OpModel[] ops) throws MgmtException {
		// A null array skips the clear and then fails inside initOpModels, so the caller gets a
		// MgmtException.
		if(ops != null) opsInfo.clear();
		initOpModels(ops);
	}
	
	final void setDescription(String desc){
		this.description = desc;
	}
	
	final String getDescription(){
		return this.description;
	}
	
	/**
	 * Appends one ACTION operation per model, with parameters in declared order, then the three
	 * proxied ones; two models give five entries. Any failure becomes a MgmtException, and entries
	 * added before it stay in the list.
	 */
	private void initOpModels(OpModel[] ops) throws MgmtException{
		try{
			for(OpModel op : ops){
				int pos = 0;
				OpModel.ParameterModel[] pms = op.getParams();
				MBeanParameterInfo[] pis = new MBeanParameterInfo[pms.length];
				for(OpModel.ParameterModel pm : pms){
					MBeanParameterInfo p = new MBeanParameterInfo(pm.getName(), pm.getType(), pm.getDescription());
					pis[pos++] = p;
				}
				ModelMBeanOperationInfo opi = new ModelMBeanOperationInfo(op.getName(), op.getDescription(), pis, op.getType(), MBeanOperationInfo.ACTION_INFO);
				opsInfo.add(opi);
			}
			addProxiedOps();
		}catch(Exception e){
			throw new MgmtException(e.getMessage(), e);
		}
	}
	
	private void addProxiedOps() throws MgmtException{

		// targetObject names the proxy by object reference, so these operations go to the proxy
		// instead of the managed resource.
		DescriptorSupport getDesc = new DescriptorSupport();
		getDesc.setField("name", IMgmtConstants.PROXIED_GETMETHOD);
		getDesc.setField("visibility", "1");
		getDesc.setField("descriptorType", "operation");
		getDesc.setField("role", "getter");
		getDesc.setField("targetObject", this.proxy);
		getDesc.setField("targetObjectType", "objectReference");
		DescriptorSupport setDesc = new DescriptorSupport();
		setDesc.setField("name", IMgmtConstants.PROXIED_SETMETHOD);
		setDesc.setField("visibility", "1");
		setDesc.setField("descriptorType", "operation");
		setDesc.setField("role", "setter");
		setDesc.setField("targetObject", this.proxy);
		setDesc.setField("targetObjectType", "objectReference");
		MBeanParameterInfo commandParam = new MBeanParameterInfo("command", String.class.getName(), "System operation");
		MBeanParameterInfo stringParam = new MBeanParameterInfo("args", String.class.getName(), "Parameter");
		MBeanParameterInfo numParam = new MBeanParameterInfo("args", Number.class.getName(), "Parameter");
		MBeanParameterInfo[] getterPI = new MBeanParameterInfo[]{commandParam};
		MBeanParameterInfo[] stringSetterPI = new MBeanParameterInfo[]{commandParam, stringParam};
		MBeanParameterInfo[] numSetterPI = new MBeanParameterInfo[]{commandParam, numParam};
		ModelMBeanOperationInfo getter = new ModelMBeanOperationInfo(IMgmtConstants.PROXIED_GETMETHOD, "getAttribute operation", getterPI, Object.class.getName(), MBeanOperationInfo.ACTION_INFO, getDesc);
		ModelMBeanOperationInfo strSetter = new ModelMBeanOperationInfo(IMgmtConstants.PROXIED_SETMETHOD, "setAttribute operation", stringSetterPI, "void", MBeanOperationInfo.ACTION_INFO, setDesc);
		// Both setters share one name and differ only in the second parameter type, so a client
		// may pass a String or a Number.
		ModelMBeanOperationInfo numSetter = new ModelMBeanOperationInfo(IMgmtConstants.PROXIED_SETMETHOD, "setAttribute operation", numSetterPI, "void", MBeanOperationInfo.ACTION_INFO, setDesc);
		opsInfo.add(getter);
		opsInfo.add(strSetter);
		opsInfo.add(numSetter);
	}
	
	AttsProxy getProxy(){
		return this.proxy;
	}
	
	ModelMBeanOperationInfo[] getOperationModelInfos(){
		synchronized(opsInfo){
			return opsInfo.toArray(new ModelMBeanOperationInfo[0]);
		}
	}

	/**
	 * Reads pass false as the proxy's last argument; every failure is wrapped in a
	 * RuntimeException, so no MgmtException reaches callers.
	 */
	public final Object getAttribute(String name) {
		check();
		Object ret = null;
		try{
			ret = proxy.getAttribute(name, false);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		return ret;
	}

	public final void setAttribute(String name, Object value) {
		check();
		try{
			proxy.setAttribute(name, value, false);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The proxy computes the new value and returns it; failures are wrapped as in getAttribute.
	 */
	public final double incrementNumericAttribute(String name){
		check();
		double res = 0.0D;
		try{
			res = proxy.incrementNumericAttribute(name, false);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		return res;
	}
	
	public final double decrementNumericAttribute(String name){
		check();
		double res = 0.0D;
		try{
			res = proxy.decrementNumericAttribute(name, false);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		return res;
	}

	public final double offsetNumericAttribute(String name, double offset){
		check();
		double res = 0.0D;
		try{
			res = proxy.offsetNumericAttribute(name, offset, false);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		return res;
	}

	
	private boolean isInited(){
		return this.inited;
	}
	
	private void setInited(boolean inited){
		this.inited = inited;
	}
	
	/**
	 * Guards each attribute method so none reaches the proxy before init has set it.
	 */
	private void check(){
		if(!isInited()) throw new RuntimeException("Control framework is not initialized");
	}
}
