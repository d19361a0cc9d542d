// Stand-in for kotlin's IntProgressionIterator, called under a short name: c = step, d = last
// element, e = has next, f = next value.
package G0;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class b_2 implements Iterator<Integer> {
    public final int c;
    public final int d;
    public boolean e;
    public int f;

    public b_2(int first, int last, int step) {
        this.c = step;
        this.d = last;
        this.e = step > 0 ? first <= last : first >= last;
        this.f = this.e ? first : last;
    }

    @Override
    public boolean hasNext() {
        return e;
    }

    @Override
    public Integer next() {
        int value = f;
        if (value == d) {
            if (!e) {
                throw new NoSuchElementException();
            }
            e = false;
        } else {
            f += c;
        }
        return value;
    }
}
