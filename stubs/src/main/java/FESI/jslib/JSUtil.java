// Stand-in for the FESI interpreter's JSUtil (not on Maven Central): makes an interpreter, here a Rhino one, with the named extensions.
package FESI.jslib;

import FESI.Data.BuiltinFunctionObject;
import FESI.Data.ESNull;
import FESI.Data.ESObject;
import FESI.Data.ESValue;
import FESI.Data.FunctionPrototype;
import FESI.Data.JSGlobalWrapper;
import FESI.Exceptions.EcmaScriptException;
import FESI.Interpreter.Evaluator;

public class JSUtil {

    /**
     * A new interpreter's global object. BasicIO adds write and writeln (to standard output);
     * JavaAccess (Packages, java) and GNURegExp (RegExp) are Rhino's own; FileIO's File object is not
     * provided (scripts reach java.io through JavaAccess). Any other name fails.
     */
    public static JSObject makeEvaluator(String[] extensions) throws JSException {
        Evaluator evaluator = new Evaluator();
        try {
            for (int i = 0; extensions != null && i < extensions.length; i++) {
                String ext = extensions[i];
                if ("FESI.Extensions.BasicIO".equals(ext)) {
                    addBasicIO(evaluator);
                } else if (!"FESI.Extensions.JavaAccess".equals(ext) && !"FESI.Extensions.GNURegExp".equals(ext)
                        && !"FESI.Extensions.FileIO".equals(ext)) {
                    throw new JSException("Cannot load extension " + ext);
                }
            }
        } catch (EcmaScriptException e) {
            throw new JSException(e.getMessage());
        }
        return new JSGlobalWrapper(evaluator.getGlobalObject());
    }

    private static void addBasicIO(Evaluator evaluator) throws EcmaScriptException {
        FunctionPrototype fp = (FunctionPrototype) evaluator.getFunctionPrototype();
        ESObject global = evaluator.getGlobalObject();
        global.putProperty("write", new Print(fp, evaluator, "write", false), "write".hashCode());
        global.putProperty("writeln", new Print(fp, evaluator, "writeln", true), "writeln".hashCode());
    }

    /** write(a, b, ...) prints its arguments one after another; writeln ends the line. */
    private static class Print extends BuiltinFunctionObject {
        private final boolean mNewLine;

        Print(FunctionPrototype fp, Evaluator evaluator, String name, boolean newLine) {
            super(fp, evaluator, name, 1);
            mNewLine = newLine;
        }

        public ESValue callFunction(ESObject thisObject, ESValue[] arguments) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arguments.length; i++) {
                sb.append(arguments[i].toString());
            }
            if (mNewLine) {
                System.out.println(sb);
            } else {
                System.out.print(sb);
                System.out.flush();
            }
            return ESNull.theNull;
        }
    }
}
