/*
 * Creates configuration readers, writers and helper objects by class name, so the implementation
 * can be swapped without changing callers. Each getter reads a system property and falls back to a
 * built-in class name when the property is unset. It then hands the name to
 * MiscUtil.createInstance and casts the result to the expected interface. The getters hold no
 * state and cache nothing, so the lookup runs on every call. A single shared factory is created
 * lazily through dft and init. getMessageSuffix instead loads a fixed grammar class by reflection
 * and reads a default value from its message map.
 */
package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.common.IConfigGrammar;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IXsiTypeDef;
import com.tibco.ax.fw.cfg.util.IBizAgreementReader;
import com.tibco.ax.fw.cfg.util.IBizAgreementWriter;
import com.tibco.ax.fw.cfg.util.IGrammarReader;
import com.tibco.ax.fw.cfg.util.IGrammarWriter;
import com.tibco.ax.fw.cfg.util.IInterfaceReader;
import com.tibco.ax.fw.cfg.util.IInterfaceWriter;
import com.tibco.ax.fw.cfg.util.IPProfileReader;
import com.tibco.ax.fw.cfg.util.IPProfileWriter;
import com.tibco.ax.fw.cfg.util.IProtocolPluginInfoBrowser;
import com.tibco.ax.fw.cfg.util.IProtocolUninstaller;
import com.tibco.ax.fw.cfg.util.ISystemReader;
import com.tibco.ax.fw.cfg.util.ISystemWriter;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.msgs.IIntler;

import java.lang.reflect.Method;

public class UtilFactory 
{
	/**
	 * Each PROP_ and DEF_ pair works together: PROP_ is the system property key that may name an
	 * implementation class, and DEF_ is the class name System.getProperty returns when that key is
	 * not set.
	 */
	private static final String PROP_INTFREADER   = "BC.InterfaceReader.Impl";
	private static final String DEF_INTFREADER    = "com.tibco.ax.fw.impl.xi.XiInterfaceReader";
	private static final String PROP_INTFWRITER    = "BC.InterfaceWriter.Impl";
	private static final String DEF_INTFWRITER     = "com.tibco.ax.fw.impl.xi.XiInterfaceWriter";
	private static final String PROP_GRMRREADER    = "BC.GrammarReader.Impl";
	private static final String DEF_GRMRREADER     = "com.tibco.ax.fw.impl.xi.XiGrammarReader";
	private static final String PROP_GRMRWRITER    = "BC.GrammarWriter.Impl";
	private static final String DEF_GRMRWRITER     = "com.tibco.ax.fw.impl.xi.XiGrammarWriter";
	private static final String PROP_PPROFREADER   = "BC.ParticipantReader.Impl";
	private static final String DEF_PPROFREADER    = "com.tibco.ax.fw.impl.xi.XiParticipantReader";
	private static final String PROP_PPROFWRITER   = "BC.ParticipantWriter.Impl";
	private static final String DEF_PPROFWRITER    = "com.tibco.ax.fw.impl.xi.XiParticipantWriter";
	private static final String PROP_SYSREADER   = "BC.SystemReader.Impl";
	private static final String DEF_SYSREADER    = "com.tibco.ax.fw.impl.xi.XiSystemReader";
	private static final String PROP_SYSWRITER   = "BC.SystemWriter.Impl";
	private static final String DEF_SYSWRITER    = "com.tibco.ax.fw.impl.xi.XiSystemWriter";
	private static final String PROP_BIZAGMREADER  = "BC.BizAgmtReader.Impl";
	private static final String DEF_BIZAGMREADER   = "com.tibco.ax.fw.impl.xi.XiBizAgreementReader";
	private static final String PROP_BIZAGMWRITER  = "BC.BizAgmtWriter.Impl";
	private static final String DEF_BIZAGMWRITER   = "com.tibco.ax.fw.impl.xi.XiBizAgreementWriter";
	private static final String PROP_PPLUGININFOBWSR  = "BC.PluginInfoBrowser.Impl";
	private static final String DEF_PPLUGININFOBWSR   = "com.tibco.ax.fw.impl.om.OmProtocolPluginInfoBrowser";
    private static final String PROP_INTLER  = "BC.Intler.Impl";
    private static final String DEF_INTLER   = "com.tibco.ax.fw.impl.om.OmIntlerImpl";
    /**
     * Has no PROP_ counterpart, so this class cannot be overridden through a system property;
     * getMessageSuffix always loads it by this name.
     */
    private static final String DEF_BCGRM  = "com.tibco.ax.fw.impl.om.OmConfigGrammar";
	/**
	 * Holds the shared instance. It is assigned only inside the synchronized init, while dft reads
	 * it without the lock.
	 */
	private static UtilFactory sDft;
	public UtilFactory() {}

	/**
	 * Only the first callers, who still see null, enter the synchronized init. Any later call
	 * returns the stored instance directly.
	 */
	public static UtilFactory dft()
	{
		return (null == sDft) ? init() : sDft;
	}

	public IProtocolPluginInfoBrowser getProtocolPluginInfoBrowser()
	{
	    // The property is read on every call, so changing it at runtime affects later calls. If
	    // the named class does not implement the target interface, the cast throws
	    // ClassCastException. The same pattern repeats in every getter below.
	    return (IProtocolPluginInfoBrowser) MiscUtil.createInstance(
				System.getProperty(PROP_PPLUGININFOBWSR, DEF_PPLUGININFOBWSR), null);
	}
	
	public IGrammarReader getGrammarReader()
	{
		IGrammarReader par = (IGrammarReader) MiscUtil.createInstance(
			System.getProperty(PROP_GRMRREADER, DEF_GRMRREADER), null);
		return par;
	}

	public IGrammarWriter getGrammarWriter()
	{
		IGrammarWriter pw = (IGrammarWriter) MiscUtil.createInstance(
			System.getProperty(PROP_GRMRWRITER, DEF_GRMRWRITER), null);
		return pw;
	}

	public IInterfaceReader getInterfaceReader()
	{
		IInterfaceReader ir = (IInterfaceReader) MiscUtil.createInstance(
			System.getProperty(PROP_INTFREADER, DEF_INTFREADER), null);
		return ir;
	}

	public IInterfaceWriter getInterfaceWriter()
	{
		IInterfaceWriter iw = (IInterfaceWriter) MiscUtil.createInstance(
			System.getProperty(PROP_INTFWRITER, DEF_INTFWRITER), null);
		return iw;
	}

	public IBizAgreementReader getBizAgreementReader()
	{
		IBizAgreementReader par = (IBizAgreementReader) MiscUtil.createInstance(
			System.getProperty(PROP_BIZAGMREADER, DEF_BIZAGMREADER), null);
		return par;
	}

	public IBizAgreementWriter getBizAgreementWriter()
	{
		IBizAgreementWriter pw = (IBizAgreementWriter) MiscUtil.createInstance(
			System.getProperty(PROP_BIZAGMWRITER, DEF_BIZAGMWRITER), null);
		return pw;
	}


	public IPProfileReader getPProfileReader()
	{
		IPProfileReader par = (IPProfileReader) MiscUtil.createInstance(
			System.getProperty(PROP_PPROFREADER, DEF_PPROFREADER), null);
		return par;
	}

	public IPProfileWriter getPProfileWriter()
	{
		IPProfileWriter pw = (IPProfileWriter) MiscUtil.createInstance(
			System.getProperty(PROP_PPROFWRITER, DEF_PPROFWRITER), null);
		return pw;
	}

	public ISystemReader getSystemReader()
	{
		ISystemReader par = (ISystemReader) MiscUtil.createInstance(
			System.getProperty(PROP_SYSREADER, DEF_SYSREADER), null);
		return par;
	}

	public ISystemWriter getSystemWriter()
	{
		ISystemWriter pw = (ISystemWriter) MiscUtil.createInstance(
			System.getProperty(PROP_SYSWRITER, DEF_SYSWRITER), null);
		return pw;
	}	
	
    public IIntler getInternationalizer()
    {
        return (IIntler) MiscUtil.createInstance(System.getProperty(PROP_INTLER, DEF_INTLER), null);
    }

    public IProtocolUninstaller getProtocolUninstaller() 
    {
        return null;
    }

    /**
     * Returns the default value of the message-map property named msgID, or "" when msgID is null,
     * the property is absent or any reflective step fails. For example, a null msgID leaves pd
     * null, so the result is "".
     */
    public String getMessageSuffix(String msgID)
    {
    	IPropertyDefinition pd = null;
		try 
		{
			Class<?> grammarClass = MiscUtil.loadClass(DEF_BCGRM, this.getClass().getClassLoader());
			// getDeclaredMethod finds only a method declared directly on the grammar class, not an
			// inherited one. Passing null as the parameter types selects the no-argument overload.
			Method mthd = grammarClass.getDeclaredMethod("dft", (Class[]) null);
			// The receiver is null because dft is static. If dft is not accessible, invoke throws,
			// and the catch below absorbs it.
			IConfigGrammar grammarInstance = (IConfigGrammar) mthd.invoke(null, (Object[])null);
			IXsiTypeDef msgMap = grammarInstance.getICMsgMaps();
			pd = (null == msgID) ? null : msgMap.getPropertyByName(msgID);
		} 
		catch (Exception e) 
		{
			// Failures are printed rather than rethrown, so callers always get a String back.
			e.printStackTrace();
		}
		// Both a missing property and a null default value collapse to an empty string.
		return  (null == pd ? "" : MiscUtil.nullToBlank(pd.getDefaultValue()));
    }
    
	/**
	 * Re-checks sDft under the class lock, so two threads racing past the null test in dft still
	 * share one instance.
	 */
	private synchronized static UtilFactory init()
	{
		if (null == sDft)
			sDft = new UtilFactory();
		return sDft;
	}
}
