/*
 * Result of an activity started for result: d is the result code, e the returned intent.
 */
package unnamed;

import android.content.Intent;

public final class s1 {
    public final int d;
    public final Intent e;

    public s1(int resultCode, Intent data) {
        this.d = resultCode;
        this.e = data;
    }
}
