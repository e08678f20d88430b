// Stand-in for the FESI interpreter's JSObject (not on Maven Central): a script object seen from Java.
package FESI.jslib;

public interface JSObject {
    /** Runs source as the body of a function called on this object and gives its result. */
    Object evalAsFunction(String source) throws JSException;
}
