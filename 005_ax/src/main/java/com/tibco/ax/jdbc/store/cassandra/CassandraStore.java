/*
 * Declares a class with no fields or methods of its own.
 */
package com.tibco.ax.jdbc.store.cassandra;

public class CassandraStore {

}
