// Stand-in for the FESI interpreter's ESWrapper (not on Maven Central): a Java object as a script object, its public methods callable.
package FESI.Data;

import FESI.Interpreter.Evaluator;

import org.mozilla.javascript.Context;

public class ESWrapper extends ESObject {

    public ESWrapper(Object javaObject, Evaluator evaluator) {
        super(evaluator, null);
        Evaluator.enter();
        try {
            mValue = Context.javaToJS(javaObject, evaluator.getScope());
        } finally {
            Context.exit();
        }
    }
}
