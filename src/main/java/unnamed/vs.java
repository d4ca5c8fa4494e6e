/*
 * Lifecycle registry of an activity; b is its current state.
 */
package unnamed;

public final class vs {
    public os b = os.INITIALIZED;
}
