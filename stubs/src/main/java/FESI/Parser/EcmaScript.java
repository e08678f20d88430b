// Stand-in for the FESI interpreter's EcmaScript parser (not on Maven Central): parses and compiles a program with Rhino.
package FESI.Parser;

import FESI.AST.ASTProgram;
import FESI.Interpreter.Evaluator;

import java.util.Vector;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ast.AstRoot;

public class EcmaScript {
    private final EcmaScriptTokenManager mTokens;

    public EcmaScript(EcmaScriptTokenManager tokens) {
        mTokens = tokens;
    }

    /**
     * A program may end early with a top-level return; it then runs as the body of a function
     * called on the global object, on the same line numbers.
     */
    public ASTProgram Program() throws ParseException {
        String source = mTokens.getStream().readAll();
        int line = mTokens.getStream().getStartLine();
        try {
            return compile(source, line);
        } catch (EvaluatorException e) {
            if (String.valueOf(e.details()).startsWith("invalid return")) {
                try {
                    return compile("(function(){" + source + "\n}).call(this);", line);
                } catch (EvaluatorException e2) {
                    e = e2;
                }
            }
            throw new ParseException(e.details() + " (line " + e.lineNumber() + ")");
        }
    }

    private static ASTProgram compile(String source, int line) {
        Context cx = Evaluator.enter();
        try {
            CompilerEnvirons env = new CompilerEnvirons();
            env.initFromContext(cx);
            AstRoot root = new Parser(env).parse(source, "script", line);
            Vector variables = new Vector();
            if (root.getSymbolTable() != null) {
                variables.addAll(root.getSymbolTable().keySet());
            }
            Script script = cx.compileString(source, "script", line, null);
            return new ASTProgram(script, variables);
        } finally {
            Context.exit();
        }
    }
}
