// Stand-in for kotlin's collectionSizeOrDefault, called under a short name.
package s0;

import java.util.Collection;

public final class i_2 {
    /** The size of a collection, else 10 (a capacity). */
    public static int s(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
