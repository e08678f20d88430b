/*
 * Runs path-style queries over the configuration repository by reflection. query splits the from
 * path into steps, and collect walks them depth first from the participant or agreement roots
 * through children, keeping each full chain of matched items. query then takes one step's items
 * from those chains and either counts them or reads the selected properties into a Table of Rows.
 * Filters and selected properties are both read through property, which looks in maps or calls a
 * matching no-argument method.
 */
package com.tibco.ax.fw.cfg.reporting;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.impl.om.OmUserAuthContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigReport {
	
	private IRepository repo;
	
	public ConfigReport(IRepository repo)
	{
		this.repo = repo;
	}
	
	/**
	 * from is a path of steps "Type[filter, ...]" joined by "/". The first step is IParticipant or
	 * IBizAgreement; each later step takes the items of that type (by interface name) held in the
	 * collections of the item before it, or, for a name such as Properties, the map its getter
	 * returns. A filter "key=value" compares a property ("*" matches any), a bare filter the name
	 * or path. select is "Type[property, ...]" for one row per distinct matched item of that step,
	 * or "COUNT(Type)" for one row with their number.
	 */
	public Table query(String select, String from)
	{
		// The split skips a "/" inside brackets, so
		// "IProtocolBinding[EZComm]/IOperationBinding[BC/1.0/Notify]" gives two steps and the
		// operation name keeps its slashes.
		String[] steps = from.trim().split("/(?![^\\[]*\\])");
		List<Object[]> matches = new ArrayList<Object[]>();
		// chain holds one item per step and is reused throughout the walk; matches receives a copy
		// for each complete path.
		collect(steps, 0, null, new Object[steps.length], matches);

		boolean count = select.trim().startsWith("COUNT(");
		// For "COUNT(IParticipant)" the text between the six-character prefix and the last ")"
		// gives sel "IParticipant"; otherwise sel is the whole select.
		String sel = count ? select.trim().substring(6, select.trim().lastIndexOf(')')) : select.trim();
		int step = -1;
		// If the type name appears at more than one step, the last such step is used.
		for (int i = 0; i < steps.length; i++)
			if (stepName(steps[i]).equals(stepName(sel)))
				step = i;
		if (step < 0)
			throw new IllegalArgumentException("Not on the path: " + sel);
		// The set drops an item reached along several paths and keeps first-seen order, so a
		// participant with two matching protocols yields one row, or counts once.
		Set<Object> items = new LinkedHashSet<Object>();
		for (Object[] m : matches)
			items.add(m[step]);

		Table table = new Table();
		if (count) {
			table.getRows().add(new Row(new Object[] {Integer.valueOf(items.size())}));
			return table;
		}
		// A select without brackets yields rows that hold no values.
		String[] props = filters(sel);
		for (Object item : items) {
			Object[] values = new Object[props.length];
			for (int i = 0; i < props.length; i++)
				values[i] = display(property(item, props[i]));
			table.getRows().add(new Row(values));
		}
		return table;
	}

	private void collect(String[] steps, int i, Object parent, Object[] chain, List<Object[]> out)
	{
		String name = stepName(steps[i]);
		for (Object item : i == 0 ? roots(name) : children(parent, name)) {
			if (!matches(item, filters(steps[i])))
				continue;
			chain[i] = item;
			// The clone is needed because later siblings overwrite entries of chain.
			if (i == steps.length - 1)
				out.add(chain.clone());
			else
				collect(steps, i + 1, item, chain, out);
		}
	}

	private Collection<?> roots(String name)
	{
		if ("IParticipant".equals(name))
			return repo.getPProfileStore().getParticipantProfiles().values();
		if ("IBizAgreement".equals(name))
			return repo.getPProfileStore().getBizAgreementCatalog().getAgreements().values();
		throw new IllegalArgumentException("Unknown item: " + name);
	}

	/**
	 * Only public no-argument methods starting with "get" are examined. A getter named exactly
	 * "get" plus the step name supplies its own non-null result, so "Properties" yields the map
	 * from getProperties. Other getters returning a map, collection or array contribute their
	 * non-null elements whose class implements an interface with that simple name.
	 */
	private Collection<Object> children(Object parent, String name)
	{
		Set<Object> out = new LinkedHashSet<Object>();
		for (Method m : parent.getClass().getMethods()) {
			if (m.getParameterTypes().length != 0 || !m.getName().startsWith("get"))
				continue;
			boolean named = m.getName().equals("get" + name);
			Class<?> rt = m.getReturnType();
			if (!named && !Map.class.isAssignableFrom(rt) && !Collection.class.isAssignableFrom(rt) && !rt.isArray())
				continue;
			Object v = invoke(parent, m);
			if (named) {
				if (v != null)
					out.add(v);
				continue;
			}
			Collection<?> c = v instanceof Map ? ((Map<?, ?>) v).values()
				: v instanceof Collection ? (Collection<?>) v : v == null ? null : Arrays.asList((Object[]) v);
			if (c != null)
				for (Object o : c)
					if (o != null && implementsNamed(o.getClass(), name))
						out.add(o);
		}
		return out;
	}

	/**
	 * Walks the class and its superclasses and each interface recursively, comparing simple names
	 * only, so same-named interfaces in different packages both match.
	 */
	private static boolean implementsNamed(Class<?> c, String name)
	{
		for (; c != null; c = c.getSuperclass())
			for (Class<?> i : c.getInterfaces())
				if (i.getSimpleName().equals(name) || implementsNamed(i, name))
					return true;
		return false;
	}

	/**
	 * Every filter must pass. A bare filter must equal the displayed name or path. A "key=value"
	 * filter passes on "*" even when the property is absent; otherwise it compares text, so a null
	 * property equals only "null" and Boolean true equals "true".
	 */
	private boolean matches(Object item, String[] filters)
	{
		for (String f : filters) {
			int eq = f.indexOf('=');
			boolean ok = eq < 0 ? f.equals(String.valueOf(display(property(item, "name"))))
				|| f.equals(String.valueOf(display(property(item, "path"))))
				: "*".equals(f.substring(eq + 1).trim())
				|| f.substring(eq + 1).trim().equals(String.valueOf(display(property(item, f.substring(0, eq).trim()))));
			if (!ok)
				return false;
		}
		return true;
	}

	/**
	 * Map items are read by exact key, with IPropertyValue unwrapped. Other items use the first
	 * public no-argument method whose name, ignoring case, is "get" or "is" plus the key, or the
	 * key itself. getMethods has no fixed order, so when several candidates exist any of them may
	 * be used. Returns null if none is found.
	 */
	private Object property(Object item, String key)
	{
		if (item instanceof Map) {
			Object v = ((Map<?, ?>) item).get(key);
			return v instanceof IPropertyValue ? ((IPropertyValue) v).getValue() : v;
		}
		for (Method m : item.getClass().getMethods())
			if (m.getParameterTypes().length == 0 && (m.getName().equalsIgnoreCase("get" + key)
				|| m.getName().equalsIgnoreCase("is" + key) || m.getName().equalsIgnoreCase(key)))
				return invoke(item, m);
		return null;
	}

	/**
	 * Any failure in the call, including one thrown by the getter itself, comes back as null, the
	 * same as a missing property.
	 */
	private static Object invoke(Object o, Method m)
	{
		try {
			return m.invoke(o);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Store items are shown and compared by their name.
	 */
	private static Object display(Object v)
	{
		return v instanceof IStoreItem ? ((IStoreItem) v).getName() : v;
	}

	private static String stepName(String step)
	{
		int b = step.indexOf('[');
		return (b < 0 ? step : step.substring(0, b)).trim();
	}

	/**
	 * Filters are the comma-separated, trimmed parts between the first "[" and the last "]"; a
	 * step without a bracket has none.
	 */
	private static String[] filters(String step)
	{
		int b = step.indexOf('[');
		if (b < 0)
			return new String[0];
		String[] f = step.substring(b + 1, step.lastIndexOf(']')).split(",");
		for (int i = 0; i < f.length; i++)
			f[i] = f[i].trim();
		return f;
	}
	
	/**
	 * Runs sample queries against the default repository but prints only the first table, one
	 * comma-terminated line per row.
	 */
	public static void main(String[] args) throws Exception
	{
		ConfigReport rep = new ConfigReport(ConfigurationRepository.dft().open(new OmUserAuthContext("","")) );
		
		Table tableActive = rep.query("IParticipant[name]","IParticipant[isActive=true]");
		Table tableActiveCount = rep.query("COUNT(IParticipant)","IParticipant[isActive=true]");
		Table tableProtocolInstances = rep.query("IParticipant[name]","IParticipant/IEnabledProtocol[EZComm]");
		Table tableProtocolInstancesWithPRoperty = rep.query("IParticipant[name]","IParticipant/IEnabledProtocol[EZComm]/Properties[AllowOverrideFilename=true]");
		Table tableBAPartner1Partner1ANdPartner2 = rep.query("IBizAgreement[CompanyA]","IBizAgreement[CompanyA=Intel, CompanyB=QualComm]/IProtocolBinding[EZComm]");
		Table tableProtocolBindingsENabled = rep.query("IBizAgreement[CompanyA, CompanyB]","IBizAgreement[CompanyA=*, CompanyB=*]/IProtocolBinding[EZComm]/IProtocolBindingView[partner]/IOperationBinding[BC/1.0/Notify]");
		
		List<Row> rows = tableActive.getRows();
		
		for(Row row : rows)
		{
			Object[] values = row.getValues();
			for(Object val : values) System.out.print(val+",");
			System.out.println();
		}				
	}
}
