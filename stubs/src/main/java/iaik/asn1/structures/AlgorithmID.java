// Stand-in for the IAIK toolkit's AlgorithmID (commercial, not on Maven Central): digest algorithm ids by OID.
package iaik.asn1.structures;

public class AlgorithmID {

    public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5");
    public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA");
    public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA-256");
    public static final AlgorithmID sha384 = new AlgorithmID("2.16.840.1.101.3.4.2.2", "SHA-384");
    public static final AlgorithmID sha512 = new AlgorithmID("2.16.840.1.101.3.4.2.3", "SHA-512");

    private final String mOid;
    private final String mName;

    public AlgorithmID(String oid, String name) {
        mOid = oid;
        mName = name;
    }

    /**
     * Returns the dotted OID string here, unlike IAIK, which returns an ObjectID.
     */
    public String getAlgorithm() {
        return mOid;
    }

    public String getName() {
        return mName;
    }

    public String toString() {
        return mName;
    }
}
