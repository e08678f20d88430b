// Stand-in for the FESI interpreter's ESString (not on Maven Central): a script string.
package FESI.Data;

public class ESString extends ESValue {

    public ESString(String value) {
        super(value);
    }

    public String toString() {
        return (String) mValue;
    }
}
