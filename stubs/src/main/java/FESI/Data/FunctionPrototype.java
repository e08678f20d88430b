// Stand-in for the FESI interpreter's FunctionPrototype (not on Maven Central): a script function object.
package FESI.Data;

import FESI.Interpreter.Evaluator;

import org.mozilla.javascript.Scriptable;

public class FunctionPrototype extends ESObject {

    public FunctionPrototype(Evaluator evaluator, Scriptable function) {
        super(evaluator, function);
    }
}
