/*
 * Reports a property that is read before anything was ever stored in it.
 */
package unnamed;

public final class Guards {
    private Guards() {
    }

    public static void uninitialized(String name) {
        throw new IllegalStateException("property " + name + " has not been initialized");
    }
}
