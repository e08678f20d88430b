package com.tibco.ax.fw.runtime.transport.recovery.http;

import com.tibco.ax.fw.runtime.transport.recovery.IRecoveryMgr;

/**
 * This interface provides the capability to handle Http messages in
 * recovery-enabled mode.
 *
 *
 */
public interface IHttpRecoveryMgr extends IRecoveryMgr {
}
