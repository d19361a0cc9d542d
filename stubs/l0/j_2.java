// Stand-in for kotlin's listOf(element), called under a short name.
package l0;

import java.util.Collections;
import java.util.List;

public final class j_2 {
    public static List h(Object element) {
        return Collections.singletonList(element);
    }
}
