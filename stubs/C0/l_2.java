// Stand-in for kotlin's one-argument function type, called under a short name.
package C0;

public interface l_2 {
    Object h(Object obj);
}
