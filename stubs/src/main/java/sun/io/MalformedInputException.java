// Stand-in for sun.io.MalformedInputException, which the JDK no longer ships.
package sun.io;

public class MalformedInputException extends java.io.CharConversionException {

    public MalformedInputException(String msg) {
        super(msg);
    }
}
