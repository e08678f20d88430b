// Stand-in for the FESI interpreter's Evaluator (not on Maven Central): one interpreter, handed on to a Rhino global scope.
package FESI.Interpreter;

import FESI.Data.ESObject;
import FESI.Data.FunctionPrototype;
import FESI.Data.ObjectObject;
import FESI.Exceptions.EcmaScriptException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class Evaluator {
    private final ScriptableObject mScope;
    private final ESObject mGlobal;
    private boolean mDebugParse;

    public Evaluator() {
        Context cx = enter();
        try {
            mScope = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
        mGlobal = new ObjectObject(this, mScope);
    }

    /** Enters a Rhino context for this thread: interpreted mode, current language level. */
    public static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    public Scriptable getScope() {
        return mScope;
    }

    public ESObject getGlobalObject() {
        return mGlobal;
    }

    public ESObject getFunctionPrototype() {
        return new FunctionPrototype(this, ScriptableObject.getFunctionPrototype(mScope));
    }

    public ESObject getStringPrototype() {
        return new ObjectObject(this, ScriptableObject.getClassPrototype(mScope, "String"));
    }

    /** With debug parse on, error messages also name the script line. */
    public void setDebugParse(boolean debugParse) {
        mDebugParse = debugParse;
    }

    /**
     * Runs the program on thisObject's scope. The result is a String for a string, an
     * ObjectObject for a script object, the Java object for a wrapped one, null for undefined or
     * null, otherwise its script text ("3", "true").
     */
    public Object evaluate(ParsedProgram program, ESObject thisObject, boolean acceptReturn)
            throws EcmaScriptException {
        Context cx = enter();
        try {
            return result(program.getProgram().getScript().exec(cx, (Scriptable) thisObject.toJavaScript()));
        } catch (RhinoException e) {
            throw new EcmaScriptException(mDebugParse ? e.getMessage() : e.details());
        } finally {
            Context.exit();
        }
    }

    /** Runs source as the body of a function called on thisObject. */
    public Object evaluateAsFunction(String source, ESObject thisObject) throws EcmaScriptException {
        Context cx = enter();
        try {
            Scriptable scope = (Scriptable) thisObject.toJavaScript();
            Function f = cx.compileFunction(scope, "function(){" + source + "\n}", "function", 1, null);
            return result(f.call(cx, scope, scope, new Object[0]));
        } catch (RhinoException e) {
            throw new EcmaScriptException(mDebugParse ? e.getMessage() : e.details());
        } finally {
            Context.exit();
        }
    }

    private Object result(Object r) {
        if (r == null || r instanceof Undefined) {
            return null;
        }
        if (r instanceof CharSequence) {
            return r.toString();
        }
        if (r instanceof NativeJavaObject) {
            return ((NativeJavaObject) r).unwrap();
        }
        if (r instanceof Scriptable && !(r instanceof Function)) {
            return new ObjectObject(this, (Scriptable) r);
        }
        return Context.toString(r);
    }
}
