// Stand-in for the FESI interpreter's StringEvaluationSource (not on Maven Central): text evaluated from a string.
package FESI.Interpreter;

public class StringEvaluationSource extends EvaluationSource {
    private final String mText;

    public StringEvaluationSource(String text, EvaluationSource previous) {
        super(previous);
        mText = text;
    }

    public String toString() {
        return "in string starting with: '" + (mText.length() > 40 ? mText.substring(0, 40) + "..." : mText) + "'";
    }
}
