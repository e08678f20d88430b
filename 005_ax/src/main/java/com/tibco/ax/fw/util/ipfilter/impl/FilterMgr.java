/*
 * Keeps a set of IP filter entries, indexes them by scope and expression, and decides whether an
 * IPv4 address may pass for a given scope and QoS. New or changed entries go through check, which
 * needs an open, writable repository, rejects duplicates and commas, registers the entry in both
 * the list and the scope index, and marks the manager dirty. Before each test, a dirty manager
 * rebuilds per-scope segment trees, split into passing and blocking trees, which match walks one
 * address segment at a time. The constructor loads the enabled flag, the default-pass flag and all
 * entries from the repository's server info, and save writes them back as a gzipped,
 * Base64-encoded serialised blob.
 */
package com.tibco.ax.fw.util.ipfilter.impl;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.ipfilter.FilterException;
import com.tibco.ax.fw.util.ipfilter.FilterQOS;
import com.tibco.ax.fw.util.ipfilter.FilterScope;
import com.tibco.ax.fw.util.ipfilter.IFilterEntry;
import com.tibco.ax.fw.util.ipfilter.IFilterMgr;
import com.tibco.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class FilterMgr implements IFilterMgr {
   /**
    * All entries in insertion order; resetScopeMaps builds the matching trees from this list and
    * save writes it out, so it must stay in step with the entries index.
    */
   private List<FilterEntry> filters = new LinkedList<FilterEntry>();
   /**
    * Lookup index from scope id to scope value to filter expression to entry; getFilter and the
    * duplicate checks in check read it, and removeFilterEntry prunes inner maps once they become
    * empty.
    */
   private Map<String, Map<String, Map<String, FilterEntry>>> entries =
      new HashMap<String, Map<String, Map<String, FilterEntry>>>();
   /**
    * Matching trees per scope id and scope value. Each level is keyed by one address segment,
    * which match reads as "*", an exact number or a "low-high" range, and the key "" at the end of
    * a path holds the entry.
    */
   private Map<String, Map<String, Map>> scopedV4Blockers = new HashMap<String, Map<String, Map>>();
   private Map<String, Map<String, Map>> scopedV6Blockers = new HashMap<String, Map<String, Map>>();
   private Map<String, Map<String, Map>> scopedV4Passers = new HashMap<String, Map<String, Map>>();
   private Map<String, Map<String, Map>> scopedV6Passers = new HashMap<String, Map<String, Map>>();
   private IRepository repo;
   private BCTrace trace;
   private boolean enabled = false;
   private boolean useForPass = false;
   /**
    * Set whenever entries change; resetScopeMaps rebuilds the trees only while this is true, then
    * clears it.
    */
   private boolean dirty = false;

   /**
    * Create IP filter manager using the specified repository and default tracer.
    * @param repo Reference to the Tibco Repository instance
    * @throws FilterException If there is an initialisation failure.
    */
   public FilterMgr(IRepository repo) throws FilterException {
      this(repo, null);
   }

   /**
    * Create IP filter manager using the specified repository and tracer.
    * @param repo Reference to the Tibco Repository instance
    * @param trace A BCTrace instance to use for logging
    * @throws FilterException If there is a problem accessing content
    */
   public FilterMgr(IRepository repo, BCTrace trace) throws FilterException {
      if (repo == null) {
         throw new FilterException("No repository handle");

      }

      // A null tracer falls back to the factory tracer, so trace is non-null for every later call.
      this.trace = trace != null ? trace : TracerFactory.getTracer();
      initFilters(repo);
   }

   @Override
   public List<IFilterEntry> getFilters() {
      // Returns a fresh list, so callers can reorder or shrink it without touching the manager's
      // list; the entries themselves are shared.
      List<IFilterEntry> fs = new LinkedList<IFilterEntry>();
      for (IFilterEntry fe : filters) {
         fs.add(fe);
      }
      return fs;
   }

   @Override
   public boolean isEnabled() {
      return enabled;
   }

   @Override
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   @Override
   public boolean isDefaultPass() {
      return useForPass;
   }

   @Override
   public void setDefaultPass(boolean useForPass) {
      this.useForPass = useForPass;
   }

   private void initFilters(IRepository repo) throws FilterException {
      this.repo = repo;
      retrieve();
   }

   @Override
   public IFilterEntry addFilterEntry(String exp, String comment) throws FilterException {
      return addFilterEntry(exp, comment, true);
   }

   @Override
   public IFilterEntry addFilterEntry(String exp, String comment, boolean enable) throws FilterException {
      return addFilterEntry(exp, comment, enable, true);
   }

   @Override
   public IFilterEntry addFilterEntry(String exp, String comment, boolean enable, boolean pass) throws FilterException {
      return addFilterEntry(exp, comment, enable, pass, FilterScope.GLOBAL, FilterQOS.ANY);
   }

   @Override
   public IFilterEntry addFilterEntry(String exp, String comment, boolean enable, boolean pass, FilterScope scope, FilterQOS qos) throws FilterException {
      FilterEntry fe = new FilterEntry(exp, comment, enable, pass, scope, qos);
      // check validates and registers the entry; if it throws, the new entry is never added to the
      // list or the index.
      check(exp, scope, fe, false);
      return fe;
   }

   @Override
   public IFilterEntry getFilter(FilterScope scope, String filter) throws FilterException {
      try {
         // Every failure, including an unknown scope id or scope value, is caught below and
         // reported as null, so a null result covers both "not found" and bad input.
         if (filter == null || "".equals(filter.trim())) throw new FilterException("Filter expression cannot be empty");
         scope = scope != null ? scope : FilterScope.GLOBAL;

         Map scopeIdMap = entries.get(scope.getId());
         if (scopeIdMap == null) throw new FilterException("Scope " + scope + " cannot be found");

         Map scopeValueMap = (Map) scopeIdMap.get(scope.getValue());
         if (scopeValueMap == null) throw new FilterException("No scope instance for " + scope);

         return (IFilterEntry) scopeValueMap.get(filter);
      } catch (Exception e) {
         return null;
      }
   }

   @Override
   public List<IFilterEntry> getFilter(FilterScope scope, FilterQOS qos) throws FilterException {
      try {
         scope = scope != null ? scope : FilterScope.GLOBAL;

         Map scopeIdMap = entries.get(scope.getId());
         if (scopeIdMap == null) throw new FilterException("Scope " + scope + " cannot be found");

         Map<String, IFilterEntry> scopeValueMap = (Map) scopeIdMap.get(scope.getValue());
         if (scopeValueMap == null) throw new FilterException("No scope instance for " + scope);

         List<IFilterEntry> fes = new LinkedList<IFilterEntry>();
         for (IFilterEntry f : scopeValueMap.values()) {
            // A null qos keeps every entry; otherwise only exact equality counts, so an entry with
            // QoS ANY is not returned for a specific qos.
            if (qos != null && qos != f.getQoS()) continue;
            fes.add(f);
         }
         return Collections.unmodifiableList(fes);
      } catch (Exception e) {
         return null;
      }
   }

   @Override
   public void removeFilterEntry(IFilterEntry entry) throws FilterException {
      if (entry == null) throw new FilterException("Filter is null");

      try {
         // Removes the expression, then drops the scope-value map and the scope-id map once they
         // are empty. When the scope is not indexed, the exception this raises is caught below and
         // reported as "Entry not found".
         Map scopeMap = entries.get(entry.getScope().getId());
         Map<String, FilterEntry> map = scopeMap == null ? null : (Map<String, FilterEntry>) scopeMap.get(entry.getScope().getValue());
         if (map != null) map.remove(entry.getValue());
         if (map.size() == 0) scopeMap.remove(entry.getScope().getValue());
         if (scopeMap.size() == 0) entries.remove(entry.getScope().getId());

         filters.remove(entry);
         setDirty(true);
      } catch (Exception e) {
         throw new FilterException("Entry not found: " + entry);
      }
   }

   @Override
   public IFilterEntry removeFilterEntry(FilterScope scope, String exp) throws FilterException {
      if (exp == null) throw new FilterException("No filter expression provided");

      FilterEntry fe;

      // getFilter yields null for an unknown scope or expression, and removeFilterEntry then
      // rejects it with "Filter is null".
      removeFilterEntry(fe = (FilterEntry) getFilter(scope, exp));
      setDirty(true);
      return fe;
   }

   @Override
   public int removeAll() throws FilterException {
      int size = filters.size();

      // The dirty flag must be set before resetScopeMaps, or the trees would keep matching the
      // removed entries.
      entries.clear();
      filters.clear();
      setDirty(true);

      // rebuild the IPv4 and IPv6 blocker map trees
      resetScopeMaps();
      return size;
   }

   @Override
   public void test(InetAddress address) throws FilterException {
      test(address, FilterScope.GLOBAL, FilterQOS.ANY);
   }

   @Override
   public void test(InetAddress address, FilterScope scope) throws FilterException {
      test(address, scope, FilterQOS.ANY);
   }

   @Override
   public void test(InetAddress address, FilterScope scope, FilterQOS qos) throws FilterException {
      if (address == null) throw new FilterException("No address to filter");

      // With filtering disabled, every non-null address passes without any entry being consulted.
      if (!isEnabled()) return;

      // Rebuilds the trees only if entries changed since the last rebuild.
      resetScopeMaps();

      // Masking the sign bit gives a non-negative number that only correlates the log lines of one
      // request.
      int reqserial = address.hashCode() & 0x7FFFFFFF;
      scope = scope != null ? scope : FilterScope.GLOBAL;
      qos = (qos != null) ? qos : FilterQOS.ANY;

      if (trace.isDebug()) {
         trace.debug("IPFilter request: [" + reqserial + "] " + address + "/" + scope + "/" + qos);
      }

      boolean v4 = (address instanceof Inet4Address);
      if (v4) {
         byte segments[] = address.getAddress();
         // BLOCK if the IPv4 blocking map of the scope holds a matching filter

         Map<String, Map> scopeMap = scopedV4Blockers.get(scope.getId());
         // A scope with no blocking tree cannot block. Blocking is checked first, so a blocking
         // match wins even when a passing filter also matches.
         Map<String, Object> filterMap = (scopeMap != null) ? scopeMap.get(scope.getValue()) : null;
         FilterEntry blockingFilter = filterMap != null ? match(filterMap, segments, qos) : null;
         if (blockingFilter != null) {
            String msg = "IPFilter request: [" + reqserial + "] BLOCKED: " + address + "/" + scope + "/" + qos + " by " + blockingFilter;
            if (trace.isError()) trace.error(msg);
            FilterException fe = new FilterException(msg);
            fe.setFailingFilter(blockingFilter);
            fe.setAddress(address);
            throw fe;
         }

         // If the default pass is used then we are done.
         if (!isDefaultPass()) {
            // We check if we have any passing filter in the IPv4 map.
            // ... as soon as a match is found, we exit the method
            scopeMap = scopedV4Passers.get(scope.getId());
            filterMap = (scopeMap != null) ? scopeMap.get(scope.getValue()) : null;
            // In blocking mode, an address passes only if a passing filter in the same scope
            // matches; otherwise it is rejected below.
            FilterEntry passingFilter = filterMap != null ? match(filterMap, segments, qos) : null;
            if (passingFilter != null) {
               if (trace.isDebug()) {
                  trace.debug("IPFilter request: [" + reqserial + "] PASS: " + address + "/" + scope + "/" + qos + " by " + passingFilter);
               }
               return;
            }

            // No passing filter / not default pass: block this request.
            if (!isDefaultPass()) {
               String msg = "IPFilter request: [" + reqserial + "] BLOCKED: " + address + "/" + scope + "/" + qos + ": no passing filter found...";
               if (trace.isError()) trace.error(msg);
               throw new FilterException(msg);
            }
         } else {
            if (trace.isDebug()) {
               trace.debug("IPFilter request: [" + reqserial + "] PASS: " + address + "/" + scope + "/" + qos + " <DEFAULT>");
            }
            return;
         }
      } else {
         // Only IPv4 is evaluated here, even though resetScopeMaps also builds IPv6 trees.
         throw new FilterException("IPv6 not supported");
      }
   }

   // helper method for matching IPv4 address against Maps based on segments.
   private FilterEntry match(Map<String, Object> testMap, byte segments[], FilterQOS qos) {
      // Starts the walk at the first of the four IPv4 segments.
      return match(testMap, segments, 0, qos);
   }

   @SuppressWarnings("unchecked")
   private FilterEntry match(Map<String, Object> testMap, byte segments[], int pos, FilterQOS qos) {
      FilterEntry entry = null;

      /* End of segments: we have a full match:
       * - last entry is actually the filter: check the QoS
       */
      if (pos == segments.length) {
         // After the last segment, the "" key holds the entry. An entry with QoS ANY matches every
         // request; otherwise the request must be ANY or equal the entry's QoS.
         entry = (FilterEntry) testMap.get("");
         if (entry.getQoS() == FilterQOS.ANY) return entry;
         return (qos == FilterQOS.ANY || qos == entry.getQoS()) ? entry : null;
      }

      // First try the wildcard segment
      Map candidate = (Map) testMap.get("*");
      if (candidate != null && (entry = match(candidate, segments, pos + 1, qos)) != null) {
         return entry;
      }

      // Then try direct match with segment
      if ((candidate = (Map) testMap.get((segments[pos] & 0xFF) + "")) != null && (entry = match(candidate, segments, pos + 1, qos)) != null) {
         return entry;
      }

      // Then try all ranges
      Iterator<String> rangeIt = testMap.keySet().iterator();
      while (rangeIt.hasNext()) {
         String range = rangeIt.next();
         // Range keys are inclusive on both ends: "10-20" accepts segment 15, 10 and 20, but skips
         // 21.
         if (range.indexOf("-") < 0) continue;
         String rangeBounds[] = range.split("-");
         int r1 = Integer.parseInt(rangeBounds[0]);
         int r2 = Integer.parseInt(rangeBounds[1]);
         if (r1 > (segments[pos] & 0xFF) || r2 < (segments[pos] & 0xFF)) continue;
         candidate = (Map) testMap.get(range);
         if (candidate != null && (entry = match(candidate, segments, pos + 1, qos)) != null) {
            return entry;
         }
      }
      // no match at all
      return null;
   }

   @Override
   public void save() throws FilterException {
      save(null);
   }

   public void save(IRepository newrepo) throws FilterException {
      try {
         // newrepo is used only when no repository is set; the constructor rejects a null
         // repository, so this normally writes to the existing one.
         if (repo == null && newrepo != null) repo = newrepo;

         if (!repo.isWritable()) {
            throw new FilterException("Repository instance is read-only");
         }

         if (trace.isDebug()) trace.debug("IPFilter saving content...");

         // serialise whole manager in blob
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         ObjectOutputStream oos = new ObjectOutputStream(bos);
         // Write order is enabled, default-pass, count, entries, and retrieve reads in exactly
         // this order.
         oos.writeObject(enabled);
         oos.writeObject(useForPass);
         oos.writeObject(new Integer(filters.size()));
         Iterator<FilterEntry> it = filters.iterator();
         while (it.hasNext()) {
            FilterEntry fe = it.next();
            // Each entry is detached from the manager before it is written; retrieve reattaches
            // every entry it reads.
            fe.setMgr(null);
            oos.writeObject(fe);
         }
         oos.flush();
         oos.close();
         bos.close();

         String v = Base64.encode(CompressionUtil.gzip(bos.toByteArray()));
         // do not want any line break in that beast
         v = v.replace("\n", "");
         v = v.replace("\r", "");

         IServerInfo si = repo.getSystemStore().getServerInfo();
         // When the server info is read-only or not locked, it is locked for edit, and the copy
         // returned by the lock receives the data.
         if (si.isReadOnly() || !si.isLocked()) {
            si = (IServerInfo)repo.getSystemStore().lockForEdit(si);
         }

         si.getBcProperties().setIpFilterData(v);

         if (trace.isDebug()) trace.debug("IPFilter content saved");
      } catch (Exception e) {
         throw new FilterException(e);
      }
   }

   private void retrieve() throws FilterException {
      try {
         // Without a repository, the manager starts empty with both flags false.
         if (repo == null) {
            if (trace.isDebug()) trace.debug("IPFilter creating new manager...");

            return;
         }

         if (trace.isDebug()) trace.debug("IPFilter resurrecting content...");

         String val = repo.getSystemStore().getServerInfo().getBcProperties().getIpFilterData();

         // Missing or blank data keeps the defaults; the finally block still runs.
         if (val == null || val.trim().equals("")) return;

         // de-serialise whole manager from blob
         ByteArrayInputStream bis = new ByteArrayInputStream(CompressionUtil.gunzip(Base64.decode(val)));
         ObjectInputStream ois = new ObjectInputStream(bis);

         Boolean en = (Boolean) ois.readObject();
         this.enabled = en.booleanValue();
         en = (Boolean) ois.readObject();
         this.useForPass = en.booleanValue();
         int size = ((Integer) ois.readObject()).intValue();

         // Marking the manager dirty before loading makes the finally block build the trees from
         // the loaded entries.
         setDirty(true);
         while (size-- > 0) {
            FilterEntry fe = (FilterEntry) ois.readObject();
            fe.setMgr(this);
            // The private overload registers the entry directly, so loading needs no open
            // repository and skips the duplicate and comma checks.
            addFilterEntry(fe);
         }

         if (trace != null && trace.isDebug()) {
            trace.debug("IP filtering is " + (this.enabled ? "ON" : "OFF") + " in " + (this.useForPass ? "PASSING" : "BLOCKING") + " mode with " + this.filters.size() + " filters.");
            trace.debug("IPFilter content resurrected");
         }
      } catch (Exception e) {
         if (trace != null && trace.isError()) {
            trace.error("Failed to rebuild filter data: " + e.getMessage());
            trace.error(e);
         }
         // Only the message of the cause is kept in the thrown exception; the full cause is logged
         // above when error tracing is on.
         throw new FilterException(e.getMessage());
      } finally {
         // Runs after success, after an early return and after a failure, so the trees always
         // reflect whatever entries were loaded.
         resetScopeMaps();
      }
   }

   void check(String value, FilterScope scope, FilterEntry fe, boolean update) throws FilterException {
      // Cannot proceed if repository is not OPEN for update
      // -----------------------------------------------------
      if (!repo.isOpen() || repo.isReadOnly()) {
         String msg = "IPFilter: insufficient privileges to update content";

         if (trace.isError()) trace.error(msg);

         throw new FilterException(msg);
      }

      // For a new entry both flags stay false, so fValue and fScope come from the entry itself.
      boolean valChange = false, scopeChange = false;
      if (update) {
         valChange = !fe.getValue().equals(value);
         scopeChange = !fe.getScope().equals(scope);
      }

      String fValue = valChange ? value : fe.getValue();
      FilterScope fScope = scopeChange ? scope : fe.getScope();

      // make sure we cannot add/update duplicate 'value'
      if (!update || valChange) {
         FilterEntry fe0 = null;
         if ((fe0 = (FilterEntry) getFilter(fScope, fValue)) != null) {
            throw new FilterException("Expression update failed: filter already exists: " + fe0);
         }
      }

      // make sure we cannot add/update duplicate 'scope'
      if (!update || scopeChange) {
         FilterEntry fe0 = null;
         if ((fe0 = (FilterEntry) getFilter(fScope, fValue)) != null) {
            throw new FilterException("Scope update failed: filter already exists: " + fe0);
         }
      }

      // commas are not allowed in a filter expression
      if (value.indexOf(",") >= 0) throw new FilterException("Comma (,) is not allowed in filter");

      fe.setMgr(this);

      // The entry must be removed under its old scope and value first, because removal looks it up
      // by those keys.
      if (update && (valChange || scopeChange)) {
         // remove the entry under its old scope/value before changing them
         removeFilterEntry(fe);
         fe.setValue(fValue, false);
         fe.setScope(fScope, false);
      }

      // Registers the entry in both the index and the list; on update, this re-adds it under its
      // new keys.
      addFilterEntry(fe);
      setDirty(true);
   }

   private void addFilterEntry(FilterEntry entry) {
      FilterScope scope = entry.getScope();
      // add Filter to manager data
      Map scopeIds = this.entries.get(scope.getId());
      if (scopeIds == null) {
         // Inner maps are created on first use, one level at a time.
         this.entries.put(scope.getId(), scopeIds = new HashMap<String, Map<String, FilterEntry>>());
      }
      Map<String, FilterEntry> scopeValues = (Map) scopeIds.get(scope.getValue());
      if (scopeValues == null) {
         scopeIds.put(scope.getValue(), scopeValues = new HashMap());
      }
      scopeValues.put(entry.getValue(), entry);

      filters.add(entry);
   }

   private void resetScopeMaps() {
      if (!isDirty()) return;

      scopedV4Passers.clear();
      scopedV4Blockers.clear();
      scopedV6Blockers.clear();
      scopedV6Passers.clear();

      for (FilterEntry fe : filters) {
         // Disabled entries never reach a tree, so they can neither block nor pass.
         if (!fe.isEnabled()) continue;
         boolean isv4 = fe.getAddress().is4();

         // Picks one of four trees from the entry's pass flag and address family.
         Map<String, Map<String, Map>> scopeMap = fe.isPass() ? (isv4 ? scopedV4Passers : scopedV6Passers) : (isv4 ? scopedV4Blockers : scopedV6Blockers);
         Map<String, Object> addressMap = null, currentMap;

         FilterScope scope = fe.getScope();
         Map<String, Map> scopeRootMap = scopeMap.get(scope.getId());
         if (scopeRootMap == null) {
            scopeMap.put(scope.getId(), scopeRootMap = new HashMap<String, Map>());
         }
         if ((addressMap = scopeRootMap.get(scope.getValue())) == null) {
            scopeRootMap.put(scope.getValue(), addressMap = new HashMap<String, Object>());
         }
         currentMap = addressMap;

         // Each segment string becomes a key one level deeper, creating levels as needed; entries
         // sharing a prefix share its path.
         for (String segm : fe.getAddress().getSegments()) {
            Map child = (Map) currentMap.get(segm);
            if (child == null) {
               currentMap.put(segm, child = new HashMap());
            }
            currentMap = child;
         }
         // The "" leaf holds the entry; a later entry with the same segment path in the same tree
         // replaces it.
         currentMap.put("", fe);
      }
      setDirty(false);
   }

   boolean isDirty() {
      return dirty;
   }

   void setDirty(boolean dirty) {
      this.dirty = dirty;
   }

   /**
    * Builds the trees ahead of the first test if entries have changed.
    */
   public void prepare() {
      resetScopeMaps();
   }
}
