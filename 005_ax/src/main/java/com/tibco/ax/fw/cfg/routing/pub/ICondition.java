package com.tibco.ax.fw.cfg.routing.pub;

import java.util.List;

/**
 * api for a condition with complex syntax (parentheses support)
 * 
 *
 */
public interface ICondition extends IOperand {

    /**
     * true if this condition is a nested one
     * @return
     */
    public boolean isNested();

    /**
     * construct an expression like
     * attribute<operator>operand
     *
     * @param attr
     * @param op
     * @param operand
     * @return
     * @see #createCondition(IAttribute, Operator, IOperand)
     */
    public ICondition addCondition(IAttribute attr, Operator op, IOperand operand);

    /**
     * construct an expression like a <op> operand1 ...operand<op.getNumOfValueOperands>
     *
     * @param a
     * @param op
     * @param operands
     * @return
     */
    public ICondition addCondition(IAttribute a,Operator op, IOperand[] operands);

    /**
     * Append cond to an already existing underlying condition.
     * The logical relationship between cond and the underlying condition
     * is specified by op
     * @param op
     * @param cond
     */
    public void addCondition(Operator op, ICondition cond);

    /**
     * Combine the left arg with the right arg using op.
     * The result is appended to the underlying conditional expression
     * @param left_arg
     * @param op
     * @param right_arg
     */
    public void addCondition(ICondition left_arg, Operator op, ICondition right_arg);

    /**
     * Append a condition to the underlying conditional expression
     * @param condition
     */
    public void addCondition(ICondition condition);

    /**
     * Create a condition attr <op> operand
     * @param attr
     * @param op
     * @param operand
     * @return
     */
    public ICondition createCondition(IAttribute attr, Operator op, IOperand operand);

    /**
     * Create a condition attr <op> ops
     * @param attr
     * @param op
     * @param ops
     * @return
     */
    public ICondition createCondition(IAttribute attr, Operator op, IOperand [] ops);

    /**
     * Expression of the condition as a list
     * @return
     */
    public List getExpression();

    /**
     * Append an operator to the expression
     * @param op
     */
    public void addOperator(Operator op);


    /**
     * Get the main attribute, if this condition
     * contains only one attribute
     * @return
     */
    public IAttribute getAttribute();

    /**
     * Get the operands taken by the main
     * attribute (obtained with a getAttribute)
     * if this condition contains ONLY ONE attribute
     *
     * @return
     */
    public IOperand[] getOperand();

    /**
     * Get the main operator, if this condition
     * contains only one attribute
     * @return
     */
    public Operator getOperator();

    /**
     * Update the attribute, if this condition
     * contains only 1 attribute
     * @param attr
     */
    public void updateAttribute(IAttribute attr);


    /**
     * Update the operator, if this condition
     * contains only 1 attribute and 1 operator
     * @param op
     */
    public void updateOperator(Operator op);

    /**
     *
     * @param op
     */
    public void updateAllOperators(Operator op);

    /**
     * Updates the operator and the operand of
     * a condition that contains only ONE
     * operator and ONE attribute
     * @param op
     * @param operator
     */
    public void updateOperatorAndOperand(Operator op, IOperand operator);


    /**
     * Replace the operand at a given position.
     *
     * @param position
     * @param operand
     */
    public void updateOperandByPos(int position, IOperand operand);

    /**
     * Updates the operator and the operands of
     * a condition
     * @param op
     * @param operands
     */
    public void updateOperatorAndOperand(Operator op, IOperand [] operands);

    /**
     * Single-operand form of updateOperatorAndOperand that keeps the current operator; like the
     * other update methods it is meant for a condition holding one attribute. For an operator
     * taking two values, such as OPERATOR_RANGE, updateOperandByPos targets one of them by
     * position.
     */
    public void updateOperand(IOperand operand );

    /**
     * @param negated
     */
    public void setNegated(boolean negated);


    /**
     * @see #setNegated
     * @return
     */
    public boolean isNegated();

    /**
     * Remove a condition from the expression
     * @param condition
     */
    public void removeCondition(ICondition condition);

    /**
     * can be used for nested condition
     * @param oldOne
     * @param newOne
     */
    public void updateCondition(ICondition oldOne, ICondition newOne);

    /**
     * can be used for nested condition
     * @param condition
     * @param op
     */
    public void updateOperatorLeftOf(ICondition condition, Operator op);

    /**
     * can be used for nested condition
     * dual of updateOperatorLeftOf
     * @param cond
     * @param op
     */
    public void updateOperatorRightOf(ICondition cond, Operator op);

    /**
     * addOperator appends an operator on its own, so until another condition is added the
     * expression can end in an operator with nothing to its right, for example "a and". This
     * removes such a trailing operator so the expression is complete again.
     */
    public void removeDanglingOperator();

    /**
     * get the underlying condition at a given position
     * @param pos
     * @return
     */
    public ICondition getConditionAt(int pos);

    /**
     * Get the Operator just to the left (exclusive) 
     * of the given condition
     * @param condition
     * @return
     */
    public Operator getOperatorLeftOf(ICondition condition);

    /**
     * Get the Operator just to the right (exclusive) 
     * of the given condition     
     * @param condition
     * @return
     */
    public Operator getOperatorRightOf(ICondition condition);

    /**
     * insert the conditional expression of cond inside the underlying conditional expression
     * just before besides_cond, joined using op
     * @param besides_cond
     * @param cond
     * @param op
     */
    public void insertConditionAndOperatorBefore(ICondition besides_cond, ICondition cond, Operator op);

    /**
     * Given an atom, that is an operation 
     * like: a <oper> value
     * return the nested condition that cond is part of.
     * @param cond
     * @return
     */
    public ICondition findContainingCondition(ICondition cond);

    /**
     * Clears the condition so it can be rebuilt with addCondition; getExpression, getAttribute and
     * getOperator should then be treated as empty.
     */
    public void reset();
}
