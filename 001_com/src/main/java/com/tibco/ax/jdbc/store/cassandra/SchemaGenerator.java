/*
 * Declares an empty class with no fields or methods.
 */
package com.tibco.ax.jdbc.store.cassandra;

public class SchemaGenerator {
}
