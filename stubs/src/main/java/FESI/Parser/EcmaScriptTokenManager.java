// Stand-in for the FESI interpreter's EcmaScriptTokenManager (not on Maven Central): the token source of the parser.
package FESI.Parser;

public class EcmaScriptTokenManager {
    private final ASCII_CharStream mStream;

    public EcmaScriptTokenManager(ASCII_CharStream stream) {
        mStream = stream;
    }

    ASCII_CharStream getStream() {
        return mStream;
    }
}
