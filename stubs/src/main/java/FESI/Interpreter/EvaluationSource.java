// Stand-in for the FESI interpreter's EvaluationSource (not on Maven Central): where evaluated text came from.
package FESI.Interpreter;

public abstract class EvaluationSource {
    private final EvaluationSource mPrevious;

    protected EvaluationSource(EvaluationSource previous) {
        mPrevious = previous;
    }

    public EvaluationSource getPreviousSource() {
        return mPrevious;
    }
}
