/*
 * A parser over JSON tokens; a is the token it stands on.
 */
package unnamed;

public class nq {
    public lr a;

    // True when the current token is the given one.
    public boolean K(lr token) {
        return a == token;
    }
}
