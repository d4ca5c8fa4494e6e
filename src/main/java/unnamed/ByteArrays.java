/*
 * Copies the bytes of an array from one index up to, but not including, another.
 */
package unnamed;

import java.util.Arrays;

public final class ByteArrays {
    private ByteArrays() {
    }

    public static byte[] copyRange(int from, byte[] array, int to) {
        return Arrays.copyOfRange(array, from, to);
    }
}
