/*
 * Shared static helpers for gateway-server management. Four sorted lookup tables are filled once
 * in the static block; they map each transport type, such as "HTTP", to its protocol name, map
 * protocols back to types, and give each type a bit position and an alert column. The
 * repository-facing methods read heartbeat settings, check a group's configured ports against the
 * DMZ transports that are enabled, and find instances whose saved profile names a group for a
 * type. An int state encodes idle, shutdown and unknown as 0, -1 and -2 and otherwise holds one
 * bit per running type; the state helpers set, clear, list and describe those bits. The token
 * helpers validate user input, then build the parameter array passed to the key store.
 */
package com.tibco.ax.gs.mgmt.common;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.crypto.token.IParam;
import com.tibco.ax.fw.crypto.token.IToken;
import com.tibco.ax.fw.crypto.token.ParamFactory;
import com.tibco.ax.fw.crypto.token.ParamName;
import com.tibco.ax.fw.crypto.token.impl.Param;
import com.tibco.ax.fw.util.B2BException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * All members are static, and the class writes its lookup maps only in the static initializer, so
 * every call reads the same tables.
 */
public class GSCommon {

	/**
	 * Maps a type to its protocol name, e.g. "SFTP" to "GatewayServerSFTP"; as a TreeMap it makes
	 * getAllGatewayServerTypes yield keys in sorted order.
	 */
	private static Map<String, String> typeProtocolMap = new TreeMap<String, String>();

	/**
	 * Inverse of typeProtocolMap, and the two must be kept in step: getTypeForProtocol and
	 * getTypeForGSParticipant read this one, while getProtocolForType reads the other.
	 */
	private static Map<String, String> protocolTypeMap = new TreeMap<String, String>();

	/**
	 * Bit index of each type inside a running-state mask: HTTP 0, PX 1, FTPS 2, SFTP 3, FILE 4,
	 * TCM 6. A type absent here is always reported as not running.
	 */
	private static Map<String, Integer> typeBitPosMap = new TreeMap<String, Integer>();

	/**
	 * Alert column per type, plus a "GatewayServer" key that has no counterpart in the other maps.
	 */
	private static Map<String, String> typeAlertAuxColMap = new TreeMap<String, String>();

	// STATIC BLOCK STARTS
	static {

		typeProtocolMap.put("HTTP",
				"GatewayServerHTTP");
		/*
		 * File support
		 */
		typeProtocolMap.put("FILE", "GatewayServerFile");
		typeProtocolMap.put("PX",
				"GatewayServerPX");
		typeProtocolMap.put("FTPS",
				"GatewayServerFTPS");
		typeProtocolMap.put("SFTP",
				"GatewayServerSFTP");
		/*
		 * TCM Support
		 */
		typeProtocolMap.put("TCM", "GatewayServerTCM");

		protocolTypeMap.put("GatewayServerHTTP",
				"HTTP");
		protocolTypeMap.put("GatewayServerFile",
				"FILE");
		protocolTypeMap.put("GatewayServerPX",
				"PX");
		protocolTypeMap.put("GatewayServerFTPS",
				"FTPS");
		protocolTypeMap.put("GatewayServerSFTP",
				"SFTP");
		/*
		 * TCM support
		 */
		protocolTypeMap.put("GatewayServerTCM", "TCM");

		typeBitPosMap.put("PX",
				1);
		typeBitPosMap.put("HTTP",
				0);
		typeBitPosMap.put("FTPS",
				2);
		typeBitPosMap.put("SFTP",
				3);
		/*
		 * File support
		 */
		typeBitPosMap.put("FILE", 4);
		/*
		 * TCM Support
		 */
		typeBitPosMap.put("TCM", 6);

		typeAlertAuxColMap.put("PX",
				"AUX8");
		typeAlertAuxColMap.put("HTTP",
				"AUX9");
		typeAlertAuxColMap.put("FTPS",
				"AUX10");
		typeAlertAuxColMap.put("SFTP",
				"AUX11");
		/*
		 * File support
		 */
		typeAlertAuxColMap.put("FILE", "AUX12");
		// This key is neither a type nor a protocol, so getAlertCols includes AUX7 even though
		// getAllGatewayServerTypes has no "GatewayServer".
		typeAlertAuxColMap.put("GatewayServer",
				"AUX7");
		/*
		 * TCM Support
		 */
		typeAlertAuxColMap.put("TCM", "AUX13");

	} // STATIC BLOCK ENDS

	/**
	 * Reads the setting through repository, system store, server info and BC properties. The value
	 * must be stored as an Integer, because a null fails on intValue and any other type fails on
	 * the cast.
	 */
	public static int getHeartbeatInterval(IRepository irepo) {
		return ((Integer) irepo.getSystemStore().getServerInfo()
				.getBcProperties().getPropertyValue("bc.gs.heartbeat.interval"))
				.intValue();
	}

	/**
	 * Same lookup and Integer rule as getHeartbeatInterval, under the key for the update lost
	 * count.
	 */
	public static int getHeartbeatLossCountForUpdate(IRepository irepo) {
		return ((Integer) irepo.getSystemStore().getServerInfo()
				.getBcProperties().getPropertyValue("bc.gs.heartbeat.lostcount.update"))
				.intValue();
	}

	/**
	 * Same lookup and Integer rule as getHeartbeatInterval, under the key for the delete lost
	 * count.
	 */
	public static int getHeartbeatLossCountForDelete(IRepository irepo) {
		return ((Integer) irepo.getSystemStore().getServerInfo()
				.getBcProperties().getPropertyValue("bc.gs.heartbeat.lostcount.delete"))
				.intValue();
	}

	/**
	 * Answers whether at least one DMZ transport able to carry the type is enabled: HTTP accepts
	 * any of HTTP, HTTPS or HTTPSCA, and FTPS accepts either FTPD or FTPSD. Types with no DMZ
	 * check, such as PX, TCM or an unrecognised string, give true.
	 */
	public static boolean isTransportTypeEnabledIB(String type, IRepository repo) {
		IDmzInfo dmz = repo.getSystemStore().getServerInfo().getDmzInfo();
		if ("FILE".equals(type)) {
			return dmz.getTransportByName(BCTransportType.FILE.toString())
					.isEnabled();
		} else if ("HTTP".equals(type)) {
			return (dmz.getTransportByName(BCTransportType.HTTP.toString())
					.isEnabled()
					|| dmz.getTransportByName(BCTransportType.HTTPS.toString())
							.isEnabled() || 
							dmz.getTransportByName(BCTransportType.HTTPSCA.toString())
							.isEnabled());
		} else if ("FTPS".equals(type)) {
			return (dmz.getTransportByName(BCTransportType.FTPD.toString())
					.isEnabled() || dmz.getTransportByName(
					BCTransportType.FTPSD.toString()).isEnabled());
		} else if ("SFTP".equals(type)) {
			return dmz.getTransportByName(BCTransportType.SFTPD.toString())
					.isEnabled();
		} else {
			return true;
		}
	}

	/**
	 * Unlike isTransportTypeEnabledIB, this checks only the DMZ transports that the group's
	 * settings actually use and returns the names of the disabled ones. An empty list means
	 * nothing is in the way; PX, TCM and "Unknown" groups always get an empty list.
	 */
	public static List<String> disabledIBTransportsForGsGroup(IParticipant gsPart, IRepository repo) {
		List<String> offendingIBTransports = new ArrayList<String>();

		String type = getTypeForGSParticipant(gsPart);

		IDmzInfo dmz = repo.getSystemStore().getServerInfo().getDmzInfo();
		if ("FILE".equals(type)) {
			if (!dmz.getTransportByName(BCTransportType.FILE.toString())
					.isEnabled()) {
				offendingIBTransports.add(BCTransportType.FILE.toString());
			}
		} else if ("HTTP".equals(type)) {
			// A port value of 0 marks that listener as unused, so only nonzero ports are checked
			// below, and each value must be an Integer for the unboxing cast. Example: plain 0,
			// secure 443 and CA 0 with HTTPS disabled yields only the HTTPS transport name.
			int pport = (Integer) gsPart.getEnabledProtocolByName("GatewayServerHTTP").getPropertyByName("Ports.plainPort").getValue();
			int sport = (Integer) gsPart.getEnabledProtocolByName("GatewayServerHTTP").getPropertyByName("Ports.securePort").getValue();
			int scaport = (Integer) gsPart.getEnabledProtocolByName("GatewayServerHTTP").getPropertyByName("Ports.secureCaPort").getValue();
			if ((pport != 0) && !dmz.getTransportByName(BCTransportType.HTTP.toString())
					.isEnabled()) {
				offendingIBTransports.add(BCTransportType.HTTP.toString());
			}
			if ((sport != 0) && !dmz.getTransportByName(BCTransportType.HTTPS.toString())
					.isEnabled()) {
				offendingIBTransports.add(BCTransportType.HTTPS.toString());
			}
			if ((scaport != 0) && !dmz.getTransportByName(BCTransportType.HTTPSCA.toString())
					.isEnabled()) {
				offendingIBTransports.add(BCTransportType.HTTPSCA.toString());
			}
		} else if ("FTPS".equals(type)) {
			// EnableSSL is compared as text, so Boolean true and the string "TRUE" both select
			// FTPSD, while anything else, such as "yes", selects FTPD. Exactly one of the two
			// transports is checked.
			Object obj = gsPart.getEnabledProtocolByName("GatewayServerFTPS").getPropertyByName("Ports.EnableSSL").getValue();
			boolean enableSSL = "true".equalsIgnoreCase(obj.toString());
			if (enableSSL) {
				if (!dmz.getTransportByName(BCTransportType.FTPSD.toString())
						.isEnabled()) {
					offendingIBTransports.add(BCTransportType.FTPSD.toString());
				}
			} else {
				if (!dmz.getTransportByName(BCTransportType.FTPD.toString())
						.isEnabled()) {
					offendingIBTransports.add(BCTransportType.FTPD.toString());
				}
			}
		} else if ("SFTP".equals(type)) {
			if (!dmz.getTransportByName(BCTransportType.SFTPD.toString())
					.isEnabled()) {
				offendingIBTransports.add(BCTransportType.SFTPD.toString());
			}
		}
		return offendingIBTransports;
	}
	
	/**
	 * Returns the instances that would use the given DMZ transport. For each instance, the saved
	 * profile of the matching type gives its group, and that group's participant must have the
	 * port for this transport set above 0; FILE needs only a group. A transport name not handled
	 * here yields an empty list.
	 */
	public static List<Instance> assignedInstancesForIBTransports(String ibTransport, IRepository repo) throws B2BException {
		List<Instance> assignedInstances = new ArrayList<Instance>();
		
		// getInstances is called only inside the matching branch, so instances are fetched once
		// per call and only for a handled transport.
		InstanceIterator itr = InstanceIterator.getSingleton();
		if (BCTransportType.FILE.toString().equals(ibTransport)) {
			for (Instance inst : itr.getInstances(repo)) {
				String group = getAssignedGroupForType(inst, repo, "FILE");
				if (StringUtils.isNotEmpty(group)) {
					assignedInstances.add(inst);
				}
			}
		} else if (BCTransportType.HTTP.toString().equals(ibTransport)) {
			for (Instance inst : itr.getInstances(repo)) {
				String group = getAssignedGroupForType(inst, repo, "HTTP");
				if (StringUtils.isNotEmpty(group)) {
					// The group name doubles as the participant profile name, which is used to
					// read that group's HTTP ports.
					IParticipant gsPart = repo.getPProfileStore().getProfileByName(group);
					int pport = (Integer) gsPart.getEnabledProtocolByName("GatewayServerHTTP").getPropertyByName("Ports.plainPort").getValue();
					if (pport > 0) {
						assignedInstances.add(inst);
					}
				}
			}
		} else if (BCTransportType.HTTPS.toString().equals(ibTransport)) {
			for (Instance inst : itr.getInstances(repo)) {
				String group = getAssignedGroupForType(inst, repo, "HTTP");
				if (StringUtils.isNotEmpty(group)) {
					IParticipant gsPart = repo.getPProfileStore().getProfileByName(group);
					int sport = (Integer) gsPart.getEnabledProtocolByName("GatewayServerHTTP").getPropertyByName("Ports.securePort").getValue();
					if (sport > 0) {
						assignedInstances.add(inst);
					}
				}
			}
		} else if (BCTransportType.HTTPSCA.toString().equals(ibTransport)) {
			for (Instance inst : itr.getInstances(repo)) {
				String group = getAssignedGroupForType(inst, repo, "HTTP");
				if (StringUtils.isNotEmpty(group)) {
					IParticipant gsPart = repo.getPProfileStore().getProfileByName(group);
					int scaport = (Integer) gsPart.getEnabledProtocolByName("GatewayServerHTTP").getPropertyByName("Ports.secureCaPort").getValue();
					if (scaport > 0) {
						assignedInstances.add(inst);
					}
				}
			}
		} else if (BCTransportType.FTPD.toString().equals(ibTransport)) {
			// FTPD and FTPSD both read the FTPS group's profile and differ only in which port,
			// plain or secure, must be positive.
			for (Instance inst : itr.getInstances(repo)) {
				String group = getAssignedGroupForType(inst, repo, "FTPS");
				if (StringUtils.isNotEmpty(group)) {
					IParticipant gsPart = repo.getPProfileStore().getProfileByName(group);
					int pport = (Integer) gsPart.getEnabledProtocolByName("GatewayServerFTPS").getPropertyByName("Ports.plainPort").getValue();
					if (pport > 0) {
						assignedInstances.add(inst);
					}
				}
			}
		} else if (BCTransportType.FTPSD.toString().equals(ibTransport)) {
			for (Instance inst : itr.getInstances(repo)) {
				String group = getAssignedGroupForType(inst, repo, "FTPS");
				if (StringUtils.isNotEmpty(group)) {
					IParticipant gsPart = repo.getPProfileStore().getProfileByName(group);
					int sport = (Integer) gsPart.getEnabledProtocolByName("GatewayServerFTPS").getPropertyByName("Ports.securePort").getValue();
					if (sport > 0) {
						assignedInstances.add(inst);
					}
				}
			}
		} else if (BCTransportType.SFTPD.toString().equals(ibTransport)) {
			// For SFTP only the secure port is checked.
			for (Instance inst : itr.getInstances(repo)) {
				String group = getAssignedGroupForType(inst, repo, "SFTP");
				if (StringUtils.isNotEmpty(group)) {
					IParticipant gsPart = repo.getPProfileStore().getProfileByName(group);
					int sport = (Integer) gsPart.getEnabledProtocolByName("GatewayServerSFTP").getPropertyByName("Ports.securePort").getValue();
					if (sport > 0) {
						assignedInstances.add(inst);
					}
				}
			}
		}
		
		return assignedInstances;
	}

	/**
	 * Builds a ProfileManager for the instance's host and JMX port, loads its profile for the type
	 * and returns the gsGroup property. A missing profile gives an empty string; callers test with
	 * StringUtils.isNotEmpty, which also treats a null property as no group.
	 */
	public static String getAssignedGroupForType(Instance inst, IRepository repo, String type) throws B2BException {
		String jmxPort = inst.getJmxPort();
		String host = inst.getHostName();
		ProfileManager profMgr = new ProfileManager(repo, host, jmxPort);
		Profile prof = profMgr.loadProfile(type);
		return (prof != null) ? prof.getProperty("gsGroup") : "";
	}

	/**
	 * Throws RuntimeException for a type missing from typeProtocolMap. A null type fails earlier,
	 * because TreeMap.get rejects null keys with NullPointerException.
	 */
	public static String getProtocolForType(String type) {
		String prot = typeProtocolMap.get(type);
		if (StringUtils.isNotEmpty(prot)) {
			return prot;
		} else {
			throw new RuntimeException("Unknown type");
		}
	}

	/**
	 * Values come back in key order: FILE, FTPS, GatewayServer, HTTP, PX, SFTP and TCM give AUX12,
	 * AUX10, AUX7, AUX9, AUX8, AUX11 and AUX13. The collection is a view of the static map.
	 */
	public static Collection getAlertCols() {
		return typeAlertAuxColMap.values();
	}

	/**
	 * Same unknown-type rule as getProtocolForType, except that "GatewayServer" is also accepted
	 * here.
	 */
	public static String getAlertColForType(String type) {
		String alertCol = typeAlertAuxColMap.get(type);
		if (StringUtils.isNotEmpty(alertCol)) {
			return alertCol;
		} else {
			throw new RuntimeException("Unknown type");
		}
	}

	/**
	 * Expects a full protocol name such as "GatewayServerFTPS", not a type.
	 */
	public static String getTypeForProtocol(String prot) {
		String type = protocolTypeMap.get(prot);
		if (StringUtils.isNotEmpty(type)) {
			return type;
		} else {
			throw new RuntimeException("Unknown protocol");
		}
	}

	/**
	 * Returns the type of the first enabled protocol that is a gateway-server protocol, so when
	 * several match, the result depends on the iteration order of the map that getEnabledProtocols
	 * returns. With no match it returns "Unknown", which none of the lookup maps holds.
	 */
	public static String getTypeForGSParticipant(IParticipant ip) {
		for (Object o : ip.getEnabledProtocols(true).values()) {
			IEnabledProtocol iep = (IEnabledProtocol) o;
			String type = protocolTypeMap.get(iep.getName());
			if (StringUtils.isNotEmpty(type)) {
				return type;
			}
		}
		return "Unknown";
	}

	/**
	 * Keeps each known protocol whose name is a key of the installed-grammars map, giving a sorted
	 * set. The grammars map is fetched again on each of the six iterations.
	 */
	public static Set<String> getEnabledGatewayServerProtocols(IRepository repo) {
		Set<String> allGSProts = getAllGatewayServerProtocols();
		Set<String> enabledGSProts = new TreeSet<String>();
		for (String prot : allGSProts) {
			if (repo.getOperationStore().getCompleteSetOfInstalledGrammars()
					.keySet().contains(prot))
				enabledGSProts.add(prot);
		}
		return enabledGSProts;
	}

	/**
	 * Returns the live key view of protocolTypeMap, so removing from it would remove that mapping
	 * for every caller.
	 */
	public static Set<String> getAllGatewayServerProtocols() {
		return protocolTypeMap.keySet();
	}
	
	public static Set<String> getEnabledGatewayServerTypes(IRepository repo) {
		Set<String> enabledGSTypes = new TreeSet<String>();
		Set<String> enabledGSProts = getEnabledGatewayServerProtocols(repo);
		for ( String prot: enabledGSProts ) {
			// getTypeForProtocol cannot throw here, because each protocol comes from
			// protocolTypeMap's own keys.
			enabledGSTypes.add(getTypeForProtocol(prot));
		}
		return enabledGSTypes;
	}

	/**
	 * Live, sorted key view of typeProtocolMap; the same caution applies as for
	 * getAllGatewayServerProtocols.
	 */
	public static Set<String> getAllGatewayServerTypes() {
		return typeProtocolMap.keySet();
	}
	

	public static boolean isGatewayServerProtocol(String prot) {
		if (getAllGatewayServerProtocols().contains(prot))
			return true;
		return false;
	}

	/**
	 * Returns -1 for a type missing from typeBitPosMap, and the state methods read that as "leave
	 * unchanged" or "not running".
	 */
	private static int getBitPosForType(String type) {
		Integer pos = (Integer) typeBitPosMap.get(type);
		if (pos != null) {
			return pos;
		} else {
			return -1;
		}
	}

	/**
	 * Of the three special states, 0 has no type bit set, and the two negative values fall outside
	 * the bitmask because isStateRunning treats any negative state as nothing running.
	 */
	public static int getIdleState() {
		return 0;
	}

	public static int getShutdownState() {
		return -1;
	}

	public static int getUnknownState() {
		return -2;
	}

	public static boolean isStateUnknown(int state) {
		return state == getUnknownState();
	}

	public static boolean isStateShutdown(int state) {
		return state == getShutdownState();
	}

	public static boolean isStateIdle(int state) {
		return state == getIdleState();
	}

	public static boolean isStateNotRunning(int state, String type) {
		return !isStateRunning(state, type);
	}

	/**
	 * Tests the type's bit, with the mask equal to 2 to the power of its position. For example,
	 * FTPS at position 2 gives mask 4, so state 5 (HTTP and FTPS) counts as running for FTPS and
	 * state 3 does not. Negative states and unknown types give false.
	 */
	public static boolean isStateRunning(int state, String type) {
		if (state < 0) {
			return false;
		}
		int bitpos = getBitPosForType(type);
		if (bitpos == -1) {
			return false;
		}
		// Math.pow returns a double, but the positions used are small, so the cast yields the
		// exact power of two.
		int mask = (int) Math.pow(2, bitpos);
		return (state & mask) != 0;
	}

	/**
	 * Sets the type's bit, e.g. state 1 with SFTP (position 3) gives 9. A negative starting state
	 * stays negative, since the mask never sets the sign bit, so the result still reads as not
	 * running.
	 */
	public static int setStateRunning(int state, String type) {
		int bitpos = getBitPosForType(type);
		if (bitpos == -1) {
			return state;
		}
		int mask = (int) Math.pow(2, bitpos);
		return (state | mask);
	}

	/**
	 * Clears the type's bit, and clearing the last one returns 0, which reads as IDLE. Example:
	 * clearing FTPS from state 5 gives 1, and then clearing HTTP gives 0.
	 */
	public static int setStateNotRunning(int state, String type) {
		int bitpos = getBitPosForType(type);
		if (bitpos == -1) {
			return state;
		}
		int mask = (int) Math.pow(2, bitpos);
		// XOR with all ones inverts the mask, e.g. 4 becomes every bit except bit 2, so the AND
		// below keeps the bits of all other types.
		mask ^= 0xffffffff;
		return (state & mask);
	}

	/**
	 * Lists the running type names in a fixed order: HTTP, FTPS, SFTP, PX, PSR, FILE, TCM. Zero
	 * and negative states give an empty list; state 17 gives HTTP and FILE.
	 */
	public static List getRunningStates(int state) {
		List lst = new ArrayList();
		if (state > 0) {
			if (isStateRunning(state, "HTTP")) {
				lst.add("HTTP");
			}
			if (isStateRunning(state, "FTPS")) {
				lst.add("FTPS");
			}
			if (isStateRunning(state, "SFTP")) {
				lst.add("SFTP");
			}
			if (isStateRunning(state, "PX")) {
				lst.add("PX");
			}
			if (isStateRunning(state, "PSR")) {
				lst.add("PSR");
			}
			/*
			 * File support
			 */
			if (isStateRunning(state, "FILE")) {
				lst.add("FILE");
			}
			/*
			 * TCM support
			 */
			if (isStateRunning(state, "TCM")) {
				lst.add("TCM");
			}
		}
		return lst;
	}

	/**
	 * IDLE, SHUTDOWN and UNKNOWN take precedence as fixed words. Otherwise, each type running in
	 * state joins the RUNNING group if its bit is also set in ftState, and the STANDBY group if
	 * not.
	 */
	public static String getStateDesc(int state, int ftState) {
		if (isStateShutdown(state)) {
			return "SHUTDOWN";
		}
		if (isStateUnknown(state)) {
			return "UNKNOWN";
		}
		if (isStateIdle(state)) {
			return "IDLE";
		}
		boolean isHTTPRunning = isStateRunning(state, "HTTP");
		boolean isFTPSRunning = isStateRunning(state, "FTPS");
		boolean isSFTPRunning = isStateRunning(state, "SFTP");
		boolean isPXRunning = isStateRunning(state, "PX");
		boolean isPSRRunning = isStateRunning(state, "PSR");
		/*
		 * File support
		 */
		boolean isFileRunning = isStateRunning(state, "FILE");
		
		/*
		 * TCM support
		 */
		boolean isTCMRunning = isStateRunning(state, "TCM");

		boolean isHTTPFtRunning = isStateRunning(ftState,
				"HTTP");
		boolean isFTPSFtRunning = isStateRunning(ftState,
				"FTPS");
		boolean isSFTPFtRunning = isStateRunning(ftState,
				"SFTP");
		boolean isPXFtRunning = isStateRunning(ftState, "PX");
		boolean isPSRFtRunning = isStateRunning(ftState, "PSR");
		/*
		 * File support
		 */
		boolean isFileFtRunning = isStateRunning(ftState, "FILE");
		
		/*
		 * TCM support
		 */
		boolean isTCMFtRunning = isStateRunning(ftState, "TCM");

		// Both strings start with their prefix and are blanked below if no type was appended.
		String running = "RUNNING"
				+ ((isHTTPRunning && isHTTPFtRunning) ? "-HTTP" : "")
				+ ((isFTPSRunning && isFTPSFtRunning) ? "-FTPS" : "")
				+ ((isSFTPRunning && isSFTPFtRunning) ? "-SFTP" : "")
				+ ((isPXRunning && isPXFtRunning) ? "-PX" : "")
				+ ((isFileRunning && isFileFtRunning) ? "-FILE" : "")
				+ ((isTCMRunning && isTCMFtRunning) ? "-TCM" : "")
				+ ((isPSRRunning && isPSRFtRunning) ? "-PSR" : "");
		String standby = "STANDBY"
				+ ((isHTTPRunning && !isHTTPFtRunning) ? "-HTTP" : "")
				+ ((isFTPSRunning && !isFTPSFtRunning) ? "-FTPS" : "")
				+ ((isSFTPRunning && !isSFTPFtRunning) ? "-SFTP" : "")
				+ ((isPXRunning && !isPXFtRunning) ? "-PX" : "")
				+ ((isFileRunning && !isFileFtRunning) ? "-FILE" : "")
				+ ((isTCMRunning && !isTCMFtRunning) ? "-TCM" : "")
				+ ((isPSRRunning && !isPSRFtRunning) ? "-PSR" : "");
		// The <br> separator is added only when both groups are non-empty. State 17 with ftState 1
		// gives "RUNNING-HTTP<br>STANDBY-FILE"; with ftState -1 every running type counts as
		// standby, giving "STANDBY-HTTP-FILE". A positive state holding only unmapped bits, such
		// as 32, gives an empty string.
		boolean needBreak = (running.length() > "RUNNING".length() && standby
				.length() > "STANDBY".length());
		running = (running.length() > "RUNNING".length()) ? running : "";
		standby = (standby.length() > "STANDBY".length()) ? standby : "";
		return running + (needBreak ? "<br>" : "") + standby;
	}

	/**
	 * Throws if any GS token in the key store already has this name, compared case-insensitively,
	 * so "Edge1" clashes with "EDGE1".
	 */
	public static void validateGSTokenExists(IRepository repo, String tokenName) throws Exception {
		List<IToken> tokens = repo.getKeyStore().getGsTokens();
		for (IToken tkn : tokens) {
			if (StringUtils.equalsIgnoreCase(tkn.getName(), tokenName)) {
				throw new Exception ("A token with the same name already exists.");
			}
		}
	}
	
	/**
	 * Checks the input in order and throws on the first problem: the name is required, while ports
	 * and bindings are optional but must be valid when given. A port must parse as an integer from
	 * 0 to 65535 inclusive, and a non-number raises the same message as an out-of-range value.
	 */
	public static void validateGSTokenParams(String tokenName, String tokenDesc, String jmxPort, String ddtpPort, String publicBinding, String systemBinding) 
	throws Exception {
		if (StringUtils.isEmpty(tokenName)) { 
			throw new Exception ("Token name is mandatory.");
		}
		
		if (StringUtils.isNotEmpty(jmxPort)) {
			try {
				int k = Integer.parseInt(jmxPort);
				if (k < 0 || k > 65535) { 
					throw new Exception ("Management Port must be valid integer between 0 and 65535.");
				}
			} catch (NumberFormatException e) {
				throw new Exception ("Management Port must be valid integer between 0 and 65535.");
			}
		}

		if (StringUtils.isNotEmpty(ddtpPort)) {
			try {
				int k = Integer.parseInt(ddtpPort);
				if (k < 0 || k > 65535) { 
					throw new Exception ("Data Port must be valid integer between 0 and 65535.");
				}
			} catch (NumberFormatException e) {
				throw new Exception ("Data Port must be valid integer between 0 and 65535.");
			}
		}

		if (StringUtils.isNotEmpty(publicBinding) && !isValidIPHost(publicBinding)) {
			throw new Exception ("Public Transport Binding must be a single IP address or host name.");
		}

		if (StringUtils.isNotEmpty(systemBinding) && !isValidIPHost(systemBinding)) {
			throw new Exception ("Management and Data Transport Binding must be a single IP address or host name.");
		}
	}

	/**
	 * Assembles the key-store parameters and has the key store create the token. The seven fixed
	 * slots come first and each binding given adds one slot, so the array is sized 7 plus
	 * optionalCount and indx ends exactly at its length.
	 */
	public static IToken createGSToken(IRepository repo, String tokenName, String tokenDesc, String jmxPort, String ddtpPort, String publicBinding, String systemBinding, Map jmsProps)
			throws Exception {

		// A null description is stored as empty text.
		if (tokenDesc == null) {
			tokenDesc = "";
		}

		int optionalCount = 0;

		if (StringUtils.isNotEmpty(publicBinding)) {
			optionalCount++;
		}

		if (StringUtils.isNotEmpty(systemBinding)) {
			optionalCount++;
		}

		IToken token = null;
		IParam[] params = new Param[7 + optionalCount];
		params[0] = ParamFactory.createParam(ParamName.INSTALL_NAME, repo.getSystemStore().getServerInfo().getName());
		params[1] = ParamFactory.createParam(ParamName.INSTALL_PREFIX, repo.getSystemStore().getServerInfo().getPrefix());
		// jmsProps must be a HashMap or null for this cast to succeed.
		params[2] = ParamFactory.createParam(ParamName.JMS_PROPS, (HashMap) jmsProps);
		// Both ports must be numeric here: unlike in validateGSTokenParams, an empty or null value
		// makes Integer.parseInt throw NumberFormatException.
		params[3] = ParamFactory.createParam(ParamName.JMXPORT, Integer.valueOf(Integer.parseInt(jmxPort)));
		params[4] = ParamFactory.createParam(ParamName.DDTPPORT, Integer.valueOf(Integer.parseInt(ddtpPort)));
		params[5] = ParamFactory.createParam(ParamName.TOKEN_NAME, tokenName);
		params[6] = ParamFactory.createParam(ParamName.TOKEN_DESC, tokenDesc);

		int indx = 7;

		if (StringUtils.isNotEmpty(publicBinding)) {
			if (isIP(publicBinding)) {
				params[indx++] = ParamFactory.createParam(ParamName.PUBLIC_BINDING, ParamName.IPADDRESS, publicBinding);
			} else {
				params[indx++] = ParamFactory.createParam(ParamName.PUBLIC_BINDING, ParamName.HOSTNAME, publicBinding);
			}
		}

		if (StringUtils.isNotEmpty(systemBinding)) {
			if (isIP(systemBinding)) {
				params[indx++] = ParamFactory.createParam(ParamName.SYSTEM_BINDING, ParamName.IPADDRESS, systemBinding);
			} else {
				params[indx++] = ParamFactory.createParam(ParamName.SYSTEM_BINDING, ParamName.HOSTNAME, systemBinding);
			}
		}

		token = repo.getKeyStore().createGsToken(params);

		return token;
	}

	/**
	 * Accepts a string whose first character is a letter or digit and whose remaining characters
	 * are letters, digits, hyphens or dots. An empty string returns true and null throws, so
	 * callers test for emptiness first.
	 */
	public static boolean isValidIPHost(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (i == 0) {
				if (!Character.isDigit(c) && !Character.isLetter(c)) {
					return false;
				}
			} else if (!Character.isDigit(c) && !Character.isLetter(c) && c != '-' && c != '.') {
				return false;
			}
		}
		return true;
	}

	public static String wrapNull(String value) {
		if (value != null) {
			return value;
		} else {
			return "";
		}
	}
	
	public static boolean isIP(String value) {
		boolean isIP = false;
		String[] splits = StringUtils.split(value, ".");
		if (splits != null && splits.length == 4) {
			for (int i = 0; i < splits.length; i++) {
				if (!StringUtils.isNumeric(splits[i])) {
					isIP = false;
					break;
				}
				// The flag is set only after a part passes, so it ends true only when all four
				// parts pass; a failing part resets it to false and breaks out.
				isIP = true;
			}
		}
		return isIP;

	}

}
