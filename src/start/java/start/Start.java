/*
 * The start: runs the four plugins the way the app runs them, with Robolectric as the Android
 * host. It runs Session through JUnit, so that Robolectric sets up its sandbox, and reads the
 * lines that Device takes from standard input.
 */
package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
