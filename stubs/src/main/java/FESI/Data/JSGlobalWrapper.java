// Stand-in for the FESI interpreter's JSGlobalWrapper (not on Maven Central): an interpreter's global object seen from Java.
package FESI.Data;

import FESI.Exceptions.EcmaScriptException;
import FESI.jslib.JSException;
import FESI.jslib.JSObject;

public class JSGlobalWrapper implements JSObject {
    private final ESObject mGlobal;

    public JSGlobalWrapper(ESObject global) {
        mGlobal = global;
    }

    public ESObject getESObject() {
        return mGlobal;
    }

    public Object evalAsFunction(String source) throws JSException {
        try {
            return mGlobal.getEvaluator().evaluateAsFunction(source, mGlobal);
        } catch (EcmaScriptException e) {
            throw new JSException(e.getMessage());
        }
    }
}
