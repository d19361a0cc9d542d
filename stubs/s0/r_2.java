// Stand-in for kotlin's mapOf(vararg pairs), called under a short name.
package s0;

import java.util.LinkedHashMap;
import java.util.Map;

import r0.b_2;

public final class r_2 {
    /** A map of the pairs in their order. */
    public static Map s(b_2[] pairs) {
        Map map = new LinkedHashMap(pairs.length);
        for (b_2 pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
