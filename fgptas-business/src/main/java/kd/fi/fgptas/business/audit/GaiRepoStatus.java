/*
 * Maps the one-letter codes A to D to enum constants; keyOf scans them in declaration order and
 * returns null for an unknown or null code.
 */
package kd.fi.fgptas.business.audit;

import java.util.Arrays;
import java.util.Optional;

/* GAI知识库状态 */
public enum GaiRepoStatus {

    NEW("A"),
    RUNNING("B"),
    SUCCESS("C"),
    FAIL("D");

    String key;
    GaiRepoStatus(String key) {
        this.key = key;
    }

    public static GaiRepoStatus keyOf(String key) {
        Optional<GaiRepoStatus> exist = Arrays.stream(GaiRepoStatus.values()).filter(s->s.key.equals(key)).findFirst();
        return exist.orElseGet(()->null);
    }
}
