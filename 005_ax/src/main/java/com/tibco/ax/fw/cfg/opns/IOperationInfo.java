package com.tibco.ax.fw.cfg.opns;

import java.util.Map;

/**
 * Leaf of the interface tree. getPath gives the protocol specific operation ID, separate from
 * getOperationId.
 */
public interface IOperationInfo extends IInterfaceComponent {
    /**
     * Returns protocol grammar.
     */
    @Override
    IProtocolGrammar getGrammar();

    /**
     * Returns transaction type.
     */
    ITransactionTypeMeta getTransactionType();

    public boolean isSync();

    public boolean isBindable();

    /**
     * Returns ops-id of this operation.
     */
    public String getOperationId();

    /* LEAF METADATA */

    /**
     * Returns protocol specific operation ID.
     */
    @Override
    public String getPath();

    public String getOperationName();

    /**
     * Returns operation's description.
     */
    @Override
    public String getDescription();

    /**
     * The overload below takes a flag that can return the type in upper case.
     */
    public String getOperationType();

    public String getOperationType(final boolean uppercase);

    /**
     * Looks up by document type. getActionByCode looks up by action code instead.
     */
    public IActionInfo getActionByType(final String docType);

    public IActionInfo getActionByCode(final String actionCode);

    public Map getActions();

    public IActionInfo getRequestAction();

    public IActionInfo getResponseAction();

    /**
     * Returns dir to which operation belongs to.
     */
    @Override
    public IInterfaceComponent getParentComponent();

    /**
     * Returns the ancestor dirs of this leaf i.e. 
     * dirs to which this leaf belongs to.
     * @return array containing the ancestor dirs.
     */
    @Override
    public IInterfaceComponent[] getParentInterfaceComponents();
}
