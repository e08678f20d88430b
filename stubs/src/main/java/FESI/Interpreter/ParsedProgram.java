// Stand-in for the FESI interpreter's ParsedProgram (not on Maven Central): a program ready to be evaluated.
package FESI.Interpreter;

import FESI.AST.ASTProgram;

import java.util.Vector;

public class ParsedProgram {
    private final ASTProgram mProgram;
    private final Vector mVariables;
    private final EvaluationSource mSource;

    protected ParsedProgram(ASTProgram program, Vector variables, EvaluationSource source) {
        mProgram = program;
        mVariables = variables;
        mSource = source;
    }

    ASTProgram getProgram() {
        return mProgram;
    }

    EvaluationSource getSource() {
        return mSource;
    }
}
