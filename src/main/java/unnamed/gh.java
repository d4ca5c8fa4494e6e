/*
 * A pool of reusable objects with a fixed number of places; h is the one shared pool.
 */
package unnamed;

public final class gh {
    public static gh h;
    private final Object[] places;

    public gh(int size) {
        places = new Object[size];
    }
}
