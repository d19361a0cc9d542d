// Stand-in for kotlin's IntProgression, called under a short name.
package G0;

public class a_2 implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public a_2(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public b_2 iterator() {
        return new b_2(first, last, step);
    }
}
