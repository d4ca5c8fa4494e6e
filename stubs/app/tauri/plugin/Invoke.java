/*
 * Stand-in for the Tauri runtime's Invoke (the runtime is not served by any registry): one call
 * of a plugin command from the front end. args holds the call's JSON arguments and argMapper maps
 * them onto an argument class. resolve(JSObject) resolves the call, resolve() resolves it with an
 * empty object and reject(String, Exception) rejects it; each answer goes to the listener the host
 * gave.
 */
package app.tauri.plugin;

public class Invoke {
    /** Receives each answer: a result when resolved, or the message when rejected. */
    public interface Listener {
        void answered(JSObject result, String error);
    }

    public final JSObject args;
    public final ArgMapper argMapper = new ArgMapper();
    private final Listener listener;

    public Invoke(JSObject args, Listener listener) {
        this.args = args;
        this.listener = listener;
    }

    public void resolve(JSObject result) {
        listener.answered(result, null);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void reject(String message, Exception e) {
        listener.answered(null, message);
    }
}
