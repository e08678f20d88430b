// Stand-in for the FESI interpreter's ESObject (not on Maven Central): a script object and its properties, over a Rhino object.
package FESI.Data;

import FESI.Exceptions.EcmaScriptException;
import FESI.Interpreter.Evaluator;

import java.util.Enumeration;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ESObject extends ESValue {
    private final Evaluator mEvaluator;

    public ESObject(Evaluator evaluator, Scriptable object) {
        super(object);
        mEvaluator = evaluator;
    }

    public Evaluator getEvaluator() {
        return mEvaluator;
    }

    protected Scriptable object() {
        return (Scriptable) mValue;
    }

    /** Names of all properties, hidden ones included. */
    public Enumeration getAllProperties() {
        Vector names = new Vector();
        Evaluator.enter();
        try {
            Object[] ids = object() instanceof ScriptableObject ? ((ScriptableObject) object()).getAllIds()
                    : object().getIds();
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] instanceof String) {
                    names.add(ids[i]);
                }
            }
        } finally {
            Context.exit();
        }
        return names.elements();
    }

    /** Hidden means not enumerated (DONTENUM). */
    public boolean isHiddenProperty(String name, int hash) throws EcmaScriptException {
        Evaluator.enter();
        try {
            return (((ScriptableObject) object()).getAttributes(name) & ScriptableObject.DONTENUM) != 0;
        } catch (RhinoException e) {
            throw new EcmaScriptException(e.details());
        } finally {
            Context.exit();
        }
    }

    /**
     * This stub ignores the hash argument here and in the other property methods and looks
     * properties up by name through Rhino; FESI's ESObject takes it as the name's precomputed hash
     * code.
     */
    public ESValue getProperty(String name, int hash) throws EcmaScriptException {
        Evaluator.enter();
        try {
            Object v = ScriptableObject.getProperty(object(), name);
            return ESValue.wrap(v == Scriptable.NOT_FOUND ? null : v, mEvaluator);
        } catch (RhinoException e) {
            throw new EcmaScriptException(e.details());
        } finally {
            Context.exit();
        }
    }

    public void putProperty(String name, ESValue value, int hash) throws EcmaScriptException {
        Evaluator.enter();
        try {
            ScriptableObject.putProperty(object(), name, value.toJavaScript());
        } catch (RhinoException e) {
            throw new EcmaScriptException(e.details());
        } finally {
            Context.exit();
        }
    }

    public void putHiddenProperty(String name, ESValue value) throws EcmaScriptException {
        Evaluator.enter();
        try {
            ((ScriptableObject) object()).defineProperty(name, value.toJavaScript(), ScriptableObject.DONTENUM);
        } catch (RhinoException e) {
            throw new EcmaScriptException(e.details());
        } finally {
            Context.exit();
        }
    }

    /**
     * Removes the property, also one a script declared with var or function (which the
     * interpreter makes permanent).
     */
    public boolean deleteProperty(String name, int hash) throws EcmaScriptException {
        ScriptableObject so = (ScriptableObject) object();
        Evaluator.enter();
        try {
            if (so.has(name, so)) {
                so.setAttributes(name, ScriptableObject.EMPTY);
                so.delete(name);
            }
            if (so.has(name, so)) {
                throw new EcmaScriptException("Property " + name + " cannot be deleted");
            }
            return true;
        } catch (RhinoException e) {
            throw new EcmaScriptException(e.details());
        } finally {
            Context.exit();
        }
    }
}
