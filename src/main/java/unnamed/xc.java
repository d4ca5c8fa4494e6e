/*
 * An Activity that keeps its lifecycle registry in d, moved along by its own lifecycle calls.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class xc extends Activity {
    public final vs d = new vs();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d.b = os.CREATED;
    }

    @Override
    protected void onStart() {
        super.onStart();
        d.b = os.STARTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        d.b = os.RESUMED;
    }

    @Override
    protected void onPause() {
        d.b = os.STARTED;
        super.onPause();
    }

    @Override
    protected void onStop() {
        d.b = os.CREATED;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        d.b = os.DESTROYED;
        super.onDestroy();
    }
}
