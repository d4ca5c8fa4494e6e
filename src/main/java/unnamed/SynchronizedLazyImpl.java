/*
 * A Lazy whose initializer runs once, under the holder's lock, on the first getValue; later calls
 * return the same value and the initializer is dropped.
 */
package unnamed;

import java.util.function.Supplier;

public final class SynchronizedLazyImpl implements Lazy {
    private Supplier<?> initializer;
    private Object value;

    public SynchronizedLazyImpl(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized Object getValue() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
