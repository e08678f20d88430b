// Stand-in for the FESI interpreter's ESValue (not on Maven Central): a script value, holding the value as Rhino has it.
package FESI.Data;

import FESI.Exceptions.EcmaScriptException;
import FESI.Interpreter.Evaluator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class ESValue {
    protected Object mValue;

    protected ESValue(Object value) {
        mValue = value;
    }

    /** The value as Rhino holds it. */
    public Object toJavaScript() {
        return mValue;
    }

    public int toInt32() throws EcmaScriptException {
        Evaluator.enter();
        try {
            return ScriptRuntime.toInt32(mValue);
        } finally {
            Context.exit();
        }
    }

    public String toString() {
        Evaluator.enter();
        try {
            return Context.toString(mValue);
        } finally {
            Context.exit();
        }
    }

    /** A Rhino value as a script value of the matching kind. */
    public static ESValue wrap(Object value, Evaluator evaluator) {
        if (value == null) {
            return ESNull.theNull;
        }
        if (value instanceof CharSequence) {
            return new ESString(value.toString());
        }
        if (value instanceof NativeObject) {
            return new ObjectObject(evaluator, (Scriptable) value);
        }
        if (value instanceof Scriptable) {
            return new ESObject(evaluator, (Scriptable) value);
        }
        return new ESValue(value);
    }
}
