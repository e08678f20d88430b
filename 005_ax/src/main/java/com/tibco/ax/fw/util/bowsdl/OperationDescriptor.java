/*
 * Wraps an operation definition, a message definition, or neither. The name, action count, sync
 * flag and request/response action descriptors come from whichever is present, and the operation
 * takes precedence. Separate inbound and outbound message slots and a default message slot can be
 * filled after construction. A misc flag is carried unchanged for callers.
 */
package com.tibco.ax.fw.util.bowsdl;

import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;

/**
 * Encapsulation of IOperationInfo and IPrivProcMessageInfo
 *
 */
class OperationDescriptor {
    IOperationInfo opInfo;
    IPrivProcMessageInfo ppInfo;
    IPrivProcMessageInfo ppInfoIn;
    IPrivProcMessageInfo ppInfoOut;
    boolean misc = false;

    OperationDescriptor(IOperationInfo opInfo) {
        this.opInfo = opInfo;
    }

    OperationDescriptor(IOperationInfo opInfo, boolean misc) {
        this.opInfo = opInfo;
        this.misc = misc;
    }

    OperationDescriptor(IPrivProcMessageInfo ppInfo) {
        this.ppInfo = ppInfo;
    }

    OperationDescriptor(IPrivProcMessageInfo ppInfo, boolean misc) {
        this.ppInfo = ppInfo;
        this.misc = misc;
    }

    IOperationInfo getOperationInfo() {
        return opInfo;
    }

    /**
     * The operation's transaction type gives the count. A message-only descriptor counts as 1, and
     * an empty one counts as 0.
     */
    int actions() {
        if (opInfo != null)
            return opInfo.getTransactionType().getActions().length;
        else if (ppInfo != null) return 1;
        return 0;
    }

    /**
     * Only an operation can be synchronous; a message-only descriptor always reports false.
     */
    boolean isSync() {
        if (opInfo != null)
            return opInfo.getTransactionType().isSync();
        return false;
    }

    /**
     * For example, if both an operation and a message are set, the operation's name is returned.
     */
    String getName() {
        if (opInfo != null)
            return opInfo.getName();
        else if (ppInfo != null)
            return ppInfo.getName();
        return null;
    }

    boolean isMisc() {
        return misc;
    }

    IPrivProcMessageInfo getDefaultMessageInfo() {
        return ppInfo;
    }

    /**
     * Setting a message on an operation-based descriptor leaves getName and actions() using the
     * operation.
     */
    void setDefaultMessageInfo(IPrivProcMessageInfo info) {
        ppInfo = info;
    }

    void setMessageInfoIn(IPrivProcMessageInfo mi) {
        ppInfoIn = mi;
    }

    void setMessageInfoOut(IPrivProcMessageInfo mi) {
        ppInfoOut = mi;
    }

    IPrivProcMessageInfo getMessageInfoIn() {
        return ppInfoIn;
    }

    IPrivProcMessageInfo getMessageInfoOut() {
        return ppInfoOut;
    }

    /**
     * Without an operation, this wraps a null action, so the descriptor is named "notify".
     */
    ActionDescriptor getRequestDescriptor() {
        IActionInfo ai = opInfo != null ? opInfo.getRequestAction() : null;
        return new ActionDescriptor(ai);
    }

    ActionDescriptor getResponseDescriptor() {
        IActionInfo ai = opInfo != null ? opInfo.getResponseAction() : null;
        return new ActionDescriptor(ai);
    }
}
