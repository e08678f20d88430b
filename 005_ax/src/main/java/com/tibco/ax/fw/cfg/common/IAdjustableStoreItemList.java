package com.tibco.ax.fw.cfg.common;

import java.util.List;

/**
 * an re-adjustable list
 */
public interface IAdjustableStoreItemList extends List {

}
