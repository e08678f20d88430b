/*
 * Holds the settings that a DMZ web engine instance runs with. The constructor reads the server
 * info, public smart-route client, tunnel flag, TLS version restriction and IP filter manager from
 * the repository's system store. It takes the RV transport from its caller or from
 * RuntimeBootstrap. Ports, keys, cipher policy, RV timeout and threshold are pushed in later
 * through setters. The named-property lookups fall back to their defaults whenever no wrapped
 * IConfigInstance was given.
 */
package com.tibco.ax.fw.webengine.dmz;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.common.IPublicSmartRouteClient;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.transport.dmzrv.DmzRv;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.ipfilter.FilterMgrFactory;
import com.tibco.ax.fw.util.ipfilter.IFilterMgr;
import com.tibco.ax.fw.webengine.app.IConfigInstance;
import com.tibco.ax.fw.webengine.app.ITunnelProvider;

import org.apache.commons.lang.StringUtils;

public class DMZConfig implements IConfigInstance {
	private IRepository repo = null;
	private IServerInfo serverInfo = null;
	/**
	 * Null when the store's smart-route client has no entries, so callers test for null instead of
	 * an empty list.
	 */
	private IPublicSmartRouteClient smartRoute = null;
	private boolean tunnelDmz = false;
	private IFilterMgr filterMgr = null;
	private IConfigInstance cfg = null;
	private ITunnelProvider tunnelProvider = null;
	private long ddtpThreshold;
	private int rvTimeout = 3600;
	/**
	 * Both cipher setters keep this in step with httpsCipherStrengthDesc; the description stays
	 * null until one of them runs.
	 */
	private int httpsCipherStrength = 0;
	private String httpsCipherStrengthDesc;
	private BCHttpsCiphersConstant httpsCipher = null;
	private int plainPort = 0;
	private int securePort = 0;
	private int secureCaPort = 0;
	private String secureKey = null;
	private String secureCaKey = null;
	private String gsGroup = null;
	private String restrictTlsVersion = null;
	private DmzRv dmzrv = null;
	
	public DMZConfig(IRepository repo, BCTrace trace) throws Exception {
		this(repo, null, trace);
	}
	
	public DMZConfig(IRepository repo, IConfigInstance cfg, BCTrace trace) throws Exception {
		this(repo, cfg, null, trace);
	}
	
	/**
	 * The repository, its system store, the server info and the smart-route client are all
	 * dereferenced here, so none may be null; any exception propagates to the caller.
	 */
	public DMZConfig(IRepository repo, IConfigInstance cfg, DmzRv dmzRv, BCTrace trace) throws Exception {
		this.repo = repo;
		this.cfg = cfg;
	    ISystemStore systemStore = repo.getSystemStore();
		serverInfo = systemStore.getServerInfo(); 
		smartRoute = systemStore.getPublicSmartRouteClient().getAllEntries().size() == 0 ? null : systemStore.getPublicSmartRouteClient();
		tunnelDmz = serverInfo.getBcProperties().isTunnelDmz();
		restrictTlsVersion = serverInfo.getBcProperties().getSecurityRestrictVersion();
		filterMgr = FilterMgrFactory.getFilterMgr(repo, trace);
		if(dmzRv == null) {
			// The returned instance is discarded; only the static getter's transport is kept, and
			// only when the caller passed no DmzRv.
			RuntimeBootstrap.sGetInstance();
			dmzrv =  RuntimeBootstrap.getDmzRvTransport();
		}
		else {
			dmzrv = dmzRv;
		}
	}

	/**
	 * Without a wrapped config the fixed name "DmzCfg" is returned, and getProperty and getInteger
	 * hand back their defaults unchanged.
	 */
	public String getInstanceName() {
		return cfg != null? cfg.getInstanceName() : "DmzCfg";
	}

	public String getProperty(String globalVar, String defaultValue) {
		return cfg != null? cfg.getProperty(globalVar, defaultValue) : defaultValue;
	}
	
	public int getInteger(String globalVar, int defaultValue) {
		return cfg != null? cfg.getInteger(globalVar, defaultValue) : defaultValue;
	}
	
	public IRepository getRepo() {
		return repo;
	}

	public IPublicSmartRouteClient getSmartRoute() {
		return smartRoute;
	}

	public boolean isTunnelDmz() {
		return tunnelDmz;
	}

	public IFilterMgr getFilterMgr() {
		return filterMgr;
	}
	
	public void setFilterMgr(IFilterMgr mgr) {
		this.filterMgr = mgr;
	}

	public IServerInfo getServerInfo() {
		return serverInfo;
	}
	
	public DmzRv getDmzRv() {
		return dmzrv;
	}

	public void setDdtpThreshold(long val) {
		ddtpThreshold = val;
	}

	public long getDdtpThreshold() {
		return ddtpThreshold;
	}

	public void setRvTimeout(int val) {
		rvTimeout = val;
	}

	public int getRvTimeout() {
		return rvTimeout;
	}

	/**
	 * Sets the strength and its description directly, e.g. 192 gives "Only 192-Bit and Stronger";
	 * the stored cipher constant is left as it was.
	 */
	public void setHttpsCipherStrength(int val) {
		httpsCipherStrength = val;
		httpsCipherStrengthDesc = "Only " + httpsCipherStrength + "-Bit and Stronger";
	}

	/**
	 * Maps a cipher name to a minimum strength and description, e.g. DISABLED_BELOW_128BIT gives
	 * 128 and "Only 128-Bit and Stronger". A name that fromString does not recognise changes
	 * nothing. A recognised constant outside the five listed sets strength 0 but keeps the
	 * previous description.
	 */
	public void setHttpsCipher(String val) {
		BCHttpsCiphersConstant cipher = BCHttpsCiphersConstant.fromString(val);
		if( cipher != null ) {
			httpsCipher = cipher;
			if( cipher == BCHttpsCiphersConstant.NONE ) {
				httpsCipherStrength = 0;
				httpsCipherStrengthDesc = "Only Stronger Than " + httpsCipherStrength + "-Bit";
			}
			else if( cipher == BCHttpsCiphersConstant.DISABLED_EXPORT ) {
				httpsCipherStrength = 65;
				httpsCipherStrengthDesc = "Only Stronger Than Export Policy";
			}
			else if( cipher == BCHttpsCiphersConstant.DISABLED_BELOW_128BIT ) {
				httpsCipherStrength = 128;
				httpsCipherStrengthDesc = "Only 128-Bit and Stronger";
			}
			else if( cipher == BCHttpsCiphersConstant.DISABLED_128BIT_AND_BELOW ) {
				httpsCipherStrength = 129;
				httpsCipherStrengthDesc = "Only Stronger Than 128-Bit";
			}
			else if( cipher == BCHttpsCiphersConstant.DISABLED_BELOW_256BIT ) {
				httpsCipherStrength = 256;
				httpsCipherStrengthDesc = "Only 256-Bit and Stronger";
			}
			else {
				httpsCipherStrength = 0;
			}
		}
	}

	/**
	 * Returns an empty string, not null, while no recognised cipher has been set.
	 */
	public String getHttpsCipher() {
		if( httpsCipher != null ) {
			return httpsCipher.toString();
		}
		else {
			return "";
		}
	}

	public int getHttpsCipherStrength() {
		return httpsCipherStrength;
	}

	public String getHttpsCipherStrengthDesc() {
		return httpsCipherStrengthDesc;
	}

	public BCHttpsCiphersConstant getHttpsCipherName() {
		return httpsCipher;
	}

	public void setTunnelProvider(ITunnelProvider prov) {
		tunnelProvider = prov;
	}
	
	public ITunnelProvider getTunnelProvider() {
		return tunnelProvider;
	}
	
	/**
	 * Splits the fcpHostPort property on colons, so "h:9000" gives {"h", "9000"}. Any exception,
	 * such as a null cfg or a null property value reaching split, yields {"", "0"}.
	 */
	public String[] getDdtpEndpoint() {
		try{ 
			return cfg.getProperty("gatewayProperties/server/fcpHostPort",null).split(":");
		}
		catch(Exception e) {
			return new String[] {"", "0"};
		}
	}

	public int getPlainPort() {
		return plainPort;
	}

	public void setPlainPort(int plainPort) {
		this.plainPort = plainPort;
	}

	public int getSecurePort() {
		return securePort;
	}

	public void setSecurePort(int securePort) {
		this.securePort = securePort;
	}

	public int getSecureCaPort() {
		return secureCaPort;
	}

	public void setSecureCaPort(int secureCaPort) {
		this.secureCaPort = secureCaPort;
	}

	/**
	 * Null and empty keys both come back as an empty string; getSecureCaKey does the same.
	 */
	public String getSecureKey() {
		if(StringUtils.isEmpty(secureKey)) {
			return "";
		}
		else {
			return secureKey;
		}
	}

	public void setSecureKey(String secureKey) {
		this.secureKey = secureKey;
	}

	public String getSecureCaKey() {
		if(StringUtils.isEmpty(secureCaKey)) {
			return "";
		}
		else {
			return secureCaKey;
		}
	}

	public void setSecureCaKey(String secureCaKey) {
		this.secureCaKey = secureCaKey;
	}

	public String getGSGroup() {
		return gsGroup;
	}

	public void setGSGroup(String gsGroup) {
		this.gsGroup = gsGroup;
	}

	public String getRestrictTlsVersion() {
		return restrictTlsVersion;
	}

}
