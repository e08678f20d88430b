package com.tibco.ax.fw.cfg.routing.pub;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.routing.IGenRouteEntry;

import java.util.HashMap;

/**
 * IPublicRouteEntry
 *
 * Public view of a route entry (used for CRUD operation).
 * Each rule must be assigned a unique (string) id.
 *
 * @see IGenRouteEntry
 * 
 *
 */
public interface IPublicRouteEntry extends IGenRouteEntry{

    /**
     * Get a new public entry, i.e. one which can be wholly manipulated, used for
     * CRUD operations
     * @return a cloned entry
     */
    IPublicRouteEntry cloneEntry();
    
    /**
     * Set rule id
     * @param id
     */
    public void setID(String id);

    /**
     * Get rule id previously set
     * @see #setID
     * @return
     */
    public String getID();

    /**
     * Constructs the main bit of the condition
     * that is in the form:
     * <IAttribute> <Operator> <IOperand>;
     * @param attr
     * @param oper
     * @param opers
     */
    public ICondition setCondition(IAttribute attr, Operator oper, IOperand opers);

    /**
     * Constructs the main bit of the condition
     * that is in the (arbitrary length) form:
     * <IAttribute> <Operator> <IOperand>;
     * @param a
     * @param op
     * @param operands
     */
    public ICondition setCondition(IAttribute a,Operator op, IOperand[] operands);

    /**
     * Set the condition left_arg <op> right_arg
     *
     * @param left_arg
     * @param op
     * @param right_arg
     */
    public void setCondition(ICondition left_arg, Operator op, ICondition right_arg);

    /**
     * Set the condition of this entry
     * @param condition
     */
    public void setCondition(ICondition condition);

    /**
     * create a condition attr <op> operand
     * @param attr
     * @param op
     * @param operand
     * @return
     */
    public ICondition createCondition(IAttribute attr, Operator op, IOperand operand);

    /**
     * create a condition attr <op> ops
     * @param attr
     * @param op
     * @param ops
     * @return
     */
    public ICondition createCondition(IAttribute attr, Operator op, IOperand [] ops);

    /**
     * Get the entire condition expression.
     * @return
     */
    ICondition getCondition();

    /**
     *
     * @return
     */
    HashMap  getUsedAttributes();

    /**
     * String rep
     * @return
     */
    public String toHumanReadable();

    /**
     * Set validation during edit
     * @param b
     */
    public void setValidationDuringEdit(boolean b);

    /**
     * get validation during edit
     * @return
     */
    public boolean isValidationDuringEdit();
    
    /**
     * Set the transport this route entry applies to
     * @param tp
     */
    public void setBCTransportType(BCTransportType tp);
    /**
     * Get the transport for this routentry
     * @return
     */
    public BCTransportType getBCTransportType();
}
