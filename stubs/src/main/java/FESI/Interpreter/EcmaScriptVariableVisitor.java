// Stand-in for the FESI interpreter's EcmaScriptVariableVisitor (not on Maven Central): lists the variables a program declares.
package FESI.Interpreter;

import FESI.AST.ASTProgram;

import java.util.Vector;

public class EcmaScriptVariableVisitor {

    public EcmaScriptVariableVisitor(Evaluator evaluator) {
    }

    public Vector processVariableDeclarations(ASTProgram program, EvaluationSource source) {
        return new Vector(program.getVariables());
    }
}
