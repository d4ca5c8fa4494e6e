/*
 * The initial capacity a hash set or map needs to hold n entries without growing, at the default
 * load factor of 0.75.
 */
package unnamed;

public final class Capacity {
    private Capacity() {
    }

    public static int forSize(int n) {
        if (n < 3) {
            return n + 1;
        }
        return n < (1 << 30) ? (int) (n / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }
}
