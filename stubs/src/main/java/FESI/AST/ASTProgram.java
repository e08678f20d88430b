// Stand-in for the FESI interpreter's ASTProgram (not on Maven Central): a parsed program, here compiled by Rhino.
package FESI.AST;

import java.util.Vector;

import org.mozilla.javascript.Script;

public class ASTProgram {
    private final Script mScript;
    private final Vector mVariables;

    public ASTProgram(Script script, Vector variables) {
        mScript = script;
        mVariables = variables;
    }

    public Script getScript() {
        return mScript;
    }

    /** Names the program declares at its top level (var and function). */
    public Vector getVariables() {
        return mVariables;
    }
}
