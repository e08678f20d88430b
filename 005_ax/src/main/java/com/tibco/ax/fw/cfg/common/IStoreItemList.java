/*
 * Adds no members to raw java.util.List, so its elements are untyped Object and callers must cast
 * them.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.List;

public interface IStoreItemList extends List {}
