/*
 * Decides whether a stored configuration item may be removed, and throws BCConstraintException
 * describing the first other item found still referencing it. scanForDependents picks the checks
 * that apply from the item's runtime type. Each check queries referencing types through JdbcPeer,
 * using criteria built by safeAND and safeOR, and hands the first hit to constraintHit, which
 * routes it to a type-specific message builder that throws. Interface components take a separate
 * path: their operations are traced with direct SQL over one read connection through protocol
 * binding, agreement and participant tables, so the error can list the partner pairs involved.
 * Methods return normally when nothing depends on the item.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCConstraintException;
import com.tibco.ax.fw.cfg.systems.LdapCategory;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.impl.om.OmBizAgreement;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmDBMapping;
import com.tibco.ax.fw.impl.om.OmDmzInfo;
import com.tibco.ax.fw.impl.om.OmDomainId;
import com.tibco.ax.fw.impl.om.OmDomainType;
import com.tibco.ax.fw.impl.om.OmEmailMoniker;
import com.tibco.ax.fw.impl.om.OmEnabledProtocol;
import com.tibco.ax.fw.impl.om.OmInterfaceComponent;
import com.tibco.ax.fw.impl.om.OmInterfaceDir;
import com.tibco.ax.fw.impl.om.OmJdbcInfo;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmLdapInfo;
import com.tibco.ax.fw.impl.om.OmOperationBinding;
import com.tibco.ax.fw.impl.om.OmOperationInfo;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.impl.om.OmPartnerCCode;
import com.tibco.ax.fw.impl.om.OmProtocolBinding;
import com.tibco.ax.fw.impl.om.OmProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmProxyInfo;
import com.tibco.ax.fw.impl.om.OmRole;
import com.tibco.ax.fw.impl.om.OmRoleBinding;
import com.tibco.ax.fw.impl.om.OmSecurityInfo;
import com.tibco.ax.fw.impl.om.OmServerInfo;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmSupplyCCode;
import com.tibco.ax.fw.impl.om.OmUser;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MTypeFactory;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.OIDNameMap;
import com.tibco.ax.fw.store.SOSession;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.legacy.NameValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class DbConstraints {
	
	/**
	 * Store given at construction; sos() casts it to DbStore on every use, so it must be a DbStore
	 * for any check to run.
	 */
	private DbPersistBase m_store;
	
	public DbConstraints(DbPersistBase store) {
		m_store = store;
	}
	
	 // A credential still referenced as a shadow by an item that is not in the trash cannot be deleted.
	 public void scanForShadow(OmKeyStoreItem item) {
		  
		  // Each check builds its own JdbcPeer from the current session and DB utility, so no
		  // query state carries over between checks.
		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  MUserDefined t = null;
		  MProperty p = null;
		  List oids = null;
		  t = fac.getTypeByName(OmKeyStoreItem.getGlobalMoniker());
		  p = t.getPropertyByName("shdwid");
		  // OIDs of every key store item whose shdwid column holds this item's OID, that is, every
		  // item that names it as its shadow.
		  oids = jdbc.doSelectDependents(t, safeAND(p, oid));
			boolean inuse = false;
			// Dependents already in the workbench trash do not count. The loop consumes the list
			// and stops at the first one missing from the trash; for dependents [a, b] with only a
			// trashed, a is removed and skipped, then b sets inuse.
			if (MiscUtil.isEmptyList(oids) == false) {
				while (inuse == false && oids.size() > 0)
					if (sos().m_wb.trash().get(oids.remove(0)) == null)
						inuse = true;
			}
			if (inuse) {
				StringBuffer buf = StringUtil.sb(512);
				String tn = item.getType().getName();
				String n = item.getName();
				buf.append(tn).append(": ").append(n)
						.append(", cannot be deleted as it is currently ")
						.append("assigned as a shadow credential");
				// Message example: "<type name>: <item name>, cannot be deleted as it is currently
				// assigned as a shadow credential".
				throw new BCConstraintException(buf.toString());
			}
	 }
	
	 /**
	  * The type checks are not exclusive: every matching check runs in this order, and the first
	  * dependency found throws, so later checks never run. An item matching none of these types
	  * returns without any query.
	  */
	 public void scanForDependents(OmStoreItem item) {
		 if (item instanceof OmEnabledProtocol) scanForOmEnabledProtocol(item);
		 if (item instanceof OmInterfaceComponent) scanForOmInterfaceComponent(item);
		 if (item instanceof OmLdapInfo) scanForOmLdapInfo(item);
		 if (item instanceof OmProxyInfo) scanForOmProxyInfo(item);
		 if (item instanceof OmJdbcInfo) scanForOmJdbcInfo(item);
		 if (item instanceof OmParticipant) scanForOmParticipant(item);
		 if (item instanceof OmPartnerCCode) scanForOmPartnerCCode(item);
		 if (item instanceof OmSupplyCCode) scanForOmSupplyCCode(item);
		 if (item instanceof OmKeyStoreItem) scanForOmKeyStoreItem(item);
		 if (item instanceof OmRole) scanForOmRole(item);
		 if (item instanceof OmProtocolGrammar) scanForOmProtocolGrammar(item);
		 if (item instanceof OmDomainType) scanForOmDomainType(item);
		 if (item instanceof OmDomainId) scanForOmDomainId(item);
		 if (item instanceof OmChannelInfo) scanForPBE(item);
	 }
	 

	 /**
	  * Gathers the operations under the component, finds every business agreement whose bindings
	  * use each one, and throws one exception listing the agreements' partner pairs per operation
	  * path.
	  */
	 private void scanForOmInterfaceComponent(OmStoreItem item) {
		  
		 List lst = scanForOmIC(item);
		 Map depends = new HashMap();
		 // A directory tree with no operations yields an empty list, and the component is then
		 // treated as unused.
		 if (MiscUtil.isEmptyList(lst)) return;
		 
		 Connection con = null;
		 // The entry may be null, leaving con null. The same connection serves every lookup below,
		 // and each lookup rolls back through cancel() when it finishes.
		 DBConnectionEntry ce = sos().impl().readDB();
		 con = ce == null ? null : ce.getConnection();
		 try {
			 for (int i = 0; i < lst.size(); i++) {
					OmOperationInfo op = (OmOperationInfo)lst.get(i);
					String oid = op.getOid();
					// Owner OIDs of the BC_OPB rows whose TX_OID is this operation; walkPBVs turns
					// each one into a sorted partner-pair key.
					List bv = findPBVOidsFromICOid(con, oid);
					Map m = walkPBVs(con, bv);
					// Only operations used by at least one agreement are recorded, keyed by
					// operation path, so every map in depends is non-empty.
					if (MiscUtil.isEmptyMap(m) == false) 
					  depends.put(op.getPath(), m);
			 }
		 } catch (Exception e) {
			// Any failure here, including SQL errors, is reported as a constraint failure carrying
			// the root cause message, so the caller sees one exception type.
			throw new BCConstraintException(MiscUtil.rootCauseMessage(e));
		 } finally {
			 // Returns the connection entry whether or not a lookup failed.
			 sos().impl().freeCE(ce);
		 }
		 
		  if (MiscUtil.isEmptyMap(depends)) return;
		  
		  StringBuffer desc = new StringBuffer(1024);
		  StringBuffer bf = new StringBuffer(1024);
		  Map m0 = new TreeMap();
		  // depends is a HashMap, so the order of the operation lines in the message is not fixed;
		  // the pairs within one line come from a TreeMap and are sorted.
		  for (Iterator it = depends.keySet().iterator();it.hasNext();) {
			  String op = (String)it.next();
			  Map m = (Map)depends.get(op);
			  bf.append("[").append(op).append("] is used by: ");
			  for (Iterator ii = m.keySet().iterator();ii.hasNext();) {
				  // op doubles as a first-entry flag: it is nulled after the first pair, so a
				  // comma goes before every later pair. For pairs "P-A" and "Q-B" the line reads
				  // "[path] is used by: (P-A), (Q-B)".
				  if (op == null) bf.append(", ");
				  bf.append("(").append(ii.next()).append(")");
				  op = null;
			  }
			  bf.append("\n");
			  // m0 collects every pair from every operation; since each map in depends is
			  // non-empty, m0 is empty only when depends is.
			  m0.putAll(m);
		  }
		  
		  if (MiscUtil.isEmptyMap(m0)) return;
		  
		  desc.append("[").append(item.getName()).append("] is currently being used by the ");
		  desc.append("following set of Business Agreements:\n\n");
		  desc.append(bf);
		  
		  // The message is the item name, a fixed heading, then one line per operation built
		  // above.
		  throw new BCConstraintException(desc);
	 }

	 /**
	  * A directory contributes the operations found beneath it, while any other component is
	  * placed in the list itself and is later handled as an operation.
	  */
	 private List scanForOmIC(OmStoreItem item) {

		 OmInterfaceComponent c = (OmInterfaceComponent)item;

		 List lst = new ArrayList();
		 if (c instanceof OmInterfaceDir) scanForChildren((OmInterfaceDir)c, lst);
		 else lst.add(item);
		 
		 return lst;
	 }
	 
	 /**
	  * Recurses depth first: a leaf directory adds the values of its operation map, and any other
	  * directory adds only what its sub-directories yield, not operations of its own.
	  */
	 private void scanForChildren(OmInterfaceDir d, List bag) {
		 if (d.isLeaf()) {
		    for (Iterator it = d.getOperations().values().iterator();it.hasNext();) {
		    	bag.add(it.next());
		    }
		 } else {
		    for (Iterator it = d.getDirs().values().iterator();it.hasNext();) {
		    	OmInterfaceDir o = (OmInterfaceDir)it.next();
		    	scanForChildren(o, bag);
		    }
		 }
	 }
	
	 private void scanForOmKeyStoreItem(OmStoreItem item) {
		  
		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  MUserDefined t = null;
		  Object val = null;
		  
		  // The shadow check runs first, so a credential used as a shadow by an untrashed item
		  // fails with that message before the transport and security references are examined.
		  scanForShadow((OmKeyStoreItem)item);
		  
		  t = fac.getTypeByName(OmChannelInfo.getGlobalMoniker());
		  MProperty p2 = t.getPropertyByName("certOid");
		  MProperty p1 = t.getPropertyByName("keyOid");
		  // A channel referencing the credential as either certificate or key blocks it;
		  // doExistsOne returns the first dependent found, or null when none.
		  val = jdbc.doExistsOne(t, safeOR(p2, oid, p1, oid));
		  if (val != null) this.constraintHit(item, val);
		  
		  t = fac.getTypeByName(OmDmzInfo.getGlobalMoniker());
		  p1 = t.getPropertyByName("defKeyOid");
		  val = jdbc.doExistsOne(t, safeAND(p1, oid));
		  if (val != null) this.constraintHit(item, val);
		  
		  t = fac.getTypeByName(OmSecurityInfo.getGlobalMoniker());
		  p1 = t.getPropertyByName("credOid");
		  val = jdbc.doExistsOne(t, safeAND(p1, oid));
		  if (val != null) this.constraintHit(item, val);
		  
		  t = fac.getTypeByName(OmProtocolBindingView.getGlobalMoniker());
		  MProperty p3 = t.getPropertyByName("key2Oid");
		  p2 = t.getPropertyByName("certOid");
		  p1 = t.getPropertyByName("keyOid");
		  // Protocol binding views are checked on all three key and certificate columns in one
		  // query.
		  val = jdbc.doExistsOne(t, safeOR(p3, oid, p2, oid, p1, oid));
		  if (val != null) this.constraintHit(item, val);
		  
	 }
	 
	 /**
	  * A protocol grammar is blocked while any protocol binding, enabled protocol or email moniker
	  * row names it in its grammarOid column.
	  */
	 private void scanForOmProtocolGrammar(OmStoreItem item) {
		  
		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  MUserDefined t = null;
		  MProperty p = null;
		  Object val = null;
		  
		  t = fac.getTypeByName(OmProtocolBinding.getGlobalMoniker());
		  p = t.getPropertyByName("grammarOid");
		  val = jdbc.doExistsOne(t, safeAND(p, oid));
		  if (val != null) this.constraintHit(item, val);
		  
		  t = fac.getTypeByName(OmEnabledProtocol.getGlobalMoniker());
		  p = t.getPropertyByName("grammarOid");
		  val = jdbc.doExistsOne(t, safeAND(p, oid));
		  if (val != null) this.constraintHit(item, val);

		  t = fac.getTypeByName(OmEmailMoniker.getGlobalMoniker());
		  p = t.getPropertyByName("grammarOid");
		  val = jdbc.doExistsOne(t, safeAND(p, oid));
		  if (val != null) this.constraintHit(item, val);
		  
	 }

	 /**
	  * An enabled protocol is blocked while a protocol binding view names it on either side,
	  * through repOid or lepOid; the resulting message says it cannot be disabled.
	  */
	 private void scanForOmEnabledProtocol(OmStoreItem item) {
		  
		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  MUserDefined t = null;
		  MProperty p2 = null;
		  MProperty p1 = null;
		  Object val = null;
		  
		  t = fac.getTypeByName(OmProtocolBindingView.getGlobalMoniker());
		  p2 = t.getPropertyByName("repOid");
		  p1 = t.getPropertyByName("lepOid");
		  val = jdbc.doExistsOne(t, safeOR(p2, oid, p1, oid));
		  if (val != null) this.constraintHit(item, val);
		  
	 }

	 private void scanForOmProxyInfo(OmStoreItem item) {
			  
		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  String nm = item.getName();
		// the built-in passthrough proxies are never checked
		if ("HTTP_PASSTHROUGH".equals(nm)
				|| "SMTP_PASSTHROUGH".equals(nm))
			return;
		  MUserDefined t = null;
		  MProperty p5 = null;
		  MProperty p4 = null;
		  MProperty p3 = null;
		  MProperty p2 = null;
		  MProperty p1 = null;
		  OIDNameMap nids = null;
		  
		  t = fac.getTypeByName(OmParticipant.getGlobalMoniker());
		  p5 = t.getPropertyByName("soc4PxyOid");
		  p4 = t.getPropertyByName("soc5PxyOid");
		  p3 = t.getPropertyByName("httpPxyOid");
		  p2 = t.getPropertyByName("ftpsPxyOid");
		  p1 = t.getPropertyByName("smtpPxyOid");
		  // Names of every participant pointing at this proxy through any of its five per-protocol
		  // proxy columns. The name map, not a single item, goes to constraintHit, so
		  // constraintOnProxy can list the participants.
		  nids = jdbc.doSelectDependentNameMap(t, safeOR(new MProperty[]{p5, p4, p3, p2, p1}, new Object[]{oid, oid, oid, oid, oid}));
		  if (nids != null && nids.size() > 0) {
			 this.constraintHit(item, nids);
		  }
		  
		  t = fac.getTypeByName(OmDmzInfo.getGlobalMoniker());
		  p5 = t.getPropertyByName("socks4Oid");
		  p4 = t.getPropertyByName("socks5Oid");
		  p3 = t.getPropertyByName("httpOid");
		  p2 = t.getPropertyByName("ftpsOid");
		  p1 = t.getPropertyByName("smtpOid");
		  // The DMZ settings hold the same five proxy references under other column names and are
		  // checked in the same way.
		  nids = jdbc.doSelectDependentNameMap(t, safeOR(new MProperty[]{p5, p4, p3, p2, p1}, new Object[]{oid, oid, oid, oid, oid}));
		  if (nids != null && nids.size() > 0) {
			 this.constraintHit(item, nids);
		  }
	 }

	 private void scanForOmLdapInfo(OmStoreItem item) {
		 
		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  MUserDefined t = null;
		  MProperty p5 = null;
		  OIDNameMap nids = null;
		  
		  // The LDAP flavor picks the server default column that can hold this entry: internal
		  // entries are checked against defLdapIntOid, all others against defLdapExtOid.
		  boolean isInternal =
			  LdapCategory.INTERNAL == ((OmLdapInfo)item).getFlavor();
		  
		  t = fac.getTypeByName(OmServerInfo.getGlobalMoniker());
		  p5 = t.getPropertyByName(isInternal ? "defLdapIntOid"
				                  : "defLdapExtOid");
		  nids = jdbc.doSelectDependentNameMap(t, safeOR(new MProperty[]{p5}, new Object[]{oid}));
		  if (nids != null && nids.size() > 0) {
			 this.constraintHit(item, nids);
		  }
	 }

	 private void scanForOmJdbcInfo(OmStoreItem item) {
		
		// The name test ignores case, so "BC-DB" is also refused. constraintHit with a null
		// dependent throws the internal-item message, so the query below never runs for these
		// names.
		String n = item.getName();
		// the internal system pools may never be deleted
		if ("bc-db".equalsIgnoreCase(n)
				|| "bc-check-point-db"
						.equalsIgnoreCase(n))
			this.constraintHit(item, null);
		  
		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  MUserDefined t = null;
		  MProperty p1 = null;
		  OIDNameMap nids = null;

		  t = fac.getTypeByName(OmDBMapping.getGlobalMoniker());
		  p1 = t.getPropertyByName("jdbcOid");
		  // Names of every database mapping using this pool through jdbcOid; the name map lets the
		  // message list them.
		  nids = jdbc.doSelectDependentNameMap(t, safeAND(p1, oid));
		  if (nids != null && nids.size() > 0) {
			 this.constraintHit(item, nids);
		  }
		  
	 }

	 private void scanForOmParticipant(OmStoreItem item) {
		  
		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  MUserDefined t = null;
		  MProperty p1 = null;
		  MProperty p2 = null;
		  Object val = null;
		  
		  // A participant is blocked while it is either party of an agreement, the server's
		  // default host, or the partner of a user; the dependent's type later selects the message
		  // wording.
		  t = fac.getTypeByName(OmBizAgreement.getGlobalMoniker());
		  p2 = t.getPropertyByName("companyAOid");
		  p1 = t.getPropertyByName("companyBOid");
		  val = jdbc.doExistsOne(t, safeOR(p2, oid, p1, oid));
		  if (val != null) this.constraintHit(item, val);
		  
		  t = fac.getTypeByName(OmServerInfo.getGlobalMoniker());
		  p1 = t.getPropertyByName("defHostOid");
		  val = jdbc.doExistsOne(t, safeAND(p1, oid));
		  if (val != null) this.constraintHit(item, val);

		  t = fac.getTypeByName(OmUser.getGlobalMoniker());
		  p1 = t.getPropertyByName("partnerOid");
		  val = jdbc.doExistsOne(t, safeAND(p1, oid));
		  if (val != null) this.constraintHit(item, val);
		  
	 }
	 
	 private void scanForOmPartnerCCode(OmStoreItem item) {
		  
		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  MUserDefined t = null;
		  MProperty p = null;
		  Object val = null;
		  
		  // Both partner and supply codes are checked against enabled protocols first, then
		  // against protocol binding views, on their own column.
		  t = fac.getTypeByName(OmEnabledProtocol.getGlobalMoniker());
		  p = t.getPropertyByName("pccOid");
		  val = jdbc.doExistsOne(t, safeAND(p, oid));
		  if (val != null) this.constraintHit(item, val);
		  
		  t = fac.getTypeByName(OmProtocolBindingView.getGlobalMoniker());
		  p = t.getPropertyByName("pccOid");
		  val = jdbc.doExistsOne(t, safeAND(p, oid));
		  if (val != null) this.constraintHit(item, val);
		  
	 }
	 
	 private void scanForOmSupplyCCode(OmStoreItem item) {
		  
		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  MUserDefined t = null;
		  MProperty p = null;
		  Object val = null;
		  
		  t = fac.getTypeByName(OmEnabledProtocol.getGlobalMoniker());
		  p = t.getPropertyByName("sccOid");
		  val = jdbc.doExistsOne(t, safeAND(p, oid));
		  if (val != null) this.constraintHit(item, val);
		  
		  t = fac.getTypeByName(OmProtocolBindingView.getGlobalMoniker());
		  p = t.getPropertyByName("sccOid");
		  val = jdbc.doExistsOne(t, safeAND(p, oid));
		  if (val != null) this.constraintHit(item, val);
		  
	 }
	 
	 private void scanForOmRole(OmStoreItem item) {
		  
		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  MUserDefined t = null;
		  MProperty p1 = null;
		  Object val = null;
		  
		  // A role is blocked while any role binding uses it, or while an interface component
		  // names it in frOid or trOid.
		  t = fac.getTypeByName(OmRoleBinding.getGlobalMoniker());
		  p1 = t.getPropertyByName("roleOid");
		  val = jdbc.doExistsOne(t, safeAND(p1, oid));
		  if (val != null) this.constraintHit(item, val);
		  
		  t = fac.getTypeByName(OmInterfaceComponent.getGlobalMoniker());
		  MProperty p2 = t.getPropertyByName("frOid");
		  p1 = t.getPropertyByName("trOid");
		  val = jdbc.doExistsOne(t, safeOR(p2, oid, p1, oid));
		  if (val != null) this.constraintHit(item, val);

	 }
	 
	 private void scanForOmDomainType(OmStoreItem item) {

		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  MUserDefined t = null;
		  MProperty p = null;
		  Object val = null;
		  
		  // A domain type is blocked while any domain identity row refers to it through domOid.
		  t = fac.getTypeByName(OmDomainId.getGlobalMoniker());
		  p = t.getPropertyByName("domOid");
		  val = jdbc.doExistsOne(t, safeAND(p, oid));
		  if (val != null) this.constraintHit(item, val);

	 }
	  
	 private void scanForOmDomainId(OmStoreItem item) {

		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  MUserDefined t = null;
		  MProperty p2 = null;
		  MProperty p1 = null;
		  Object val = null;
		  
		  // A domain identity is blocked while a protocol binding view refers to it either as the
		  // AS2 identity or as its domain identity.
		  t = fac.getTypeByName(OmProtocolBindingView.getGlobalMoniker());
		  p2 = t.getPropertyByName("as2IdOid");
		  p1 = t.getPropertyByName("domainIdOid");
		  val = jdbc.doExistsOne(t, safeOR(p2, oid, p1, oid));
		  if (val != null) this.constraintHit(item, val);

	 }

	 /**
	  * Handles channel items: blocked while a protocol binding view or an operation binding uses
	  * the channel in its primary, backup or error slot.
	  */
	 private void scanForPBE(OmStoreItem item) {

		  JdbcPeer jdbc = new JdbcPeer((SOSession) sos().getRepository(), sos().impl());
		  MTypeFactory fac = MModel.dft();

		  Object oid = item.getOid();
		  MUserDefined t = null;
		  MProperty p3 = null;
		  MProperty p2 = null;
		  MProperty p1 = null;
		  Object val = null;

		  t = fac.getTypeByName(OmProtocolBindingView.getGlobalMoniker());
		  p3 = t.getPropertyByName("primaryOid");
		  p2 = t.getPropertyByName("backupOid");
		  p1 = t.getPropertyByName("errorOid");
		  val = jdbc.doExistsOne(t, safeOR(new MProperty[] { p3, p2, p1 },
				  								 new Object[] { oid, oid, oid }));
		  if (val != null)
			  this.constraintHit(item, val);

		  t = fac.getTypeByName(OmOperationBinding.getGlobalMoniker());
		  p3 = t.getPropertyByName("pciOid");
		  p2 = t.getPropertyByName("bciOid");
		  p1 = t.getPropertyByName("eciOid");
		  val = jdbc.doExistsOne(t, safeOR(new MProperty[] { p3, p2, p1 },
				  												   new Object[] { oid, oid, oid }));
		  if (val != null)
			  this.constraintHit(item, val);

	 }

	 /**
	  * Generic check driven by the model: each constraint the type factory declares for the item's
	  * type names a dependent type and a pair of property names, and the item's own value is
	  * searched for in the dependent's column.
	  */
	 private void _scanForDependents(OmStoreItem item) {
		 
		 if (item == null) return;
		 
		  MTypeFactory fac = MModel.dft();
		  // A null or empty constraint list means nothing can depend on this type, so the method
		  // returns before opening any peer.
		  List deps = fac.getListOfConstraints(item.getType());
		  if (MiscUtil.isEmptyList(deps)) return;
		  
		  SOSession ss = (SOSession) sos().getRepository();
		  DbUtil impl = sos().impl();
		  JdbcPeer jdbc = new JdbcPeer(ss, impl);
		  
		  MUserDefined t = null;
		  MProperty p = null;
		  NameValue nv = null;
		  Object val = null;
		  String t1 = "";
		  String[] ids = null;
		  
		  for (int i = 0; i < deps.size(); i++) {
		     nv = (NameValue)deps.get(i);
		     // value holds the dependent property name and the item property name, separated by '\b'
		     ids = StringUtils.split(nv.getValue().toString(), "\b");
		     t1 = nv.getName();
		     t = fac.getTypeByName(t1);
		     p = t.getPropertyByName(ids[0]);
		     // The value searched for is the item's own property value, not necessarily its OID.
		     val = item.getValue(ids[1]);
		     val = jdbc.doExistsOne(t, safeAND(p, val));
			 if (val != null) this.constraintHit(item, val);
		  }

	 }
	 
	 /**
	  * Every type-specific handler throws, so constraintOnItem is reached only when the item
	  * matches none of the listed types; there the dependent must be an OmStoreItem.
	  */
	 private void constraintHit(OmStoreItem i, Object d) {
		 if (i instanceof OmEnabledProtocol) constraintOnProtocol(i, d);
		 if (i instanceof OmKeyStoreItem) constraintOnCredential(i, d);
		 if (i instanceof OmParticipant) constraintOnParticipant(i, d);
		 if (i instanceof OmInterfaceComponent) constraintOnIntfComp(i, d);
		 if (i instanceof OmProxyInfo) constraintOnProxy(i, d);
		 if (i instanceof OmJdbcInfo) constraintOnJdbc(i, d);
		 if (i instanceof OmLdapInfo) constraintOnLdap(i, d);
		 if (i instanceof OmSupplyCCode) constraintOnSCC(i, d);
		 if (i instanceof OmPartnerCCode) constraintOnPCC(i, d);
		 if (i instanceof OmRole) constraintOnRole(i, d);
		 if (i instanceof OmDomainType) constraintOnDomainType(i, d);
		 if (i instanceof OmDomainId) constraintOnDomainId(i, d);
		 if (i instanceof OmChannelInfo) constraintOnPBE(i, d);
		 constraintOnItem(i, (OmStoreItem)d);
	 }
	 
	 /**
	  * Builds single-condition criteria on the property's field name and the value; a B2BException
	  * is swallowed and null is returned instead.
	  */
	 private Criteria safeAND(MProperty prop, Object val) {
		  Criteria c = null;
		  try {
			 c = new Criteria(new Condition(prop.getFieldName(), 0, val));
		  } catch (B2BException e) {
		  }
		  return c;
	 }
	 
	 /**
	  * Convenience forms that pack the pairs into parallel arrays for the array version.
	  */
	 private Criteria safeOR(MProperty p1, Object v1, MProperty p2, Object v2) {
		  return safeOR(new MProperty[] {p1, p2}, new Object[] {v1, v2});
	 }

	 private Criteria safeOR(MProperty p1, Object v1, MProperty p2, Object v2, MProperty p3, Object v3) {
		  return safeOR(new MProperty[] {p1, p2, p3}, new Object[] {v1, v2, v3});
	 }

	 /**
	  * The property and value at the same index form one condition. vs must be at least as long as
	  * ps. A B2BException is swallowed and the criteria built up to that point is returned.
	  */
	 private Criteria safeOR(MProperty[] ps, Object[] vs) {
		  Criteria c = null;
		  try {
			  c = new Criteria();
			  for (int i = 0; i < ps.length; i++) {
			     c.addCondition(2, new Condition(ps[i].getFieldName(), 0, vs[i]));
			  }
		  } catch (B2BException e) {
		  }
		  return c;
	 }

	/**
	 * Turns a dependent into a suffix for a message: an item gives ": name"; a name map gives ":
	 * n1, n2, ..."; null or any other type gives "".
	 */
	private String getListOfNIDs(Object o) {
		StringBuffer buf = new StringBuffer("");
		if (o != null) {
			if (o instanceof OmStoreItem) {
				OmStoreItem item = (OmStoreItem) o;
				buf.append(item.getName());
			} else if (o instanceof OIDNameMap) {
				Map map = (OIDNameMap) o;
				boolean truncated = false;
				for (Object val : map.values()) {
					String nid = (String) val;
					// The DMZ settings record is shown to users as "System". For values "P1" and
					// "_dmzinfo_" the buffer becomes "P1, System, ", the trailing separator is
					// trimmed to "P1, System", and the prefix makes ": P1, System".
					if (nid.equalsIgnoreCase("_dmzinfo_"))
						nid = "System";
					// names containing an encoded dot are skipped
					if (StringUtils.indexOf(nid, "%2E") == -1) {
						buf.append(nid).append(", ");
						// The list is cut once it exceeds 1000 characters; "..." follows the last
						// separator, so no trimming happens then.
						if (buf.length() > 1000) {
							buf.append("...");
							truncated = true;
							break;
						}
					}
				}
				// Removes the final ", " only when at least one name was added and the list was
				// not cut.
				if (!truncated && buf.length() >= 2)
					buf.setLength(buf.length() - 2);
			}
			if (buf.length() > 0)
				buf.insert(0, ": ");
		}
		return buf.toString();
	}
	
	/**
	 * One message covers every credential reference found by scanForOmKeyStoreItem, so the
	 * dependent itself is not used. The item name is also set on the exception for callers.
	 */
	private void constraintOnCredential(OmStoreItem item, Object depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		String n = item.getName();
		buf.append(tn).append(": ").append(n)
				.append(", cannot be deleted as it is currently bound ")
				.append("to one or more secured Transports, ").append(
						"or used by Document Security settings in one or more ")
				.append(
						"Business Agreements");
		BCConstraintException e = new BCConstraintException(buf.toString());
		e.setItemName(n);
		throw e;
	}

	private void constraintOnParticipant(OmStoreItem item, Object depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		String n = item.getName();
		// The wording follows the dependent found: server settings mean default host, a user means
		// a bound user, and anything else, in practice an agreement, gives the agreement message.
		if (depend instanceof OmServerInfo) {
			buf.append(tn).append(": ").append(n).append(
					", cannot be deleted as it is currently assigned as the default host");
		} else if (depend instanceof OmUser) {
			buf.append(tn).append(": ").append(n)
					.append(", cannot be deleted as it is currently bound ")
					.append("to one or more User");
		} else {
			buf.append(tn).append(": ").append(n)
					.append(", cannot be deleted as it is currently bound ")
					.append("to one or more Business Agreements");
		}
		throw new BCConstraintException(buf.toString());
	}

	private void constraintOnIntfComp(OmStoreItem item, Object depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		String n = item.getName();
		buf.append(tn).append(": ").append(n).append(
				", cannot be deleted as it is currently being used by ")
				.append("one or more Business Agreements");
		throw new BCConstraintException(buf.toString());
	}

	private void constraintOnProtocol(OmStoreItem item, Object depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		String n = item.getName();
		buf.append(tn).append(": ").append(n).append(
				", cannot be disabled as it is currently being used by ")
				.append("one or more Business Agreements");
		throw new BCConstraintException(buf.toString());
	}

	private void constraintOnProxy(OmStoreItem item, Object depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		String n = item.getName();
		buf
				.append(tn)
				.append(": ")
				.append(n)
				.append(
						", cannot be deleted as it is currently being used by ")
				.append(
						"one or more Participants as a preferred proxy");
		// The dependent is the name map from scanForOmProxyInfo, so the message ends with the
		// participant or DMZ names.
		buf.append(getListOfNIDs(depend));
		throw new BCConstraintException(buf.toString());
	}

	private void constraintOnLdap(OmStoreItem item, Object depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		// The display name is used here, unlike the other messages, which use getName().
		String n = ((OmLdapInfo)item).getDisplayName();
		buf.append(tn).append(": ").append(n).append(
				", cannot be deleted as it is currently being used as default value.");
		throw new BCConstraintException(buf.toString());
	}

	private void constraintOnJdbc(OmStoreItem item, Object depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		String n = item.getName();
		buf.append(tn).append(": ").append(n);
		// A null dependent marks the internal pool case from scanForOmJdbcInfo; otherwise the
		// mapping names are appended.
		if (depend == null) {
			buf.append(", cannot be deleted as it is marked as an internal ")
					.append("system item");
		} else {
			buf
					.append(
							", cannot be deleted as it is currently being used by ")
					.append("one or more database pools");
			buf.append(getListOfNIDs(depend));
		}
		throw new BCConstraintException(buf.toString());
	}

	private void constraintOnSCC(OmStoreItem item, Object depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		String n = item.getName();
		buf.append(tn).append(": ").append(n).append(
				", cannot be deleted as it is currently being used by ")
				.append("one or more Protocols");
		throw new BCConstraintException(buf.toString());
	}

	private void constraintOnPCC(OmStoreItem item, Object depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		String n = item.getName();
		buf.append(tn).append(": ").append(n).append(
				", cannot be deleted as it is currently being used by ")
				.append("one or more Protocols");
		throw new BCConstraintException(buf.toString());
	}

	private void constraintOnRole(OmStoreItem item, Object depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		String n = item.getName();
		buf.append(tn).append(": ").append(n).append(
				", cannot be deleted as it is currently being used by ")
				.append("one or more Protocols, or one or more Interfaces");
		throw new BCConstraintException(buf.toString());
	}

	private void constraintOnDomainType(OmStoreItem item, Object depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		String n = item.getName();
		buf.append(tn).append(": ").append(n).append(
				", cannot be deleted as it is currently being used by ")
				.append("one or more Participants");
		throw new BCConstraintException(buf.toString());
	}

	private void constraintOnDomainId(OmStoreItem item, Object depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		String n = item.getName();
		OmDomainId did = (OmDomainId) item;
		// The shown name is built from the domain type's name and the identity; type "T" with
		// identity "42" gives "T-42".
		n = did.getDomainType().getName() + "-" + did.getIdentity();
		buf
				.append(tn)
				.append(": ")
				.append(n)
				.append(
						", cannot be deleted as it is currently being used by ")
				.append(
						"a Participant or Business Agreement");
		throw new BCConstraintException(buf.toString());
	}

	private void constraintOnPBE(OmStoreItem item, Object depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		String n = item.getName();
		buf.append(tn).append(": ").append(n).append(
				", cannot be deleted as it is currently being used by ")
				.append(
						"one or more Business Agreements");
		throw new BCConstraintException(buf.toString());
	}
	
	/**
	 * Fallback message naming both the blocked item and one dependent by type and name; a null
	 * dependent cannot be described here.
	 */
	private void constraintOnItem(OmStoreItem item, OmStoreItem depend) {
		StringBuffer buf = StringUtil.sb(512);
		String tn = item.getType().getName();
		String n = item.getName();
		String dtn = depend.getType().getName();
		String dn = depend.getName();
		buf.append(tn).append(": ").append(n).append(", ")
				.append("cannot be removed as it  or some parts of it, is being ")
				.append("used by other items, such as - ").append(dtn).append(": ").append(dn);
		throw new BCConstraintException(buf);
	}
	
	/**
	 * Maps each protocol binding view OID to a partner-pair key by following the chain BC_PBV to
	 * BC_PB to BC_BIZAGREEMENT to BC_PARTICIPANT. The TreeMap is used as a sorted set, with null
	 * values.
	 */
	private Map walkPBVs(Connection con, List pbvs) throws Exception {
		
		Map ret = new TreeMap();
		for (int i = 0; i < pbvs.size(); i++) {
			String oid = (String)pbvs.get(i);
			String pb = findPBOidByPBVOid(con, oid);
			String ba = findBAOidByPBOid(con, pb);
			String[] ids = findPPIDsByBAOid(con, ba);
			String[] pps = findUsersByPPOid(con, ids);
			// A missing row at any step yields "" rather than an error, so a broken chain produces
			// keys such as "Name-" or "-".
			String a = pps[0];
			String b = pps[1];
			
			StringBuffer bf = new StringBuffer(256);
			// The larger name always comes first, so an agreement gives the same key whichever
			// profile is A. With names "Acme" and "Zeta", compareTo is negative and the key is
			// "Zeta-Acme", whatever order the lookups return them in.
			if (a.compareTo(b) > 0) 
				bf.append(a).append("-").append(b);
			else
				bf.append(b).append("-").append(a);
			ret.put(bf.toString(), null);
		}
		
		return ret;
	}
	
	private String findPBOidByPBVOid(Connection con, String pbvOID) throws Exception {
		  
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  try {
		     stmt = con.prepareStatement("select OWNER_OID from BC_PBV where OBJOID = ?");
		     stmt.setString(1, pbvOID);
		     rs = stmt.executeQuery();
		     // Only the first row is read; no matching row returns "" instead of null, so the next
		     // lookup still gets a string.
		     return rs.next() ? rs.getString(1) : "";
		  } catch (SQLException e) {
			 // SQL errors are rethrown unchanged; the finally block closes the statement and
			 // result set and rolls back whether or not the query succeeded.
			 throw e;
		  } finally {
			 safeClose(stmt);
			 safeClose(rs);
			 cancel(con);
		  }
	}
	
	private String findBAOidByPBOid(Connection con, String pbOID) throws Exception {
		  
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  
		  try {
		     stmt = con.prepareStatement("select OWNER_OID from BC_PB where OBJOID = ?");
		     stmt.setString(1, pbOID);
		     rs = stmt.executeQuery();
		     return rs.next() ? rs.getString(1) : "";
		  } catch (SQLException e) {
			  throw e;
		  } finally {
				 safeClose(stmt);
				 safeClose(rs);
				 cancel(con);
		  }
	}
	
	private String[] findPPIDsByBAOid(Connection con, String baOID) throws Exception {
		  
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  // Both profile OIDs stay "" when the agreement row is not found.
		  String[] ids = {"", ""};
		  
		  try {
		     stmt = con.prepareStatement("select PROFILEA_OID, PROFILEB_OID from BC_BIZAGREEMENT where OBJOID = ?");
		     stmt.setString(1, baOID);
		     rs = stmt.executeQuery();
		     if (rs.next()) {
		    	   ids[0] = rs.getString(1);
		    	   ids[1] = rs.getString(2);
		     }
		     
		     return ids;
		  } catch (SQLException e) {
			  throw e;
		  } finally {
				 safeClose(stmt);
				 safeClose(rs);
				 cancel(con);
		  }
	}

	private String[] findUsersByPPOid(Connection con, String[] ids) throws Exception {
		  
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  String[] nms = {"", ""};
		  int i = 0;
		  
		  try {
		     // The OR query returns the rows in no set order, which is why walkPBVs sorts the
		     // pair. If both profiles are the same participant only one row comes back and the
		     // second name stays "".
		     stmt = con.prepareStatement("select OBJNID from BC_PARTICIPANT where OBJOID = ? or OBJOID = ?");
		     stmt.setString(1, ids[0]);
		     stmt.setString(2, ids[1]);
		     rs = stmt.executeQuery();
		     while (rs.next()) {
		        nms[i++] = rs.getString(1);
		        // At most two names are taken, so nms never overruns its two slots.
		        if (i == 2) break;
		     }
		     
		     return nms;
		  } catch (SQLException e) {
			  throw e;
		  } finally {
				 safeClose(stmt);
				 safeClose(rs);
				 cancel(con);
		  }
	}

	/**
	 * Collects the owner OID of every BC_OPB row for this operation OID; no rows gives an empty
	 * list, which walkPBVs turns into an empty map.
	 */
	private List findPBVOidsFromICOid(Connection con, String txOID) throws Exception {
		  
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  List ret = new ArrayList();
		  
		  try {
		     stmt = con.prepareStatement("select OWNER_OID from BC_OPB where TX_OID = ?");
		     stmt.setString(1, txOID);
		     rs = stmt.executeQuery();
		     while (rs.next()) {
		    	   ret.add(rs.getString(1));
		     }
		     
		     return ret;
		  } catch (SQLException e) {
			  throw e;
		  } finally {
				 safeClose(stmt);
				 safeClose(rs);
				 cancel(con);
		  }
		  
	}

	private String findEPOidByPBVOid(Connection con, String pbvOID) throws Exception {
		  
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  try {
		     // Reads the LEP_OID column of a binding view row, or "" when the row is absent.
		     stmt = con.prepareStatement("select LEP_OID from BC_PBV where OBJOID = ?");
		     stmt.setString(1, pbvOID);
		     rs = stmt.executeQuery();
		     return rs.next() ? rs.getString(1) : "";
		  } catch (SQLException e) {
			 throw e;
		  } finally {
			 safeClose(stmt);
			 safeClose(rs);
			 cancel(con);
		  }
	}

	private String findParticipantOidByEPOid(Connection con, String epOID) throws Exception {
		  
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  try {
		     // Reads the owner of a protocol row, or "" when the row is absent.
		     stmt = con.prepareStatement("select OWNER_OID from BC_PROTOCOL where OBJOID = ?");
		     stmt.setString(1, epOID);
		     rs = stmt.executeQuery();
		     return rs.next() ? rs.getString(1) : "";
		  } catch (SQLException e) {
			 throw e;
		  } finally {
			 safeClose(stmt);
			 safeClose(rs);
			 cancel(con);
		  }
	}

	private String findParticipanyByOID(Connection con, String oid) throws Exception {
		  
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  try {
		     // Reads a participant's OBJNID by OID, or "" when the row is absent.
		     stmt = con.prepareStatement("select OBJNID from BC_PARTICIPANT where OBJOID = ?");
		     stmt.setString(1, oid);
		     rs = stmt.executeQuery();
		     return rs.next() ? rs.getString(1) : "";
		  } catch (SQLException e) {
			 throw e;
		  } finally {
			 safeClose(stmt);
			 safeClose(rs);
			 cancel(con);
		  }
	}

	private void cancel(Connection c) {
		// Ends any open transaction on the shared connection after each lookup, but only when
		// autocommit is off; every failure, including a null connection, is ignored.
		try {if(!c.getAutoCommit()) c.rollback();} catch (Exception e) {}	
	}
	
	private void safeClose(Connection c) {
		// These close helpers ignore every failure, including a null argument, so cleanup in a
		// finally block cannot replace the exception already in flight.
		try {c.close();} catch (Exception e) {}	
	}
	
	private void safeClose(ResultSet s) {
		try {s.close();} catch (Exception e) {}	
	}
	
	private void safeClose(Statement s) {
		try {s.close();} catch (Exception e) {}	
	}
	
	/**
	 * Builds a string of ln copies of c; zero or a negative ln gives "".
	 */
	private String line(char c, int ln) {
		StringBuffer bf = new StringBuffer(256);
		for (int i = 0; i < ln; i++) bf.append(c);
		return bf.toString();
	}
	
	/**
	 * Every check reaches the session, DB utility and trash through this cast of the store given
	 * at construction.
	 */
	private DbStore sos() {
		return (DbStore)m_store;
	}

}
