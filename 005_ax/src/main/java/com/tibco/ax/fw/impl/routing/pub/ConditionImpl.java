/*
 * Represents a routing condition in one of two shapes: a primitive test of one attribute with an
 * operator and its value operands, or a nested expression that alternates child conditions with
 * AND/OR operators in a Vector. Conditions are built through constructors and the
 * addCondition/addOperator calls, which funnel into forNext and add to enforce that alternation
 * and to group an AND that follows an OR into its own nested child, so the later left-to-right
 * evaluation treats AND as binding tighter. Edits to a nested expression snapshot it with backup,
 * change it, then rebuild it through validateExpression, which restores the snapshot if re-adding
 * throws. toString produces a compact string that the String constructor parses back, and evaluate
 * tests the condition against a map from transport to attribute maps. Rule violations throw only
 * while the validation flag is on.
 */
package com.tibco.ax.fw.impl.routing.pub;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.cfg.routing.pub.ICondition;
import com.tibco.ax.fw.cfg.routing.pub.IOperand;
import com.tibco.ax.fw.cfg.routing.pub.Operator;
import com.tibco.ax.fw.impl.om.OmPublicSmartRouteClient;
import com.tibco.ax.fw.util.BCRuntimeException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A primitive condition that receives a second element is converted in place into a nested one
 * whose first child is a copy of the primitive test.
 */
public final class ConditionImpl extends OperandImpl implements ICondition {
	
	/**
	 * In the serialized form the leading digit is the mode plus 3 when negated, so 1 and 4 are
	 * primitive, 2 and 5 are nested; MODE_NONE prints as an empty string and evaluates to false.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_ATT_OPERAND = 1;
	private static final int MODE_NESTED_COND = 2;
	private static final String COND_BEGIN = "(", COND_END = ")";
	/**
	 * OPD( ... ) wraps the space-separated operands inside a primitive condition's serialized
	 * body.
	 */
	private static final String OPD_BEGIN = "OPD(", OPD_END = ")";
	protected static final String MONIKER = "Condition";
	/**
	 * Used with find, so the string must end in a digit from 1 to 6, an opening parenthesis, at
	 * least one character and a closing parenthesis.
	 */
	protected static final String MATCHER = "[1-6]\\(.+\\)$"; 
	
	//design-time
	private int mMode;
	/**
	 * mOperator, mOperands and mAttr hold the primitive test and are null once the condition is
	 * reset or turned nested.
	 */
	private Operator mOperator;
	private IOperand[] mOperands;
	private AttributeImpl mAttr;
	
	/**
	 * Applied inside the execute methods for a primitive condition and in evaluate for a nested
	 * one, and encoded as +3 on the serialized mode digit.
	 */
	private boolean bNegated;
	/**
	 * Nested expression with conditions at even indexes and AND/OR operators at odd ones; it is
	 * non-empty exactly when isNested is true.
	 */
	private Vector mExpression = new Vector();
	/**
	 * Snapshot taken by backup before an edit; validateExpression restores it when rebuilding
	 * fails and empties it afterwards.
	 */
	private Vector mBckpExpression = new Vector();
	/**
	 * bImplode lets forNext group this condition with the preceding one when it follows an AND
	 * after an OR; mActiveCheck decides whether maybeRaiseInvalidRule throws or ignores a
	 * violation.
	 */
	private boolean bImplode = true, mActiveCheck = false;
	/**
	 * Used to look up attributes while parsing and handed on to every child condition created
	 * here.
	 */
	private OmPublicSmartRouteClient mClient;

	/**
	 * Starts empty with validation off, so violations from later additions are ignored until
	 * setValidationDuringEdit turns it on.
	 */
	public ConditionImpl(OmPublicSmartRouteClient client) {
		super(3);
		mClient = client; 
		mMode = MODE_NONE;
	}

	/**
	 * Wraps the single operand in an array; the triple is validated with the given flag and throws
	 * only if that flag is true.
	 */
	ConditionImpl(AttributeImpl att, Operator operator, OperandImpl operand, OmPublicSmartRouteClient client, boolean valid) {
		super(3);
		mClient = client; mActiveCheck = valid;
		init(MODE_ATT_OPERAND, new Object[]{att, operator, new OperandImpl[]{operand}});
	}
	
	ConditionImpl(AttributeImpl att, Operator operator, IOperand[] operand, OmPublicSmartRouteClient client, boolean valid) {
		super(3);
		mClient = client; mActiveCheck = valid;
		init(MODE_ATT_OPERAND, new Object[]{att, operator, operand});
	}

	/**
	 * Builds the nested expression [cond1, operator, cond2].
	 */
	ConditionImpl(ConditionImpl cond1, Operator operator, ConditionImpl cond2, OmPublicSmartRouteClient client, boolean valid) {
		super(3);
		mClient = client;  mActiveCheck = valid;
		init(MODE_NESTED_COND, new Object[]{cond1, operator, cond2});
	}

	/**
	 * Parses the toString form. The leading digit gives mode and negation: for "4(...)", (4-1)%3+1
	 * = 1 selects primitive and 4 > 3 sets the negation flag. The body lies between the first '('
	 * and the last ')'.
	 */
	ConditionImpl(String ser, OmPublicSmartRouteClient ref) {
		super(3);
		mClient = ref;
		//verify correctness
		Pattern ptrn = Pattern.compile(MATCHER);
		Matcher match = ptrn.matcher(ser);
		if (!match.find()) {
			throw new BCRuntimeException("Condition deserialization failed: " + ser);
		}
		
		int openPos = ser.indexOf(COND_BEGIN);
		int closePos = ser.lastIndexOf(COND_END);
		int mode = Integer.parseInt(ser.substring(0, openPos));
		mMode = (mode - 1) % 3 + 1;
		bNegated = (mode > 3);
		String cont = ser.substring(openPos + 1, closePos);
		
		// The primitive body is "<transport>:<name> <operator> OPD(<operands>)": the first blank
		// ends the qualified name, the colon splits transport from name, the second blank ends the
		// operator, and the operands are whitespace tokens inside OPD(...).
		if (mMode == MODE_ATT_OPERAND) {
			int pos = cont.indexOf(" "); //blank
			String attname = cont.substring(0, pos);
			int sep = attname.indexOf(":");
			String transp = attname.substring(0, sep);
			attname = attname.substring(sep + 1);
			// The attribute is resolved through the client rather than built from the string, so
			// its type and friendly name come from there.
			mAttr = (AttributeImpl) mClient.getAttribute(BCTransportType.fromString(transp), attname);
			int pos2 = pos + 1; pos = cont.indexOf(" ", pos2);
			String ov = cont.substring(pos2, pos);
			mOperator = Operator.fromString(ov);
			String opds = cont.substring(pos + 1);
			opds = opds.substring(OPD_BEGIN.length(), opds.lastIndexOf(OPD_END));
			StringTokenizer st = new StringTokenizer(opds);
			Vector opv = new Vector();
			while (st.hasMoreElements()) {
				opv.add(new OperandImpl(st.nextToken()));
			}
			mOperands = (OperandImpl[]) opv.toArray(new OperandImpl[opv.size()]);
		} else if (mMode == MODE_NESTED_COND) {
			// Splits the body at top-level parentheses. The depth counts '(' minus ')', and a
			// child ends when the depth returns to zero. Each child starts one character before
			// its first '(' so that its one-digit mode is included, and the text between one
			// child's end and the next child's start is the connecting operator.
			int pos = 0, start = 0, end = -1;
			boolean interm = false;
			Vector condstr = new Vector(), opstr = new Vector();
			for (int i = 0; i < cont.length(); i++) {
			  char c = cont.charAt(i);
			  if (c == '(') {
			  	pos++;
			  	if (!interm) { 
			  		start = i - 1;
			  		interm = true;
			  	}
			  } else if (c == ')') {
			  	pos--;
			  }
			  // E.g. in "1(T:a op OPD(5)) OR 1(T:b op OPD(6))" the OPD parentheses raise the depth
			  // to 2 and back, the first child closes at the ')' after OPD(5), and the trimmed
			  // text between the two children, "OR", becomes the operator.
			  if (interm && pos == 0) {
					condstr.add(cont.substring(start, i + 1));
					if (condstr.size() >= 2) {
						opstr.add(cont.substring(end, start).trim());//previous
					}
					end = i + 1;
					interm = false;
			  }
			}
			// Children are parsed recursively and stored directly, without forNext, so no AND/OR
			// regrouping or duplicate check happens here; an operator is placed only between two
			// children.
			Iterator operators = opstr.iterator(), conds = condstr.iterator();
			while (conds.hasNext()) {
				ConditionImpl c = new ConditionImpl((String) conds.next(), mClient);
				mExpression.add(c);
				if (conds.hasNext() && operators.hasNext()) {
					mExpression.add(Operator.fromString((String) operators.next()));
				}
			}
		}
	}
	
	public IAttribute getAttribute() {
		return mAttr;
	}

	public IOperand[] getOperand() {
		return mOperands;
	}
	
	public Operator getOperator() {
		return mOperator;
	}

	/**
	 * Each primitive update first builds a throwaway condition with the new combination, which
	 * throws when validation is on and the combination is invalid. Only after that does it change
	 * this object's state.
	 */
	public void updateAttribute(IAttribute att) {
		checkNested(false);
		//to check if fine with operator and operands
		new ConditionImpl((AttributeImpl) att, mOperator, mOperands, mClient, mActiveCheck);
		mAttr = (AttributeImpl) att;
	}
 
	public void updateOperator(Operator op) {
		checkNested(false);
		//to check if fine with attribute and operands
		new ConditionImpl(mAttr, op, mOperands, mClient, mActiveCheck);
		mOperator = op;
		// Resizes the operand array to the new operator's count: surplus operands are dropped and
		// missing slots stay null, so going from 2 operands to 1 keeps the first. Null slots print
		// as ??? in toHumanReadable.
		int n = mOperator.getNumOfValueOperands();
		if (n != mOperands.length) {
			IOperand[] o1 = new IOperand[n];
			System.arraycopy(mOperands, 0, o1, 0, Math.min(n, mOperands.length));
			mOperands = o1;
		}
	}
	
	/**
	 * Replaces every operator at this level with op, without backup or revalidation, so no
	 * regrouping happens; nested children keep their own operators.
	 */
	public void updateAllOperators(Operator op) {
		checkNested(true);
		for (int i = 0; i < mExpression.size(); i++) {
			Object isop = mExpression.get(i);
			if (isop instanceof Operator) {
				mExpression.setElementAt(op, i);
			}
		}
	}
	
	public void updateOperatorAndOperand(Operator op, IOperand operand) {
		checkNested(false);
		//to check if fine with attribute
		new ConditionImpl(mAttr, op, (OperandImpl) operand, mClient, mActiveCheck);
		mOperator = op;
		mOperands = new OperandImpl[] {(OperandImpl) operand};
	}

	public void updateOperatorAndOperand(Operator op, IOperand[] operand) {
		checkNested(false);
		//to check if fine with attribute
		new ConditionImpl(mAttr, op, operand, mClient, mActiveCheck);
		mOperator = op;
		mOperands = operand;
	}

	public void updateOperand(IOperand operand) {
		checkNested(false);
		//to check if fine with attribute
		new ConditionImpl(mAttr, mOperator, (OperandImpl) operand, mClient, mActiveCheck);
		mOperands = new OperandImpl[] {(OperandImpl) operand};
	}
	
	/**
	 * Copies the array before replacing one slot so the current operands stay intact if validating
	 * the new set throws. The position check raises only when validation is on.
	 */
	public void updateOperandByPos(int pos, IOperand operand) {
		checkNested(false);
		if (mOperands != null && mOperands.length > 0) {
			if (pos < 0 || pos > mOperands.length - 1) {
				maybeRaiseInvalidRule("Invalid position: " + pos);
			}
			OperandImpl[] o = new OperandImpl[mOperands.length];
			System.arraycopy(mOperands, 0, o, 0, mOperands.length);
			o[pos] = (OperandImpl) operand;
			new ConditionImpl(mAttr, mOperator, o, mClient, mActiveCheck);//to check if fine
			mOperands = o;
		} else {
			throw new BCRuntimeException("No operands to update");
		}
	}
	
	public void setNegated(boolean negate) {
		this.bNegated = negate;
	}
	
	public boolean isNegated() {
		return bNegated;
	}
	
	/**
	 * Nested means the expression has at least one element, so a condition whose expression was
	 * emptied reports false even while its mode is nested.
	 */
	public boolean isNested() {
		return mExpression.size() > 0;
	}
	
	/**
	 * Removes the condition together with one adjacent operator. For [A, op1, B, op2, C], removing
	 * A also drops op1, which has moved to index 0; removing B drops op1 and then B, leaving [A,
	 * op2, C].
	 */
	public void removeCondition(ICondition cond) {
		checkNested(true);
		backup();
		int pos = mExpression.indexOf(cond);
		if (pos == 0) {
		  mExpression.remove(cond);
			if (mExpression.size() > 0) {
				mExpression.remove(0); //operator at 0 position
			}
		} else if (pos > 0) {
			mExpression.remove(pos - 1); //operator to its left
			mExpression.remove(pos - 1);
		} else {
			throw new BCRuntimeException("Unknown condition");
		}
		validateExpression();
	}
	
	/**
	 * Swaps the child in place and then rebuilds; if the rebuild throws, the snapshot from backup
	 * is restored.
	 */
	public void updateCondition(ICondition cond0, ICondition cond1) {
		checkNested(true);
		backup();
		int pos = mExpression.indexOf(cond0);
		if (pos >= 0) {
			mExpression.setElementAt(cond1, pos);
			validateExpression();
		} else {
			throw new BCRuntimeException("Unknown condition");
		}
	}
	
	/**
	 * The left operator sits at index pos-1. Changing it triggers regrouping: turning [A, OR, B,
	 * OR, C] into [A, OR, B, AND, C] is rebuilt as [A, OR, (B AND C)].
	 */
	public void updateOperatorLeftOf(ICondition cond, Operator operator) {
		checkNested(true);
		backup();
		int pos = mExpression.indexOf(cond);
		if (pos >= 1) {
			mExpression.setElementAt(operator, pos - 1);
			validateExpression();
		} else if (pos == 0) {
			throw new BCRuntimeException("No operator on the left");
		} else {
			throw new BCRuntimeException("Unknown condition");
		}
	}
	
	public void updateOperatorRightOf(ICondition cond, Operator operator) {
		checkNested(true);
		backup();
		int pos = mExpression.indexOf(cond);
		if (pos >= 0 && pos < mExpression.size() - 1) {
			mExpression.setElementAt(operator, pos + 1);
			validateExpression();
		} else if (pos == mExpression.size() - 1) {
			throw new BCRuntimeException("No operator on the right");
		} else {
			throw new BCRuntimeException("Unknown condition");
		}
	}
	
	/**
	 * Removes only a trailing operator, such as one added by addOperator with no condition after
	 * it; there is no backup or revalidation.
	 */
	public void removeDanglingOperator() {
		checkNested(true);
		if (!(mExpression.lastElement() instanceof Operator)) {
			throw new BCRuntimeException("No dangling operator found");
		} else {
			mExpression.removeElementAt(mExpression.size() - 1);
		}
	}
	
	/**
	 * Conditions sit at even indexes, so condition number pos is at index 2*pos, and pos 1 maps to
	 * index 2. Only the top level is indexed.
	 */
	public ICondition getConditionAt(int pos) {
		if (!isNested()) {
			throw new BCRuntimeException("Condition is not nested");
		}
		if (pos * 2 < mExpression.size() && pos >= 0) {
			Object term = mExpression.get(pos * 2);
			if (term instanceof ICondition) {
				return (ICondition) term;
			} else {
				throw new BCRuntimeException("Unexpected term at: " + pos);
			}
		} else {
			throw new BCRuntimeException("Invalid condition position: " + pos);
		}
	}
	
	/**
	 * Returns null when cond is first at this level or not found there.
	 */
	public Operator getOperatorLeftOf(ICondition cond) {
		checkNested(true);
		int pos = mExpression.indexOf(cond);
		if (pos > 0) {
			return (Operator) mExpression.get(pos - 1);
		}
		return null;
	}
	
	public Operator getOperatorRightOf(ICondition cond) {
		checkNested(true);
		int pos = mExpression.indexOf(cond);
		if (pos >= 0 && pos < mExpression.size() - 1) {
			return (Operator) mExpression.get(pos + 1);
		}
		return null;
	}
	
	/**
	 * op is inserted at pos first, and cond inserted at the same pos then pushes it right, giving
	 * [..., cond, op, cond0, ...].
	 */
	public void insertConditionAndOperatorBefore(ICondition cond0, ICondition cond, Operator op) {
		checkNested(true);
		backup();
		int pos = mExpression.indexOf(cond0);
		if (pos == -1) {
			throw new BCRuntimeException("Unknown condition");
		}
		mExpression.insertElementAt(op, pos);
		mExpression.insertElementAt(cond, pos);
		validateExpression();
	}
	
	public ICondition findContainingCondition(ICondition cond) {
		return findContainingCondition(this, cond);
	}
	
	/**
	 * Depth-first search that returns the condition whose own expression directly holds sought, or
	 * null if none does. The nested check applies to this object, and primitive children
	 * contribute an empty expression.
	 */
	protected ICondition findContainingCondition(ICondition srccond, ICondition sought) {
		checkNested(true);
		ICondition container = null;
		int pos = srccond.getExpression().indexOf(sought);
		if (pos < 0) {
			for (Iterator it = srccond.getExpression().iterator(); it.hasNext();) {
				Object item = it.next();
				if (item instanceof ICondition) {
					container = findContainingCondition((ICondition) item, sought);
					if (container != null) {
						break;
					}
				}
			}
		} else {
			return srccond;
		}
		return container;
	}

	protected void setValidationDuringEdit(boolean validation) {
		mActiveCheck = validation;
	}
	
	protected boolean isValidationDuringEdit() {
		return mActiveCheck;
	}
	
	/**
	 * Primitive conditions apply negation inside the execute methods and nested ones apply it
	 * here; an empty condition evaluates to false.
	 */
	public boolean evaluate(Map atts) {
		switch (mMode) {
			case MODE_ATT_OPERAND:
				return evalAttributeOperand(atts);
			
			case MODE_NESTED_COND:
				return bNegated ? !evalNestedCond(atts) : evalNestedCond(atts);
				
			case MODE_NONE:
			default:
				return false;
		}
	}
	
	/**
	 * Clears both shapes and the negation flag but keeps mActiveCheck, mClient, bImplode and the
	 * backup.
	 */
	public void reset() {
		mMode = MODE_NONE;
		mAttr = null;
		bNegated = false;
		mOperands = null;
		mOperator = null;
		mExpression.clear();
	}
	
	public Operator[] getOperators() {
		return mOperators;
	}
	
	/**
	 * The mode digit is mMode plus 3 when negated, added as numbers before the '(' is appended, so
	 * a negated nested condition starts with "5(". Children and operators are joined by single
	 * spaces in the form the String constructor parses.
	 */
	public String toString() {
		StringBuffer expr = new StringBuffer();
		if (mMode == MODE_NONE) {
			return "";
		} else if (mMode == MODE_ATT_OPERAND) {
			expr.append(mMode + (bNegated ? 3 : 0) + COND_BEGIN);
			expr.append(mAttr.getTransport() + ":" + mAttr.getName() + " " + mOperator + " " + OPD_BEGIN);
			for (int i = 0; i < mOperands.length; i++) {
				expr.append(mOperands[i] + (i == mOperands.length - 1 ? "" : " "));
			}
			expr.append(OPD_END);
			expr.append(COND_END);
		} else if (mMode == MODE_NESTED_COND) {
			expr.append(mMode + (bNegated ? 3 : 0) + COND_BEGIN);
			if (mExpression.isEmpty()) {
				expr.append("");
			} else {
				for (Iterator it = mExpression.iterator(); it.hasNext();) {
					expr.append(it.next());
					if (it.hasNext()) {
						expr.append(" ");
					}
				}
			}
			expr.append(COND_END);
		}
		return expr.toString();
	}
	
	/**
	 * Display form with a NOT prefix, the friendly attribute name, string operands in double
	 * quotes, operands separated by commas and null operands shown as ???.
	 */
	public String toHumanReadable() {
		StringBuffer expr = new StringBuffer();
		if (mMode == MODE_NONE) {
			return "";
		} else if (mMode == MODE_ATT_OPERAND) {
			expr.append((bNegated ? "NOT" : "") + COND_BEGIN);
			String name = mAttr.getFriendlyName(); 
			expr.append(name + " " + mOperator + " ");
			for (int i = 0; i < mOperands.length; i++) {
				IOperand op = mOperands[i];
				if (op == null) {
					expr.append("???" + (i == mOperands.length - 1 ? "" : ", "));
				} else {
					String sep = op.getType() == TYPE_STRING ? "\"" : "";
					expr.append(sep + op.toHumanReadable() + sep + (i == mOperands.length - 1 ? "" : ", "));
				}
			}
			expr.append(COND_END);
		} else if (mMode == MODE_NESTED_COND) {
			expr.append((bNegated ? "NOT" : "") + COND_BEGIN);
			if (mExpression.isEmpty()) {
				expr.append("");
			} else {
				for (Iterator it = mExpression.iterator(); it.hasNext();) {
					Object o = it.next();
					String val = o instanceof ConditionImpl ? ((ConditionImpl) o).toHumanReadable() : (o instanceof Operator ? ((Operator) o).toString() : "");
					expr.append(val);
					if (it.hasNext()) {
						expr.append(" ");
					}
				}
			}
			expr.append(COND_END);
		}
		return expr.toString();
	}
	
	/**
	 * atts maps a transport to a map from attribute name to an attribute holding the message's
	 * value. A missing transport or name throws UndefinedAttributeException, which evalNestedCond
	 * turns into false. The value is cast by the configured type to Float, Boolean or String, and
	 * any other type gives false.
	 */
	private boolean evalAttributeOperand(Map atts) {
		Map atttype = (Map) atts.get(mAttr.getTransport());
		AttributeImpl storedAttr = atttype == null ? null : (AttributeImpl) atttype.get(mAttr.getName());
		if (storedAttr == null) {
			throw new UndefinedAttributeException("Attribute '" + mAttr.getName() + "' undefined.");
		}
		Object av = storedAttr.getValue();
		IOperand[] ov = mOperands;
		if (mAttr.getType() == TYPE_NUMERIC) {
			return executeNumeric((Float) av, ov);
		} else if (mAttr.getType() == TYPE_BOOLEAN) {
			return executeBoolean((Boolean) av, ov);
		} else if (mAttr.getType() == TYPE_STRING) {
			return executeString((String) av, ov);
		}
		return false;
	}

	/**
	 * Evaluates strictly left to right with no precedence; precedence comes from the AND-after-OR
	 * grouping done when elements are added. Reaching an OR with a true result so far skips the
	 * rest, so for [A, OR, (B AND C)] with A true, B and C are never evaluated.
	 */
	private boolean evalNestedCond(Map atts) {
		boolean res = false;
		Operator opr = null;
		for (Iterator terms = mExpression.iterator(); terms.hasNext();) {
			Object term = terms.next();
			if (term instanceof ConditionImpl) {
				ConditionImpl co = (ConditionImpl) term;
				boolean res0 = false;
				try {
					res0 = co.evaluate(atts);
				} catch (UndefinedAttributeException udae) {
					//an attribute missing from the message fails
					//the whole condition
					return false;
				}
				if (opr == null) {
					res = res0;
				} else	{ 
					// An operator other than AND or OR makes the running result false.
					res = opr == Operator.OPERATOR_AND ? res && res0 : (opr == Operator.OPERATOR_OR ? res || res0 : false);
				}
			} else if (term instanceof Operator) {
				opr = (Operator) term;
				if (opr == Operator.OPERATOR_OR && res) {
					return true;
				}
			}
		}
		return res;
	}
	
	/**
	 * EQUALS compares with Float.equals. RANGE is inclusive and accepts the bounds in either
	 * order, so operands 10 and 2 give r1 = 2 and r2 = 10, and a value of 5 or 10 is true. Any
	 * other operator yields false before negation.
	 */
	private boolean executeNumeric(Float value, IOperand[] operands) {
		boolean ret = false;
		if (mOperator == Operator.OPERATOR_EQUALS) {
			ret = value.equals((Float) operands[0].getValue());
		} else if (mOperator == Operator.OPERATOR_LESSTHAN) {
			ret = value < (Float) operands[0].getValue();
		} else if (mOperator == Operator.OPERATOR_GREATERTHAN) {
			ret = value > (Float) operands[0].getValue();
		} else if (mOperator == Operator.OPERATOR_RANGE) {
			float r1 = Math.min((Float) operands[0].getValue(), (Float) operands[1].getValue()),
						r2 = Math.max((Float) operands[0].getValue(), (Float) operands[1].getValue()),
						v = (float) value;
			ret = (v >= r1 && v <= r2);
		}
		return (bNegated ? !ret : ret);
	}
	
	/**
	 * Compares the value with the first operand using Boolean.equals; operators other than IS and
	 * ISNOT give false before negation.
	 */
	private boolean executeBoolean(Boolean value, Object[] operands) {
		Boolean rec = (Boolean) ((OperandImpl) operands[0]).getValue();
		boolean ret = mOperator == Operator.OPERATOR_IS ? value.equals(rec) : (mOperator == Operator.OPERATOR_ISNOT ? !value.equals(rec)	: false);
		return bNegated ? !ret : ret;
	}

	/**
	 * MATCHES uses String.matches, so the pattern must cover the whole value: "ab" matches "a.*"
	 * but not "b".
	 */
	private boolean executeString(String value, IOperand[] operands) {
		boolean ret = false;
		if (mOperator == Operator.OPERATOR_MATCHES) {
			ret = value.matches((String) operands[0].getValue());
		} else if (mOperator == Operator.OPERATOR_EQUALS) {
			ret = value.equals((String) operands[0].getValue());
		}
		return (bNegated ? !ret : ret);
	}
	
	/**
	 * MODE_NONE and any other mode leave the condition untouched.
	 */
	private void init(int mode, Object[] data) {
		switch (mode) {
			case MODE_ATT_OPERAND:
				validateAttributeOperand(data);
				break;
				
			case MODE_NESTED_COND:
				validateNestedCond(data);
				break;
		}
	}
	
	/**
	 * The three presence checks return early and leave state unchanged even when validation is
	 * off. The later checks only raise, so with validation off an inconsistent triple is still
	 * stored.
	 */
	private void validateAttributeOperand(Object[] data) {
		AttributeImpl att = (AttributeImpl) data[0];
		Operator operator = (Operator) data[1];
		IOperand[] operand = (IOperand[]) data[2];
		
		if (att == null) {
			maybeRaiseInvalidRule("Attribute not provided.");
			return;
		}

		if (operator == null) {
			maybeRaiseInvalidRule("Operator not provided.");
			return;
		}

		if (operand == null) {
			maybeRaiseInvalidRule("Operand not provided.");
			return;
		}
		
		
		// Attributes used in configuration carry no value; values come from the atts map at
		// evaluation time.
		if (att.getValue() != null) {
			maybeRaiseInvalidRule("Attribute '" + att.getName() + "' may not have a value when configuring.");
		}
		
		if (!att.matchOperator(operator)) {
			maybeRaiseInvalidRule("Illegal operator for attribute '" + att.getName() + "': " + operator);
		}
		
		if (operand.length != operator.getNumOfValueOperands()) {
			maybeRaiseInvalidRule("Illegal number of operands for attribute '" + att.getName() + "' with operator '" + operator.toString() +
					"': " + operand.length + ". Expected: " + operator.getNumOfValueOperands());
		}
		
		// Compiles the pattern by matching it against an empty string. Any exception thrown on the
		// way is caught and reported, with "<unknown error>" when the exception has no message.
		if (operator == Operator.OPERATOR_MATCHES) {
			String rex = null;
			try {
				rex = operand[0] != null ? (String) operand[0].getValue() : null;
				"".matches(rex);
			} catch (Exception excp) {
				String msg = excp.getMessage();
				msg = msg == null ? "<unknown error>" : msg;
				maybeRaiseInvalidRule("Syntax error in regular expression for " + operator + " operator in '" + rex + "': " + msg);
			}
		}
		
		// Each operand must be non-null, must accept the operator and must share the attribute's
		// type.
		int att_type = att.getType();
		for (int i = 0; i < operand.length; i++) {
			OperandImpl op = (OperandImpl) operand[i];
			if (op == null) {
				maybeRaiseInvalidRule("Operand #" + (i + 1) + " of " + operand.length + " cannot be null for operator: " + operator);
			} else if (op != null && !op.matchOperator(operator)) {
				maybeRaiseInvalidRule("Illegal operator for operand '" + operand[i].getValue() + "': " + operator);
			}
			if (op != null && att_type != op.getType()) {
				maybeRaiseInvalidRule("Inconsistent operand type for attribute '" + att.getName() + "'. Expected: " + att.typeToString());
			}
		}
		// The reset happens only after all the checks, so a throwing check leaves the previous
		// state intact.
		reset();
		mMode = MODE_ATT_OPERAND;
		mAttr = att;
		mOperator = operator;
		mOperands = operand;
	}
	
	private void validateNestedCond(Object[] data) {
		ConditionImpl cond1 = (ConditionImpl) data[0];
		Operator operator = (Operator) data[1];
		ConditionImpl cond2 = (ConditionImpl) data[2];
		
		// Both children must accept the operator; this check raises only when validation is on.
		if (!cond1.matchOperator(operator) || !cond2.matchOperator(operator)) {
			maybeRaiseInvalidRule("Illegal operator for conditions: " + operator);
		}
		reset();
		mMode = MODE_NESTED_COND;
		addNextElement(cond1);
		addNextElement(operator);
		addNextElement(cond2);
	}
	
	/**
	 * Every addCondition overload appends through forNext and add, so the alternation and
	 * AND-grouping rules apply; this overload expects the expression to end with a condition.
	 */
	public void addCondition(Operator operator, ICondition cond) {
		addNextElement(operator);
		addNextElement(cond);
	}
	
	public void addCondition(ICondition cond1, Operator operator, ICondition cond2) {
		addNextElement(cond1);
		addNextElement(operator);
		addNextElement(cond2);
	}
	
	public void addCondition(ICondition cond) {
		addNextElement(cond);
	}
	
	/**
	 * The attribute overloads validate the new primitive with this object's validation flag.
	 * addCondition appends it and returns it, while createCondition only returns it.
	 */
	public ICondition addCondition(IAttribute att, Operator operator, IOperand operand) {
		return addCondition(att, operator, new IOperand[] {operand}, true);
	}

	public ICondition addCondition(IAttribute att, Operator operator, IOperand[] operands) {
		return addCondition(att, operator, operands, true);
	}
	
	public ICondition createCondition(IAttribute att, Operator operator, IOperand operand) {
		return addCondition(att, operator, new IOperand[] {operand}, false);
	}

	public ICondition createCondition(IAttribute att, Operator operator, IOperand[] operands) {
		return addCondition(att, operator, operands, false);
	}
	
	public void addOperator(Operator operator) {
		addNextElement(operator);
	}
	
	/**
	 * When create is true the new condition is appended; when false it is only built and
	 * validated.
	 */
	private ICondition addCondition(IAttribute att, Operator operator, IOperand[] operands, boolean create) {
		ConditionImpl cond = new ConditionImpl((AttributeImpl) att, operator, operands, mClient, mActiveCheck);
		if (create) {
			addNextElement(cond);
		}
		return cond;
	}
	
	/**
	 * This is a live read-only view that reflects later changes to the expression, which is why
	 * validateExpression copies it before clearing.
	 */
	public List getExpression() {
		return Collections.unmodifiableList(mExpression);
	}
	
	/**
	 * The result maps a transport to a map from attribute name to attribute, merged across all
	 * nested levels. When one transport has a repeated name, the later child's attribute wins. An
	 * empty condition returns an empty map.
	 */
	public HashMap getUsedAttributes() {
		HashMap attmap = new HashMap();
		if (mMode == MODE_ATT_OPERAND) {
			HashMap submap = new HashMap();
			submap.put(mAttr.getName(), mAttr);
			attmap.put(mAttr.getTransport(), submap);
			return attmap;
		} else if (mMode == MODE_NESTED_COND) {
			for (Iterator it = mExpression.iterator(); it.hasNext();) {
				Object term = it.next();
				if (term instanceof ConditionImpl) {
					ConditionImpl cond = (ConditionImpl) term;
					Map transports = cond.getUsedAttributes();
					for (Iterator tps = transports.keySet().iterator(); tps.hasNext();) {
						BCTransportType key = (BCTransportType) tps.next();
						Map used = (Map) transports.get(key);
						Map added = (Map) attmap.get(key);
						if (added != null) {
							added.putAll(used);
						} else {
							attmap.put(key, added = new HashMap());
							added.putAll(used);
						}
					}
				}
			}
		}
		return attmap;
	}
	
	/**
	 * forNext checks the alternation and may replace the element with a grouped AND condition
	 * before add stores it.
	 */
	private void addNextElement(Object elem) {
		add(forNext(elem));
	}
	
	/**
	 * A primitive is first turned into a nested expression holding a copy of itself. A condition
	 * already present, as found by indexOf and so by equals, is refused even with validation off,
	 * while operators may repeat.
	 */
	private void add(Object elem) {
		maybeConvertToNested();
		if (mExpression.indexOf(elem) != -1 && elem instanceof ICondition) {
			throw new BCRuntimeException("Condition instance already exists, it may not be reused");
		}
		mExpression.add(elem);
		if (mMode != MODE_NESTED_COND) {
			mMode = MODE_NESTED_COND;
		}
	}
	
	/**
	 * The first element must be a condition, a condition must follow an operator and an operator
	 * must follow a condition, and only AND and OR may connect conditions. These checks raise only
	 * when validation is on.
	 */
	private Object forNext(Object adding) {
		String expected = null;
		Object last = getLastElement();
		if (last == null && !(adding instanceof ICondition)) {
			expected = getMoniker();
		} else if (last != null && last instanceof ICondition && !(adding instanceof Operator)) {
			expected = Operator.getMoniker();
		} else if (last != null && last instanceof Operator && !(adding instanceof ICondition)) {
			expected = getMoniker();
		}
		
		if (expected != null) {
			maybeRaiseInvalidRule("Cannot add element of type '" + adding.getClass().toString() + ". Expected: '" + expected + "'.");
		}
		
		if (adding instanceof Operator) {
			Operator opr = (Operator) adding;
			if (opr != Operator.OPERATOR_AND && opr != Operator.OPERATOR_OR) {
				maybeRaiseInvalidRule("Cannot add operator '" + adding.toString() + "' to associate conditions. " +
						"Only " + Operator.OPERATOR_AND + " and " + Operator.OPERATOR_OR + " are supported.");
			}
		} else if (last != null && last instanceof Operator) {
			Operator op = (Operator) last;
			ConditionImpl cond2 = (ConditionImpl) adding;
			//AND binds tighter than OR: when the AND follows an OR, the
			//preceding condition and the added one are grouped into a
			//nested AND condition
			if (op == Operator.OPERATOR_AND && cond2.isImplode()) {
				int pos = mExpression.size() - 3;//operator before the last condition
				Operator prevop = pos >= 0 ? (Operator) mExpression.get(pos) : null;
				if (prevop == Operator.OPERATOR_OR) {
					mExpression.remove(mExpression.size() - 1);//remove last op
					// The flag stays false on C, so C is never regrouped when it is added after an
					// AND again.
					cond2.setImplode(false);
					ConditionImpl cond0 = (ConditionImpl) mExpression.remove(mExpression.size() - 1);//remove last cond
					ConditionImpl newcond = new ConditionImpl(cond0, Operator.OPERATOR_AND, cond2, mClient, mActiveCheck);
					adding = newcond;
				}
			}
		}
		return adding;
	}
	
	/**
	 * A primitive counts as ending in a condition, represented by a fresh copy, so the next
	 * element must be an operator.
	 */
	private Object getLastElement() {
		if (mMode == MODE_ATT_OPERAND) {
			return new ConditionImpl(mAttr, mOperator, mOperands, mClient, mActiveCheck);
		}
		return mExpression.isEmpty() ? null : mExpression.lastElement();
	}
	
	/**
	 * The copy carries the negation. reset then clears this object's own negation, so the NOT
	 * stays on the first child only.
	 */
	private void maybeConvertToNested() {
		if (mMode == MODE_ATT_OPERAND) {
			ConditionImpl cond0 = new ConditionImpl(mAttr, mOperator, mOperands, mClient, mActiveCheck);
			cond0.setNegated(isNegated());
			reset();
			mExpression.add(cond0);
			mMode = MODE_NESTED_COND;
		}
	}
	
	private void setImplode(boolean impl) {
		this.bImplode = impl;
	}
	
	private boolean isImplode() {
		return bImplode;
	}
	
	/**
	 * Revalidates the whole tree with enforcement forced on, then requires a nested expression to
	 * end with a condition. That last check raises only if this object's validation flag is on.
	 */
	void validateForSave() {
		validateExpression(true);
		finalCheck();
	}
	
	private void finalCheck() {
		if (mMode == MODE_NESTED_COND) {
			if (mExpression.isEmpty() || !(mExpression.lastElement() instanceof ConditionImpl)) {
				maybeRaiseInvalidRule("Expression is incomplete, missing term: " + toString());
			}
		}
	}
	
	protected void validateExpression() {
		validateExpression(false);
	}
	
	protected void validateExpression(boolean enforce) {
		validateExpression(null, enforce);
	}
	
	/**
	 * A primitive is checked by building a throwaway copy with the enforce flag. A nested
	 * expression is copied, cleared and re-added element by element, with each child validated
	 * recursively first, so the grouping and alternation rules apply again. On failure the backup
	 * from the last edit becomes the expression, or the pre-rebuild copy when no backup exists,
	 * and the exception is rethrown.
	 */
	protected void validateExpression(ConditionImpl cond, boolean enforce) {
		if (cond == null) {
			cond = this;
		}
		if (!cond.isNested()) {
			new ConditionImpl(cond.mAttr, cond.mOperator, cond.mOperands, cond.mClient, enforce)	;
		} else {
			Vector tmp = new Vector();
			for (Iterator it = cond.getExpression().iterator(); it.hasNext();) {
				tmp.add(it.next());
			}
			cond.mExpression.clear();
			try {
				for (Iterator it = tmp.iterator(); it.hasNext();) {
					Object item = it.next();
					if (item instanceof ConditionImpl) {
						((ConditionImpl) item).validateExpression(enforce); 
					}
					// Enforcement is switched on only for the re-add and restored in finally, so
					// the caller's flag survives an exception.
					boolean ison = cond.isValidationDuringEdit();
					cond.setValidationDuringEdit(enforce);
					try {
						cond.addNextElement(item);
					} finally {
						cond.setValidationDuringEdit(ison);
					}
				}
				// Success discards the snapshot, so a later failure without a new backup falls
				// back to the pre-rebuild copy.
				cond.mBckpExpression = new Vector();
			} catch (RuntimeException e) {
				cond.mExpression = cond.mBckpExpression.isEmpty() ? tmp : cond.mBckpExpression;
				cond.mBckpExpression = new Vector();
				throw e;
			}
		}
	}
	
	/**
	 * Copies element references only; the child conditions are shared with the live expression.
	 */
	private void backup() {
		mBckpExpression.clear();
		for (Iterator it = mExpression.iterator();it.hasNext();) {
			mBckpExpression.add(it.next());
		}
	}
	
	/**
	 * When wantsNested is true the expression must be non-empty; when false it must be empty.
	 */
	private void checkNested(boolean wantsNested) {
		if (wantsNested) {
			if (!isNested()) {
				throw new BCRuntimeException("Primitive condition has no nested elements");
			}
		} else {
			if (isNested()) {
				throw new BCRuntimeException("Nested condition cannot be used for primitive operation");
			}
		}
	}
	
	/**
	 * With validation off, every rule check that goes through here is ignored and the caller
	 * carries on.
	 */
	private void maybeRaiseInvalidRule(String msg) {
		if (mActiveCheck) {
			throw new BCRuntimeException(msg);
		}
	}
	
}
