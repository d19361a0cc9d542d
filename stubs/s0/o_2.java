// Stand-in for kotlin's EmptyList, called under a short name.
package s0;

import java.util.Collections;
import java.util.List;

public final class o_2 {
    /** The one shared empty list. */
    public static final List c = Collections.emptyList();
}
