package com.tibco.ax.fw.xml5;

/**
 * Marks the classes that take part in resolving the entities and schemas of a parse (the
 * builder and its entity resolvers).
 */
public interface IResolverInfo {
}
