// Stand-in for the FESI interpreter's ObjectObject (not on Maven Central): a plain script object.
package FESI.Data;

import FESI.Interpreter.Evaluator;

import org.mozilla.javascript.Scriptable;

public class ObjectObject extends ESObject {

    public ObjectObject(Evaluator evaluator, Scriptable object) {
        super(evaluator, object);
    }
}
