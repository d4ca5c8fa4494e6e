/*
 * Lifecycle of an activity: the state it is in now.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;

public final class ActivityLifecycle {
    public Lifecycle.State currentState = Lifecycle.State.INITIALIZED;
}
