// Stand-in for the FESI interpreter's ESNull (not on Maven Central): the script value null.
package FESI.Data;

public class ESNull extends ESValue {
    public static final ESNull theNull = new ESNull();

    private ESNull() {
        super(null);
    }

    public String toString() {
        return "null";
    }
}
