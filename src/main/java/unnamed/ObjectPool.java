/*
 * A pool of reusable objects with a fixed number of places; shared is the one shared pool.
 */
package unnamed;

public final class ObjectPool {
    public static ObjectPool shared;
    private final Object[] places;

    public ObjectPool(int size) {
        places = new Object[size];
    }
}
