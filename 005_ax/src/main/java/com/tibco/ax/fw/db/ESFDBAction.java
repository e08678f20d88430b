package com.tibco.ax.fw.db;

/**
 * Defines the action to be performed by an ESFTable statement. The action may
 * be:
 *	<ul>
 *	<li> NONE: Only utilise data caching. Does not touch the DB.
 *	<li> INSERT: Utilise data cache data and perform an insert.
 *	<li> UPDATE: Utilise data cache data and perform an update using the DB
 * defined key. The data caches must, as a minimum, contains the one full DB 
 * key column. The data caches can contains the other DB key columns, but
 * primary keys are to be excluded.
 *	<li> DELETE: Utilise data cache data and perform a delete using the DB
 * defined key. The data caches must, as a minimum, contains the one full DB 
 * key column. The data caches can contains the other DB key columns, but
 * primary keys are to be excluded.
 *	<li> SELECT: Utilise data cache data and perform a select using the DB
 * defined key. The data caches must, as a minimum, contains the one full DB 
 * key column. The data caches can contains the other DB key columns, but
 * primary keys are to be excluded.
 *	</ul>
 */
public enum ESFDBAction
{
	/** Only utilise data caching. Does not touch the DB. */
	NONE,
	/** Utilise data cache data and perform an insert. */
	INSERT,
	/** Utilise data cache data and perform an update using the DB 
	 * defined key. The data caches must, as a minimum, contains the one full DB 
	 * key column. The data caches can contains the other DB key columns, but
	 * primary keys are to be excluded. */
	UPDATE,
	/** Utilise data cache data and perform a delete using the DB
	 * defined key. The data caches must, as a minimum, contains the one full DB 
	 * key column. The data caches can contains the other DB key columns, but
	 * primary keys are to be excluded. */
	DELETE,
	/** Utilise data cache data and perform a select using the DB
	 * defined key. The data caches must, as a minimum, contains the one full DB 
	 * key column. The data caches can contains the other DB key columns, but
	 * primary keys are to be excluded. */
	SELECT;
}
