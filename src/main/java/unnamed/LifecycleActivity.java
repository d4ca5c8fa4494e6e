/*
 * An Activity that keeps its lifecycle in lifecycle, moved along by its own lifecycle calls.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

public class LifecycleActivity extends Activity {
    public final ActivityLifecycle lifecycle = new ActivityLifecycle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The state moves after the super call on the way up and, from onPause on, before it on
        // the way down. Code reading currentState inside a super call therefore still sees the
        // older, lower step.
        lifecycle.currentState = Lifecycle.State.CREATED;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.currentState = Lifecycle.State.STARTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.currentState = Lifecycle.State.RESUMED;
    }

    @Override
    protected void onPause() {
        // Pause and stop undo resume and start one step each, so a pause then resume goes STARTED
        // then RESUMED again, and a stop returns to CREATED.
        lifecycle.currentState = Lifecycle.State.STARTED;
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.currentState = Lifecycle.State.CREATED;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.currentState = Lifecycle.State.DESTROYED;
        super.onDestroy();
    }
}
