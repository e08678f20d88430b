// Stand-in for the FESI interpreter's BuiltinFunctionObject (not on Maven Central): a script function written in Java.
package FESI.Data;

import FESI.Exceptions.EcmaScriptException;
import FESI.Interpreter.Evaluator;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public abstract class BuiltinFunctionObject extends FunctionPrototype {

    protected BuiltinFunctionObject(ESObject functionPrototype, Evaluator evaluator, String name, int length) {
        super(evaluator, null);
        mValue = new Function(evaluator, (Scriptable) functionPrototype.toJavaScript(), name, length);
    }

    /** The function's work; a thrown EcmaScriptException becomes a script Error. */
    public abstract ESValue callFunction(ESObject thisObject, ESValue[] arguments) throws EcmaScriptException;

    private class Function extends BaseFunction {
        private static final long serialVersionUID = 1L;
        private final String mName;
        private final int mLength;

        Function(Evaluator evaluator, Scriptable prototype, String name, int length) {
            super(evaluator.getScope(), prototype);
            mName = name;
            mLength = length;
        }

        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            ESValue[] params = new ESValue[args.length];
            for (int i = 0; i < args.length; i++) {
                params[i] = ESValue.wrap(args[i], getEvaluator());
            }
            try {
                return callFunction(new ESObject(getEvaluator(), thisObj), params).toJavaScript();
            } catch (EcmaScriptException e) {
                throw ScriptRuntime.constructError("Error", e.getMessage());
            }
        }

        public String getFunctionName() {
            return mName;
        }

        public int getLength() {
            return mLength;
        }

        public int getArity() {
            return mLength;
        }
    }
}
