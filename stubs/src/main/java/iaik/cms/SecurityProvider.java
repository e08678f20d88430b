// Stand-in for the IAIK toolkit's CMS SecurityProvider (commercial, not on Maven Central): maps S/MIME micalg names.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.util.ArrayList;
import java.util.List;

public class SecurityProvider {

    /**
     * Digest algorithms named in an S/MIME micalg list such as "sha1, md5"; names it does not know
     * are skipped, so an empty array means none was recognized.
     */
    public AlgorithmID[] getMicAlgs(String micalg) {
        List<AlgorithmID> ids = new ArrayList<AlgorithmID>();
        if (micalg != null) {
            for (String a : micalg.split(",")) {
                a = a.trim().toLowerCase();
                if ("sha1".equals(a) || "sha-1".equals(a)) {
                    ids.add(AlgorithmID.sha1);
                } else if ("md5".equals(a)) {
                    ids.add(AlgorithmID.md5);
                }
            }
        }
        return ids.toArray(new AlgorithmID[ids.size()]);
    }
}
