/*
 * Lifecycle states of an activity, in order: a later state is further along.
 */
package unnamed;

public enum os {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
