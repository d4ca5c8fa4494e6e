/*
 * The app's lifecycle-aware activity, the kind of activity that plugins are created with.
 */
package unnamed;

public class HostActivity extends LifecycleActivity {
}
