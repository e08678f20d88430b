package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.impl.om.OmSeqno;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.util.DBConnectionEntry;

import java.util.List;

public class DbSeqnoBroker  {
	
	// class data
	private DbUtil m_dbUtil;
	
	// constructor
	public DbSeqnoBroker(DbUtil dbUtil){
		m_dbUtil = dbUtil;
	}
	
	// get the next sequence of the unbounded type passed in
	public long getNextSeqno(DbStore store, MUserDefined type) {
		long nextSeqno;
		// Locking the class object keeps read and write of a sequence row together across all
		// broker instances in this JVM.
		synchronized ( DbSeqnoBroker.class ) {
			nextSeqno = reserveSeqno(store, type);
		}
		return nextSeqno;
	}
	
	
	
	// reserve a seqno for a type
	private long reserveSeqno(DbStore store, MUserDefined type) {
		// get the sequence table information:
		// the seqno type
		MUserDefined seqnoType = MModel.dft().getTypeByName(OmSeqno.getGlobalMoniker());
		// the "nid" property for searching the table
		MProperty nidProp = seqnoType.getPropertyByName("nid");
		// the anchor for the seqno type
		store.getAnchor();
		// search for the seqno and update iff we were able to perform it.
		QSelect qry = store.createQuery();
		QSelector sel = qry.and();
		sel.add(nidProp, type.getName());
		// The sequence row is found by nid equal to the type's name; only the first match is used.
		List lst = store.listStoreObjects(seqnoType, qry);
		if ( lst.size() == 0 )
			throw new BCObjectModelException(
					"Failed to update sequenceno for type: "
							+ type.getName());

		OmSeqno seqno = (OmSeqno) lst.get(0);
		// The caller gets the value read here, before the object is written back.
		long next = seqno.getNextSeqno();
		// save the new seqno
		DBConnectionEntry connEntry = m_dbUtil.writeDB();
		store.bind(connEntry);
		// Any failure cancels the connection and is rethrown; the connection is freed on every
		// path.
		try {
			seqno.lock();
			store.writeObject(seqno);
			m_dbUtil.commit(connEntry);
		} catch (Exception e) {
			m_dbUtil.cancel(connEntry);
			throw new BCObjectModelException(e);
		} finally {
			m_dbUtil.freeCE(connEntry);
		}
		return next;
	}

}
