package android.support.v4.util;

/**
 * Stand-in for the support library's Pair, which support-v4 r7 lacks: two values kept together.
 */
public class Pair<F, S> {
    /**
     * Unlike the support Pair, this one has no equals, hashCode or create.
     */
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
