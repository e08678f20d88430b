/*
 * Adds no members to the raw java.util.List it extends, so its elements are untyped Object and
 * callers must cast them.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.List;

public interface IPseudoStoreItemList extends List{

}
