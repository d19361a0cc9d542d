// Stand-in for kotlin's IntRange, called under a short name.
package G0;

public final class c_2 extends a_2 {
    /** The empty range. */
    public static final c_2 f = new c_2(1, 0, 1);

    public c_2(int first, int last, int step) {
        super(first, last, step);
    }
}
