// Stand-in for kotlin's AbstractCollection, called under a short name.
package s0;

import java.util.AbstractCollection;

public abstract class c_2<E> extends AbstractCollection<E> {
}
