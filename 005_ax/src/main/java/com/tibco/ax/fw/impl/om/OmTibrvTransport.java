/*
 * Holds the settings of a tibrv transport channel. Each setting is stored as a string property
 * through setProperty and read back with asString or asInt, and some defaults are applied only at
 * read time. Subjects are kept as a single "|"-joined string, and the daemon host and port are
 * combined into a "tcp:" address. An instance created with a parent and name gets QoS RV through
 * onCreate. exp writes every setting as an attribute of a "TibrvTransport" export element.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTibrvQosType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class OmTibrvTransport extends OmChannelInfo implements ITibrvTransport {
	/**
	 * The transport type name also serves as the type identifier handed to the superclass.
	 */
	public static final String CID = BCTransportType.TIBRV.toString();

	public OmTibrvTransport()
	{
		// Unlike the two-argument constructor, this one does not call onCreate, so no QoS is
		// stored until something sets it.
		super(CID);
	}
	
	public OmTibrvTransport(final OmStoreItem p, final String name)
	{
		super(p, name, CID);
		// Runs after super so the default QoS is stored on each newly named instance.
		onCreate();
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.IChannelInfo#getFlavor()
	 */
	public BCTransportType getFlavor()
	{
		return BCTransportType.TIBRV;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.IChannelInfo#isRoutable(boolean)
	 */
	public boolean isRoutable(boolean forPublic)
	{
		// The transport can be routed only when the route is not public, so passing true gives
		// false.
		return !forPublic;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.IChannelInfo#getRoutingAttributeNames()
	 */
	public IRADescriptor[] getRoutingAttributeNames()
	{
		// No routing attributes are defined, and callers receive null rather than an empty array.
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getQos()
	 */
	public BCTibrvQosType getQos()
	{
		return BCTibrvQosType.fromString(asString("qos"));
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setQos(com.tibco.ax.fw.cfg.common.BCTibrvQosType)
	 */
	public void setQos(BCTibrvQosType q)
	{
		// q must be non-null, because toString on null throws a NullPointerException.
		setProperty("qos", q.toString());
	}

	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getSubjects()
	 */
	public String[] getSubjects()
	{
		String s = asString("subjects");
		// StringUtils.split treats adjacent separators as one, so a stored "a||b" yields [a, b].
		String[] ss = StringUtils.isEmpty(s) ? null : StringUtils.split(s, "|");
		// Never returns null: when nothing is stored, the result is an empty array.
		return MiscUtil.isEmptyArray(ss) ? new String[0] : ss;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#addSubject(java.lang.String)
	 */
	public void addSubject(String subj)
	{
		if(!StringUtils.isEmpty(subj)) {
			String s = asString("subjects");
			// Appends with "|". For example, a stored "x.y" plus "z" becomes "x.y|z"; when nothing
			// is stored, the result is just "z".
			s = StringUtils.isEmpty(s) ? subj : s + "|" + subj;
			setProperty("subjects", s);
		}
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getService()
	 */
	public String getService()
	{
		String s = asString("service");
		// A blank value, including whitespace only, falls back to "7500".
		return StringUtils.isBlank(s) ? "7500" : s;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setService(java.lang.String)
	 */
	public void setService(String s)
	{
		setProperty("service", s);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getNetwork()
	 */
	public String getNetwork()
	{
		String s = asString("network");
		// An empty value is reported as null. Unlike service, whitespace is kept as it is.
		return StringUtils.isEmpty(s) ? null : s;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setNetwork(java.lang.String)
	 */
	public void setNetwork(String n)
	{
		setProperty("network", n);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getDaemonHost()
	 */
	public String getDaemonHost()
	{
		return asString("daemonHost");
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setDaemonHost(java.lang.String)
	 */
	public void setDaemonHost(String host)
	{
		setProperty("daemonHost", host);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getDaemonPort()
	 */
	public String getDaemonPort()
	{
		String s = asString("daemonPort");
		// A blank port falls back to "7500", the same default that service uses.
		return StringUtils.isBlank(s) ? "7500" : s;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setDaemonPort(java.lang.String)
	 */
	public void setDaemonPort(String port)
	{
		setProperty("daemonPort", port);
	}
	
	public String getDaemon()
	{
		StringBuffer b = new StringBuffer(256);
		String h = getDaemonHost();
		// getDaemonPort falls back to "7500", so p is never empty and the result always ends with
		// a port.
		String p = getDaemonPort();
		if(StringUtils.isNotEmpty(h))
			b.append(h);
		if(StringUtils.isNotEmpty(p)) {
			if(b.length() > 0)
				b.append(":");
			b.append(p);
		}
		// Examples: host "h1" with a blank port gives "tcp:h1:7500"; an empty host gives
		// "tcp:7500".
		return b.length() == 0 ? null : "tcp:" + b;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getCmName()
	 */
	public String getCmName()
	{
		return asString("cmName");
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setCmName(java.lang.String)
	 */
	public void setCmName(String cm)
	{
		setProperty("cmName", cm);
	}

	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getCmLedger()
	 */
	public String getCmLedger()
	{
		return asString("cmLedgerFile");
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setCmLedger(java.lang.String)
	 */
	public void setCmLedger(String file)
	{
		setProperty("cmLedgerFile", file);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getCmPrereqs()
	 */
	public String getCmPrereqs()
	{
		return asString("cmPreReqs");
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setCmPrereqs(java.lang.String)
	 */
	public void setCmPrereqs(String pres)
	{
		setProperty("cmPreReqs", pres);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getCmqSchedulerWeight()
	 */
	public int getCmqSchedulerWeight()
	{
		return asInt("cmqSchedulerWeight");
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setCmqSchedulerWeight(int)
	 */
	public void setCmqSchedulerWeight(int w)
	{
		// Stored as a decimal string and read back through asInt.
		setProperty("cmqSchedulerWeight", Integer.toString(w));
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getCmqSchedulerHeartbeat()
	 */
	public int getCmqSchedulerHeartbeat()
	{
		return asInt("cmqSchedulerHeartBeat");
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setCmqSchedulerHeartbeat(int)
	 */
	public void setCmqSchedulerHeartbeat(int seconds)
	{
		setProperty("cmqSchedulerHeartBeat", Integer.toString(seconds));
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getCmqSchedulerActivation()
	 */
	public int getCmqSchedulerActivation()
	{
		return asInt("cmqSchedulerActivation");
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setCmqSchedulerActivation(int)
	 */
	public void setCmqSchedulerActivation(int seconds)
	{
		setProperty("cmqSchedulerActivation", Integer.toString(seconds));
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getCmqWorkerWeight()
	 */
	public int getCmqWorkerWeight()
	{
		return asInt("cmqWorkerWeight");
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setCmqWorkerWeight(int)
	 */
	public void setCmqWorkerWeight(int w)
	{
		setProperty("cmqWorkerWeight", Integer.toString(w));
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getCmqWorkerTasks()
	 */
	public int getCmqWorkerTasks()
	{
		return asInt("cmqWorkerTasks");
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setCmqWorkerTasks(int)
	 */
	public void setCmqWorkerTasks(int tasks)
	{
		setProperty("cmqWorkerTasks", Integer.toString(tasks));
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#setCmLedgerFileDir(java.lang.String)
	 */
    public void setCmLedgerFileDir(String dirPath) {
    	setProperty("cmLedgerFileDir", dirPath);
    }
    
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tibco.ax.fw.cfg.common.ITibrvTransport#getCmLedgerFileDir()
	 */
    public String getCmLedgerFileDir() {
		return asString("cmLedgerFileDir");
    }
	
    
	/*
	 *  (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.common.IStoreItem#onCreate()
	 */
	public void onCreate()
	{
		// A new instance starts with QoS RV.
		setQos(BCTibrvQosType.RV);
	}
	
	public String getQualifiedCMLedgerFilePath() 
	{
		String d = getCmLedgerFileDir();
		String c = getCmLedger();
		String f = c;
		
    	// Joins directory and file with "/" only when both are non-blank. Otherwise the file name
    	// alone, which may be null, is passed on. For example, "/var/led" and "a.ldg" give
    	// "/var/led/a.ldg".
    	if((StringUtils.isNotBlank(d) && StringUtils.isNotBlank(c))) {
        	f = d + "/" + c;
    	}
    	
    	return MiscUtil.normalizeDir(f);
	}
	
	public String getQualifiedCMName() 
	{
		IServerInfo si = null;
		String n = null;
		// Any failure while reaching the server info is swallowed, which leaves n as null.
		try {
			si = getContainer().getItemStore().getRepository().getSystemStore().getServerInfo();
			n = si.getName();
		} catch (Exception e) {
		}
		
		// String concatenation turns a null n into "null". Examples: server "s1" with CM name "cm"
		// gives "s1-cm", and a lookup failure gives "null-cm".
		return "" + n + "-" + getCmName(); 
	}
		
	public Element exp(Element parent, XDesc descr) throws B2BException 
	{
		Element root = getExportRoot(parent, "TibrvTransport");
		root.setAttribute("qos", getQos().toString());
		root.setAttribute("service", getService());
		root.setAttribute("network", getNetwork());
		root.setAttribute("daemonHost", getDaemonHost());
		root.setAttribute("daemonPort", getDaemonPort());

		String[] ss = getSubjects();
		// getSubjects never returns null, so this block always runs, and an empty array produces
		// an empty attribute.
		if (ss != null)
		{
			StringBuffer ts = new StringBuffer();
			for (int i = 0; i < ss.length; i++) {
				// The export joins subjects with "," instead of the "|" used in storage, so [a, b]
				// is written as "a,b".
				ts.append(ss[i]).append( i == ss.length-1 ? "" : ",");
			}
			root.setAttribute("subjects", ts.toString());
		}
		root.setAttribute("cmName", getCmName());
		root.setAttribute("cmLedgerFile", getCmLedger());
		root.setAttribute("cmLedgerFileDir", getCmLedgerFileDir());
		root.setAttribute("cmqSchedulerWeight", Long.toString(getCmqSchedulerWeight()));
		root.setAttribute("cmqSchedulerHeartBeat", Long.toString(getCmqSchedulerHeartbeat()));
		root.setAttribute("cmqSchedulerActivation", Long.toString(getCmqSchedulerActivation()));
		root.setAttribute("cmqWorkerTasks", Long.toString(getCmqWorkerTasks()));
		root.setAttribute("cmqWorkerWeight",  Long.toString(getCmqWorkerWeight()));
		String[] sbj = getSubjects();
		// When there are subjects, the first one is also written as the singular "subject"
		// attribute.
		if ( sbj.length > 0 )
		{
			root.setAttribute("subject", getSubjects()[0]);
		}
		
		root.setAttribute("cmPreReqs", getCmPrereqs());
		defaultExport(root, descr);
		// The root is appended only when a parent is given. Otherwise it is returned unattached.
		if (parent != null)
			parent.appendChild(root);
		return root;
	}

}
