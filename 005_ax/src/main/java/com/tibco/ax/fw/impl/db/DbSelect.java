/*
 * Turns a QSelect query into a Criteria tree for the database layer. nc either uses the criteria
 * built from a single selector directly or nests each selector's criteria as a sub-criteria.
 * toCriteria turns every name/value pair of a selector into conditions joined by the selector's
 * AND/OR code, expanding array values into one condition per element. On Oracle or DB2, a
 * non-empty string value for the "nid" property is upper-cased first.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCDatabaseType;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.impl.om.SSelector;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.util.B2BException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DbSelect {
	// class data
	private DbUtil m_dbUtil;

	// constructor
	
	public DbSelect(DbUtil dbUtil){
		m_dbUtil = dbUtil;
	}

	public Criteria nc(QSelect qry){
		Criteria cri = null;
		// When size() is not 1, including zero, the else branch runs and yields a Criteria holding
		// one sub-criteria per element of getSelectors(), or none.
		if ( qry.size() == 1 ) {
			cri = toCriteria((SSelector) qry.getSelectors().get(0));
		} else {
			List selectors = qry.getSelectors();
			cri = new Criteria();
			for ( int i=0; i < selectors.size(); i++ ) {
				SSelector sel = (SSelector) selectors.get(i);
				Criteria subCriteria = toCriteria(sel);
				// Sub-criteria are joined with code 1, the same code toCriteria uses for an AND
				// selector.
				cri.addSubCriteria(1, subCriteria);
			}
		}
		return cri;
	}
	
	
	private Criteria toCriteria(SSelector sel){
		boolean ora = BCDatabaseType.ORACLE == m_dbUtil.getDatabaseVendor() ;
		boolean db2 = BCDatabaseType.DB2 == m_dbUtil.getDatabaseVendor();
		Criteria cri = new Criteria();
		// Example: isAND() false and isOR() true gives 2; a selector that is neither gives -1.
		int op = sel.isAND() ? 1 : (sel.isOR() ? 2 : -1);
		Iterator it = sel.getValues().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			Object value = entry.getValue();
			MProperty prop = sel.getProp(name);
			int condition = sel.getCondition(name);
			try {
				Object[] parts;
				// An Object[] value is used as is and becomes one condition per element; for
				// example, {"a","b"} adds two conditions on the same field.
				if ( value instanceof Object[] ) {
					parts = (Object[]) value;
				} else {
					parts = new Object[1];
					// Upper-casing applies only to a single non-array value, which is cast to
					// String, so a non-String "nid" value here would throw ClassCastException.
					if ( (ora || db2) && "nid".equals(prop.getName()) ) {
						String s = (String) value;
						if ( StringUtils.isNotEmpty(s) ) {
							value = s.toUpperCase();
						}
					}
					parts[0] = value;
				}
				for ( int j=0; j < parts.length; j++ ) {
					cri.addCondition(op, new Condition(prop.getFieldName(), condition, parts[j]));
				}

			} catch (B2BException e) {
				throw new DbException(e);
			}
		}
		return cri;
	}

	
	
	
}
